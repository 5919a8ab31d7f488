/*
 * Tests extend this class and drive MainActivity through its static helpers, under Robolectric on
 * a 360 by 800 dp screen. Before each test, VideoSiteStub is started as a proxy, and after each
 * test every screen opened through start is destroyed. The lookups idle the main looper first, so
 * posted work has run. They find the page shown by its position in the pager, rows by name, menus
 * by a visible item, and dialogs by the tag "dialog" that MainActivity uses for all of them.
 */
package com.md.videomarks;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.VideoSiteStub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as a person would: rows, menus, dialogs; the video site is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class AppTestBase {

    @Before
    public void startVideoSite() throws Exception {
        VideoSiteStub.startAsProxy();
    }

    static ActivityController<MainActivity> start() {
        // An intent with no action, so the screen does not take the shared-link path.
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Screens still open at the end of a test: their receivers stay with LocalBroadcastManager,
     * which outlives the test, until they are destroyed.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<MainActivity> controller : started) {
            // Destroying each screen runs onDestroy, which unregisters its receiver.
            controller.pause().stop().destroy();
        }
        // The list is static, so it is emptied for the next test.
        started.clear();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the screen through create, start, resume and visible, as a launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // Runs what onCreate posted before the controller is returned.
        idle();
        return controller;
    }

    /**
     * A mark at the root, as if added before the screen starts.
     */
    static MarkItem addMark(int id, String name, String author, boolean favorite) {
        // The full id is the id itself, as for any root item, and each mark gets its own URL.
        MarkItem mark = new MarkItem(id, -1, String.valueOf(id), Consts.MARK_TYPE_VIDEO, name,
                "https://www.youtube.com/watch?v=none" + id, author, "", favorite);
        MarkRepository.insertItem(RuntimeEnvironment.getApplication(), mark);
        return mark;
    }

    static void idle() {
        // Advances the main looper's clock by 50 ms and runs everything due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Waits for background work, such as an AsyncTask, whose result the main looper delivers.
     */
    static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of 50 ms looper time plus a 20 ms real sleep, about ten seconds, before
        // it fails. The sleep gives background threads, which run on real time, a chance to
        // finish.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * The page that the pager shows.
     */
    static ListView page(MainActivity activity) {
        idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager lays its pages side by side, so the page in view is the child whose left
            // edge equals the pager's scroll position.
            if (child.getLeft() == pager.getScrollX()) return (ListView) child;
        }
        throw new AssertionError("no page shown");
    }

    static List<String> names(MainActivity activity) {
        ListView list = page(activity);
        List<String> names = new ArrayList<>();
        // getCount counts every adapter row, including rows off screen.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((MarkItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static MarkItem item(MainActivity activity, String name) {
        ListView list = page(activity);
        return (MarkItem) list.getItemAtPosition(position(list, name));
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((MarkItem) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The texts of a row as it is drawn.
     */
    static String rowText(MainActivity activity, String name) {
        ListView list = page(activity);
        // getChildAt takes a child index, which matches the adapter position only while the list
        // is scrolled to the top and the row is on screen.
        View row = list.getChildAt(position(list, name));
        return ((TextView) row.findViewById(R.id.tv_name)).getText() + " | "
                + ((TextView) row.findViewById(R.id.tv_author_name)).getText();
    }

    static void tap(MainActivity activity, String name) {
        ListView list = page(activity);
        int position = position(list, name);
        // performItemClick calls the click listener directly, with no touch events.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * A long press on the first row starts the selection; taps add the others.
     */
    static void select(MainActivity activity, String... names) {
        ListView list = page(activity);
        View row = list.getChildAt(position(list, names[0]));
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for one second of looper time is longer than the long-press timeout, so the
        // ListView treats the touch as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event reuses the down time, so the two form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 1; i < names.length; i++) tap(activity, names[i]);
    }

    /**
     * The menu, of the action bar or of the selection, that shows the item; null where none does.
     */
    private static Menu menuShowing(MainActivity activity, int id) {
        idle();
        // Checks every ActionMenuView under the window, which covers the action bar and an open
        // action mode.
        for (ActionMenuView view : views(activity.getWindow().getDecorView(), ActionMenuView.class)) {
            MenuItem item = view.getMenu().findItem(id);
            if (item != null && item.isVisible()) return view.getMenu();
        }
        return null;
    }

    static void clickMenu(MainActivity activity, int id) {
        Menu menu = menuShowing(activity, id);
        assertNotNull("menu item not shown", menu);
        // performIdentifierAction returns false when nothing handled the item, which fails the
        // test.
        assertTrue(menu.performIdentifierAction(id, 0));
        idle();
    }

    static boolean menuShows(MainActivity activity, int id) {
        return menuShowing(activity, id) != null;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: the root is added, then each child's subtree in turn.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static View dialog(MainActivity activity) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Null when no dialog is open; otherwise the dialog's view.
        return dialog == null ? null : dialog.getView();
    }

    /**
     * Types the name into the open DialogAddFolder and presses OK.
     */
    static void enterName(MainActivity activity, String name) {
        View dialog = dialog(activity);
        assertNotNull(dialog);
        ((TextView) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    static void addFolder(MainActivity activity, String name) {
        clickMenu(activity, R.id.action_add_folder);
        enterName(activity, name);
    }
}
