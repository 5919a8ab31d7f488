/*
 * Drives the main screen through Robolectric. Each test seeds marks with addMark, starts
 * MainActivity, then acts through taps, menu clicks, dialog input and back presses, reading
 * results back from the visible list by name and row text. Folders open as pages stacked on the
 * root list, so back presses unwind one page at a time before the activity finishes. Settings
 * chosen from menu dialogs are checked both in stored preferences and in the list built after the
 * choice.
 */
package com.md.videomarks;

import android.content.Intent;
import android.widget.ListView;


import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {


    @Test
    public void startShowsTheFixedFoldersAndAFolderAddedThroughTheMenu() {
        MainActivity activity = start().get();
        // A fresh database shows only the two fixed folders at the root, before any user item.
        assertEquals(Arrays.asList("Favorites", "Authors"), names(activity));

        addFolder(activity, "Music");
        assertEquals(Arrays.asList("Favorites", "Authors", "Music"), names(activity));
        // Folder rows summarise their content as "name | Folders: n, Marks: m", and a new folder
        // starts at zero for both.
        assertEquals("Music | Folders: 0, Marks: 0", rowText(activity, "Music"));

        tap(activity, "Music");
        addFolder(activity, "Live");
        // A folder added while Music is open lands in Music's page, so that page lists only
        // "Live".
        assertEquals(Arrays.asList("Live"), names(activity));
        activity.onBackPressed();
        // Back rebuilds the root list, so Music's row now counts the one folder created inside it.
        assertEquals("Music | Folders: 1, Marks: 0", rowText(activity, "Music"));
    }

    @Test
    public void anEmptyFolderNameKeepsTheDialogOpenAndAddsNothing() {
        MainActivity activity = start().get();
        clickMenu(activity, R.id.action_add_folder);
        // A name of only spaces is refused: the dialog stays up and the root keeps just its two
        // fixed folders.
        enterName(activity, "   ");
        assertNotNull(dialog(activity));
        assertEquals(2, names(activity).size());
    }

    @Test
    public void foldersOpenAsPagesAndBackReturnsThenLeaves() {
        // The last argument marks the item starred, so only "Talk" turns up under Favorites.
        addMark(3, "Talk", "Ann", true);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();

        tap(activity, "Favorites");
        assertEquals(Arrays.asList("Talk"), names(activity));
        activity.onBackPressed();
        tap(activity, "Authors");
        // Authors lists one entry per distinct author of the stored marks, and opening one shows
        // that author's marks.
        assertEquals(Arrays.asList("Ann", "Bob"), names(activity));
        tap(activity, "Bob");
        assertEquals(Arrays.asList("Song"), names(activity));

        // Three back presses unwind the author page, then the Authors page, then leave the root
        // list, which finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(names(activity).contains("Favorites"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAMarkOpensItsLink() {
        addMark(3, "Talk", "Ann", false);
        MainActivity activity = start().get();
        tap(activity, "Talk");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap starts a VIEW intent on the link stored for mark 3 instead of opening a page.
        assertEquals("https://www.youtube.com/watch?v=none3", opened.getDataString());
    }

    /**
     * Picks the row at position in the custom sort dialog's list, passing position as both
     * position and id, then lets posted work run.
     */
    private static void choose(MainActivity activity, int position) {
        ListView list = dialog(activity).findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void theChosenSortOrderIsKeptAndTheScreenRestartsInIt() {
        addMark(3, "b talk", "Ann", false);
        addMark(4, "A song", "Bob", false);
        ActivityController<MainActivity> controller = start();
        MainActivity first = controller.get();
        // The default order puts the fixed folders first and the marks in the order they were
        // added.
        assertEquals(Arrays.asList("Favorites", "Authors", "b talk", "A song"), names(first));

        clickMenu(first, R.id.action_sort_by);
        choose(first, Consts.SORT_BY_NAME);
        // A new order recreates the activity, so controller.get() returns a fresh instance that
        // lists the marks by name.
        assertNotSame(first, controller.get());
        assertEquals(Arrays.asList("Favorites", "Authors", "A song", "b talk"), names(controller.get()));

        MainActivity second = controller.get();
        clickMenu(second, R.id.action_sort_by);
        // Choosing the order already in force keeps the same activity and only closes the dialog.
        choose(second, Consts.SORT_BY_NAME);
        assertSame(second, controller.get());
        assertNull(dialog(second));
    }

    @Test
    public void theChosenThumbnailSizeIsKeptAndUsedByTheNewList() {
        addMark(3, "Talk", "Ann", false);
        ActivityController<MainActivity> controller = start();
        clickMenu(controller.get(), R.id.action_thumb_size);
        ListView sizes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 2 in the size list is stored as preference value 3, which the next assertion
        // reads against the default of 2.
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        idle();

        assertEquals(3, (int) Utils.readPreferenceInt(controller.get(), R.string.pref_key_thumb_size, 2));
        ListView list = page(controller.get());
        // Child 2 is the first mark row after the two fixed folders, and its icon takes the width
        // for the chosen size, here 160.
        View icon = list.getChildAt(2).findViewById(R.id.iv_icon);
        assertEquals(160, icon.getLayoutParams().width);
    }

    @Test
    public void theMenuSharesTheAppAndOpensMoreAppsAndThePrivacyPolicy() {
        MainActivity activity = start().get();
        // Share wraps a SEND intent in a chooser, and the shared text ends with the app's package
        // name.
        clickMenu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.md.videomarks"));

        clickMenu(activity, R.id.action_more_apps);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        clickMenu(activity, R.id.action_privacy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
