/*
 * Keeps an in-memory list of ChargeItemData rows and binds each one to the list_charge layout,
 * reusing the row view the ListView hands back. setItems is the only place rows change here, and
 * it always ends with notifyDataSetChanged so the list redraws. getItems hands out the live list
 * itself, so changes made through it show only after the next notify. Each row reads its bill type
 * and fund account from the charge, shows empty text where either is null, and colours the amount
 * by isIncome.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of charges: category icon and name, memo, fund account and the signed amount
 * (income +, spending −).
 */
public class ChargeListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Owned by the adapter and never replaced, so the reference returned by getItems stays the
     * same across setItems calls.
     */
    private final List<ChargeItemData> items = new ArrayList<>();

    public ChargeListAdapter(Context context) {
        this.context = context;
    }

    /** Replaces the rows, or adds them after the current ones when append is true. */
    public void setItems(List<ChargeItemData> data, boolean append) {
        // With append false the old rows are dropped first, so a null data list leaves the adapter
        // empty.
        if (!append) {
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public List<ChargeItemData> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChargeItemData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_charge, parent, false);
        ChargeItemData item = items.get(position);
        BillType billType = item.getBillType();
        FundAccount fund = item.getFundAccount();
        JZImageView icon = ViewFinder.find(view, R.id.charge_icon);
        TextView name = ViewFinder.find(view, R.id.charge_name);
        TextView memo = ViewFinder.find(view, R.id.charge_memo);
        TextView account = ViewFinder.find(view, R.id.charge_fund);
        TextView money = ViewFinder.find(view, R.id.charge_money);
        if (billType != null) {
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(billType.getIcon()).color(billType.getColor()));
        }
        name.setText(billType == null ? "" : billType.getName());
        memo.setText(item.getMemo());
        // A null or empty memo hides the line with GONE, so the row collapses instead of keeping a
        // blank line.
        memo.setVisibility(TextUtils.isEmpty(item.getMemo()) ? View.GONE : View.VISIBLE);
        account.setText(fund == null ? "" : fund.getAccountName());
        money.setText(signedMoney(item));
        // The colour follows isIncome, the same test signedMoney uses for the sign, so sign and
        // colour always agree.
        money.setTextColor(ContextCompat.getColor(context, item.isIncome() ? R.color.day_income : R.color.day_spending));
        return view;
    }

    /** "+12.50" for income, "-12.50" for spending. */
    public static String signedMoney(ChargeItemData item) {
        // The sign comes only from isIncome, not from the stored amount, which is passed to
        // formatMoney as it is.
        return (item.isIncome() ? "+" : "-") + AppUtils.formatMoney(item.getMoney(), false, true);
    }
}
