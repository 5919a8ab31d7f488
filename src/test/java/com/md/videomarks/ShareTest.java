/*
 * Covers links shared into the app. An ACTION_SEND intent starts MainActivity, which looks the
 * link up on the video site through YouTubeHelper and opens an add dialog prefilled with the
 * site's title or the shared subject. Confirming stores the mark and finishes only that activity,
 * while cancelling finishes it and stores nothing. Thumbnails load in the background, are kept as
 * "<id>.jpg" files and reused later, and a late load must not overwrite a row that now shows
 * something else.
 */
package com.md.videomarks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.md.videomarks.helper.YouTubeHelper;
import com.md.videomarks.model.MarkItem;
import com.md.videomarks.model.MarkRepository;
import com.md.videomarks.model.ReceivedInfo;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /**
     * A link the site knows: the tests expect its title "Knitting a scarf in ten minutes" and its
     * author "Wool Corner".
     */
    private static final String KNOWN = "https://www.youtube.com/watch?v=kT3xQm9LpA2";

    /**
     * Starts a new MainActivity with a plain-text SEND intent and waits for the add dialog, since
     * the dialog is not there right after start.
     */
    private static MainActivity share(String link, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        MainActivity activity = start(intent).get();
        waitFor(() -> dialog(activity) != null);
        return activity;
    }

    @Test
    public void aKnownLinkIsAddedWithTheSiteTitleAndAuthor() {
        // A separate activity is started first, so the test can check that saving finishes only
        // the one that received the link.
        MainActivity main = start().get();
        MainActivity shared = share(KNOWN, "subject");
        View dialog = dialog(shared);
        // The site's title prefills the name and takes precedence over the shared subject.
        assertEquals("Knitting a scarf in ten minutes", ((TextView) dialog.findViewById(R.id.et_name)).getText().toString());
        assertEquals(KNOWN, ((TextView) dialog.findViewById(R.id.tv_url)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(shared.isFinishing());
        assertFalse(main.isFinishing());
        MarkItem mark = item(main, "Knitting a scarf in ten minutes");
        assertEquals("Wool Corner", mark.getAuthorName());
        // Shared marks are stored at the root (-1) with the author the site reported.
        assertEquals(-1, mark.getParentId());
        tap(main, "Authors");
        // The site's author then appears on the Authors page.
        assertEquals(Arrays.asList("Wool Corner"), names(main));
    }

    @Test
    public void anUnknownLinkIsAddedWithTheUnknownAuthorAndNeedsAName() {
        MainActivity shared = share("https://youtu.be/notInCatalog", "Holiday film");
        // With no answer from the site, the shared subject becomes the proposed name.
        assertEquals("Holiday film", ((TextView) dialog(shared).findViewById(R.id.et_name)).getText().toString());
        // An empty name is refused, and the screen stays open.
        enterName(shared, "");
        assertNotNull(dialog(shared));
        assertFalse(shared.isFinishing());

        enterName(shared, "Holiday");
        assertTrue(shared.isFinishing());
        MarkItem mark = MarkRepository.getItem(shared, 3);
        assertEquals("Holiday", mark.getName());
        // The mark is saved with the author name "unknown", which the authors list leaves out.
        assertEquals("unknown", mark.getAuthorName());
        assertTrue(MarkRepository.getAuthors(shared).isEmpty());
    }

    @Test
    public void cancelClosesTheScreenThatReceivedTheLink() {
        MainActivity shared = share(KNOWN, null);
        dialog(shared).findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(shared.isFinishing());
        // Only the two fixed folders remain, so cancel saved nothing.
        assertEquals(2, MarkRepository.getAllItems(shared).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThumbnailIsFetchedOnceThenReadFromTheThumbnailsFolder() {
        MarkRepository.insertItem(org.robolectric.RuntimeEnvironment.getApplication(),
                new MarkItem(3, -1, "3", Consts.MARK_TYPE_VIDEO, "Scarf", KNOWN, "Wool Corner", "woolcorner", false));
        MainActivity first = start().get();
        ImageView icon = page(first).getChildAt(2).findViewById(R.id.iv_icon);
        waitFor(() -> icon.getDrawable() != null);
        File kept = new File(Utils.getThumbnailsStorageDir(first), "3.jpg");
        // The first display fetches the thumbnail and keeps it as "3.jpg", named after the mark's
        // id.
        assertTrue(kept.exists());

        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Overwriting the kept file with a red image shows whether the next start reads the file
        // or fetches the thumbnail again.
        Utils.writeImageToSD(red, Utils.getThumbnailsStorageDir(first), 3);
        MainActivity second = start().get();
        ImageView again = page(second).getChildAt(2).findViewById(R.id.iv_icon);
        waitFor(() -> again.getDrawable() != null);
        int pixel = ((BitmapDrawable) again.getDrawable()).getBitmap().getPixel(4, 4);
        // A red pixel proves the file was used, and the loose thresholds allow for JPEG
        // compression.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
    }

    @Test
    public void aLateThumbnailStaysOffARowThatNowShowsAFolder() {
        MarkRepository.insertItem(org.robolectric.RuntimeEnvironment.getApplication(),
                new MarkItem(3, -1, "3", Consts.MARK_TYPE_VIDEO, "Scarf", KNOWN, "Wool Corner", "woolcorner", false));
        ListView list = page(start().get());
        ListAdapter adapter = list.getAdapter();
        // The mark row's view is built, which starts its thumbnail load, and is then reused for
        // position 0, the Favorites folder.
        View reused = adapter.getView(2, null, list);
        adapter.getView(0, reused, list);
        // A second load for the same mark starts afterwards on a fresh view.
        ImageView later = adapter.getView(2, null, list).findViewById(R.id.iv_icon);
        // the loads end in the order they started
        waitFor(() -> later.getDrawable() != null);
        ImageView icon = reused.findViewById(R.id.iv_icon);
        // The reused view still shows the Favorites icon, so the first load did not land on it.
        assertEquals(R.drawable.ic_folder_favorites, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void youTubeHelperRules() {
        ReceivedInfo info = YouTubeHelper.getInfo(KNOWN);
        // getInfo returns the author link the site reports for a known video.
        assertEquals("woolcorner", info.getAuthorUrl());
        assertNotNull(info.getThumbnail());
        // An unknown video gives null rather than empty info.
        assertNull(YouTubeHelper.getInfo("https://www.youtube.com/watch?v=notInCatalog"));
        // A playlist link carries the id only as list=, with no v= parameter, and yields no
        // thumbnail.
        assertNull(YouTubeHelper.getThumb("https://www.youtube.com/playlist?list=kT3xQm9LpA2"));
        // A short youtu.be link with the same id does yield a thumbnail.
        assertNotNull(YouTubeHelper.getThumb("https://youtu.be/kT3xQm9LpA2"));
    }
}
