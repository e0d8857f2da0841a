/*
 * Stand-in for the sticker library's view (not served here): a FrameLayout that draws its child,
 * the photo, and over it the added stickers. One finger drags the touched sticker; its corner
 * controls delete (X), mirror (F) or, dragged, scale (Z) it.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to one finger only and never rotates a sticker, unlike the library's view, which also
 * pinch-zooms and rotates with two fingers and whose corner zoom control rotates as well as
 * scales.
 */
public class StickerView extends FrameLayout {

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    private final List<DrawableSticker> stickers = new ArrayList<>();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float iconRadius;
    private DrawableSticker current;
    private boolean showIcons, locked, constrained, exporting;
    private int mode = NONE;
    private float lastX, lastY, startDistance, startScale;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconRadius = 14 * getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.DKGRAY);
        iconPaint.setColor(Color.DKGRAY);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setTextSize(iconRadius);
    }

    public void configDefaultIcons() {
        showIcons = true;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /**
     * Places the sticker in the centre, no larger than half the view, and makes it the touched one.
     */
    public void addSticker(DrawableSticker sticker) {
        sticker.centerX = getWidth() / 2f;
        sticker.centerY = getHeight() / 2f;
        sticker.scale = Math.min(1f, Math.min(getWidth(), getHeight()) / 2f / sticker.getMaxSide());
        stickers.add(sticker);
        current = sticker;
        invalidate();
    }

    public void removeAllStickers() {
        stickers.clear();
        current = null;
        invalidate();
    }

    /**
     * The background, the photo and the stickers, without the frame and the corner controls.
     */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        exporting = true;
        draw(new Canvas(bitmap));
        exporting = false;
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (DrawableSticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (current != null && !exporting) {
            RectF bounds = current.getBounds();
            canvas.drawRect(bounds, framePaint);
            if (showIcons) {
                drawIcon(canvas, bounds.left, bounds.top, "X");
                drawIcon(canvas, bounds.right, bounds.top, "F");
                drawIcon(canvas, bounds.right, bounds.bottom, "Z");
            }
        }
    }

    private void drawIcon(Canvas canvas, float x, float y, String letter) {
        canvas.drawCircle(x, y, iconRadius, iconPaint);
        canvas.drawText(letter, x, y + iconRadius / 3f, letterPaint);
    }

    private boolean onIcon(float iconX, float iconY, float x, float y) {
        return showIcons && Math.hypot(x - iconX, y - iconY) <= iconRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                if (current != null) {
                    RectF bounds = current.getBounds();
                    if (onIcon(bounds.left, bounds.top, x, y)) {
                        stickers.remove(current);
                        current = null;
                        invalidate();
                        return true;
                    }
                    if (onIcon(bounds.right, bounds.top, x, y)) {
                        current.flipped = !current.flipped;
                        invalidate();
                        return true;
                    }
                    if (onIcon(bounds.right, bounds.bottom, x, y)) {
                        mode = ZOOM;
                        startDistance = distanceToCurrent(x, y);
                        startScale = current.scale;
                        return true;
                    }
                }
                current = null;
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    if (stickers.get(i).getBounds().contains(x, y)) {
                        current = stickers.get(i);
                        mode = DRAG;
                        break;
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return current != null;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM && startDistance > 0) {
                    current.scale = startScale * distanceToCurrent(x, y) / startDistance;
                } else if (mode == DRAG && !locked) {
                    current.centerX += x - lastX;
                    current.centerY += y - lastY;
                } else {
                    return mode != NONE;
                }
                lastX = x;
                lastY = y;
                if (constrained) {
                    RectF bounds = current.getBounds();
                    current.centerX = keepInside(current.centerX, bounds.width() / 2f, getWidth());
                    current.centerY = keepInside(current.centerY, bounds.height() / 2f, getHeight());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private static float keepInside(float center, float half, int size) {
        return Math.max(Math.min(half, size / 2f), Math.min(size - half, center));
    }

    private float distanceToCurrent(float x, float y) {
        return (float) Math.hypot(x - current.centerX, y - current.centerY);
    }
}
