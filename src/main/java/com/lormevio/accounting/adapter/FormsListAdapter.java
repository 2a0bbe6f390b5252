/*
 * Binds FormItem rows to list_forms_item, showing the icon in the item's colour, the name, the
 * share as a percentage and the formatted amount. defaultCycle and startDate affect only the share
 * text and are read at bind time. Their setters do not notify, so callers set them before setData,
 * or trigger a redraw, for the change to show. setData replaces or extends the live list and
 * notifies; getItems returns that same list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The report's rows: the item's colour (with its icon), name, share of the total and amount. In
 * the month cycle (setDefaultCycle(true)) the share names the month of the start date ("3月占比").
 */
public class FormsListAdapter extends BaseAdapter {
    private final Context context;
    private final List<FormItem> items = new ArrayList<>();
    /**
     * False by default, so shares show as a bare percentage until it is set.
     */
    private boolean defaultCycle;
    /**
     * May be null; the month prefix is then dropped even in the month cycle.
     */
    private Date startDate;

    public FormsListAdapter(Context context) {
        this.context = context;
    }

    public void setDefaultCycle(boolean defaultCycle) {
        this.defaultCycle = defaultCycle;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** Replaces the rows, or adds to them with append. */
    public void setData(List<FormItem> data, boolean append) {
        // Without append, a null data list leaves the adapter empty.
        if (!append) {
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public List<FormItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FormItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is inflated only when the ListView offers none to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_forms_item, parent, false);
        }
        FormItem item = items.get(position);
        JZImageView icon = ViewFinder.find(convertView, R.id.form_item_icon);
        icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(item.getIcon()).setColor(item.getColor()));
        ((TextView) ViewFinder.find(convertView, R.id.form_item_name)).setText(item.getName());
        ((TextView) ViewFinder.find(convertView, R.id.form_item_ratio)).setText(formatRatio(item.getRatio()));
        ((TextView) ViewFinder.find(convertView, R.id.form_item_money)).setText(AppUtils.formatMoney(item.getMoney(), false, true));
        return convertView;
    }

    /** "12.50%", or "3月占比 12.50%" in the month cycle. */
    private String formatRatio(float ratio) {
        // The ratio is 0..1, so 0.125f becomes "12.50%". Locale.CHINA keeps a dot as the decimal
        // separator, and %% prints the percent sign.
        String share = String.format(Locale.CHINA, "%.2f%%", ratio * 100);
        if (defaultCycle && startDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // Calendar.MONTH is zero-based, so a start date in March gives 2 + 1 = 3; the month is
            // read in the device's default time zone.
            return (calendar.get(Calendar.MONTH) + 1) + "月占比 " + share;
        }
        return share;
    }
}
