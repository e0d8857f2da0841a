/*
 * Shows the launch screen, where the user takes a photo or picks one from the gallery and is then
 * sent to MainActivity. A camera capture writes to a temporary file exposed through a
 * FileProvider, and that file's path survives recreation through the instance state. A gallery
 * pick passes the returned content Uri instead. The screen also creates the interstitial ad kept
 * in a static field and reloads it after each close, so MainActivity can show it later.
 */
package av.codeyadbegir.tajestan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import av.codeyadbegir.tajestan.utils.ConsentAd;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These request codes tell the camera and gallery results apart in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 52;
    private static final int PICK_REQUEST = 53;
    /**
     * This is static so MainActivity can reach it through getInterstitialAd. It is assigned only
     * when showAds is on.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * createImageFile sets this before the camera starts, and onActivityResult reads it back when
     * the camera result arrives.
     */
    private String mCurrentPhotoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This restores the pending camera path after the activity is recreated, matching
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
        setContentView(R.layout.activity_start);
        initView();
        initAds();
    }

    /**
     * Keeps the camera file's path if the app is killed while the camera app is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    public static InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    private void initAds() {
        new ConsentAd().init(this);
        if (((MyApplication) getApplication()).getShowAds()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();

        }
    }

    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(((MyApplication) getApplication()).getAdRequest());
        Log.i("interstitial", "requestNewInterstitial");
    }

    private void initView() {
        TextView privacyPolicyLink = findViewById(R.id.privacyPolicyLink);
        TextView piuPiuAppsLink = findViewById(R.id.piuPiuAppsLink);
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
        piuPiuAppsLink.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.openCamera).setOnClickListener(this);
        findViewById(R.id.openGallery).setOnClickListener(this);
    }


    private File createImageFile() throws IOException {
        // File.createTempFile inserts random digits between the prefix and the suffix, so two
        // captures in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                Toast.makeText(this, "File create error", Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null) {
                // The camera app writes the full-size photo to this Uri, so only the stored path
                // has to be forwarded when the result arrives.
                Uri photoURI = FileProvider.getUriForFile(this, "av.codeyadbegir.tajestan.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openCamera:
                dispatchTakePictureIntent();
                break;
            case R.id.openGallery:
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), PICK_REQUEST);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent mainIntent = new Intent(this, MainActivity.class);

        // A cancelled or failed result starts nothing. Otherwise exactly one source extra is set,
        // and MainActivity.takeIntent checks the extras in its own priority order.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    mainIntent.putExtra("CameraImage", mCurrentPhotoPath);
                    startActivity(mainIntent);
                    break;
                case PICK_REQUEST:
                    mainIntent.putExtra("SystemGImage", data.getData());
                    startActivity(mainIntent);
                    break;
            }
        }
    }
}
