/*
 * Hosts the photo editor: it loads the image chosen in StartActivity into a PhotoView behind a
 * StickerView, then switches between a main mode (home, share, save) and two edit modes, stickers
 * and transform, that swap the top bar for cancel and OK. Stickers picked in the tabbed pager are
 * added to the StickerView, and the transform buttons flip or rotate transformBitmap on screen. OK
 * renders the StickerView into mainBitmap and counts an unsaved change, while back or cancel
 * leaves an edit mode by restoring mainBitmap and clearing stickers. Saving and sharing always
 * write mainBitmap, and back in main mode offers to save while changes are pending.
 */
package av.codeyadbegir.tajestan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import av.codeyadbegir.tajestan.stickers.StickerClickListener;
import av.codeyadbegir.tajestan.stickers.StickerPGAdapter;
import av.codeyadbegir.tajestan.utils.Common;
import av.codeyadbegir.tajestan.utils.FileUtil;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdView;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, StickerClickListener {

    /**
     * These are the AppRate thresholds: the rating dialog becomes eligible once the app has been
     * installed for 3 days and launched 3 times.
     */
    static final int RATE_ME_DAYS = 3;
    static final int RATE_ME_LAUNCHES = 3;

    private StickerView stickerView;
    private ImageView tlStickers;
    private ImageView tlTransform;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private StickerPGAdapter stickerPGAdapter;
    private RelativeLayout mRvTransform;
    private RelativeLayout rvConstraintTools;
    private PhotoView backPhotoView;
    private ImageView imgTVFlipHorizontal, imgTVFlipVertical, imgTVRotateLeft, imgTVRotateRight;
    /**
     * These mode flags mirror what the show* methods last set. onBackPressed reads them to decide
     * whether back closes the sticker pager, leaves an edit mode, or leaves the editor.
     */
    private boolean mIsStickersRVVisible, mIsrvConstraintToolsVisible, mIsTransformVisible, mIsStickersCategoriesVisible;
    /**
     * This is the index of the tab whose custom view the adapter highlights or clears. The tab
     * listener updates it on every selection change.
     */
    private int tabPosition = 0;
    /**
     * Both fields are static, so they belong to the class rather than to one screen; takeIntent
     * replaces mainBitmap on every launch. mainBitmap is the committed image, and transformBitmap
     * is the working copy that flip and rotate replace until back or cancel resets it.
     */
    private static Bitmap mainBitmap, transformBitmap;
    private RelativeLayout rlTabLayout;
    //top bar
    private TextView tbTitle;
    private ImageView tbHome, tbShare, tbSave, tbCancel, tbOk;

    /**
     * This counts OK presses since the last successful save. Zero means nothing is unsaved (see
     * isSaved), and saveImage resets it to zero.
     */
    private int actionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        actionCount = 0;
        // initViews must run first, because takeIntent draws into backPhotoView and the later init
        // methods use the views it finds.
        initViews();
        // On an unreadable image takeIntent calls finish(), which only schedules closing, so the
        // setup calls below still run.
        takeIntent();
        initTopBar();
        initStickerPager();
        initStickers();
        initAds();
        initRateMe();
        showRateMe();
        showInterstitial();
    }

    private void initStickers() {
        stickerView.configDefaultIcons();
        stickerView.setBackgroundColor(Color.WHITE);
        // Stickers start unlocked, so they can be selected and edited.
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
    }

    private void initAds() {
        // The ad banner loads only while the application's showAds flag is on. The request carries
        // the app-wide ad extras built by MyApplication.getAdRequest.
        if (((MyApplication) getApplication()).getShowAds()) {
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(((MyApplication) getApplication()).getAdRequest());
        }
    }

    private void initRateMe() {
        // monitor() records this launch toward RATE_ME_LAUNCHES, so it has to run before
        // showRateMe checks the conditions.
        AppRate.with(this)
                .setInstallDays(RATE_ME_DAYS)
                .setLaunchTimes(RATE_ME_LAUNCHES)
                .monitor();
    }

    private void showRateMe() {
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void showInterstitial() {
        // StartActivity creates and preloads this interstitial under the same showAds flag. If it
        // has not finished loading, nothing is shown and only a log line is written.
        if (((MyApplication) getApplication()).getShowAds()) {
            if (StartActivity.getInterstitialAd().isLoaded()) {
                StartActivity.getInterstitialAd().show();
                Log.i("interstitial", "interstitial show");
            } else {
                Log.i("interstitial", "interstitial not show");
            }
        }
    }

    private void initStickerPager() {
        //sticker pager
        stickerPGAdapter = new StickerPGAdapter(getSupportFragmentManager(), this);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(stickerPGAdapter);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views have to
        // be set after it.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(stickerPGAdapter.getTabView(i));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab reopens the sticker pager if a sticker pick had closed it.
                if (viewPager.getVisibility() == View.GONE) {
                    showStickersRV(true);
                }
                tabPosition = tab.getPosition();
                stickerPGAdapter.setOnSelectView(tabLayout, tabPosition);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the unselected tab before the selected one, so tabPosition
                // ends on the newly selected tab.
                tabPosition = tab.getPosition();
                stickerPGAdapter.setUnSelectView(tabLayout, tabPosition);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again only matters when the pager is closed: it reopens
                // the pager and highlights the tab again.
                if (viewPager.getVisibility() == View.GONE) {
                    showStickersRV(true);
                    stickerPGAdapter.setOnSelectView(tabLayout, tabPosition);
                }
            }
        });
    }

    /**
     * Source priority: the gallery Uri first, then the camera file path, then an asset name. Only
     * the gallery image is passed through Common.scalingBitmap. If the image can't be read, the
     * editor closes with a message.
     */
    private void takeIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra("SystemGImage");
        String path = intent.getStringExtra("CameraImage");
        String customGPath = intent.getStringExtra("CustomGImage");

        if (uri != null) {
            try {
                mainBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                mainBitmap = Common.scalingBitmap(mainBitmap, this);
            } catch (IOException e) {
                e.printStackTrace();
                mainBitmap = null;
            }
        } else {
            if (path != null) {
                mainBitmap = Common.loadBitmapImageFromFile(this, path);
            } else {
                mainBitmap = Common.loadBitmapImageFromAsset(this, customGPath);
            }
        }

        if (mainBitmap == null) {
            Toast.makeText(this, R.string.open_image_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        backPhotoView.setImageBitmap(mainBitmap);
        // Both fields start as the same object. Flip and rotate assign their results to
        // transformBitmap only, which leaves the mainBitmap reference untouched.
        transformBitmap = mainBitmap;
        Log.i("bitmap", "btnWidth = " + mainBitmap.getWidth() + ", btnHeight = " + mainBitmap.getHeight());
    }

    private void initViews() {
        mRvTransform = findViewById(R.id.rvTransformView);
        rvConstraintTools = findViewById(R.id.rvConstraintTools);
        backPhotoView = findViewById(R.id.backPhotoView);

        stickerView = findViewById(R.id.sticker_view);

        // The activity is the single click listener for every tool and top-bar button, and onClick
        // dispatches on view id.
        tlStickers = findViewById(R.id.imgTlStickers);
        tlStickers.setOnClickListener(this);
        tlTransform = findViewById(R.id.imgTlTransform);
        tlTransform.setOnClickListener(this);

        imgTVFlipHorizontal = findViewById(R.id.imgTVFlipHorizontal);
        imgTVFlipHorizontal.setOnClickListener(this);
        imgTVFlipVertical = findViewById(R.id.imgTVFlipVertical);
        imgTVFlipVertical.setOnClickListener(this);
        imgTVRotateLeft = findViewById(R.id.imgTVRotateLeft);
        imgTVRotateLeft.setOnClickListener(this);
        imgTVRotateRight = findViewById(R.id.imgTVRotateRight);
        imgTVRotateRight.setOnClickListener(this);

    }

    private void initTopBar() {
        tbTitle = findViewById(R.id.tbTitle);
        tbHome = findViewById(R.id.tbHome);
        tbShare = findViewById(R.id.tbShare);
        tbSave = findViewById(R.id.tbSave);
        tbCancel = findViewById(R.id.tbCancel);
        tbOk = findViewById(R.id.tbOk);

        tbHome.setOnClickListener(this);
        tbShare.setOnClickListener(this);
        tbSave.setOnClickListener(this);
        tbCancel.setOnClickListener(this);
        tbOk.setOnClickListener(this);

        tbTitle.setText(R.string.app_name);
    }

    @Override
    public void onClick(View v) {
        // Home and cancel both route through onBackPressed, so the current mode flags decide what
        // they do.
        switch (v.getId()) {
            case R.id.tbHome:
                onBackPressed();
                break;
            case R.id.tbShare:
                // This shares the committed mainBitmap, not transformBitmap and not stickers that
                // OK has not yet captured.
                share(mainBitmap);
                break;
            case R.id.tbSave:
                initRequestPermission();
                break;
            case R.id.tbCancel:
                onBackPressed();
                break;
            case R.id.tbOk:
                applyChanges();
                break;
            case R.id.imgTlStickers:
                // showStickersCategories(true) closes the pager before showing the tabs, so the
                // pager is reopened right after it.
                showStickersCategories(true);
                showStickersRV(true);
                hideMainTopBar();
                tbTitle.setText(R.string.label_sticker);
                break;
            case R.id.imgTlTransform:
                showTransform(true);
                hideMainTopBar();
                tbTitle.setText(R.string.label_transform);
                break;
            case R.id.imgTVFlipHorizontal:
                // Each flip or rotate works on the previous transformed result; for example, two
                // right rotations give 180 degrees. Back or cancel redraws mainBitmap and drops
                // these changes.
                transformBitmap = Common.flipHorizontal(transformBitmap);
                backPhotoView.setImageBitmap(transformBitmap);
                break;
            case R.id.imgTVFlipVertical:
                transformBitmap = Common.flipVertical(transformBitmap);
                backPhotoView.setImageBitmap(transformBitmap);
                break;
            case R.id.imgTVRotateLeft:
                transformBitmap = Common.rotateBitmap(transformBitmap, -90f);
                backPhotoView.setImageBitmap(transformBitmap);
                break;
            case R.id.imgTVRotateRight:
                transformBitmap = Common.rotateBitmap(transformBitmap, 90f);
                backPhotoView.setImageBitmap(transformBitmap);
                break;
        }
    }

    private void share(Bitmap bitmap) {
        // The share text is share_body, then a space, then market_url_details_prefix followed
        // directly by the package name.
        String shareBody = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        shareBitmap(bitmap, getString(R.string.app_name), shareBody);

    }

    private void shareBitmap(Bitmap bitmap, String fileNameToSave, String shareBody) {
        try {
            // The name is always app_name plus .png, so each share overwrites the previous file in
            // cacheDir/images.
            String fileName = fileNameToSave + ".png";
            File path = new File(getCacheDir(), "images");
            // The result of mkdirs is ignored. If the folder can't be made, opening the stream
            // throws, and the catch shows share_image_error.
            path.mkdirs();
            OutputStream fOut;
            fOut = new FileOutputStream(path + "/" + fileName);
            // PNG is lossless, so Bitmap.compress ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            File newFile = new File(path, fileName);
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);
            if (imageUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The read grant lets the receiving app open this content Uri through the
                // FileProvider authority built from the package name.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar(getString(R.string.share_image_error));
        }
    }

    public void initRequestPermission() {
        // A true result saves at once. Otherwise nothing is saved here, and
        // onRequestPermissionsResult calls saveImage when the matching request code comes back.
        if (FileUtil.checkPermissionWRITE_EXTERNAL_STORAGE(this)) {
            FileUtil.setPermissionWriteGranted(true);
            saveImage(mainBitmap);
        }
    }

    private void saveImage(Bitmap bmp) {
        // There are three outcomes. Without the permission flag, permission_message is shown. A
        // null target file or a failed write shows save_image_error. Only a complete JPEG write
        // clears actionCount, so back stops asking to save.
        if (FileUtil.isPermissionWriteGranted()) {
            File fileSave;
            fileSave = FileUtil.getNewFile(getApplicationContext(),getString(R.string.saveFolderName));
            if(fileSave!=null) {
                // This exception is not caught in this class, so it propagates out of saveImage to
                // its caller.
                if (bmp == null) {
                    throw new IllegalArgumentException("bmp should not be null");
                }
                OutputStream fOut;
                try {
                    fOut = new FileOutputStream(fileSave);
                    // compress reports failure by returning false, not by throwing. The stream is
                    // flushed and closed first, then the failure is turned into an IOException so
                    // it reaches the same error snackbar.
                    boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    if (!written) {
                        throw new IOException("JPEG not written to " + fileSave);
                    }
                    // The scan broadcast asks the media scanner to index the new file so gallery
                    // apps can list it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileSave)));
                    showSnackbar(getString(R.string.save_image_snackbar));
                    actionCount = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    showSnackbar(getString(R.string.save_image_error));
                }
            }else {
                showSnackbar(getString(R.string.save_image_error));
            }
        } else {
            showSnackbar(getString(R.string.permission_message));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == FileUtil.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // A denial still calls saveImage, whose flag check then shows permission_message
            // instead of writing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.setPermissionWriteGranted(true);
                Log.i("FileUtil", "PermissionAllowed");
                saveImage(mainBitmap);
            } else {
                FileUtil.setPermissionWriteGranted(false);
                Log.i("FileUtil", "PermissionDenied");
                saveImage(mainBitmap);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void applyChanges() {
        // OK captures what the StickerView draws as the new committed image and counts one unsaved
        // change, then runs the back logic. If the sticker pager is still open, that only closes
        // the pager. Otherwise the edit mode is left and the photo is redrawn from the new
        // mainBitmap.
        mainBitmap = stickerView.createBitmap();
        actionCount++;
        showSnackbar(getString(R.string.save_bitmap));
        MainActivity.this.onBackPressed();
    }

    protected void showSnackbar(@NonNull String message) {
        // android.R.id.content is the activity's root content view. The Toast covers the case
        // where it is not found.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Main mode shows home, share and save. hideMainTopBar below is its inverse and shows cancel
     * and OK for the edit modes.
     */
    private void showMainTopBar() {
        tbHome.setVisibility(View.VISIBLE);
        tbShare.setVisibility(View.VISIBLE);
        tbSave.setVisibility(View.VISIBLE);
        tbCancel.setVisibility(View.GONE);
        tbOk.setVisibility(View.GONE);
        tbTitle.setText(R.string.app_name);
    }

    private void hideMainTopBar() {
        tbHome.setVisibility(View.GONE);
        tbShare.setVisibility(View.GONE);
        tbSave.setVisibility(View.GONE);
        tbCancel.setVisibility(View.VISIBLE);
        tbOk.setVisibility(View.VISIBLE);
    }

    void showStickersRV(boolean stickersRVVisible) {
        mIsStickersRVVisible = stickersRVVisible;
        if (stickersRVVisible) {
            viewPager.setVisibility(View.VISIBLE);
        } else {
            // Closing the pager also clears the highlight on the current tab.
            viewPager.setVisibility(View.GONE);
            stickerPGAdapter.setUnSelectView(tabLayout, tabPosition);
        }
    }

    void showConstraintTools(boolean mIsrvConstraintToolsVisible) {
        this.mIsrvConstraintToolsVisible = mIsrvConstraintToolsVisible;
        if (mIsrvConstraintToolsVisible) {
            rvConstraintTools.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tool row's space in the layout while the
            // transform panel is shown.
            rvConstraintTools.setVisibility(View.INVISIBLE);

        }
    }

    void showStickersCategories(boolean mIsStickersCategoriesVisible) {
        this.mIsStickersCategoriesVisible = mIsStickersCategoriesVisible;
        if (mIsStickersCategoriesVisible) {
            // Opening the categories starts with the pager closed and the current tab highlighted.
            // Callers reopen the pager when it is needed.
            showStickersRV(false);
            tabLayout.setVisibility(View.VISIBLE);
            stickerPGAdapter.setOnSelectView(tabLayout, tabPosition);
        } else {
            tabLayout.setVisibility(View.GONE);

        }
    }

    void showTransform(boolean mIsTransformVisible) {
        this.mIsTransformVisible = mIsTransformVisible;
        if (mIsTransformVisible) {
            // The transform panel and the constraint tool row swap places: one is shown exactly
            // when the other is hidden.
            showConstraintTools(false);
            mRvTransform.setVisibility(View.VISIBLE);
        } else {
            showConstraintTools(true);
            mRvTransform.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStickerClick(Bitmap btm) {
        // A sticker pick closes the pager and wraps the bitmap in a BitmapDrawable so the
        // StickerView can add it as a sticker.
        showStickersRV(false);
        tabLayout.clearFocus();
        Log.i("btm", "btm width = " + btm.getWidth() + ", btm height = " + btm.getHeight());
        BitmapDrawable bd = new BitmapDrawable(getResources(), btm);
        stickerView.addSticker(new DrawableSticker(bd));

    }

    private void showSaveDialog() {
        // Save runs the normal permission-and-save path and keeps the editor open. Discard
        // finishes without saving. There is no negative button, so the dialog is otherwise just
        // dismissed.
        AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
        saveDialog.setMessage(R.string.save_question);
        saveDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initRequestPermission();
            }
        });
        saveDialog.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                MainActivity.this.finish();
            }
        });
        saveDialog.create().show();
    }

    private boolean isSaved() {
        return actionCount == 0;
    }

    @Override
    public void onBackPressed() {

        // Back works in three levels: first it closes an open sticker pager, then it leaves an
        // edit mode, then it leaves the editor.
        if (mIsStickersRVVisible && mIsStickersCategoriesVisible) {
            showStickersRV(false);
        } else if (mIsStickersCategoriesVisible || mIsTransformVisible) {
            // Leaving an edit mode discards uncommitted work. The photo is redrawn from
            // mainBitmap, stickers are removed, and transformBitmap is reset, so the next flip
            // starts from the committed image.
            showStickersCategories(false);
            showTransform(false);
            showMainTopBar();
            backPhotoView.setImageBitmap(mainBitmap);
            stickerView.removeAllStickers();
            transformBitmap = mainBitmap;
        } else {
            // In main mode, unsaved OK presses bring up the save dialog; otherwise the activity
            // closes as usual.
            if (!isSaved()) {
                MainActivity.this.showSaveDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

}
