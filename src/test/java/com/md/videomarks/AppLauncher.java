package com.md.videomarks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's launcher, no test: mvn test -Dtest=AppLauncher [-Dlink=LINK]. Robolectric
 * is the host here and the video site is the stand-in in stubs/. It starts MainActivity as
 * Android would, prints the rows that it shows and saves target/screenshot.png. Given a link,
 * it first shares the link to the app and presses OK in the dialog that this opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            MainActivity shared = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link)).get();
            waitFor(() -> dialog(shared) != null);
            View dialog = dialog(shared);
            System.out.println("Dialog: " + text(dialog, R.id.tv_dialog_title) + ": "
                    + text(dialog, R.id.et_name) + " (" + text(dialog, R.id.tv_url) + ")");
            dialog.findViewById(R.id.btn_ok).performClick();
        }

        MainActivity activity = start().get();
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        ListView page = page(activity);
        for (int i = 0; i < page.getChildCount(); i++) {
            System.out.println("Row: " + text(page.getChildAt(i), R.id.tv_name) + " | "
                    + text(page.getChildAt(i), R.id.tv_author_name));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
