package av.codeyadbegir.tajestan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Starts the app's screens the way the launcher and the camera app do, for the tests and AppStart.
 */
final class Launch {

    static StartActivity start() {
        // Each test has a new app, but these libraries keep the first app's context or paths.
        clearStatic(AppRate.class, "singleton");
        clearStatic(FileProvider.class, "sCache");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A map-valued field is emptied in place; any other field is set to null.
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops the run here, instead of letting later tests see
            // the first app's state.
            throw new AssertionError(e);
        }
    }

    /**
     * Plays the camera app: a capture activity resolves, the picture is written where EXTRA_OUTPUT
     * points and the result is RESULT_OK. Returns the capture intent that StartActivity sent.
     */
    static Intent shoot(StartActivity start, File picture, int resultCode) throws IOException {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Robolectric's package manager resolves nothing by default, so a camera activity is
        // registered for the capture intent.
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        start.findViewById(R.id.openCamera).performClick();
        Intent capture = shadowOf(start).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes through the content resolver to the Uri the app chose, as a camera app
        // writes it.
        try (OutputStream out = start.getContentResolver().openOutputStream(output)) {
            Files.copy(picture.toPath(), out);
        }
        // The result data is empty because the picture is already at EXTRA_OUTPUT. The caller's
        // result code lets tests play a cancelled shot.
        shadowOf(start).receiveResult(capture, resultCode, new Intent());
        return capture;
    }

    /** The editor, opened with the picture through the camera flow. */
    static MainActivity editor(File picture) throws IOException {
        StartActivity start = start();
        shoot(start, picture, Activity.RESULT_OK);
        // The next started activity is the editor intent that StartActivity sent after the result.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** A PNG whose left half is red and right half blue. */
    static File picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // For 40x20, columns 0 to 19 are red and 20 to 39 are blue.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        File file = File.createTempFile("picture", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG keeps exact colours for the pixel checks; the quality argument is ignored for
            // PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Bitmap shown(ImageView view) {
        // Throws ClassCastException if the view does not hold a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static String snackbar(Activity activity) {
        // The snackbar is posted, so queued work runs first. Null means no snackbar is shown.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
