/*
 * Exercises the actions offered for selected list items on the main screen: rename, delete, star,
 * move and search. Each test seeds the database, starts MainActivity, selects rows by name and
 * fires a menu action, then checks the rebuilt list, the repository or the thumbnail files. Moving
 * takes two steps: starting the move, then placing the items from the target folder's page, after
 * which the place-here item is hidden again.
 */
package com.md.videomarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SearchView;

import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        // The renamed mark keeps its place in the list, and only its text changes.
        assertEquals(Arrays.asList("Favorites", "Authors", "Talk", "Best song"), names(activity));
    }

    @Test
    public void deleteDropsTheItemsWhatLiesInsideAFolderAndTheirThumbnails() {
        Context context = RuntimeEnvironment.getApplication();
        // Song (4) sits inside Music (3), so deleting Music has to reach Song through its parent.
        MarkRepository.insertItem(context, new MarkItem(3, -1, "3", Consts.MARK_TYPE_FOLDER, "Music", "", "", "", false));
        MarkRepository.insertItem(context, new MarkItem(4, 3, "3_4", Consts.MARK_TYPE_VIDEO, "Song", "u", "Bob", "", false));
        addMark(5, "Talk", "Ann", false);
        addMark(6, "Walk", "Cy", false);
        // Thumbnails are stored as "<id>.jpg" in this folder, and one 4x4 bitmap is written here
        // for each of marks 4 to 6.
        File thumbnails = Utils.getThumbnailsStorageDir(context);
        for (int id = 4; id <= 6; id++) {
            Utils.writeImageToSD(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), thumbnails, id);
        }

        MainActivity activity = start().get();
        // A folder and a mark are selected together, and one delete removes both.
        select(activity, "Music", "Talk");
        clickMenu(activity, R.id.action_delete);
        assertEquals(Arrays.asList("Favorites", "Authors", "Walk"), names(activity));
        // Only the two fixed folders and Walk remain in the database, because Song went with
        // Music.
        assertEquals(3, MarkRepository.getAllItems(activity).size());
        // Thumbnails of deleted marks go as well, including the nested Song's, while Walk's stays.
        assertFalse(new File(thumbnails, "4.jpg").exists());
        assertFalse(new File(thumbnails, "5.jpg").exists());
        assertTrue(new File(thumbnails, "6.jpg").exists());
    }

    @Test
    public void starFlipsTheSelectedMarksAndFavoritesListsThem() {
        addMark(3, "Talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        MainActivity activity = start().get();
        select(activity, "Talk", "Song");
        clickMenu(activity, R.id.action_star);
        // Child 2 is Talk's row, and its star icon becomes visible once the mark is starred.
        assertEquals(View.VISIBLE, page(activity).getChildAt(2).findViewById(R.id.iv_star).getVisibility());
        // The Favorites row counts the starred marks: "Favorites | Count 2".
        assertEquals("Favorites | Count 2", rowText(activity, "Favorites"));
        tap(activity, "Favorites");
        assertEquals(Arrays.asList("Talk", "Song"), names(activity));

        select(activity, "Talk");
        // Star flips the flag, so starring Talk again unstars it, and the Favorites page drops it
        // at once.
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
        // Both new folders were added at the root, and a folder and a mark are moved together.
        select(activity, "Song", "Live");
        clickMenu(activity, R.id.action_move);
        tap(activity, "Music");
        clickMenu(activity, R.id.action_place_here);

        // The moved items land in Music, with folders listed first.
        assertEquals(Arrays.asList("Live", "Song"), names(activity));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Favorites", "Authors", "Music", "Talk"), names(activity));
        // Music's row now counts the moved folder and mark, and neither remains at the root.
        assertEquals("Music | Folders: 1, Marks: 1", rowText(activity, "Music"));
        assertFalse(menuShows(activity, R.id.action_place_here));
    }

    @Test
    public void searchListsTheMarksThatHoldTheTextAsAPageOfItsOwn() {
        addMark(3, "Bob's talk", "Ann", false);
        addMark(4, "Song", "Bob", false);
        addMark(5, "Walk", "Cy", false);
        MainActivity activity = start().get();
        // The search box is found by walking the window's views and taking the first SearchView.
        SearchView search = views(activity.getWindow().getDecorView(), SearchView.class).get(0);

        search.setQuery("bob", true);
        // Matching ignores case and also looks at the author: "Song" is found through its author
        // Bob.
        assertEquals(Arrays.asList("Bob's talk", "Song"), names(activity));
        search.setQuery("b's", true);
        // The apostrophe is matched as a plain character, which narrows the hits to one.
        assertEquals(Arrays.asList("Bob's talk"), names(activity));
        search.setQuery("nothing like it", true);
        // A query with no hit leaves an empty page rather than the previous results.
        assertEquals(Collections.emptyList(), names(activity));

        // Three back presses after three searches lead back to the root list, so search results
        // never replace the root.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(names(activity).contains("Favorites"));
    }
}
