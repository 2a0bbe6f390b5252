/*
 * Paints its whole bounds in one colour at an alpha set apart from that colour. The drawable
 * reports itself opaque only when that alpha is full.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with one colour at a given alpha, e.g. the books drawer's tinted header.
 */
public class TintDrawable extends Drawable {
    private final Paint paint = new Paint();

    /** Sets the fill colour (its own alpha is ignored) and the alpha; returns this drawable. */
    public TintDrawable setColor(int rgb, int alpha) {
        paint.setColor(rgb);
        // The order matters here. setColor also copies the alpha bits of rgb into the paint, and
        // this later setAlpha overrides them.
        paint.setAlpha(alpha);
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Any alpha below 255 lets what is behind show through, so the drawable then reports
        // itself translucent.
        return paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
