/*
 * Adds or edits a budget, with the steps chained in a fixed order. onCreate calls loadCategories,
 * which fills the spinner with 全部支出 at position 0 followed by the bill types. Only then, when the
 * intent carries a budget id, loadBudget fetches that budget and showBudget fills the form,
 * because mapping the budget's bill type to a spinner position needs billTypes to be loaded
 * already. The save button builds or updates the budget from the form, always resets its period to
 * the one that holds today, saves it, and posts BookChangedEvent before finishing.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.functions.Action1;

/**
 * Adds a budget to the current book, or edits one: an amount, all spending or one category, a
 * period (this week, month or year) and the remainder at which to remind.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Only the id travels in the intent; the budget itself is fetched again from the budget
     * service.
     */
    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";

    /**
     * Spinner position p greater than 0 stands for billTypes.get(p - 1), since position 0 is 全部支出.
     */
    private final List<BillType> billTypes = new ArrayList<>();
    /**
     * Stays null until an edited budget loads or a save creates one; when it is not null, a save
     * updates this object instead of creating a new one.
     */
    private Budget budget;
    private EditText moneyEdit, remindEdit;
    private Spinner categorySpinner;
    private RadioGroup periodGroup;

    /** A null budget adds a new one; otherwise that budget is edited. */
    public static Intent getStartIntent(Context context, @Nullable Budget budget) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        if (budget != null) {
            intent.putExtra(EXTRA_BUDGET_ID, budget.getBudgetId());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only an edit changes the title; adding keeps the title from the layout.
        if (getIntent().hasExtra(EXTRA_BUDGET_ID)) {
            toolbar.setTitle("编辑预算");
        }
        setSupportActionBar(toolbar);
        moneyEdit = (EditText) findViewById(R.id.budget_money);
        remindEdit = (EditText) findViewById(R.id.budget_remind);
        categorySpinner = (Spinner) findViewById(R.id.budget_category);
        periodGroup = (RadioGroup) findViewById(R.id.budget_period);
        findViewById(R.id.budget_save).setOnClickListener(this);
        loadCategories();
    }

    /** Fills the category choice (全部支出 first), then the edited budget if any. */
    private void loadCategories() {
        addSubscription(DataManager.getInstance().getChargeQueryService().getBillTypes(this, 1)
                .compose(JZApp.<List<BillType>>workerThreadChange())
                .subscribe(new Action1<List<BillType>>() {
                    @Override
                    public void call(List<BillType> types) {
                        // The list is replaced, not added to, so it keeps the same indices as the
                        // adapter built just below.
                        billTypes.clear();
                        billTypes.addAll(types);
                        List<String> names = new ArrayList<>();
                        names.add("全部支出");
                        for (BillType type : types) {
                            names.add(type.getName());
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(AddBudgetActivity.this, android.R.layout.simple_spinner_item, names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        categorySpinner.setAdapter(adapter);
                        // The budget is loaded only after the categories arrive, which is what
                        // lets showBudget find the category's spinner position.
                        String budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
                        if (budgetId != null) {
                            loadBudget(budgetId);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败！");
                        log.error("getBillTypes failed", throwable);
                    }
                }));
    }

    private void loadBudget(String budgetId) {
        addSubscription(DataManager.getInstance().getBudgetService().getBudget(this, budgetId)
                .compose(JZApp.<Budget>workerThreadChange())
                .subscribe(new Action1<Budget>() {
                    @Override
                    public void call(Budget b) {
                        // When no budget is found the form stays empty and budget stays null, so
                        // saving creates a new budget.
                        if (b != null) {
                            showBudget(b);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("getBudget failed", throwable);
                    }
                }));
    }

    private void showBudget(Budget b) {
        budget = b;
        moneyEdit.setText(AppUtils.formatMoney(b.getBudgetMoney(), true, false));
        remindEdit.setText(AppUtils.formatMoney(b.getRemindMoney(), true, false));
        // Has no break, so the last match wins. A budget whose bill type is "all" matches no type
        // and leaves the spinner at position 0, 全部支出.
        for (int i = 0; i < billTypes.size(); i++) {
            if (billTypes.get(i).getId().equals(b.getBillType())) {
                categorySpinner.setSelection(i + 1);
            }
        }
        // Type 0 checks week, 2 checks year and any other value checks month, the same mapping
        // onClick uses in reverse.
        periodGroup.check(b.getType() == 0 ? R.id.budget_week : b.getType() == 2 ? R.id.budget_year : R.id.budget_month);
    }

    @Override
    public void onClick(View v) {
        // Empty or unparsable text gives 0, so it is rejected here together with zero and negative
        // amounts.
        double money = parseMoney(moneyEdit);
        if (money <= 0) {
            showToast("请输入预算金额");
            return;
        }
        User user = JZApp.getCurrentUser();
        // A new budget gets a random UUID plus the current user's id and the id of the user's
        // current book, so a book must be set; an edited budget keeps its own user and book.
        if (budget == null) {
            budget = new Budget(UUID.randomUUID().toString());
            budget.setUserId(user.getUserId());
            budget.setBooksId(user.getBooksType().getBooksId());
        }
        int position = categorySpinner.getSelectedItemPosition();
        // Position 0 (全部支出) or -1 (nothing selected) stores "all".
        budget.setBillType(position <= 0 ? "all" : billTypes.get(position - 1).getId());
        int checked = periodGroup.getCheckedRadioButtonId();
        // With no button checked the id is -1, which falls through to month (1).
        int type = checked == R.id.budget_week ? 0 : checked == R.id.budget_year ? 2 : 1;
        // The period comes from today even when editing, so saving an existing budget moves it to
        // the current week, month or year.
        Date[] period = getPeriod(type, Calendar.getInstance());
        budget.setType(type);
        budget.setStartDate(period[0]);
        budget.setEndDate(period[1]);
        budget.setBudgetMoney(money);
        // An empty or invalid reminder amount is saved as 0.
        budget.setRemindMoney(parseMoney(remindEdit));
        // A changed budget may warn again.
        budget.setHasRemind(0);
        addSubscription(DataManager.getInstance().getBudgetService().updateBudget(this, budget)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        showToast("保存成功");
                        // Posted only after a successful save, so screens showing the book's
                        // budgets reload.
                        JZApp.getEBus().post(new BookChangedEvent());
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("保存失败");
                        log.error("updateBudget failed", throwable);
                    }
                }));
    }

    /**
     * Returns 0 both for empty text and for text that is not a number, so callers cannot tell the
     * two apart.
     */
    private static double parseMoney(EditText edit) {
        String text = edit.getText().toString().trim();
        try {
            return TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The first and last day of the week (Monday to Sunday, type 0), month (1) or year (2) that
     * holds the day.
     */
    static Date[] getPeriod(int type, Calendar day) {
        // Works on a clone, so the caller's calendar is left unchanged; start's time is cleared by
        // AppUtils.clearTime and end is cloned from it.
        Calendar start = (Calendar) day.clone();
        AppUtils.clearTime(start);
        Calendar end;
        if (type == 0) {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 is the number of
            // days back to Monday. For example, Monday (2) gives 0, Wednesday (4) gives 2 and
            // Sunday (1) gives 6, so a Sunday belongs to the week that began six days earlier.
            start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            end = (Calendar) start.clone();
            // Monday plus 6 days lands on that week's Sunday.
            end.add(Calendar.DAY_OF_MONTH, 6);
        } else if (type == 2) {
            // The clone keeps the year, so the period runs from January 1 to December 31 of the
            // year that holds the day.
            start.set(Calendar.DAY_OF_YEAR, 1);
            end = (Calendar) start.clone();
            end.set(Calendar.MONTH, Calendar.DECEMBER);
            end.set(Calendar.DAY_OF_MONTH, 31);
        } else {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end = (Calendar) start.clone();
            // getActualMaximum follows the real month length: 30 for April, and 29 or 28 for
            // February depending on the year.
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        // Both dates keep start's cleared time, so end is the start of the last day, not its end.
        return new Date[]{start.getTime(), end.getTime()};
    }
}
