/*
 * Holds one report row. Everything except ratio is fixed in the constructor, where the colour
 * string is parsed once into an int. ratio starts at 0 and is set later by code that knows the
 * total; FormsListAdapter multiplies it by 100 for display.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * One row of a report: a name with its colour (and icon), the summed amount and its share of the
 * total (0..1).
 */
public class FormItem {
    private final String name;
    private final String icon;
    private final int color;
    private final double money;
    private float ratio;

    public FormItem(String name, String icon, String color, double money) {
        this.name = name;
        this.icon = icon;
        this.color = parseColor(color);
        this.money = money;
    }

    /** A "#rrggbb" colour; an empty or unreadable one gives grey. */
    static int parseColor(String color) {
        // A null or empty string and an unparseable one both fall back to Color.GRAY, so a bad
        // colour never makes construction fail.
        try {
            return TextUtils.isEmpty(color) ? Color.GRAY : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    public String getName() {
        return name;
    }

    /** Drawable name of the icon, or null (members have none). */
    public String getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public double getMoney() {
        return money;
    }

    /** Share of the report's total, 0..1. */
    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
