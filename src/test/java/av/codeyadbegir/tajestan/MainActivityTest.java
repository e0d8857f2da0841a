/*
 * Drives the photo editor through its sticker, transform, save, share and back-button paths. Each
 * test starts from an editor opened by the camera flow on a 40x20 picture whose left half is red
 * and right half blue. The helpers click a view and then idle the main looper, so posted work has
 * run before any check. Pixels are read either from the photo view's bitmap, which holds committed
 * edits, or from the sticker view flattened into one bitmap, which also shows stickers not yet
 * committed. Save tests set the write permission and the storage state themselves before clicking
 * save.
 */
package av.codeyadbegir.tajestan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import av.codeyadbegir.tajestan.stickers.StickerPGFragment;

import com.xiaopo.flying.sticker.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Colour expected at the centre once the first sticker of the first category is placed; it is
     * compared with the flattened sticker view and with the committed photo.
     */
    private static final int STICKER_RED = 0xFFE53935;
    /**
     * Reassigned by openEditor before each test, and again by the rate-dialog test, which reopens
     * the editor.
     */
    private MainActivity editor;
    private ImageView photo;
    private StickerView stickerView;

    /**
     * Launch.editor runs the start screen and the camera flow, so the editor receives the 40x20
     * picture as a taken photo.
     */
    @Before
    public void openEditor() throws IOException {
        editor = Launch.editor(Launch.picture(40, 20));
        photo = editor.findViewById(R.id.backPhotoView);
        stickerView = editor.findViewById(R.id.sticker_view);
    }

    /**
     * Idling the main looper after the click runs work the click posted, such as a snackbar,
     * before the test looks at any view.
     */
    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    /**
     * Saving to the pictures folder needs both the write permission and mounted storage; without
     * this helper the save path shows the permission request instead.
     */
    private static void grantWriteOnMountedStorage() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The folder a save writes to when storage is mounted; listFiles returns null while the folder
     * does not exist, which the refused-permission test relies on.
     */
    private File saveFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                editor.getString(R.string.saveFolderName));
    }

    /**
     * Flattens everything the sticker view draws and reads its centre pixel, so a placed but
     * uncommitted sticker shows up here and not in the photo view.
     */
    private int stickerViewCenter() {
        Bitmap flat = stickerView.createBitmap();
        return flat.getPixel(flat.getWidth() / 2, flat.getHeight() / 2);
    }

    /**
     * Sticker mode shows six category tabs whose pages carry category numbers 1 to 6 and the
     * counts listed below.
     */
    @Test
    public void stickerIsPickedPlacedAndCommitted() {
        click(R.id.imgTlStickers);
        assertEquals(editor.getString(R.string.label_sticker), ((TextView) editor.findViewById(R.id.tbTitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.tbOk));
        TabLayout tabs = editor.findViewById(R.id.sliding_tabs);
        ViewPager pager = editor.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(6, tabs.getTabCount());
        TextView firstTabName = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabItemViewText);
        assertEquals(editor.getString(R.string.sc_1), firstTabName.getText().toString());
        // Expected sticker count for each category, in tab order.
        int[] counts = {34, 35, 24, 54, 21, 58};
        for (int i = 0; i < counts.length; i++) {
            StickerPGFragment page = (StickerPGFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertEquals(i + 1, page.getArguments().getInt(StickerPGFragment.STICKER_CATEGORIES));
            assertEquals(counts[i], page.getArguments().getInt(StickerPGFragment.STICKER_COUNT));
        }

        // This grid is the first page's, so its item count matches counts[0], and its thumbnails
        // are checked at 200 pixels wide.
        RecyclerView grid = pager.findViewById(R.id.rvEmoji);
        assertEquals(34, grid.getAdapter().getItemCount());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.imgSticker);
        assertEquals(200, Launch.shown(thumbnail).getWidth());
        // Picking a sticker closes the pager and places the sticker at the sticker view's centre,
        // which turns that pixel to STICKER_RED.
        grid.getChildAt(0).performClick();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(STICKER_RED, stickerViewCenter());

        // Selecting another tab reopens the pager; back then closes it without leaving sticker
        // mode, so the OK below still commits.
        tabs.getTabAt(2).select();
        assertEquals(View.VISIBLE, pager.getVisibility());
        editor.onBackPressed();

        // OK commits the sticker into the photo view's bitmap, hides the tabs and reports through
        // the snackbar.
        click(R.id.tbOk);
        assertEquals(editor.getString(R.string.save_bitmap), Launch.snackbar(editor));
        assertEquals(View.GONE, tabs.getVisibility());
        Bitmap committed = Launch.shown(photo);
        assertEquals(STICKER_RED, committed.getPixel(committed.getWidth() / 2, committed.getHeight() / 2));
    }

    @Test
    public void cancelDropsUncommittedStickers() {
        // Taken before sticker mode, this is the photo's own centre pixel, which cancel must bring
        // back.
        int photoCenter = stickerViewCenter();
        click(R.id.imgTlStickers);
        RecyclerView grid = editor.findViewById(R.id.rvEmoji);
        grid.getChildAt(0).performClick();
        assertEquals(STICKER_RED, stickerViewCenter());
        click(R.id.tbCancel);
        assertEquals(View.VISIBLE, visibility(R.id.tbSave));
        assertEquals(photoCenter, stickerViewCenter());
    }

    /**
     * Each transform acts on the current bitmap, not the original, and cancel returns to the
     * bitmap shown before transform mode.
     */
    @Test
    public void transformStacksAndCancelRestores() {
        Bitmap original = Launch.shown(photo);
        // The 40x20 picture is red in columns 0 to 19 and blue in 20 to 39, so these two pixels
        // tell the halves apart.
        int red = original.getPixel(0, 0), blue = original.getPixel(39, 0);
        click(R.id.imgTlTransform);
        assertEquals(View.VISIBLE, visibility(R.id.rvTransformView));
        assertEquals(View.INVISIBLE, visibility(R.id.rvConstraintTools));

        // A horizontal flip moves the blue half to the left; the second flip undoes it.
        click(R.id.imgTVFlipHorizontal);
        assertEquals(blue, Launch.shown(photo).getPixel(0, 0));
        click(R.id.imgTVFlipHorizontal);
        // Rotating right turns 40x20 into 20x40 and the old left column into the top row: (0,0)
        // comes from the old (0,19), red, and (0,39) from the old (39,19), blue.
        click(R.id.imgTVRotateRight);
        Bitmap turned = Launch.shown(photo);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(red, turned.getPixel(0, 0));
        assertEquals(blue, turned.getPixel(0, 39));
        // The vertical flip of that 20x40 bitmap brings the blue pixel at (0,39) to (0,0), and
        // rotating left gives back a 40-wide bitmap.
        click(R.id.imgTVFlipVertical);
        assertEquals(blue, Launch.shown(photo).getPixel(0, 0));
        click(R.id.imgTVRotateLeft);
        assertEquals(40, Launch.shown(photo).getWidth());

        // Cancel drops all four steps at once; sameAs compares pixels, so the restored bitmap need
        // not be the same object.
        click(R.id.tbCancel);
        assertEquals(View.GONE, visibility(R.id.rvTransformView));
        assertEquals(View.VISIBLE, visibility(R.id.rvConstraintTools));
        assertTrue(original.sameAs(Launch.shown(photo)));

        // Once committed, the photo takes the sticker view's width rather than 40, and a pixel two
        // columns in at mid height lies in the flipped blue half.
        click(R.id.imgTlTransform);
        click(R.id.imgTVFlipHorizontal);
        click(R.id.tbOk);
        Bitmap committed = Launch.shown(photo);
        assertEquals(stickerView.getWidth(), committed.getWidth());
        assertEquals(blue, committed.getPixel(2, committed.getHeight() / 2));
    }

    /**
     * With permission and mounted storage, save writes one JPEG named with eight digits, an
     * underscore and six digits, at the picture's own 40 pixel width, then asks the media scanner
     * to index that file.
     */
    @Test
    public void saveWritesJpegToPicturesFolder() {
        grantWriteOnMountedStorage();
        click(R.id.tbSave);
        File[] saved = saveFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The scan request is expected as the first broadcast the app sent during this test.
        Intent scan = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(editor.getString(R.string.save_image_snackbar), Launch.snackbar(editor));
    }

    /**
     * Permission is granted but storage is unmounted, so the JPEG is expected in the app's files
     * directory instead of the pictures folder.
     */
    @Test
    public void saveWithoutExternalStorageUsesAppFiles() {
        grantWriteOnMountedStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.tbSave);
        File[] saved = editor.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
    }

    /**
     * Nothing is granted here, so save asks for the write permission; the denial is delivered by
     * hand with request code 456.
     */
    @Test
    public void refusedPermissionSavesNothing() {
        click(R.id.tbSave);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        editor.onRequestPermissionsResult(456, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(editor.getString(R.string.permission_message), Launch.snackbar(editor));
        // A null listing means the save folder was never created.
        assertNull(saveFolder().listFiles());
    }

    /**
     * Share wraps an ACTION_SEND in a chooser; the picture goes out as a FileProvider Uri, and the
     * text is share_body, a space and the store link built from the prefix and the package name.
     */
    @Test
    public void shareSendsPictureAndStoreLink() {
        click(R.id.tbShare);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("av.codeyadbegir.tajestan.fileprovider", stream.getAuthority());
        assertEquals(editor.getString(R.string.share_body) + " " + editor.getString(R.string.market_url_details_prefix)
                + "av.codeyadbegir.tajestan", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared PNG is written to images/ under the cache directory, named after the app, at
        // the picture's 40 pixel width.
        File shared = new File(editor.getCacheDir(), "images/" + editor.getString(R.string.app_name) + ".png");
        assertEquals(40, BitmapFactory.decodeFile(shared.getPath()).getWidth());
    }

    /**
     * Back unwinds one level per press: first the sticker pager, then sticker mode, and only the
     * third press finishes the activity.
     */
    @Test
    public void backClosesPagerThenModeThenLeaves() {
        click(R.id.imgTlStickers);
        editor.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.viewpager));
        assertEquals(View.VISIBLE, visibility(R.id.sliding_tabs));
        editor.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.sliding_tabs));
        assertEquals(View.VISIBLE, visibility(R.id.tbHome));
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    /**
     * After a commit, back asks whether to save: the positive button saves and keeps the editor
     * open, while the neutral button finishes it.
     */
    @Test
    public void backAfterCommitAsksToSave() {
        click(R.id.imgTlTransform);
        click(R.id.tbOk);
        editor.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // The grant comes after the dialog is up and before the positive button starts the save.
        grantWriteOnMountedStorage();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(saveFolder().listFiles());
        assertFalse(editor.isFinishing());

        // A fresh commit raises the same question again for the other answer.
        click(R.id.imgTlTransform);
        click(R.id.tbOk);
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    /**
     * Seeds the rate library's preference file with two launches and an install date four days
     * back: 4 * 24 * 3600 * 1000L is 345,600,000 ms. No dialog is expected on the first open, only
     * after the editor is opened once more.
     */
    @Test
    public void rateDialogShowsAfterThreeLaunchesAndDays() throws IOException {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        editor.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L)
                .putInt("android_rate_launch_times", 2).commit();
        // openEditor goes through Launch.start, which clears the rate library's singleton, so the
        // library starts anew against the seeded preferences.
        openEditor();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
