/*
 * Turns a string-array resource of colour strings into int colours once, in the constructor, and
 * shows them as 48dp-high cells with a rounded GradientDrawable background. selectedPosition is
 * the only mutable state. setSelectedPosition and setSelectedColor change it and redraw,
 * getSelectedColor reads it, and getView draws the check mark where it points.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;

/**
 * The card colours of a string array ("#rrggbb" items) as rounded cells; the selected one (the
 * first until another is picked) shows a check mark.
 */
public class ColorGridAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;
    private int selectedPosition = 0;

    public ColorGridAdapter(Context context, int arrayRes) {
        this.context = context;
        String[] names = context.getResources().getStringArray(arrayRes);
        colors = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Color.parseColor throws IllegalArgumentException on an unreadable item, so one bad
            // array entry makes the constructor fail.
            colors[i] = Color.parseColor(names[i]);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedColor() {
        // Expects selectedPosition to index colors; since it starts at 0, an empty array makes
        // this throw.
        return colors[selectedPosition];
    }

    /** Selects the cell of that colour (alpha ignored); an unknown colour keeps the selection. */
    public void setSelectedColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            // Masking with 0xFFFFFF compares only the RGB bits, so 0x80FF0000 matches the cell
            // parsed from "#ff0000" (0xFFFF0000). If the array repeats a colour, the first match
            // wins.
            if ((colors[i] & 0xFFFFFF) == (color & 0xFFFFFF)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Integer getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            // Layout, gravity and text style are set only on a new cell; a recycled cell already
            // has them.
            cell = new TextView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(context, 48)));
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.WHITE);
            cell.setTextSize(20);
        }
        // A new drawable is built on every bind, so no two cells share one mutable background.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setCornerRadius(context.getResources().getDimension(R.dimen.def_corner_radius));
        swatch.setColor(colors[position]);
        cell.setBackgroundDrawable(swatch);
        // The text is set on every bind, so a recycled cell never keeps a stale check mark.
        cell.setText(position == selectedPosition ? "✓" : "");
        return cell;
    }
}
