/*
 * A dialog listing fund accounts whose adapter draws rows straight from the dialog's own accounts
 * list and selectedPosition. setAccounts replaces the list and then works out the selection by
 * fund id; setSelectedPosition stores an index and redraws, so every path that changes the check
 * mark ends in notifyDataSetChanged. Tapping a row marks it, reports that account to the listener,
 * and closes the dialog. The add option instead starts MainActivity with the "fragment" extra set
 * to "fundFragment", then closes.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists fund accounts (icon and name) with the selected one marked; tapping one hands it to the
 * listener and closes the dialog. The "添加资金账户" option opens the fund tab, where the accounts are
 * kept; setOptionEnabled(false) hides it.
 */
public class FundAccountDialog extends AppCompatDialog {

    public interface OnFundAccountSelectedListener {
        void onFundAccountSelected(FundAccount fundAccount);
    }

    private final OnFundAccountSelectedListener listener;
    /**
     * The dialog owns this copy: a caller that later changes its own list does not affect what is
     * shown.
     */
    private final List<FundAccount> accounts = new ArrayList<>();
    private final AccountAdapter adapter = new AccountAdapter();
    private final TextView addOption;
    /**
     * An index into accounts, or -1 when no row shows the check mark.
     */
    private int selectedPosition = -1;

    public FundAccountDialog(Context context, OnFundAccountSelectedListener listener) {
        super(context, R.style.dialog2);
        this.listener = listener;
        setContentView(R.layout.dialog_fund_account);
        ListView list = (ListView) findViewById(R.id.fund_account_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mark is set before dismissing, so reopening the same dialog without a new
                // setAccounts still shows the last tapped account.
                setSelectedPosition(position);
                // The listener may be null; then a tap only marks the row and closes the dialog.
                if (FundAccountDialog.this.listener != null) {
                    FundAccountDialog.this.listener.onFundAccountSelected(accounts.get(position));
                }
                dismiss();
            }
        });
        addOption = (TextView) findViewById(R.id.fund_account_add);
        addOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("fragment", "fundFragment");
                // Started from the dialog's context, so that context must be able to start
                // activities.
                getContext().startActivity(intent);
                dismiss();
            }
        });
    }

    /** false hides the "add account" option. */
    public void setOptionEnabled(boolean enabled) {
        addOption.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * A null list gives an empty list. The selection is always worked out again because positions
     * from the old list no longer apply.
     */
    public void setAccounts(List<FundAccount> fundAccounts, FundAccount selected) {
        accounts.clear();
        if (fundAccounts != null) {
            accounts.addAll(fundAccounts);
        }
        setSelectedAccount(selected);
    }

    /** -1 marks none. */
    public void setSelectedPosition(int position) {
        // Notifies the adapter even when the position is unchanged, which also redraws rows after
        // the list is replaced.
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    /** Marks the listed account with the same fund id; null or an unlisted account marks none. */
    public void setSelectedAccount(FundAccount account) {
        int position = -1;
        // Matches by fund id with equals, so a different instance of the same account is found.
        // The loop stops at the first match, and a null account skips the loop and marks nothing.
        for (int i = 0; account != null && i < accounts.size(); i++) {
            if (accounts.get(i).getFundId().equals(account.getFundId())) {
                position = i;
                break;
            }
        }
        setSelectedPosition(position);
    }

    private class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public FundAccount getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the icon, name and check mark are all set again below, so
            // a reused row shows none of its old data.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fund_account_dialog_item, parent, false);
            }
            FundAccount account = getItem(position);
            JZImageView icon = ViewFinder.find(convertView, R.id.fund_account_icon);
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(account.getIcon()).color(account.getColor()));
            ((TextView) ViewFinder.find(convertView, R.id.fund_account_name)).setText(account.getAccountName());
            // INVISIBLE rather than GONE keeps the space for the check mark, so marked and
            // unmarked rows line up.
            ViewFinder.find(convertView, R.id.fund_account_check).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
