/*
 * Checks the back-up file named "marks" in the app folder: when the screen reads it back, when it
 * writes changes to it, and when it leaves it alone, depending on the storage permission and the
 * file's contents. Each test sets the permission through Robolectric's shadow of the application
 * and checks the results through the pages shown.
 */
package com.md.videomarks;

import android.Manifest;
import android.content.pm.PackageManager;

import com.md.videomarks.model.MarkItem;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTestBase {

    /**
     * Passed both to the permission grant and to the permission callback.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static File backup() {
        return new File(Utils.getAppFolder(), "marks");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable file reads as "", so waitFor keeps polling.
            return "";
        }
    }

    @Test
    public void withoutABackupTheImportIsDoneAndChangesAreExported() {
        // Granted before start, so onCreate imports at once and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = start().get();
        // Waits for importState to report the import done, even though no back-up file exists.
        waitFor(() -> Utils.importState(activity));
        assertEquals(Arrays.asList("Favorites", "Authors"), names(activity));

        addFolder(activity, "Music");
        // Polls until the back-up file holds the new folder's name.
        waitFor(() -> read(backup()).contains("Music"));
    }

    @Test
    public void aFreshInstallReadsTheBackupBackOnceThePermissionIsGranted() throws Exception {
        // The back-up holds a Favorites folder named "Starred", a folder "Music" containing
        // "Live", and two marks whose full ids place them in "Live".
        JSONArray marks = new JSONArray();
        marks.put(new MarkItem(1, -1, "1", Consts.MARK_TYPE_FOLDER_FAVORITES, "Starred", "", "", "", false).toJsonObject());
        marks.put(new MarkItem(3, -1, "3", Consts.MARK_TYPE_FOLDER, "Music", "", "", "", false).toJsonObject());
        marks.put(new MarkItem(4, 3, "3_4", Consts.MARK_TYPE_FOLDER, "Live", "", "", "", false).toJsonObject());
        marks.put(new MarkItem(5, 4, "3_4_5", Consts.MARK_TYPE_VIDEO, "Concert", "https://youtu.be/x", "Ann", "ann", true).toJsonObject());
        marks.put(new MarkItem(6, 4, "3_4_6", Consts.MARK_TYPE_VIDEO, "NAME", "https://youtu.be/y", "Ann", "ann", false).toJsonObject());
        // a three-byte character that starts at byte 1023, across the import's 1024-byte reads
        String text = marks.toString();
        // Everything before "NAME" is ASCII, so character indexes equal byte indexes. If "NAME"
        // sits at index 300, 723 x's put the euro sign's first byte at 1023 and its other two
        // bytes at 1024 and 1025.
        String name = "x".repeat(1023 - text.indexOf("NAME")) + "\u20ac";
        Files.write(backup().toPath(), text.replace("NAME", name).getBytes(StandardCharsets.UTF_8));

        MainActivity activity = start().get();
        // Without the permission there is no import yet, and the screen shows only the Favorites
        // and Authors rows.
        assertEquals(Arrays.asList("Favorites", "Authors"), names(activity));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Calls the callback directly, as the permission dialog would, with code 1, the screen's
        // storage request code.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> names(activity).contains("Music"));

        // "Starred" stands where "Favorites" stood, so the back-up's Favorites folder takes that
        // place rather than being added beside it.
        assertEquals(Arrays.asList("Starred", "Authors", "Music"), names(activity));
        tap(activity, "Music");
        // Opening "Music" and then "Live" follows the nesting stored in the full ids; the long
        // name must come back whole.
        tap(activity, "Live");
        assertEquals(Arrays.asList("Concert", name), names(activity));
    }

    @Test
    public void aBrokenBackupLeavesTheMarksAsTheyAre() throws Exception {
        addMark(3, "Talk", "Ann", false);
        // A truncated JSON array.
        Files.write(backup().toPath(), "[{\"id\":4,".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = start().get();
        // The import flag is set even though the file could not be parsed.
        waitFor(() -> Utils.importState(activity));
        // The mark stored before the start is still the only mark.
        assertEquals(Arrays.asList("Favorites", "Authors", "Talk"), names(activity));
    }

    @Test
    public void withThePermissionRefusedTheAppWorksAndWritesNothing() {
        MainActivity activity = start().get();
        // With no grant, the screen asks for the storage permission at start.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        addFolder(activity, "Music");
        assertTrue(names(activity).contains("Music"));
        // Ten rounds of looper time give any export a chance to run before the test checks that no
        // file was written.
        for (int i = 0; i < 10; i++) idle();
        assertFalse(backup().exists());
    }
}
