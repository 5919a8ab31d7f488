/*
 * Defines the SQLite schema: a marks table that holds folders and marks together as one tree, and
 * a settings table with a single row. The first time the database is opened, onCreate builds both
 * tables and seeds the settings row and two top-level folders with ids 1 and 2. MarkRepository
 * creates this helper for every query and relies on those two ids. The column name constants are
 * shared with the queries that read and write the rows.
 */
package com.md.videomarks.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.md.videomarks.Consts;
import com.md.videomarks.R;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Kept for onCreate, which runs on the first getWritableDatabase call rather than in the
     * constructor, so it can read the localized folder names.
     */
    private Context context;
    private static final String DB_NAME = "data";
    private static final int DB_VERSION = 1;

    public static final String T_MARKS = "t_marks";
    public static final String F_ID = "id";
    public static final String F_PARENT_ID = "f_parent_id";
    public static final String F_FULL_ID = "f_full_id";
    public static final String F_TYPE = "f_type";
    public static final String F_NAME = "f_name";
    public static final String F_URL = "f_url";
    public static final String F_AUTHOR_NAME = "f_author_name";
    public static final String F_AUTHOR_URL = "f_author_url";
    public static final String F_FAVORITE = "f_favorite";

    /**
     * The id is a plain integer primary key without autoincrement, so each insert, here and in
     * MarkRepository.insertItem, supplies its own id. f_full_id holds the ids from the top folder
     * down, joined by underscores, and f_favorite holds 0 or 1.
     */
    private final String T_MARKS_CREATE = "create table " + T_MARKS + " ("
            + F_ID + " integer primary key, "
            + F_PARENT_ID + " integer, "
            + F_FULL_ID + " text, "
            + F_TYPE + " integer, "
            + F_NAME + " text, "
            + F_URL + " text, "
            + F_AUTHOR_NAME + " text, "
            + F_AUTHOR_URL + " text, "
            + F_FAVORITE + " integer" + ");";

    public static final String T_SETTINGS = "t_settings";
    public static final String F_IMPORT = "f_import";

    private final String T_SETTINGS_CREATE = "create table " + T_SETTINGS + " ("
            + F_ID + " integer primary key autoincrement, "
            + F_IMPORT + " integer" + ");";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(T_SETTINGS_CREATE);
        db.execSQL(T_MARKS_CREATE);

        ContentValues cv = new ContentValues();
        cv.put(F_IMPORT, 0);
        db.insert(T_SETTINGS, null, cv); // insert initial record to T_SETTINGS (only 1 record)

        cv = new ContentValues();
        cv.put(F_ID, 1);
        // Parent -1 places both seeded folders at the top level, which is the id
        // MarkRepository.getItem answers with an in-memory root; each seeded folder's full id is
        // just its own id.
        cv.put(F_PARENT_ID, -1);
        cv.put(F_FULL_ID, "1");
        cv.put(F_TYPE, Consts.MARK_TYPE_FOLDER_FAVORITES);
        cv.put(F_NAME, context.getString(R.string.favorites));
        cv.put(F_URL, "");
        cv.put(F_AUTHOR_NAME, "");
        cv.put(F_AUTHOR_URL, "");
        cv.put(F_FAVORITE, 0); // 0 for false, 1 for true
        db.insert(T_MARKS, null, cv); // insert initial item ("Favorites" folder)

        cv = new ContentValues();
        cv.put(F_ID, 2);
        cv.put(F_PARENT_ID, -1);
        cv.put(F_FULL_ID, "2");
        cv.put(F_TYPE, Consts.MARK_TYPE_FOLDER_AUTHORS);
        cv.put(F_NAME, context.getString(R.string.authors));
        cv.put(F_URL, "");
        cv.put(F_AUTHOR_NAME, "");
        cv.put(F_AUTHOR_URL, "");
        cv.put(F_FAVORITE, 0);
        db.insert(T_MARKS, null, cv); // insert initial item ("Authors" folder)
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
