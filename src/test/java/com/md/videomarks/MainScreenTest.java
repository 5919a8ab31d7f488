package com.md.videomarks;

import android.content.Intent;
import android.widget.ListView;

import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {


    @Test
    public void startShowsTheFixedFoldersAndAFolderAddedThroughTheMenu() {
        MainActivity activity = start().get();
        assertEquals(Arrays.asList("Favorites", "Authors"), names(activity));

        addFolder(activity, "Music");
        assertEquals(Arrays.asList("Favorites", "Authors", "Music"), names(activity));
        assertEquals("Music | Folders: 0, Marks: 0", rowText(activity, "Music"));

        tap(activity, "Music");
        addFolder(activity, "Live");
        assertEquals(Arrays.asList("Live"), names(activity));
        activity.onBackPressed();
        assertEquals("Music | Folders: 1, Marks: 0", rowText(activity, "Music"));
    }

    @Test
    public void anEmptyFolderNameKeepsTheDialogOpenAndAddsNothing() {
        MainActivity activity = start().get();
        clickMenu(activity, R.id.action_add_folder);
        enterName(activity, "   ");
        assertNotNull(dialog(activity));
        assertEquals(2, names(activity).size());
    }

    @Test
    public void foldersOpenAsPagesAndBackReturnsThenLeaves() {
        addMark(3, "Talk", "Ann", true);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();

        tap(activity, "Favorites");
        assertEquals(Arrays.asList("Talk"), names(activity));
        activity.onBackPressed();
        tap(activity, "Authors");
        assertEquals(Arrays.asList("Ann", "Bob"), names(activity));
        tap(activity, "Bob");
        assertEquals(Arrays.asList("Song"), names(activity));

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
        assertEquals("https://www.youtube.com/watch?v=none3", opened.getDataString());
    }
}
