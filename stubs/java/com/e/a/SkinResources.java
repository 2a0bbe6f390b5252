package com.e.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for a skin's resources: each value is looked up by name among the app's own resources.
 */
public class SkinResources {
    private final Context context;

    SkinResources(Context context) {
        this.context = context;
    }

    private int id(String name, String type) {
        Resources res = context.getResources();
        return res.getIdentifier(name, type, context.getPackageName());
    }

    /** The drawable of that name, or null when there is none. */
    public Drawable getDrawable(String name) {
        int id = id(name, "drawable");
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    /** The colour of that name, or -1 when there is none. */
    public int getColor(String name) {
        int id = id(name, "color");
        return id == 0 ? -1 : ContextCompat.getColor(context, id);
    }

    /** The colour state list of that name, or null when there is none. */
    public ColorStateList getColorStateList(String name) {
        int id = id(name, "color");
        return id == 0 ? null : ContextCompat.getColorStateList(context, id);
    }
}
