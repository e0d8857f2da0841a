/*
 * Stand-in for the sticker library's drawable sticker (not served here): a drawable that
 * StickerView places, scales and mirrors around its centre.
 */
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Holds only a centre, one scale and a mirror flag, so unlike the library's matrix-based sticker
 * it cannot be rotated.
 */
public class DrawableSticker {

    private final Drawable drawable;
    float centerX, centerY;
    float scale = 1f;
    boolean flipped;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    RectF getBounds() {
        float halfWidth = drawable.getIntrinsicWidth() * scale / 2f;
        float halfHeight = drawable.getIntrinsicHeight() * scale / 2f;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    int getMaxSide() {
        return Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(flipped ? -scale : scale, scale);
        canvas.translate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
