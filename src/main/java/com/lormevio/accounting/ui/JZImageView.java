/*
 * An ImageView that loads its icon by drawable resource name, recolours it with an SRC_IN filter
 * and can paint a ring over the image. setImageState sets the oval background, then the icon, then
 * the tint, in that order, because tinting acts on whichever drawable is set at that moment.
 * ImageStateBuilder collects the icon name and background colour for that call.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * An icon view: a named drawable, optionally tinted, on a round background of the item's colour,
 * with an optional ring (setStroke) as used for the avatar.
 */
public class JZImageView extends AppCompatImageView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeColor = 0;

    public JZImageView(Context context) {
        this(context, null);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the builder's icon in white on a circle of its colour. */
    public void setImageState(ImageStateBuilder state) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(state.color);
        setBackgroundDrawable(circle);
        setImageName(state.icon);
        setImageColor(Color.WHITE);
    }

    /** Shows the drawable with that resource name; an unknown name shows nothing. */
    public void setImageName(String name) {
        int id = TextUtils.isEmpty(name) ? 0
                : getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        // mutate gives this view its own drawable state, so setImageColor's filter does not change
        // other places that use the same resource.
        setImageDrawable(id == 0 ? null : ContextCompat.getDrawable(getContext(), id).mutate());
    }

    /** Tints the icon. */
    public void setImageColor(int color) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours. With no drawable
            // nothing is stored, so the tint has to come after setImageName.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Draws a ring of that colour around the view; 0 draws none. */
    public void setStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeColor != 0) {
            strokePaint.setColor(strokeColor);
            float half = strokePaint.getStrokeWidth() / 2;
            // The radius is half the shorter side minus half the 2 dp stroke, so the whole ring
            // stays inside the view. Drawn after super, it lies on top of the image.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - half, strokePaint);
        }
    }

    /**
     * The icon name and colour of a JZImageView. color(String) parses a colour such as "#fd8b7b";
     * an empty or unreadable one keeps the grey default.
     */
    public static class ImageStateBuilder {
        private String icon;
        /**
         * Used when no colour was set, or when color(String) could not parse one.
         */
        private int color = Color.GRAY;

        public ImageStateBuilder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public ImageStateBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public ImageStateBuilder color(String color) {
            try {
                // Color.parseColor throws IllegalArgumentException for text it cannot read;
                // catching it keeps the earlier colour.
                return TextUtils.isEmpty(color) ? this : setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                return this;
            }
        }
    }
}
