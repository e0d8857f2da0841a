package av.codeyadbegir.tajestan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that load, fit, flip and rotate the editor's bitmaps.
 */
public class Common {

    /**
     * Scales the bitmap to fit the display, keeping its aspect ratio.
     */
    public static Bitmap scalingBitmap(Bitmap bitmap, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Takes the smaller ratio so that the tighter side fits. For example, 1280x640 on a
        // 1080x1920 display gives min(0.84375, 3) = 0.84375 and 1080x540. The scale can exceed 1,
        // so small bitmaps are enlarged.
        float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(),
                (float) metrics.heightPixels / bitmap.getHeight());
        // Keeps each side at least one pixel, because createScaledBitmap throws on a zero size. A
        // 10000x1 strip fitted to 1080 wide would otherwise round its height to 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the file, sampled down toward the display's size. Returns null if it can't be read.
     */
    public static Bitmap loadBitmapImageFromFile(Context context, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        // Must be cleared, or the second decode would also return no pixels.
        options.inJustDecodeBounds = false;
        // An unreadable file leaves the sample at 1, and this decode returns null.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns null if the asset can't be read.
     */
    public static Bitmap loadBitmapImageFromAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // createBitmap maps the mirrored bounds back to its own origin, so no translate is needed.
        matrix.preScale(-1f, 1f);
        return transformed(bitmap, matrix);
    }

    public static Bitmap flipVertical(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);
        return transformed(bitmap, matrix);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // A quarter turn swaps the sides: 40x20 becomes 20x40.
        matrix.postRotate(degrees);
        return transformed(bitmap, matrix);
    }

    private static Bitmap transformed(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reads the stream once into memory and closes it, then decodes its bounds and the sampled
     * bitmap from it.
     */
    public static Bitmap decodeSampledBitmap(InputStream in, int reqWidth, int reqHeight) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // The whole stream is buffered because the bounds pass and the pixel pass both need the
        // data, and a stream cannot be read twice.
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        byte[] data = buffer.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Both sides must still reach the request after halving. For 1600x2000 with a request of
        // 400x500, the sample goes 2, then 4, and stops before 8, giving 400x500.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
