/*
 * Shows one fund account, chosen by the id in the start intent, and lets the user reset its
 * balance or change its card colour. onCreate wires the views and starts loadAccount. Only once
 * the account arrives are the title, header colour, balance and charge list filled; until then the
 * edit buttons do nothing. Both edits write through the data services, then post a
 * FundAccountChangedEvent so other screens reload, schedule a delayed sync and refresh this
 * screen's own views. Every result arrives on the main thread through JZApp.workerThreadChange, so
 * the callbacks may touch views directly.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.AppUtils;

import java.util.List;

import rx.functions.Action1;

/**
 * One fund account: its name, its balance on its card colour and its charges. 修改余额 sets the
 * balance (ChargeService.saveFundAccountMoney writes a correcting charge); 卡片颜色 picks the card
 * colour in FundAccountColorActivity.
 */
public class FundAccountDetailActivity extends BaseActivity {
    /**
     * Extra key shared by getStartIntent and onCreate, so the intent should be built with
     * getStartIntent rather than by setting the key by hand.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    /**
     * Request code that picks out the colour screen's result in onActivityResult.
     */
    private static final int REQUEST_COLOR = 1;

    /**
     * Read from the intent in onCreate and used for the account lookup and the charge query; the
     * balance query takes the loaded account object instead.
     */
    private String fundId;
    /**
     * Null until loadAccount succeeds; the click handlers and onActivityResult check it, so
     * nothing can be edited before the account is known.
     */
    private FundAccount account;
    /**
     * Last balance delivered by loadBalanceAndCharges, zero before the first load; it prefills the
     * balance dialog and is passed, formatted, to the colour screen.
     */
    private double balance;
    private View headerView;
    private TextView balanceView;
    private ChargeListAdapter chargeAdapter;

    public static Intent getStartIntent(Context context, String fundId) {
        return new Intent(context, FundAccountDetailActivity.class).putExtra(EXTRA_FUND_ID, fundId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        fundId = getIntent().getStringExtra(EXTRA_FUND_ID);

        headerView = findViewById(R.id.fund_header);
        balanceView = (TextView) findViewById(R.id.fund_balance);
        ListView chargeList = (ListView) findViewById(R.id.fund_charges);
        chargeAdapter = new ChargeListAdapter(this);
        chargeList.setAdapter(chargeAdapter);
        // The empty view stands in for the list while the adapter has no charges, including before
        // the first load returns.
        chargeList.setEmptyView(findViewById(R.id.fund_charges_empty));

        findViewById(R.id.fund_edit_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    showMoneyDialog();
                }
            }
        });
        findViewById(R.id.fund_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    // The colour screen gets the name, the formatted balance and the current
                    // colour; its pick comes back in onActivityResult under REQUEST_COLOR.
                    startActivityForResult(FundAccountColorActivity.newIntent(getContext(), account.getAccountName(),
                            AppUtils.formatMoney(balance, false, false), account.getColor()), REQUEST_COLOR);
                }
            }
        });
        // The rest of the screen is filled from this load's success callback.
        loadAccount();
    }

    private void loadAccount() {
        // Success fills the title and header, then chains the balance and charge loads, which need
        // the loaded account; any error shows a toast and closes the screen, because nothing else
        // can be shown without the account.
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccount(this, JZApp.getCurrentUser(), fundId)
                .compose(JZApp.<FundAccount>workerThreadChange())
                .subscribe(new Action1<FundAccount>() {
                    @Override
                    public void call(FundAccount fundAccount) {
                        account = fundAccount;
                        getSupportActionBar().setTitle(fundAccount.getAccountName());
                        showColor();
                        loadBalanceAndCharges();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load fund account failed", throwable);
                        showToast("账户不存在");
                        finish();
                    }
                }));
    }

    private void loadBalanceAndCharges() {
        // Balance and charges are two independent requests, so either may fail without affecting
        // the other; a failed balance load keeps the previous value both on screen and in balance.
        addSubscription(DataManager.getInstance().getChargeService().getFundAccountBalance(this, account)
                .compose(JZApp.<Double>workerThreadChange())
                .subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double money) {
                        balance = money;
                        balanceView.setText(AppUtils.formatMoney(money, false, false));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load balance failed", throwable);
                    }
                }));
        // The charges are queried by fundId for the current user, not by the account object.
        addSubscription(DataManager.getInstance().getChargeQueryService().getFundAccountCharges(this, JZApp.getCurrentUser(), fundId)
                .compose(JZApp.<List<ChargeItemData>>workerThreadChange())
                .subscribe(new Action1<List<ChargeItemData>>() {
                    @Override
                    public void call(List<ChargeItemData> charges) {
                        chargeAdapter.setItems(charges, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load charges failed", throwable);
                    }
                }));
    }

    /** Paints the header in the account's card colour; an unknown colour keeps the default. */
    private void showColor() {
        // An empty colour is skipped before Color.parseColor is tried; a string that parseColor
        // rejects throws IllegalArgumentException, which is only logged.
        if (!TextUtils.isEmpty(account.getColor())) {
            try {
                headerView.setBackgroundColor(Color.parseColor(account.getColor()));
            } catch (IllegalArgumentException e) {
                log.warn("unknown color->" + account.getColor());
            }
        }
    }

    private void showMoneyDialog() {
        final EditText input = new EditText(this);
        // Number input with the decimal and signed flags, so a negative balance such as -30.5 can
        // be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(AppUtils.formatMoney(balance, false, false));
        // Select-all lets the first keystroke replace the prefilled balance instead of appending
        // to it.
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle("修改余额").setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Surrounding spaces are trimmed before parsing, so " 12.5 " saves
                            // 12.5; empty or non-numeric text throws NumberFormatException, which
                            // only shows a toast and leaves the balance unchanged.
                            saveMoney(Double.parseDouble(input.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            showToast("请输入正确的金额");
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void saveMoney(double money) {
        // The target balance, not a difference, is handed to the service. On success the event
        // makes other screens reload, the delayed sync pushes the change, and the local reload
        // shows the new balance and charges.
        addSubscription(DataManager.getInstance().getChargeService().saveFundAccountMoney(this, account, money)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        JZApp.getEBus().post(new FundAccountChangedEvent(account, 1));
                        JZApp.doDelaySync();
                        loadBalanceAndCharges();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("save balance failed", throwable);
                        showToast("保存失败");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass: the colour request code, an OK result, a non-null intent and
        // a loaded account to update.
        if (requestCode == REQUEST_COLOR && resultCode == RESULT_OK && data != null && account != null) {
            // The picked int is masked to its low 24 bits and written as six lower-case hex
            // digits, dropping alpha: 0xFF336699 becomes "#336699", and a missing extra falls back
            // to 0 and gives "#000000".
            final String color = String.format("#%06x", data.getIntExtra(FundAccountColorActivity.EXTRA_RESULT_COLOR, 0) & 0xFFFFFF);
            addSubscription(DataManager.getInstance().getFundAccountService().updateFundAccountColor(this, account, color)
                    .compose(JZApp.<Integer>workerThreadChange())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer count) {
                            // The in-memory account takes the new colour only after the write
                            // succeeds, so the header repaints, and the event carries, only a
                            // colour that was saved.
                            account.setColor(color);
                            showColor();
                            JZApp.getEBus().post(new FundAccountChangedEvent(account, 1));
                            JZApp.doDelaySync();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            log.error("save color failed", throwable);
                            showToast("保存失败");
                        }
                    }));
        }
    }
}
