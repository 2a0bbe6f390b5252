/*
 * Loads the current user's transfer charges into a list the activity owns and renders them through
 * an inner BaseAdapter that reads that same list. loadTransfers replaces the list's contents and
 * notifies the adapter. The click handler maps a row position straight into the list to get the
 * charge id for the detail screen. The list loads at start and reloads whenever a
 * TransferDeletedEvent or FundAccountChangedEvent is posted.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.event.TransferDeletedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

/**
 * The user's transfers, newest first, each shown by its out charge (account, amount, date, memo).
 * A row opens the transfer's detail; the list reloads after a transfer is deleted or saved.
 */
public class FundTransferHistoryActivity extends BaseActivity {

    /**
     * Shared by the adapter and the click handler; it is final and refilled in place, so both
     * always read the current contents.
     */
    private final List<UserCharge> charges = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_history);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(R.id.transfer_history_list);
        list.setEmptyView(findViewById(R.id.transfer_history_empty));
        adapter = new HistoryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with the list because the adapter indexes charges directly.
                startActivity(FundTransferDetailActivity.createChargeIntent(FundTransferHistoryActivity.this, charges.get(position).getChargeId()));
            }
        });
        loadTransfers();
        // Bus events are handled on whatever thread posted them; the reload still delivers its
        // result on the main thread through workerThreadChange.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof TransferDeletedEvent || o instanceof FundAccountChangedEvent) {
                    loadTransfers();
                }
            }
        }));
    }

    private void loadTransfers() {
        addSubscription(DataManager.getInstance().getUserChargeService().getTransferCharges(this, JZApp.getCurrentUser())
                .compose(JZApp.<List<UserCharge>>workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> userCharges) {
                        // Clear, addAll and notify run together on the main thread, so the
                        // adapter's count and rows stay in step.
                        charges.clear();
                        charges.addAll(userCharges);
                        adapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the rows already shown stay on screen.
                        showToast("读取数据失败！");
                        log.error("getTransferCharges failed", throwable);
                    }
                }));
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * Always two decimals, so 5 shows as 5.00 and 3.1 as 3.10.
         */
        private final DecimalFormat df = new DecimalFormat("0.00");
        /**
         * Fixed pattern and locale, so the date text does not follow the device language.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        @Override
        public int getCount() {
            return charges.size();
        }

        @Override
        public UserCharge getItem(int position) {
            return charges.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused through convertView; every field is set on each
            // call, so a reused row keeps no text from an earlier charge.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fund_transfer_history, parent, false);
            }
            UserCharge charge = getItem(position);
            FundAccount account = charge.getFundAccount();
            JZImageView icon = ViewFinder.find(convertView, R.id.history_account_icon);
            // Each row is labelled by the charge's fund account: its icon is drawn in the
            // account's colour, and its name is followed by 转出.
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(account.getIcon()).color(account.getColor()));
            ((TextView) ViewFinder.find(convertView, R.id.history_account_name)).setText(account.getAccountName() + " 转出");
            ((TextView) ViewFinder.find(convertView, R.id.history_money)).setText(df.format(charge.getMoney()));
            ((TextView) ViewFinder.find(convertView, R.id.history_date)).setText(sdf.format(charge.getDate()));
            TextView memo = ViewFinder.find(convertView, R.id.history_memo);
            memo.setText(charge.getMemo());
            // Visibility is set both ways, because a recycled row keeps the visibility it had for
            // its last charge.
            memo.setVisibility(TextUtils.isEmpty(charge.getMemo()) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
