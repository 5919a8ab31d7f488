/*
 * Gathers static helpers: default-preference reads and writes keyed by string resource ids, a
 * runtime permission check, thumbnail files named "<id>.jpg", and intents for sharing and store
 * links. Marks travel as one JSON array in a file named "marks" under the external "VideoMarks"
 * folder. ExportMarksTask writes every MarkRepository item there. ImportMarksTask reads the file
 * back, replaces the stored marks, then sets f_import to 1 in row id=1 of t_settings and
 * broadcasts "com.md.videomarks_import_done". exportMarksToStorage consults importState first, so
 * that flag decides whether an export runs.
 */
package com.md.videomarks;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.md.videomarks.helper.DBHelper;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "myLog_Utils";

    /**
     * Each read and save helper turns the int key into its preference name through
     * context.getString, so key must be a string resource id. All of them use the context's
     * default SharedPreferences.
     */
    public static boolean readPreferenceBoolean(Context context, int key, boolean defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getString(key), defValue);
    }

    /**
     * getInt takes a primitive int, so a null defValue is unboxed before the call and throws a
     * NullPointerException even when the key exists.
     */
    public static Integer readPreferenceInt(Context context, int key, Integer defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(context.getString(key), defValue);
    }

    public static String readPreferenceString(Context context, int key, String defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(key), defValue);
    }

    public static void savePreferenceBoolean(Context context, int key, Boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(context.getString(key), value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after the save already sees the new value.
        prefEditor.apply();
    }

    public static void savePreferenceInt(Context context, int key, Integer value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(context.getString(key), value);
        prefEditor.apply();
    }

    public static void savePreferenceString(Context context, int key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(context.getString(key), value);
        prefEditor.apply();
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean checkSelfPermission = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkSelfPermission = true;
        } else if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
            // targetSdkVersion >= Android M, we can
            // use Context#checkSelfPermission
            checkSelfPermission = ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            // targetSdkVersion < Android M, we have to use PermissionChecker
            checkSelfPermission = PermissionChecker.checkSelfPermission(context, permission)
                    == PermissionChecker.PERMISSION_GRANTED;
        }
        return checkSelfPermission;
    }

    /**
     * Falls back to 21 when the package lookup fails. 21 is below M (23), so selfPermissionGranted
     * then takes the PermissionChecker branch.
     */
    private static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 21;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetTargetSdkVersion error - " + e.getMessage());
        }
        return targetSdkVersion;
    }

    /**
     * Returns false only when row id=1 of t_settings exists and its f_import is not 1. A missing
     * row leaves the result true. So does a missing column, because getColumnIndex gives -1 and
     * getInt throws into the catch. Any other caught error also leaves it true.
     */
    public static boolean importState(Context context) {
        boolean res = true;
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String selectQuery = "SELECT * FROM t_settings WHERE id=1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                if (1 != cursor.getInt(cursor.getColumnIndex("f_import")))
                    res = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }
        return res;
    }

    /**
     * Sets f_import to 1 on row id=1. If that row is absent the update changes nothing, and
     * importState keeps returning true because it finds no row.
     */
    private static void importDone(Context context) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("f_import", 1);
            db.update("t_settings", values, "id=1", null);
        } catch (Exception e) {
            Log.e(TAG, "importDone  Exception: " + e);
        } finally {
            db.close();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns the external "VideoMarks" folder, creating it when needed, or null when creation
     * fails. Callers pass that null straight to new File(directory, "marks"), which then names the
     * relative path "marks".
     */
    public static File getAppFolder() {
        File directory = new File(Environment.getExternalStorageDirectory(), "VideoMarks");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e(TAG, "Directory 'VideoMarks' not created");
                directory = null;
            }
        }
        return directory;
    }


    /**
     * Unlike getAppFolder, the directory is returned even when mkdirs fails. Later writes into it
     * then fail and are only logged by writeImageToSD.
     */
    public static File getThumbnailsStorageDir(Context context) {
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "thumbnails");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e(TAG, "Directory 'thumbnails' not created");
            }
        }
        return directory;
    }

    public static Bitmap readImageFromSD(File directory, int id) {
        // An id of 42 gives the file name "42.jpg". decodeFile returns null for data it cannot
        // decode, so the result is null both for a missing file and for an unreadable one.
        File f = new File(directory, String.format("%s.jpg", id));
        Bitmap b = null;
        if (f.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps four bytes per pixel, including alpha.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            b = BitmapFactory.decodeFile(f.getPath(), options);
        }
        return b;
    }

    public static void writeImageToSD(Bitmap bitmap, File directory, int id) {
        // Opening the stream replaces any earlier file for this id. If compress then throws, as
        // with a null bitmap, the error is only logged and an empty file remains.
        File f = new File(directory, String.format("%s.jpg", id));
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            // JPEG quality 90 on a 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            Log.e(TAG, "writeBmpToSD1 Exception: " + e);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeBmpToSD2 Exception: " + e);
                }
            }
        }
    }

    /**
     * Uses the same "<id>.jpg" naming as readImageFromSD and writeImageToSD. Only an existing file
     * is touched.
     */
    public static void deleteBmpFromSD(Context context, int id) {
        File directory = Utils.getThumbnailsStorageDir(context);
        File f = new File(directory, String.format("%s.jpg", id));
        if (f.exists()) {
            f.setWritable(true);
            f.delete();
        }
    }

    public static void exportMarksToStorage(Context context) {
        // Export is skipped while importState is false, that is, while row id=1 holds an f_import
        // other than 1. The existing "marks" file is therefore not overwritten before
        // ImportMarksTask has set the flag.
        if (importState(context)) {
            ExportMarksTask exportMarksTask = new ExportMarksTask();
            exportMarksTask.init(context);
            exportMarksTask.execute();
        }
    }

    public static void importMarksFromStorage(Context context) {
        // Unlike exportMarksToStorage, this runs without consulting importState.
        ImportMarksTask importMarksTask = new ImportMarksTask();
        importMarksTask.init(context);
        importMarksTask.execute();
    }


    /**
     * Both tasks keep the context in a field set by init, which must be called before execute.
     * doInBackground and onPostExecute read that field, so a task whose init was skipped fails on
     * a null context.
     */
    private static class ExportMarksTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        private void init(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread, so the repository read and file write do not block the UI.
            // Each item becomes one JSONObject element, in the order getAllItems returns them.
            List<MarkItem> items = MarkRepository.getAllItems(context);

            JSONArray jsonArray = new JSONArray();
            for (MarkItem item : items)
                jsonArray.put(item.toJsonObject());

            File directory = getAppFolder();
            File f = new File(directory, "marks");
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(f);
                // getBytes uses the default charset, which on Android is UTF-8, matching the UTF-8
                // decoding in ImportMarksTask. The whole file is rewritten on every export.
                os.write(jsonArray.toString().getBytes());
            } catch (Exception e) {
                Log.e(TAG, "WriteJsonTask1 Exception: " + e);
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception e) {
                        Log.e(TAG, "WriteJsonTask2 Exception: " + e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);
        }
    }

    private static class ImportMarksTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        private void init(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                File directory = getAppFolder();
                File f = new File(directory, "marks");
                // The whole file is read into memory in 1024-byte chunks, and decoded as UTF-8
                // once it is whole, before the stored marks are changed. A missing file therefore
                // throws here and leaves the existing marks as they are.
                FileInputStream inputStream = new FileInputStream(f);
                byte[] buffer = new byte[1024];
                int res;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                while ((res = inputStream.read(buffer)) != -1) {
                    byteStream.write(buffer, 0, res);
                }
                inputStream.close();
                // Clearing happens only after the file is read and parsed, and before any item is
                // written back.
                JSONArray jsonArray = new JSONArray(byteStream.toString("UTF-8"));
                MarkRepository.clearItems(context);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    MarkItem item = MarkItem.itemFromJsonObject(jsonObject);
                    // Ids up to 2, including zero and negatives, are updated in place, while
                    // larger ids are inserted. For example, an item with id 2 goes to updateItem
                    // and one with id 3 to insertItem.
                    if (item.getId() > 2) MarkRepository.insertItem(context, item);
                    else MarkRepository.updateItem(context, item);
                }
            } catch (Exception e) {
                // Any failure ends the loop here, whether a missing file, bad JSON or a failed
                // repository call. Items already written during the loop stay written.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);
            // onPostExecute runs on the main thread after doInBackground returns, including when
            // it caught an exception. So f_import becomes 1 and the broadcast goes out even when
            // nothing was imported.
            importDone(context);

            // Only receivers registered with LocalBroadcastManager for this action in the same
            // process get it. They read the "DO" extra to learn which step finished.
            Intent intent = new Intent("com.md.videomarks.intent.main");
            intent.putExtra("DO", "com.md.videomarks_import_done");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Calling getAppFolder here may create the "VideoMarks" folder as a side effect. If anything
     * throws, the result stays false.
     */
    public static boolean importFileExists() {
        boolean exists = false;
        try {
            File directory = getAppFolder();
            File f = new File(directory, "marks");
            exists = f.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    static void shareApp(Context context) {
        String PLAYMARKET_URL = "https://play.google.com/store/apps/details?id=";
        // The shared text is the store page URL: the fixed prefix followed by
        // context.getPackageName().
        String shareText = PLAYMARKET_URL + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // createChooser makes the system show its app picker for the text share.
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
    }

    static void moreApp(Context context) {
        try {
            // The market: scheme opens an installed store app. When no activity handles it, the
            // same developer page opens as a web link instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));
        }
        catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDev")));
        }
    }

    public static void privacy(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://privacy-policy.example/videomarks"));
        context.startActivity(i);
    }
}
