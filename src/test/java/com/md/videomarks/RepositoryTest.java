/*
 * Checks MarkRepository directly against the test database, without an activity, plus the row
 * views MyAdapterMarks builds from its results. Items are MarkItem rows addressed by id and parent
 * id, with -1 as the root, and a full id that joins the ids on the path from the root with
 * underscores. The tests cover listing, moving and deleting subtrees, and the JSON form of a mark.
 */
package com.md.videomarks;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.md.videomarks.adapter.MyAdapterMarks;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class RepositoryTest extends AppTestBase {

    /**
     * Application context shared by every repository call in these tests.
     */
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    private static List<String> names(List<MarkItem> items) {
        List<String> names = new ArrayList<>();
        for (MarkItem item : items) names.add(item.getName());
        return names;
    }

    @Test
    public void aFreshDatabaseListsTheFixedFoldersBesideNewItemsAndTheAdapterShowsThem() {
        // The fixed folders come back for the root (-1) even before anything has been inserted.
        assertEquals(Arrays.asList("Favorites", "Authors"), names(MarkRepository.getItemsByParentId(context, -1, 0)));
        // The arguments run id, parent, full id, type, name, link, author name, author link and
        // starred, and a root folder's full id is its own id.
        MarkRepository.insertItem(context, new MarkItem(3, -1, "3", Consts.MARK_TYPE_FOLDER, "Music", "", "", "", false));
        addMark(4, "Talk", "Ann", false);

        List<MarkItem> items = MarkRepository.getItemsByParentId(context, -1, Consts.SORT_BY_DATE_ASK);
        assertEquals(Arrays.asList("Favorites", "Authors", "Music", "Talk"), names(items));
        // Index 1 is Authors, whose child count is the number of authors, here only Ann.
        assertEquals(1, items.get(1).getCountChildMarks());

        MyAdapterMarks adapter = new MyAdapterMarks(context, items);
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < items.size(); i++) {
            // Each row gets a fresh view (convertView null) and must show the item's name in
            // tv_name.
            View row = adapter.getView(i, null, parent);
            assertEquals(items.get(i).getName(), ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        // Index 3 is the "Talk" mark, whose row also shows its author.
        View talk = adapter.getView(3, null, parent);
        assertEquals("Ann", ((TextView) talk.findViewById(R.id.tv_author_name)).getText().toString());
    }

    @Test
    public void aDeletedFolderTakesWhatLiesInsideItAlsoAfterAMove() {
        MarkRepository.insertItem(context, new MarkItem(3, -1, "3", Consts.MARK_TYPE_FOLDER, "Music", "", "", "", false));
        MarkRepository.insertItem(context, new MarkItem(4, 3, "3_4", Consts.MARK_TYPE_FOLDER, "Live", "", "", "", false));
        MarkRepository.insertItem(context, new MarkItem(5, 4, "3_4_5", Consts.MARK_TYPE_VIDEO, "Concert", "u", "Ann", "", false));
        MarkRepository.insertItem(context, new MarkItem(6, -1, "6", Consts.MARK_TYPE_FOLDER, "Old", "", "", "", false));

        // Old (6) goes into Live (4) first, so it is carried along later when Live moves.
        MarkRepository.moveItem(context, MarkRepository.getItem(context, 6), MarkRepository.getItem(context, 4));
        MarkRepository.moveItem(context, MarkRepository.getItem(context, 4), MarkRepository.getItem(context, -1));
        // Moving Live to the root rewrites the full ids of everything below it: "3_4_5" becomes
        // "4_5", and Old's "3_4_6" becomes "4_6".
        assertEquals("4_5", MarkRepository.getItem(context, 5).getFullId());
        assertEquals("4_6", MarkRepository.getItem(context, 6).getFullId());

        // Deleting Live also removes Concert and Old, which are found through the rewritten full
        // ids.
        MarkRepository.deleteItem(context, MarkRepository.getItem(context, 4));
        assertEquals(Arrays.asList("Favorites", "Authors", "Music"), names(MarkRepository.getAllItems(context)));
    }

    @Test
    public void aMarkComesBackFromItsJsonAndAnIncompleteObjectGivesNull() throws Exception {
        MarkItem mark = new MarkItem(5, 4, "3_4_5", Consts.MARK_TYPE_VIDEO, "Concert", "u", "Ann", "ann", true);
        MarkItem back = MarkItem.itemFromJsonObject(new JSONObject(mark.toJsonObject().toString()));
        // Comparing the JSON strings checks that every written field survived the round trip.
        assertEquals(mark.toJsonObject().toString(), back.toJsonObject().toString());
        // An object holding only an id is incomplete and yields null instead of a half-filled
        // mark.
        assertNull(MarkItem.itemFromJsonObject(new JSONObject("{\"id\":5}")));
        // A null author link is allowed, and the mark still parses back.
        MarkItem noAuthorUrl = new MarkItem(6, -1, "6", Consts.MARK_TYPE_VIDEO, "Talk", "u", "Ann", null, false);
        assertNotNull(MarkItem.itemFromJsonObject(new JSONObject(noAuthorUrl.toJsonObject().toString())));
    }
}
