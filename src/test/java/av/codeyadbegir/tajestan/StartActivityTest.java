/*
 * Checks the start screen, the two ways it hands a picture to the editor (a gallery pick and a
 * camera shot), the ad-consent dialog and the interstitial request. Each flow test builds the
 * start screen through Launch.start, answers its outgoing intent with receiveResult and then
 * builds MainActivity from the intent that was started. Each check therefore covers both the
 * extras passed along and the bitmap the editor shows. ShadowMedia replaces the media provider's
 * getBitmap only in the gallery test.
 */
package av.codeyadbegir.tajestan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Plays the media provider: decodes what the picked Uri holds. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        /**
         * Opens the Uri through the resolver and decodes it, so a file Uri the test wrote yields
         * its picture; an IOException from opening passes on to the caller.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void startScreenShowsCameraGalleryAndLinks() {
        StartActivity start = Launch.start();
        // The application must be MyApplication, the class the consent test casts to.
        assertTrue(start.getApplication() instanceof MyApplication);
        assertEquals(View.VISIBLE, start.findViewById(R.id.openCamera).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.openGallery).getVisibility());
        // Each link text must carry exactly one URLSpan.
        for (int id : new int[]{R.id.privacyPolicyLink, R.id.piuPiuAppsLink}) {
            CharSequence text = ((TextView) start.findViewById(id)).getText();
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length);
        }
    }

    /**
     * The gallery flow goes through a chooser around ACTION_GET_CONTENT for images; a cancelled
     * result starts nothing, and a picked Uri reaches the editor unchanged under the SystemGImage
     * extra.
     */
    @Test
    @Config(shadows = ShadowMedia.class)
    public void galleryPickOpensEditorWithFittedPicture() throws IOException {
        StartActivity start = Launch.start();
        start.findViewById(R.id.openGallery).performClick();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(start).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(start).getNextStartedActivity());

        // 1280x640 is twice as wide as high, so fitting it to the screen width gives a height of
        // half that width, with red kept at the left edge and blue at the right.
        Uri picked = Uri.fromFile(Launch.picture(1280, 640));
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editorIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(picked, editorIntent.getParcelableExtra("SystemGImage"));

        MainActivity editor = Robolectric.buildActivity(MainActivity.class, editorIntent).setup().get();
        Bitmap shown = Launch.shown((ImageView) editor.findViewById(R.id.backPhotoView));
        int screenWidth = editor.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, shown.getWidth());
        assertEquals(screenWidth / 2, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(1, 1));
        assertEquals(Color.BLUE, shown.getPixel(screenWidth - 2, 1));

        // A picked image that can't be read closes the editor with a message.
        Uri unreadable = Uri.fromFile(new File(start.getCacheDir(), "missing.png"));
        // The file behind this Uri was never written, so reading it fails; the editor is expected
        // to finish and toast open_image_error.
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(unreadable));
        editor = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.open_image_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The camera flow writes the shot through a FileProvider Uri and then passes the file path
     * under the CameraImage extra; the file is a .jpg in the app's external Pictures directory.
     */
    @Test
    public void cameraShotOpensEditorWithSampledPhoto() throws IOException {
        StartActivity start = Launch.start();
        Intent capture = Launch.shoot(start, Launch.picture(1600, 2000), Activity.RESULT_OK);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("av.codeyadbegir.tajestan.fileprovider", output.getAuthority());

        Intent editorIntent = shadowOf(start).getNextStartedActivity();
        File photo = new File(editorIntent.getStringExtra("CameraImage"));
        assertEquals(start.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));

        MainActivity editor = Robolectric.buildActivity(MainActivity.class, editorIntent).setup().get();
        Bitmap shown = Launch.shown((ImageView) editor.findViewById(R.id.backPhotoView));
        // 400x500 is the 1600x2000 shot divided by a sample size of four on each side, so the
        // editor shows a sampled decode and not the full picture.
        assertEquals(400, shown.getWidth());
        assertEquals(500, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(1, 1));

        // The app is killed while the camera app is open and comes back with its saved state.
        Bundle state = new Bundle();
        // Saving start's state and building a new StartActivity from it mirrors the app being
        // killed while the camera runs; since the result intent is empty, the restored activity
        // must get the photo path from its saved state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(start, state);
        StartActivity restored = Robolectric.buildActivity(StartActivity.class).setup(state).get();
        shadowOf(restored).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), shadowOf(restored).getNextStartedActivity().getStringExtra("CameraImage"));

        // Launch.shoot still writes a picture for a cancelled shot, yet no editor may start.
        Launch.shoot(start, Launch.picture(10, 10), Activity.RESULT_CANCELED);
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /**
     * The choice is stored in PrefFile under the package name joined with consent_pref_key, 2 for
     * refusal and 1 for agreement, and decides the npa extra on the ad request.
     */
    @Test
    public void consentDialogStoresAndAppliesTheChoice() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String key = app.getPackageName() + app.getString(R.string.consent_pref_key);
        Launch.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog can't be dismissed without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.noAgreeButton).performClick();
        assertEquals(2, app.getSharedPreferences("PrefFile", 0).getInt(key, 0));
        assertEquals("1", app.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Resetting npa by hand and starting again checks that the stored refusal is applied at
        // start: no dialog appears, and npa is back to "1".
        app.setNPA(false);
        ShadowDialog.reset();
        Launch.start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1", app.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // With the preferences cleared the dialog returns; agreeing stores 1 and leaves no npa
        // extra.
        app.getSharedPreferences("PrefFile", 0).edit().clear().commit();
        Launch.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeButton).performClick();
        assertEquals(1, app.getSharedPreferences("PrefFile", 0).getInt(key, 0));
        assertNull(app.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /**
     * The interstitial is created during start and kept where StartActivity.getInterstitialAd
     * reads it; the editor opened afterwards must not finish once its posted work has run.
     */
    @Test
    public void interstitialIsRequestedAtStartAndCheckedInTheEditor() throws IOException {
        Launch.start();
        assertNotNull(StartActivity.getInterstitialAd());
        MainActivity editor = Launch.editor(Launch.picture(40, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
    }
}
