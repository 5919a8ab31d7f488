/*
 * Reads and writes the marks table through static methods. Each method opens its own database from
 * a new DBHelper and closes it in a finally block, so no connection is held between calls. Items
 * form a tree by parent id, and each row's full id lists the ids from the top folder down, joined
 * by underscores; moveItem and deleteItem use that text to reach a whole subtree with a single
 * LIKE match. Listing methods build a WHERE clause plus an ORDER BY suffix and pass them to
 * getItems or getItemsWithCounts, which turn each cursor row into a MarkItem. On failure, methods
 * log and return null, a partial list, zero or false; void methods only log.
 */
package com.md.videomarks.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.md.videomarks.Consts;
import com.md.videomarks.helper.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class MarkRepository {

    private static final String TAG = "myLog_MarkRepo";

    /**
     * Id -1 stands for the level above the two seeded folders: a root item is built in memory with
     * an empty full id, which moveItem treats as a move to the top. Any other id is looked up, and
     * null comes back when no row has that id or reading fails.
     */
    public static MarkItem getItem(Context context, int itemId) {

        if(itemId == -1) {
            return new MarkItem(-1, -1, "", 1, "root", "", "", "", false);
        }

        MarkItem markItem = null;
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + DBHelper.T_MARKS + " WHERE " + DBHelper.F_ID + "=" + itemId, null);
        try {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(DBHelper.F_ID));
                int parentId = cursor.getInt(cursor.getColumnIndex(DBHelper.F_PARENT_ID));
                String fullId = cursor.getString(cursor.getColumnIndex(DBHelper.F_FULL_ID));
                int type = cursor.getInt(cursor.getColumnIndex(DBHelper.F_TYPE));
                String name = cursor.getString(cursor.getColumnIndex(DBHelper.F_NAME));
                String url = cursor.getString(cursor.getColumnIndex(DBHelper.F_URL));
                String authorName = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_NAME));
                String authorUrl = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_URL));
                boolean favorite = 1 == cursor.getInt(cursor.getColumnIndex(DBHelper.F_FAVORITE));
                markItem = new MarkItem(id, parentId, fullId, type, name, url, authorName, authorUrl, favorite);
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return markItem;
    }

    // getting child items depends on parent id
    public static List<MarkItem> getItemsByParentId(Context context, int parentId, int sortType) {
        // Uses the counting query, so each listed folder carries the number of its child marks and
        // folders. The parent id is formatted into the SQL as a number.
        return getItemsWithCounts(context, String.format(" WHERE %s=%s", DBHelper.F_PARENT_ID, parentId) + orderBy(sortType));
    }

    public static List<MarkItem> getItemsByFavorite(Context context, int sortType) {
        // Favorites are collected from every level of the tree by their flag alone, and they get
        // no counts.
        return getItems(context, String.format(" WHERE %s=%s", DBHelper.F_FAVORITE, 1) + orderBy(sortType));
    }

    /**
     * Builds the ORDER BY suffix that is appended after a WHERE clause. Type always sorts first,
     * and an unknown sortType, like SORT_BY_DATE_ASK, adds nothing more. E.g. SORT_BY_NAME gives "
     * ORDER BY f_type, f_name COLLATE NOCASE".
     */
    private static String orderBy(int sortType) {
        String orderBy = " ORDER BY " + DBHelper.F_TYPE;  // by type for folders to always be first
        switch (sortType) {
            case Consts.SORT_BY_DATE_ASK:
                // by type only
                break;
            case Consts.SORT_BY_DATE_DESK:
                // by id, newest first
                orderBy += String.format(", %s desc", DBHelper.F_ID);
                break;
            case Consts.SORT_BY_NAME:
                // by name, a to z
                orderBy += String.format(", %s COLLATE NOCASE", DBHelper.F_NAME);
                break;
            case Consts.SORT_BY_AUTHOR_NAME:
                // by author name a to z, and then by mark name a to z
                orderBy += String.format(", %s COLLATE NOCASE, %s COLLATE NOCASE", DBHelper.F_AUTHOR_NAME, DBHelper.F_NAME);
                break;
        }
        return orderBy;
    }

    /**
     * Matches the text anywhere in the name or the author name, e.g. "cat" finds "Funny Cats",
     * because SQLite's LIKE ignores ASCII case.
     */
    public static List<MarkItem> searchItemsByStr(Context context, String searchStr, int sortType) {
        // quotes are doubled so the search text stays inside the SQL string literal
        String escapedStr = searchStr == null ? null : searchStr.replace("'", "''");
        // names and author names are searched only in marks (f_type=3)
        String whereCondition = " WHERE f_type=3 AND (f_name LIKE '%" + escapedStr + "%'";
        whereCondition += " OR f_author_name LIKE '%" + escapedStr + "%')";
        return getItems(context, whereCondition + orderBy(sortType));
    }

    /**
     * An empty condition selects every row, the two seeded folders included, in no set order.
     */
    public static List<MarkItem> getAllItems(Context context) { return getItems(context, ""); }

    /**
     * The condition is appended right after the table name, so it must start with a space or be
     * empty. Favorite is true only for a stored 1, and an exception while reading keeps the rows
     * already added.
     */
    private static List<MarkItem> getItems(Context context, String whereCondition) {
        List<MarkItem> markItems = new ArrayList<>();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT *" + " FROM " + DBHelper.T_MARKS + whereCondition, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(DBHelper.F_ID));
                    int parentId = cursor.getInt(cursor.getColumnIndex(DBHelper.F_PARENT_ID));
                    String fullId = cursor.getString(cursor.getColumnIndex(DBHelper.F_FULL_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(DBHelper.F_TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(DBHelper.F_NAME));
                    String url = cursor.getString(cursor.getColumnIndex(DBHelper.F_URL));
                    String authorName = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_NAME));
                    String authorUrl = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_URL));
                    boolean favorite = 1 == cursor.getInt(cursor.getColumnIndex(DBHelper.F_FAVORITE));
                    MarkItem markItem = new MarkItem(id, parentId, fullId, type, name, url, authorName, authorUrl, favorite);
                    markItems.add(markItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return markItems;
    }

    /**
     * Counts rows flagged favorite at any depth; the result becomes the child count of the
     * Favorites folder with id 1.
     */
    private static int getFavoritesCount(Context context) {
        int count = 0;
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*)" + " FROM " + DBHelper.T_MARKS
                + String.format(" WHERE %s=%s", DBHelper.F_FAVORITE, 1), null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFavoritesCount error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Counts distinct pairs of author name and url, so one name saved with two urls counts twice;
     * getAuthors returns the same two items.
     */
    public static int getAuthorsCount(Context context) {
        int count = 0;
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT f_author_name, f_author_url FROM t_marks ORDER BY f_author_name COLLATE NOCASE", null);
        try {
            if (cursor.moveToFirst()) {
                // the names that getAuthors lists: not the empty one of the folders, nor "unknown"
                do {
                    String authorName = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_NAME)).trim();
                    if (!(authorName.equals("") || authorName.equals("unknown"))) count++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getAuthorsCount error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Both totals are read first, each through its own open and close. For every row except ids 1
     * and 2, two correlated subqueries count its direct children with type 3 and type 2 by parent
     * id, returned as count_marks and count_folders.
     */
    private static List<MarkItem> getItemsWithCounts(Context context, String whereCondition) {

        List<MarkItem> markItems = new ArrayList<>();
        int favoritesCount = getFavoritesCount(context);
        int authorsCount = getAuthorsCount(context);

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT *, (select count(*) from %s where %s=3 and %s=m.id) as count_marks, (select count(*) from %s where %s=2 and %s=m.id) as count_folders FROM %s as m %s",
                DBHelper.T_MARKS, DBHelper.F_TYPE, DBHelper.F_PARENT_ID, DBHelper.T_MARKS, DBHelper.F_TYPE, DBHelper.F_PARENT_ID, DBHelper.T_MARKS, whereCondition), null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(DBHelper.F_ID));
                    int parentId = cursor.getInt(cursor.getColumnIndex(DBHelper.F_PARENT_ID));
                    String fullId = cursor.getString(cursor.getColumnIndex(DBHelper.F_FULL_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(DBHelper.F_TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(DBHelper.F_NAME));
                    String url = cursor.getString(cursor.getColumnIndex(DBHelper.F_URL));
                    String authorName = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_NAME));
                    String authorUrl = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_URL));
                    boolean favorite = 1 == cursor.getInt(cursor.getColumnIndex(DBHelper.F_FAVORITE));
                    MarkItem markItem = new MarkItem(id, parentId, fullId, type, name, url, authorName, authorUrl, favorite);
                    // For the seeded folders the counts come from the totals above instead of from
                    // children by parent id: Favorites shows the number of flagged marks, Authors
                    // the number of distinct authors, and neither gets a folder count.
                    if(markItem.getId() == 1)  {
                        markItem.setCountChildMarks(favoritesCount);
                        markItem.setCountChildFolders(0);
                    } else if(markItem.getId() == 2)  {
                        markItem.setCountChildMarks(authorsCount);
                        markItem.setCountChildFolders(0);
                    } else {
                        markItem.setCountChildMarks(cursor.getInt(cursor.getColumnIndex("count_marks")));
                        markItem.setCountChildFolders(cursor.getInt(cursor.getColumnIndex("count_folders")));
                    }
                    markItems.add(markItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return markItems;
    }

    /**
     * Builds one in-memory author item for each distinct name and url pair, ordered by name
     * ignoring case. These items have id 0, parent 0 and an empty full id. Blank names and
     * "unknown" are skipped with the same test as getAuthorsCount, so the list length equals that
     * count.
     */
    public static List<MarkItem> getAuthors(Context context) {
        List<MarkItem> markItems = new ArrayList<>();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT f_author_name, f_author_url FROM t_marks ORDER BY f_author_name COLLATE NOCASE", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String authorName = cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_NAME));
                    authorName = authorName.trim();
                    if(!(authorName.equals("") || authorName.equals("unknown"))) {
                        markItems.add(new MarkItem(0, 0, "", Consts.MARK_TYPE_AUTHOR, authorName, "", authorName, cursor.getString(cursor.getColumnIndex(DBHelper.F_AUTHOR_URL)), false));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return markItems;
    }

    /**
     * Returns the largest id in the table. Because onCreate seeds ids 1 and 2 and clearItems keeps
     * them, the result is at least 2 while those rows exist.
     */
    public static int getMaxId(Context context) {
        int maxId = 0;
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(id) FROM " + DBHelper.T_MARKS, null);
        try {
            if (cursor.moveToFirst()) {
                maxId = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return maxId;
    }

    /**
     * The caller supplies the id, because the id column has no autoincrement. The favorite Boolean
     * is bound as 1 or 0, which the readers test against 1.
     */
    public static boolean insertItem(Context context, MarkItem markItem) {
        boolean success = false;
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(DBHelper.F_ID, markItem.getId());
            contentValues.put(DBHelper.F_PARENT_ID, markItem.getParentId());
            contentValues.put(DBHelper.F_FULL_ID, markItem.getFullId());
            contentValues.put(DBHelper.F_TYPE, markItem.getType());
            contentValues.put(DBHelper.F_NAME, markItem.getName());
            contentValues.put(DBHelper.F_URL, markItem.getUrl());
            contentValues.put(DBHelper.F_AUTHOR_NAME, markItem.getAuthorName());
            contentValues.put(DBHelper.F_AUTHOR_URL, markItem.getAuthorUrl());
            contentValues.put(DBHelper.F_FAVORITE, markItem.isFavorite());
            db.insert(DBHelper.T_MARKS, null, contentValues);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "insertItem  Exception: " + e);
        } finally {
            db.close();
        }
        return success;
    }

    /**
     * Example: an item with full id 1_5 removes its own row and every row whose full id begins
     * with 1_5_, such as 1_5_7 and 1_5_7_9, but not 1_50.
     */
    public static void deleteItem(Context context, MarkItem markItem) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        try {
            // deletes the item itself and the items whose full id starts with its full id and an underscore;
            // the underscore is escaped because it is a wildcard in LIKE
            db.delete(DBHelper.T_MARKS, DBHelper.F_ID + "=" + markItem.getId(), null);
            // Relies on the item's full id in memory matching the stored one.
            db.delete(DBHelper.T_MARKS, DBHelper.F_FULL_ID + " LIKE '" + markItem.getFullId().replace("_", "\\_") + "\\_%' ESCAPE '\\'", null);
        } catch (Exception e) {
            Log.e(TAG, "deleteItem  Exception: " + e);
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites the full id and parent id of the moved row, e.g. parent "1_5" and item 7 give
     * "1_5_7", and the full ids of the rows inside it.
     */
    public static void moveItem(Context context, MarkItem movingItem, MarkItem newParentItem){
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            // An empty parent full id means the root from getItem(-1), so the moved row's full id
            // becomes its own id, as with the seeded folders.
            if(newParentItem.getFullId().equals("")) {
                contentValues.put(DBHelper.F_FULL_ID, movingItem.getId());
            } else {
                // an underscore is split char and it is after parent id
                contentValues.put(DBHelper.F_FULL_ID, String.format("%s_%s", newParentItem.getFullId(), movingItem.getId()));
            }
            contentValues.put(DBHelper.F_PARENT_ID, newParentItem.getId());
            // The moved row is updated first, then its descendants in one statement. substr is
            // 1-based, so it keeps the tail after the old prefix: moving 3_7 under 1_5 turns a
            // child 3_7_9 into 1_5_7 plus substr('3_7_9', 4), giving 1_5_7_9. movingItem must
            // still hold its old full id, and the children keep their parent ids.
            db.update(DBHelper.T_MARKS, contentValues, String.format("%s=%s", DBHelper.F_ID, movingItem.getId()), null);
            // the items inside the moved one keep their place under it, so their full ids follow
            db.execSQL("UPDATE " + DBHelper.T_MARKS + " SET " + DBHelper.F_FULL_ID + "=? || substr(" + DBHelper.F_FULL_ID
                            + ", ?) WHERE " + DBHelper.F_FULL_ID + " LIKE ? ESCAPE '\\'",
                    new Object[]{contentValues.getAsString(DBHelper.F_FULL_ID), movingItem.getFullId().length() + 1,
                            movingItem.getFullId().replace("_", "\\_") + "\\_%"});
        } catch (Exception e) {
            Log.e(TAG, "moveItem  Exception: " + e);
        } finally {
            db.close();
        }
    }

    /**
     * Writes the flag the item already holds, so the caller must set or flip it on the item first;
     * nothing else in the row changes.
     */
    public static void favoriteItem(Context context, MarkItem markItem){
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(DBHelper.F_FAVORITE, markItem.isFavorite());
            db.update(DBHelper.T_MARKS, contentValues, String.format("%s=%s", DBHelper.F_ID, markItem.getId()), null);
        } catch (Exception e) {
            Log.e(TAG, "favoriteItem  Exception: " + e);
        } finally {
            db.close();
        }
    }

    /**
     * Only the name is saved; any other changed field of the item is ignored.
     */
    public static void updateItem(Context context, MarkItem markItem){
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(DBHelper.F_NAME, markItem.getName());
            db.update(DBHelper.T_MARKS, contentValues, String.format("%s=%s", DBHelper.F_ID, markItem.getId()), null);
        } catch (Exception e) {
            Log.e(TAG, "updateItem  Exception: " + e);
        } finally {
            db.close();
        }
    }

    /**
     * Every row with an id above 2 is deleted, whatever its parent; the settings row is left
     * untouched.
     */
    public static void clearItems(Context context) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        try {
            db.delete(DBHelper.T_MARKS, DBHelper.F_ID + ">2", null); // keeps the two default folders
        } catch (Exception e) {
            Log.e(TAG, "clearItems  Exception: " + e);
        } finally {
            db.close();
        }
    }
}
