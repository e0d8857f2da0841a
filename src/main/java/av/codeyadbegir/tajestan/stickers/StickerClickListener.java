/*
 * Callback through which a sticker page hands the tapped sticker's bitmap to its host activity.
 */
package av.codeyadbegir.tajestan.stickers;

import android.graphics.Bitmap;

public interface StickerClickListener {

    void onStickerClick(Bitmap bitmapSticker);

}
