/*
 * Draws a 270-degree arc with round caps and spins it once a second while the drawable is started.
 * A looping ValueAnimator drives the spin: each update stores the start angle and invalidates the
 * drawable. draw then sizes the stroke and the arc from the current bounds, so the spinner scales
 * to whatever size its host gives it. start, stop and isRunning only wrap that animator.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A turning arc in one colour, shown while data is loading.
 */
public class LoadingDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The arc's start angle in degrees. The constructor sets a linear interpolator and a 1000 ms
     * duration, so it makes one even turn per second and repeats until cancelled.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private final RectF arcBounds = new RectF();
    private float angle;

    public LoadingDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // invalidateSelf makes the host call draw again with the new angle.
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        // The stroke is an eighth of the shorter side, but never less than 2 px. For the 48 px
        // intrinsic size it is 6 px.
        float stroke = Math.max(2, size / 8);
        paint.setStrokeWidth(stroke);
        // The arc's square is inset by one full stroke on each side. With 48 px bounds it is 36 px
        // wide, so the half of the stroke painted outside the path stays inside the bounds.
        arcBounds.set(b.exactCenterX() - size / 2 + stroke, b.exactCenterY() - size / 2 + stroke,
                b.exactCenterX() + size / 2 - stroke, b.exactCenterY() + size / 2 - stroke);
        canvas.drawArc(arcBounds, angle, 270, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return 48;
    }

    @Override
    public void start() {
        // Starting only when the animator is not already started keeps a repeated start from
        // jumping the arc back to 0 degrees.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // cancel leaves angle as it was, so a stopped spinner draws its arc frozen at its last
        // position.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isStarted();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
