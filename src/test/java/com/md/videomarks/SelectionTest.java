package com.md.videomarks;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SearchView;

import com.md.videomarks.model.MarkRepository;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SelectionTest extends AppTestBase {

    @Test
    public void renameGivesTheSelectedItemItsNewName() {
        addMark(3, "Talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();
        select(activity, "Song");
        clickMenu(activity, R.id.action_rename);
        enterName(activity, "Best song");
        assertEquals(Arrays.asList("Favorites", "Authors", "Talk", "Best song"), names(activity));
    }

    @Test
    public void deleteDropsTheItemsWhatLiesInsideAFolderAndTheirThumbnails() {
        addMark(3, "Talk", "Ann", false);
        MainActivity activity = start().get();
        addFolder(activity, "Music");
        tap(activity, "Music");
        addFolder(activity, "Live");
        activity.onBackPressed();
        int music = item(activity, "Music").getId();
        File thumbnails = Utils.getThumbnailsStorageDir(activity);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Utils.writeImageToSD(bitmap, thumbnails, 3);
        Utils.writeImageToSD(bitmap, thumbnails, music + 1);

        select(activity, "Music", "Talk");
        clickMenu(activity, R.id.action_delete);
        assertEquals(Arrays.asList("Favorites", "Authors"), names(activity));
        assertEquals(2, MarkRepository.getAllItems(activity).size());
        assertFalse(new File(thumbnails, "3.jpg").exists());
        assertFalse(new File(thumbnails, (music + 1) + ".jpg").exists());
    }

    @Test
    public void starFlipsTheSelectedMarksAndFavoritesListsThem() {
        addMark(3, "Talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();
        select(activity, "Talk", "Song");
        clickMenu(activity, R.id.action_star);
        assertEquals(View.VISIBLE, page(activity).getChildAt(2).findViewById(R.id.iv_star).getVisibility());
        assertEquals("Favorites | Count 2", rowText(activity, "Favorites"));
        tap(activity, "Favorites");
        assertEquals(Arrays.asList("Talk", "Song"), names(activity));

        select(activity, "Talk");
        clickMenu(activity, R.id.action_star);
        assertEquals(Arrays.asList("Song"), names(activity));
    }

    @Test
    public void movedItemsLeaveTheirLevelAndShowInTheFolderWhereTheyArePlaced() {
        addMark(3, "Talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();
        addFolder(activity, "Music");
        addFolder(activity, "Live");
        select(activity, "Song", "Live");
        clickMenu(activity, R.id.action_move);
        tap(activity, "Music");
        clickMenu(activity, R.id.action_place_here);

        assertEquals(Arrays.asList("Live", "Song"), names(activity));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Favorites", "Authors", "Music", "Talk"), names(activity));
        assertEquals("Music | Folders: 1, Marks: 1", rowText(activity, "Music"));
        assertFalse(menuShows(activity, R.id.action_place_here));
    }

    @Test
    public void searchListsTheMarksThatHoldTheTextAsAPageOfItsOwn() {
        addMark(3, "Bob's talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        addMark(5, "Walk", "Cy", false);
        MainActivity activity = start().get();
        SearchView search = views(activity.getWindow().getDecorView(), SearchView.class).get(0);

        search.setQuery("bob", true);
        assertEquals(Arrays.asList("Bob's talk", "Song"), names(activity));
        search.setQuery("b's", true);
        assertEquals(Arrays.asList("Bob's talk"), names(activity));
        search.setQuery("nothing like it", true);
        assertEquals(Collections.emptyList(), names(activity));

        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(names(activity).contains("Favorites"));
    }
}
