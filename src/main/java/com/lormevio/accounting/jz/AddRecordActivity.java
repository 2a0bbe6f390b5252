/*
 * Lets the user enter or change one charge and saves it through the charge service. onCreate wires
 * the views and fills the form either from the charge passed in the intent or from a given day. It
 * then starts three background loads: spending categories, income categories and the user's fund
 * accounts. Their results land in billTypes and fundAccount, and every change of kind, category,
 * account or date goes through a field and then its show method. save checks amount, category and
 * account in that order, writes the charge, and only on a positive count returns it to the caller
 * and finishes.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.functions.Action1;

/**
 * Records a new charge or edits one: amount, 支出/收入, category, fund account, date and memo. On
 * save it returns the charge as RESULT_ADD_RECORD.
 */
public class AddRecordActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.OnFundAccountSelectedListener, DatePickerDialog.OnDateSetListener {
    /**
     * Key of the extra that holds the saved UserCharge in the result intent set by save.
     */
    public static final String RESULT_ADD_RECORD = "RESULT_ADD_RECORD";
    /**
     * Intent extra keys read in onCreate: a charge extra means edit mode, otherwise the date extra
     * gives the new charge's day.
     */
    private static final String EXTRA_CHARGE = "PARAM_CHARGE";
    private static final String EXTRA_DATE = "PARAM_DATE";

    /**
     * The charge being edited, or null for a new one; save writes into this same object instead of
     * creating another.
     */
    private UserCharge editCharge;
    /** 1 spending, 0 income. */
    private int kind = 1;
    /**
     * Two slots indexed by kind (0 income, 1 spending), where null means that kind's categories
     * have not loaded yet. The list is pre-filled with two nulls so loadBillTypes can call set on
     * either index; set on an empty ArrayList would throw.
     */
    private final List<List<BillType>> billTypes = new ArrayList<>(Collections.<List<BillType>>nCopies(2, null));
    /**
     * The picked category, which must match kind; showKind enforces this whenever kind or the
     * loaded lists change.
     */
    private BillType billType;
    /**
     * Stays null until the user picks an account or loadFundAccounts defaults to the first one;
     * save refuses to go on while it is null.
     */
    private FundAccount fundAccount;
    private Date date;
    private EditText moneyEdit;
    private EditText memoEdit;
    private CategoryAdapter categoryAdapter;
    private FundAccountDialog accountDialog;
    private DatePickerDialog datePickerDialog;

    /** Opens the editor for that charge, or for a new charge when it is null. */
    public static Intent getStartIntent(Context context, UserCharge charge) {
        Intent intent = new Intent(context, AddRecordActivity.class);
        if (charge != null) {
            intent.putExtra(EXTRA_CHARGE, charge);
        }
        return intent;
    }

    /** Opens the editor for a new charge on that day. */
    public static Intent newIntent(Context context, long dateMillis) {
        // Without a date extra, onCreate falls back to the current time.
        return new Intent(context, AddRecordActivity.class).putExtra(EXTRA_DATE, dateMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The extra is absent when getStartIntent got a null charge or newIntent was used, and
        // that absence selects new-record mode.
        editCharge = getIntent().getParcelableExtra(EXTRA_CHARGE);
        setTitle(editCharge == null ? "记一笔" : "编辑记录");

        moneyEdit = (EditText) findViewById(R.id.record_money);
        memoEdit = (EditText) findViewById(R.id.record_memo);
        GridView grid = (GridView) findViewById(R.id.record_categories);
        // The adapter must exist before showKind runs below, since showKind hands it the category
        // list.
        categoryAdapter = new CategoryAdapter();
        grid.setAdapter(categoryAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid only ever holds the current kind's list, so a tapped category always
                // matches kind.
                billType = categoryAdapter.getItem(position);
                showCategory();
            }
        });
        findViewById(R.id.record_spend).setOnClickListener(this);
        findViewById(R.id.record_income).setOnClickListener(this);
        findViewById(R.id.record_account).setOnClickListener(this);
        findViewById(R.id.record_date).setOnClickListener(this);
        findViewById(R.id.record_save).setOnClickListener(this);
        accountDialog = new FundAccountDialog(this, this);
        accountDialog.setOptionEnabled(false);

        if (editCharge != null) {
            billType = editCharge.getBillType();
            fundAccount = editCharge.getFundAccount();
            date = editCharge.getDate();
            // The kind follows the saved category: a type-0 category opens on 收入, and anything
            // else, including a missing category, opens on 支出.
            kind = billType != null && billType.getType() == 0 ? 0 : 1;
            moneyEdit.setText(AppUtils.formatMoney(editCharge.getMoney(), true, false));
            memoEdit.setText(editCharge.getMemo());
        } else {
            // Without EXTRA_DATE the new charge is dated now; date must be set before showDate,
            // which formats it.
            date = new Date(getIntent().getLongExtra(EXTRA_DATE, System.currentTimeMillis()));
        }
        // Puts the cursor after any pre-filled amount so typing appends to it.
        moneyEdit.setSelection(moneyEdit.getText().length());
        // Runs before the loads finish, so the grid starts empty and the category label shows
        // whatever billType already holds.
        showKind();
        showDate();
        // Both kinds load up front, so switching between 支出 and 收入 needs no further query once
        // both results have arrived.
        loadBillTypes(1);
        loadBillTypes(0);
        loadFundAccounts();
    }

    /**
     * Fetches one kind's categories off the main thread and stores them in that kind's slot. Only
     * the kind on screen redraws: with kind 1 showing, the income list is just stored and appears
     * when the user taps 收入. A failure is only logged, leaving the slot null, so that kind shows
     * an empty grid.
     */
    private void loadBillTypes(final int type) {
        addSubscription(DataManager.getInstance().getChargeQueryService().getBillTypes(getApplicationContext(), type)
                .compose(JZApp.<List<BillType>>workerThreadChange())
                .subscribe(new Action1<List<BillType>>() {
                    @Override
                    public void call(List<BillType> types) {
                        billTypes.set(type, types);
                        if (type == kind) {
                            showKind();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load bill types failed", throwable);
                    }
                }));
    }

    /**
     * Loads the user's fund accounts and gives them to the dialog together with the current pick.
     * An edited charge keeps its own account and a new charge gets the first one. An empty list
     * leaves fundAccount null, so the button reads 选择账户 and save stops at the account check.
     */
    private void loadFundAccounts() {
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> accounts) {
                        if (fundAccount == null && !accounts.isEmpty()) {
                            fundAccount = accounts.get(0);
                        }
                        accountDialog.setAccounts(accounts, fundAccount);
                        showFundAccount();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("load fund accounts failed", throwable);
                    }
                }));
    }

    /** Shows the categories of the current kind; a category of the other kind gives way to the first. */
    private void showKind() {
        int selected = ContextCompat.getColor(this, R.color.colorPrimary);
        ((TextView) findViewById(R.id.record_spend)).setTextColor(kind == 1 ? selected : Color.GRAY);
        ((TextView) findViewById(R.id.record_income)).setTextColor(kind == 0 ? selected : Color.GRAY);
        // types is null until loadBillTypes stores it; the grid then gets an empty list rather
        // than null.
        List<BillType> types = billTypes.get(kind);
        categoryAdapter.setTypes(types == null ? Collections.<BillType>emptyList() : types);
        // Example: editing an income charge (category type 0) and tapping 支出 sets kind 1. The
        // types now differ, so billType becomes the first spending category, or null if that list
        // is empty. While the list is still unloaded the old pick stays until loadBillTypes calls
        // showKind again.
        if ((billType == null || (billType.getType() == 0) != (kind == 0)) && types != null) {
            billType = types.isEmpty() ? null : types.get(0);
        }
        showCategory();
    }

    private void showCategory() {
        ((TextView) findViewById(R.id.record_category)).setText(billType == null ? "" : billType.getName());
        // Redraws the grid so the ring moves to the newly picked category.
        categoryAdapter.notifyDataSetChanged();
    }

    private void showFundAccount() {
        ((TextView) findViewById(R.id.record_account)).setText(fundAccount == null ? "选择账户" : fundAccount.getAccountName());
    }

    private void showDate() {
        ((TextView) findViewById(R.id.record_date)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_spend:
                kind = 1;
                showKind();
                break;
            case R.id.record_income:
                kind = 0;
                showKind();
                break;
            case R.id.record_account:
                // Preselects the current account each time the dialog opens, since the user may
                // have changed it after the last load.
                accountDialog.setSelectedAccount(fundAccount);
                accountDialog.show();
                break;
            case R.id.record_date:
                // The date dialog is built on first use and reused afterwards.
                if (datePickerDialog == null) {
                    datePickerDialog = new DatePickerDialog(this, this);
                    datePickerDialog.setTitle("记账日期");
                }
                datePickerDialog.show();
                break;
            case R.id.record_save:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFundAccountSelected(FundAccount account) {
        if (account != null) {
            fundAccount = account;
            showFundAccount();
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // Calendar.getInstance starts at the current moment and set only replaces year, month and
        // day, so the stored date keeps the current time of day. month goes straight to
        // Calendar.set, which counts months from 0.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        date = c.getTime();
        showDate();
    }

    private void save() {
        // The checks stop at the first failure with a toast: amount, then category, then account.
        double money;
        try {
            // Blank or non-numeric text throws and becomes 0, so "", "abc" and "-5" all end at the
            // 请输入金额 check.
            money = Double.parseDouble(moneyEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            showToast("请输入金额");
            return;
        }
        if (billType == null) {
            showToast("请选择类别");
            return;
        }
        if (fundAccount == null) {
            showToast("请选择账户");
            return;
        }
        User user = JZApp.getCurrentUser();
        final UserCharge charge;
        // Editing keeps editCharge's id, user, book and add date; a new charge gets a random UUID,
        // the current user and that user's book.
        if (editCharge != null) {
            charge = editCharge;
        } else {
            charge = new UserCharge(UUID.randomUUID().toString());
            charge.setUser(user);
            charge.setBooksType(user.getBooksType());
            charge.setClientAddDate(new Date());
        }
        charge.setBillType(billType);
        charge.setFundAccount(fundAccount);
        charge.setDate(date);
        charge.setMemo(memoEdit.getText().toString().trim());
        charge.setMoney(money);
        // The whole amount goes to the user's default member.
        charge.setMemberCharges(Collections.singletonList(
                new MemberCharge(charge, new Member(charge.getUser().getUserId() + "-0"), money)));
        // The button stays disabled while the write runs, so a second tap cannot start another
        // save; onSaveFailed turns it back on.
        findViewById(R.id.record_save).setEnabled(false);
        addSubscription(DataManager.getInstance().getChargeService().addOrModifyChargeRecord(getApplicationContext(), charge, false)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // A count of 0 counts as failure; only a positive count posts the event,
                        // schedules a sync, returns the charge and closes the screen.
                        if (count > 0) {
                            JZApp.getEBus().post(new AccountDeletedEvent(charge, 1));
                            JZApp.doDelaySync();
                            setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_ADD_RECORD, charge));
                            finish();
                        } else {
                            onSaveFailed();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("save charge failed", throwable);
                        onSaveFailed();
                    }
                }));
    }

    /**
     * Re-enables save so the user can retry after an error or a zero count.
     */
    private void onSaveFailed() {
        findViewById(R.id.record_save).setEnabled(true);
        showToast("保存失败");
    }

    /** The categories of one kind as icons with their names; the picked one has a ring. */
    private class CategoryAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount works before any list has loaded.
         */
        private List<BillType> types = Collections.emptyList();

        void setTypes(List<BillType> types) {
            this.types = types;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public BillType getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_record_category, parent, false);
            BillType type = getItem(position);
            JZImageView icon = ViewFinder.find(view, R.id.category_icon);
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(type.getIcon()).color(type.getColor()));
            // Ids are compared with TextUtils.equals, which also accepts null ids, because
            // billType may be a different object from the list item, for example the one taken
            // from an edited charge. The stroke is set in both branches because a recycled row may
            // still carry the ring of an earlier position.
            boolean picked = billType != null && TextUtils.equals(billType.getId(), type.getId());
            icon.setStroke(picked ? Color.DKGRAY : 0);
            ((TextView) ViewFinder.find(view, R.id.category_name)).setText(type.getName());
            return view;
        }
    }
}
