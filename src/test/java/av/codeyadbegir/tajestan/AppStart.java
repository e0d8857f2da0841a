package av.codeyadbegir.tajestan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and writes target/start.png.
 * With -Dimage=FILE it plays the camera app with that picture and writes target/editor.png too.
 * Not a test: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StartActivity start = Launch.start();
        screenshot(start, "start.png");

        String image = System.getProperty("image");
        if (image != null && !image.isEmpty()) {
            // Without this, the start screen's dialog would stay the latest showing one, and
            // screenshot would draw it over the editor.
            ShadowDialog.getLatestDialog().dismiss();
            Launch.shoot(start, new File(image), Activity.RESULT_OK);
            screenshot(Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get(), "editor.png");
        }
    }

    /** Draws the activity's window and, over it, a dialog that it shows. */
    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs queued main-thread work first, so the window is laid out and has a size to draw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog over the window.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The target folder must already exist, or FileOutputStream throws.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
