/*
 * Lets the user enter a new transfer of money between two fund accounts, or edit an existing one:
 * an amount, an optional memo, a date no later than today, and a source and a target account. When
 * the launching intent carries a merged out/in charge pair, the screen runs in edit mode and
 * prefills from that pair; otherwise it fills the two account slots from the loaded list. The
 * account list loads asynchronously and reloads whenever an account or user change event arrives
 * on the app bus, and each load re-runs the prefill and the date setup. On submit it validates the
 * input, saves through the charge service, then opens the detail screen (edit) or MainActivity
 * (new).
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, date and account-selection listener; the shared flag isOutAccountSelected
 * tells the account callback which of the two slots the picker was opened for.
 */
public class FundTransferActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.OnFundAccountSelectedListener {

    public static final int REQUEST_EDIT = 2;
    /**
     * Same key string as the detail screen's constant, so a merged pair travels between the two
     * screens under one name.
     */
    private static final String EXTRA_FUND_TRANSFER = "PARAM_FUND_TRANSFER";
    /**
     * Date used on save; it stays null until onDateSet accepts a date, which initDate triggers
     * after each account load.
     */
    private Date transferDate;
    /**
     * Set by showAccounts from whether mergeData exists; decides where a successful save
     * navigates.
     */
    private boolean editMode;
    /**
     * Currently chosen source and target; either can be null when fewer than two accounts exist,
     * and submitTransfer rejects that.
     */
    private FundAccount outAccount, inAccount;
    private EditText moneyEdit, memoEdit;

    /**
     * Passing null data opens the screen for a new transfer; a non-null pair opens it in edit mode
     * with that pair prefilled.
     */
    public static Intent createIntent(Context context, @Nullable FundTransferMergeData data) {
        Intent intent = new Intent(context, FundTransferActivity.class);
        intent.putExtra(EXTRA_FUND_TRANSFER, data);
        return intent;
    }

    private View rootView;
    private DatePickerDialog datePickerDialog;
    private FundAccountDialog accountDialog;
    /**
     * Pair being edited, or null for a new transfer; it is passed unchanged to saveFundTransfer
     * together with the edited values.
     */
    private FundTransferMergeData mergeData;
    /**
     * True while the picker serves the source slot; onClick sets it before opening the picker, and
     * the edit-mode prefill also sets it.
     */
    private boolean isOutAccountSelected=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        // May be null; null means new-transfer mode throughout.
        mergeData = getIntent().getParcelableExtra(EXTRA_FUND_TRANSFER);
        initViews();
        loadFundAccounts();

        // Any account or user change reloads the list, including the FundAccountChangedEvent this
        // screen posts itself after a save.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof FundAccountChangedEvent || o instanceof UserChangedEvent) {
                    loadFundAccounts();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // One dialog serves both slots; its selection comes back through onFundAccountSelected.
        accountDialog = new FundAccountDialog(this, this);
        accountDialog.setOptionEnabled(false);

        moneyEdit = ViewFinder.find(rootView, R.id.transfer_money);
        memoEdit = ViewFinder.find(rootView, R.id.transfer_memo);
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Normalises the amount as it is typed. Each setText here fires this watcher again
            // with the corrected text, which then passes the checks unchanged. The cursor is moved
            // to the end, or just after the zero, so typing continues in place.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 判断小数点后只能输入两位
                if (charSequence.toString().contains(".")) {
                    // 出现第二个点时,截取到第一个点为止
                    int pointCount = 0;
                    // Counts points left to right; on the second one the text is cut just after
                    // the first point, e.g. "12.5." (second point at index 4) becomes "12.".
                    for (int j = 0; j < charSequence.length(); j++) {
                        if (charSequence.charAt(j) == '.') {
                            pointCount += 1;
                        }
                        if (pointCount > 1) {
                            charSequence = charSequence.subSequence(0, charSequence.toString().indexOf(".") + 1);
                            moneyEdit.setText(charSequence);
                            moneyEdit.setSelection(charSequence.length());
                            break;
                        }
                    }

                    // 小数点后超过两位时,截取前两位
                    if ((charSequence.length() - 1) - charSequence.toString().indexOf(".") > 2) {
                        // More than two digits after the point: keep the point plus two digits,
                        // e.g. "3.456" (length 5, point at 1, 4 - 1 = 3 > 2) becomes "3.45"; the
                        // return skips the zero checks.
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 2 + 1);
                        moneyEdit.setText(charSequence);
                        moneyEdit.setSelection(charSequence.length());
                        return;
                    }
                }
                // 判断小数点后第一位输入是点时,在小数点前补零
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    if (charSequence.toString().trim().substring(1).equals(".")) {
                        return;
                    }
                    // substring(0) is the whole text, so this branch runs only when the trimmed
                    // text is a lone point; "." becomes "0." with the cursor after the point.
                    charSequence = "0" + charSequence;
                    moneyEdit.setText(charSequence);
                    moneyEdit.setSelection(2);
                }
                // 限制只能输入一个0
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    // 0后跟非点的字符,删掉0
                    if (charSequence.toString().substring(1, 2).equals("0")) {
                        // A leading "00" collapses to a single "0", since only the first character
                        // is kept.
                        moneyEdit.setText(charSequence.subSequence(0, 1));
                        moneyEdit.setSelection(1);
                    } else if (charSequence.toString().substring(1, 2).matches("[1-9]")) {
                        // A zero followed by a digit 1-9 is replaced by that digit, e.g. "05"
                        // becomes "5"; "0." matches neither branch and stays as typed.
                        moneyEdit.setText(charSequence.subSequence(1, 2));
                        moneyEdit.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable charSequence) {

            }
        });
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Caps the memo at 15 characters; a longer paste is cut to the first 15, and the
                // re-fired watcher then sees exactly 15 and stops.
                if (charSequence.length() > 15) {
                    charSequence = charSequence.subSequence(0, 15);
                    memoEdit.setText(charSequence);
                    memoEdit.setSelection(charSequence.length());
                    showToast("不能超过15个字哦");
                }
            }


            @Override
            public void afterTextChanged(Editable charSequence) {

            }
        });

        // All five tap targets route to onClick, which dispatches on the view id.
        ViewFinder.find(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_history).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_ok).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_date_container).setOnClickListener(this);
    }

    private void loadFundAccounts() {
        User currentUser = JZApp.getCurrentUser();
        Observable<List<FundAccount>> fundAccountObservable = DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), currentUser);
        // Each call adds a new subscription, so every bus event starts a fresh load.
        addSubscription(fundAccountObservable.compose(JZApp.workerThreadChange()).subscribe(new Action1<List<FundAccount>>() {
            @Override
            public void call(List<FundAccount> fundAccounts) {
                // The dialog gets the full list with no selection (-1); in edit mode showAccounts
                // may then mark the stored accounts as selected.
                accountDialog.setAccounts(fundAccounts, null);
                accountDialog.setSelectedPosition(-1);
                showAccounts(fundAccounts);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure showAccounts is not called, so the slots keep whatever they showed
                // before.
                showToast("读取数据失败！");
                log.error("loadFundAccount", throwable);
            }
        }));
    }

    private void showAccounts(List<FundAccount> fundAccounts) {
        JZImageView fundOutImageView = ViewFinder.find(rootView, R.id.account_out_icon);
        TextView fundOutTextView = ViewFinder.find(rootView, R.id.account_out_name);
        JZImageView fundInImageView = ViewFinder.find(rootView, R.id.account_in_icon);
        TextView fundInTextView = ViewFinder.find(rootView, R.id.account_in_name);

        // In edit mode, money, memo and both slots are refilled from the stored pair on every
        // load, so a reload triggered by a bus event replaces anything typed since.
        if (mergeData != null) {
            editMode = true;
            Toolbar toolbar = ViewFinder.find(rootView, R.id.toolbar);
            toolbar.setTitle("编辑转账");
            ViewFinder.find(rootView, R.id.transfer_history).setVisibility(View.GONE);
            TextView transferOkTv = ViewFinder.find(rootView, R.id.transfer_ok);
            transferOkTv.setText("保存");

            // Both accounts come from the stored charges, not from the loaded list, so they are
            // shown even if the list lacks them.
            FundAccount from = mergeData.getOutCharge().getFundAccount(), to = mergeData.getInCharge().getFundAccount();
            outAccount = from;
            inAccount = to;
            moneyEdit.setText(AppUtils.formatMoney(mergeData.getOutCharge().getMoney(), false, false));
            moneyEdit.setSelection(moneyEdit.length());
            memoEdit.setText(mergeData.getOutCharge().getMemo());
            memoEdit.setSelection(memoEdit.length());

            fundOutTextView.setText(from.getAccountName());
            fundOutImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(from.getIcon()).color(from.getColor()));
            fundInTextView.setText(to.getAccountName());
            fundInImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(to.getIcon()).color(to.getColor()));

            // 编辑模式,查找list中是否有from/to账户,有的话设置selected
            for (FundAccount account : fundAccounts) {
                // Marks the stored accounts in the dialog; when both are in the list, the flag and
                // the dialog's selection end on whichever of the two comes later in list order.
                if (account.getFundId().equals(from.getFundId())) {
                    isOutAccountSelected = true;
                    accountDialog.setSelectedAccount(account);
                } else if (account.getFundId().equals(to.getFundId())) {
                    isOutAccountSelected = false;
                    accountDialog.setSelectedAccount(account);
                }
            }

        } else {
            editMode = false;
            // New mode: with 0 accounts both slots show placeholders, with 1 only the source is
            // filled, with 2 or more the first two become source and target.
            if (fundAccounts.size() < 2) {
                // Both slots are cleared first so the previous load's choices do not survive a
                // list that shrank below two.
                outAccount = null;
                inAccount = null;
                if (fundAccounts.size() == 0) {
                    fundOutTextView.setText("选择转出帐户");
                } else if (fundAccounts.size() == 1) {
                    FundAccount one = fundAccounts.get(0);
                    fundOutImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(one.getIcon()).color(one.getColor()));
                    fundOutTextView.setText(one.getAccountName());
                    outAccount = one;
                }
                fundInTextView.setText("选择转入帐户");
            } else {
                FundAccount first = fundAccounts.get(0);
                FundAccount second = fundAccounts.get(1);
                fundOutImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(first.getIcon()).color(first.getColor()));
                fundOutTextView.setText(first.getAccountName());
                fundInImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(second.getIcon()).color(second.getColor()));
                fundInTextView.setText(second.getAccountName());
                outAccount = first;
                inAccount = second;
            }
        }
        // Runs after every load, so the date label returns to today (or to the stored date) each
        // time.
        initDate();
    }

    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        // In edit mode the stored out-charge date replaces today; only its year, month and day are
        // passed on.
        if (mergeData != null) {
            calendar.setTime(mergeData.getOutCharge().getDate());
        }
        // Going through onDateSet applies the same not-after-today check; if the stored date is
        // later than today, transferDate stays null and the label keeps its previous text.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transfer_history:
                MobclickAgent.onEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                startActivity(new Intent(FundTransferActivity.this, FundTransferHistoryActivity.class));
                break;
            case R.id.account_out_container:
                // The flag must be set before the dialog opens, since onFundAccountSelected reads
                // it to pick the slot.
                isOutAccountSelected = true;
                showAccountPicker(outAccount);
                break;
            case R.id.account_in_container:
                isOutAccountSelected = false;
                showAccountPicker(inAccount);
                break;
            case R.id.transfer_date_container:
                showDatePicker();
                break;
            case R.id.transfer_ok:
                submitTransfer();
                break;
            default:
                break;
        }
    }

    private void showDatePicker() {
        // Created on first use and reused afterwards.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
            datePickerDialog.setTitle("转账日期");
        }
        datePickerDialog.show();
    }

    private void submitTransfer() {

        String moneyString = moneyEdit.getText().toString();
        // Empty text or any value equal to zero, such as "0" or "0.00", is rejected with an error
        // on the field.
        if (TextUtils.isEmpty(moneyString) || Double.valueOf(moneyString) == 0) {
            moneyEdit.setError("请输入转账金额");
            return;
        }

        double money = Double.valueOf(moneyString);

        // Both slots must be filled and must have different fund ids; the picker itself lets the
        // same account be chosen for both slots, so this is the only place that check happens.
        if (outAccount == null) {
            showToast("请选择转出资金账户");
            return;
        } else if (inAccount == null) {
            showToast("请选择转入资金账户");
            return;
        } else if (outAccount.getFundId().equals(inAccount.getFundId())) {
            showToast("不可向同账户转账");
            return;
        }

        User currentUser = JZApp.getCurrentUser();
        String memo = memoEdit.getText().toString().trim();
        // For a new transfer mergeData is null; in edit mode the stored pair goes along with the
        // edited values. transferDate is the last date onDateSet accepted.
        Observable<Integer> observable = DataManager.getInstance().getChargeService().saveFundTransfer(this, currentUser, mergeData, outAccount, inAccount, money, memo,
                transferDate);
        observable.compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                showToast("转账成功！");
                // onCompleted follows onNext only when no error occurred. Edit mode opens a
                // freshly loaded detail screen; new mode returns to MainActivity.
                if (editMode) {
                    openTransferDetail();
                } else {
                    Intent intent = new Intent(FundTransferActivity.this, MainActivity.class);
                    intent.putExtra("fragment", "fundFragment");
                    startActivity(intent);
                }
            }

            @Override
            public void onNext(Integer integer) {
                // Posted for each emitted row count; this screen's own bus subscription also
                // receives it and reloads the accounts.
                JZApp.getEBus().post(new FundAccountChangedEvent(outAccount, 1));
                log.debug("转账成功，更新行数：" + integer);
            }

            @Override
            public void onError(Throwable e) {
                log.error("转账失败！", e);
                showToast("转账失败！");
            }
        });
    }

    /**
     * 打开转账明细
     */
    private void openTransferDetail() {
        // Looks up the records that share the out charge's type id and builds a fresh pair from
        // the first two of them for the detail screen.
        addSubscription(DataManager.getInstance().getUserChargeService().getChargesByTypeId(this, mergeData.getOutCharge().getTypeId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> userCharges) {
                        UserCharge a = userCharges.get(0), b = userCharges.get(1);
                        FundTransferMergeData data = new FundTransferMergeData();
                        // A record whose bill type id is "3" is taken as the incoming half;
                        // otherwise the first record is the outgoing one.
                        if (a.getBillType().getId().equals("3")) {
                            data.setOutCharge(b);
                            data.setInCharge(a);
                        } else {
                            data.setOutCharge(a);
                            data.setInCharge(b);
                        }
                        startActivity(FundTransferDetailActivity.createIntent(FundTransferActivity.this, data));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("getFundTransferDataByChargeId failed->", throwable);
                    }
                }));
    }

    private void showAccountPicker(FundAccount account) {
        // Preselects the slot's current account, which may be null before anything was chosen.
        accountDialog.setSelectedAccount(account);
        accountDialog.show();
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null selection is ignored, leaving both slots unchanged.
        if (fundAccount != null) {
            TextView fundNameTextView;
            JZImageView fundIconImageView;
            if (isOutAccountSelected) {
                outAccount = fundAccount;
                fundNameTextView = ViewFinder.find(rootView, R.id.account_out_name);
                fundIconImageView = ViewFinder.find(rootView, R.id.account_out_icon);
                fundNameTextView.setText(outAccount.getAccountName());
                fundIconImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(outAccount.getIcon()).color(outAccount.getColor()));
            } else {
                inAccount = fundAccount;
                fundNameTextView = ViewFinder.find(rootView, R.id.account_in_name);
                fundIconImageView = ViewFinder.find(rootView, R.id.account_in_icon);
                fundNameTextView.setText(inAccount.getAccountName());
                fundIconImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(inAccount.getIcon()).color(inAccount.getColor()));
            }
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // The picked day and today are both cut to midnight, so today passes and only later days
        // are refused; e.g. picking tomorrow shows a toast and leaves the label and transferDate
        // as they were.
        Calendar select = Calendar.getInstance();
        select.set(year, month, dayOfMonth);
        AppUtils.clearTime(select);
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        Date today = calendar.getTime();
        if (select.getTime().after(today)) {
            showToast("转账日期不可大于当前日期");
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        TextView transferDateTextView = (TextView) findViewById(R.id.transfer_date);
        transferDateTextView.setText(sdf.format(select.getTime()));
        // Stored after the label is set, so the label and the value used on save always show the
        // same accepted day.
        transferDate = select.getTime();
    }
}
