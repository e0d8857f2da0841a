/*
 * File and permission helpers for saving images. getNewFile names each file by a second-resolution
 * timestamp. It places the file in a Pictures subfolder on external storage when that storage is
 * mounted, and in the app's internal files directory otherwise. The external folder is cached in a
 * static field and recomputed while the write flag is set or when no folder is cached yet. The
 * permission checks return immediately and, when access is missing, start an asynchronous request
 * whose answer reaches the activity under the request codes below. Callers record the outcome
 * through the read and write setters.
 */
package av.codeyadbegir.tajestan.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class FileUtil {
    public static final String TAG = "FileUtil";
    /**
     * Shared by every call, so a later folderName is ignored while the write flag is false and a
     * folder is already cached.
     */
    private static File mediaStorageDir;
    /**
     * Set only through the setters and never from the system here; each flag keeps its last value
     * until a caller changes it.
     */
    private static boolean permissionWriteGranted;
    private static boolean permissionReadGranted;

    /**
     * Get and create a folder with the specified name on SDCard
     *
     * @param folderName sub folder name
     * @return Absolute path of a folder
     */
    public static String getFolderName(String folderName) {
        // The folder is set while the write permission is granted, or when none is stored yet;
        // otherwise the last stored folder is reused.
        if (isPermissionWriteGranted() || mediaStorageDir == null) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        }

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs yields an empty string, which getNewFile turns into null.
            if (!mediaStorageDir.mkdirs()) {
                Log.i(TAG, "mkdirs");
                return "";
            }
        }
        return mediaStorageDir.getAbsolutePath();
    }

    /**
     * Determines if the external storage exists (roughly speaking).
     */
    private static boolean isSDAvailable() {
        // Any state other than MEDIA_MOUNTED, read-only mounts included, counts as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Create a new file (with time stamp file name) in the specified folder
     *
     * @param folderName name of a folder
     * @return a new file
     */
    public static File getNewFile(Context context, String folderName) {
        // Create a media file name
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // Names have one-second resolution, so two calls within the same second in the same folder
        // produce the same file.
        String timeStamp = simpleDateFormat.format(new Date());
        String folderPath;
        if (isSDAvailable()) {
            Log.i(TAG, "SDAvailable");
            folderPath = getFolderName(folderName);
        } else {
            Log.i(TAG, "SDNotAvailable");
            folderPath = context.getFilesDir().getPath();
        }
        // Returns null only when folder creation failed; callers must check for it.
        if (TextUtils.isEmpty(folderPath)) {
            return null;
        }
        return new File(folderPath, timeStamp + ".jpg");
    }


    /**
     * Request codes that come back to the activity's onRequestPermissionsResult so it can tell the
     * two requests apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 456;

    public static boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Below Marshmallow, permissions are granted at install, so the check always passes.
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The context must be an Activity, because both the rationale check and the
                // request cast it to one.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                // False even once a request is on its way; the user's answer arrives later in the
                // activity's permission callback.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Unlike the read check, this path shows no rationale and requests the permission
        // directly.
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else {
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    public static void showDialog(final String msg, final Context context,
                                  final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request goes out under the read request code whatever permission was
                        // passed in.
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public static boolean isPermissionReadGranted() {
        return permissionReadGranted;
    }

    public static void setPermissionReadGranted(boolean permissionReadGranted) {
        FileUtil.permissionReadGranted = permissionReadGranted;
    }

    /**
     * getFolderName reads this flag to decide whether to rebuild the cached folder.
     */
    public static boolean isPermissionWriteGranted() {
        return permissionWriteGranted;
    }

    public static void setPermissionWriteGranted(boolean permissionWriteGranted) {
        FileUtil.permissionWriteGranted = permissionWriteGranted;
    }
}
