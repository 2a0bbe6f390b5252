/*
 * Shows the loans recorded against one fund account, chosen by the id in the start intent.
 * onCreate first loads the account, which supplies the title and is the key of the loan query, and
 * only then calls loadLoans, which replaces the contents of the ArrayAdapter built in onCreate.
 * Each row has two lines: the lender and the formatted amount, then a date label picked by loan
 * type, both dates and a settled marker. A missing account closes the screen after a toast.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

/**
 * The loans of one loan account (借出款 or 欠款): lender, amount, borrow and repayment dates.
 */
public class LoanOwedRecordActivity extends BaseActivity {
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    public static Intent getStartIntent(Context context, String fundId) {
        return new Intent(context, LoanOwedRecordActivity.class).putExtra(EXTRA_FUND_ID, fundId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Created once and captured by the adapter, so every row formats its dates the same way,
        // in the device locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // simple_list_item_2 has two text views; passing text1 lets the base getView fill it with
        // toString, which is then overwritten below.
        final ArrayAdapter<LoanOwed> adapter = new ArrayAdapter<LoanOwed>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Calling super keeps ArrayAdapter's inflation and row recycling.
                View view = super.getView(position, convertView, parent);
                // Type 0 gets the 借出日 label and any other type gets 借入日; an end value of 1 appends
                // 已结清, and a null date prints as "-".
                LoanOwed loan = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(loan.getLender() + "  "
                        + AppUtils.formatMoney(loan.getMoney(), false, false));
                ((TextView) view.findViewById(android.R.id.text2)).setText((loan.getType() == 0 ? "借出日 " : "借入日 ")
                        + formatDate(format, loan.getBorrowDate()) + "  还款日 " + formatDate(format, loan.getRepaymentDate())
                        + (loan.getEnd() == 1 ? "  已结清" : ""));
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.loan_list);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.loan_empty));

        addSubscription(DataManager.getInstance().getFundAccountService()
                .getFundAccount(this, JZApp.getCurrentUser(), getIntent().getStringExtra(EXTRA_FUND_ID))
                .compose(JZApp.<FundAccount>workerThreadChange())
                .subscribe(new Action1<FundAccount>() {
                    @Override
                    public void call(FundAccount account) {
                        getSupportActionBar().setTitle(account.getAccountName());
                        // The loaded account, not the raw id, is passed on, so loans are queried
                        // only once the account has been found.
                        loadLoans(account, adapter);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load loan account failed", throwable);
                        showToast("账户不存在");
                        finish();
                    }
                }));
    }

    private void loadLoans(FundAccount account, final ArrayAdapter<LoanOwed> adapter) {
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOweds(this, JZApp.getCurrentUser(), account)
                .compose(JZApp.<List<LoanOwed>>workerThreadChange())
                .subscribe(new Action1<List<LoanOwed>>() {
                    @Override
                    public void call(List<LoanOwed> loans) {
                        // clear and addAll replace the rows; with ArrayAdapter's default
                        // notify-on-change, each call refreshes the list.
                        adapter.clear();
                        adapter.addAll(loans);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load loans failed", throwable);
                        // A failed loan load, unlike a missing account, keeps the screen open with
                        // the empty view.
                        showToast("加载失败");
                    }
                }));
    }

    private static String formatDate(SimpleDateFormat format, Date date) {
        // A null date becomes "-" instead of reaching SimpleDateFormat.format, which would throw
        // on null.
        return date == null ? "-" : format.format(date);
    }
}
