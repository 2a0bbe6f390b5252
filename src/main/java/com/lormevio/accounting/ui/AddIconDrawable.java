/*
 * A Drawable that paints a filled circle with a plus on top, sized from its bounds. As an
 * Animatable it turns the plus a full 360 degrees every 800 ms, repeating, while started. The
 * animator's listener stores the angle and invalidates, so draw picks up the new angle; stop
 * returns the plus to upright.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * The home tab's add button: a white "+" on a coloured circle. While running (a pull is going on)
 * the "+" turns.
 */
public class AddIconDrawable extends Drawable implements Animatable {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float rotation;

    public AddIconDrawable() {
        circlePaint.setColor(Color.parseColor("#fd8b7b"));
        plusPaint.setColor(Color.WHITE);
        plusPaint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        // The circle fits the shorter side: 100x60 bounds give radius 30, arms of 13.5 on each
        // side of the centre and a 3.6 stroke.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float arm = radius * 0.45f;
        plusPaint.setStrokeWidth(radius * 0.12f);
        canvas.save();
        // Only the plus turns; save and restore keep the rotation off the circle and off anything
        // drawn on the canvas afterwards.
        canvas.rotate(rotation, cx, cy);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, plusPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, plusPaint);
        canvas.restore();
    }

    @Override
    public void start() {
        // Without this check, a second start during a spin would restart it from 0 degrees.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
        rotation = 0;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isStarted();
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        plusPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
