/*
 * Draws a stroked ring whose arcs follow each item's share of the summed positive amounts, all
 * scaled by one progress value. setData copies the list, cancels any running animation and then
 * either animates progress up to 1 over 600 ms or jumps straight to 1. onDraw recomputes the total
 * and the angles on every frame, so it always matches the current list.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.data.FormItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring chart of a report: each item's share of the total as an arc in its colour, clockwise from
 * the top. The progress (0..1) grows the whole ring; an empty report draws nothing.
 */
public class FundFormPieView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final List<FormItem> items = new ArrayList<>();
    private float progress = 0f;
    private ValueAnimator animator;

    public FundFormPieView(Context context) {
        this(context, null);
    }

    public FundFormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shows the items. With animate, the ring grows from the current progress to full; after
     * setAnimProgress(0) that is from nothing.
     */
    public void setData(List<FormItem> data, boolean animate) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        if (animator != null) {
            animator.cancel();
        }
        // When progress is already 1 there is nothing to animate, so new data just redraws at full
        // size.
        if (animate && progress < 1f) {
            animator = ValueAnimator.ofFloat(progress, 1f);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAnimProgress((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setAnimProgress(1f);
        }
    }

    public void setAnimProgress(float progress) {
        // Clamped to 0..1, so an out-of-range value never draws more than a full ring or a
        // negative sweep.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /** Stops the animation; called when the view goes away. */
    public void release() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (180 * getResources().getDisplayMetrics().density);
        // A square: 180 dp when the parent leaves the size open, otherwise the smaller of the
        // allowed width and height.
        int size = Math.min(resolveSize(fallback, widthMeasureSpec), resolveSize(fallback, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double total = 0;
        for (FormItem item : items) {
            // Negative amounts count as 0, so they get no arc and cannot shrink the total.
            total += Math.max(0, item.getMoney());
        }
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size * 0.16f;
        arcPaint.setStrokeWidth(stroke);
        // Centres the square inside the padding and insets it by half the stroke, so the ring's
        // outer edge touches the square.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        float startAngle = -90f;
        for (FormItem item : items) {
            // Each sweep is the item's share of 360 times progress: amounts 30 and 70 at progress
            // 0.5 sweep 54 and 126 degrees, ending at the bottom.
            float sweep = (float) (360 * Math.max(0, item.getMoney()) / total) * progress;
            arcPaint.setColor(item.getColor());
            canvas.drawArc(oval, startAngle, sweep, false, arcPaint);
            startAngle += sweep;
        }
    }
}
