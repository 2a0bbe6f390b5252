/*
 * Shows the current book's budgets that apply today and how much of each is used. loadBudgets
 * reads the budgets, queries each one's spending in order and builds the display names before the
 * main thread. It hands a pair of parallel lists to the main thread, where items and names are
 * replaced together. Tapping a row opens AddBudgetActivity on that budget and the add button opens
 * it empty. A BookChangedEvent triggers a fresh load.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.service.BudgetService;
import com.lormevio.accounting.service.DataManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The current book's budgets of today, each with its amount, what is spent in its period and
 * category, and what is left or overspent. A row edits the budget; 添加预算 adds one.
 */
public class BudgetActivity extends BaseActivity {
    /**
     * Indexed by Budget.getType(), so types 0, 1 and 2 pick the week, month and year labels; the
     * type must lie in that range.
     */
    private static final String[] PERIODS = {"周预算", "月预算", "年预算"};

    /**
     * items and names are parallel: names.get(i) labels items.get(i), and both are only replaced
     * together in loadBudgets.
     */
    private final List<BudgetOutData> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private BudgetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(R.id.budget_list);
        // With no budgets the adapter count is 0 and the list shows budget_empty instead.
        list.setEmptyView(findViewById(R.id.budget_empty));
        adapter = new BudgetAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes items directly because the adapter shows items in the
                // same order.
                startActivity(AddBudgetActivity.getStartIntent(BudgetActivity.this, items.get(position).budget));
            }
        });
        findViewById(R.id.budget_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AddBudgetActivity.getStartIntent(BudgetActivity.this, null));
            }
        });
        loadBudgets();
        // Registered once here and released with the other subscriptions in onDestroy; each event
        // reloads for whichever book is current at that moment.
        addSubscription(JZApp.getEBus().toObservable(BookChangedEvent.class).subscribe(new Action1<BookChangedEvent>() {
            @Override
            public void call(BookChangedEvent event) {
                loadBudgets();
            }
        }));
    }

    private void loadBudgets() {
        final Context context = getApplicationContext();
        final User user = JZApp.getCurrentUser();
        final BudgetService budgetService = DataManager.getInstance().getBudgetService();
        // Fetches the budgets of the user's current book whose period contains today.
        addSubscription(budgetService.getBudgets(context, user, user.getBooksType(), new Date())
                .flatMap(new Func1<List<Budget>, Observable<Budget>>() {
                    @Override
                    public Observable<Budget> call(List<Budget> budgets) {
                        return Observable.from(budgets);
                    }
                })
                .concatMap(new Func1<Budget, Observable<BudgetOutData>>() {
                    @Override
                    public Observable<BudgetOutData> call(final Budget budget) {
                        // Spending is summed over the budget's own start and end dates and its
                        // category.
                        return DataManager.getInstance().getUserChargeService().getChargeMoney(context, user, user.getBooksType(),
                                budget.getStartDate(), budget.getEndDate(), budget.getBillType())
                                .map(new Func1<Double, BudgetOutData>() {
                                    @Override
                                    public BudgetOutData call(Double money) {
                                        return new BudgetOutData(budget, money);
                                    }
                                });
                    }
                })
                .toList()
                .map(new Func1<List<BudgetOutData>, Pair<List<BudgetOutData>, List<String>>>() {
                    @Override
                    public Pair<List<BudgetOutData>, List<String>> call(List<BudgetOutData> budgets) {
                        // The names are read here, off the main thread.
                        List<String> budgetNames = new ArrayList<>();
                        for (BudgetOutData out : budgets) {
                            // Example: a month budget (type 1) gets 月预算 · followed by the name the
                            // service returns for it.
                            budgetNames.add(PERIODS[out.budget.getType()] + " · " + budgetService.getBudgetName(context, out.budget));
                        }
                        return Pair.create(budgets, budgetNames);
                    }
                })
                .compose(JZApp.<Pair<List<BudgetOutData>, List<String>>>workerThreadChange())
                .subscribe(new Action1<Pair<List<BudgetOutData>, List<String>>>() {
                    @Override
                    public void call(Pair<List<BudgetOutData>, List<String>> result) {
                        // Replacing both lists in one call keeps their positions aligned for
                        // getView.
                        items.clear();
                        items.addAll(result.first);
                        names.clear();
                        names.addAll(result.second);
                        adapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the old rows stay on screen and a toast tells the user.
                        showToast("读取预算支出数据失败");
                        log.error("loadBudgets failed", throwable);
                    }
                }));
    }

    private class BudgetAdapter extends BaseAdapter {
        /**
         * Always prints two decimals: 3 becomes 3.00 and 1234.5 becomes 1234.50.
         */
        private final DecimalFormat df = new DecimalFormat("0.00");

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BudgetOutData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_budget_item, parent, false);
            }
            BudgetOutData out = getItem(position);
            // A positive result is what remains and a negative one is the overspend. Example: a
            // budget of 500 with 620.5 spent gives -120.5, shown as 超支 120.50 in the over colour.
            // Spending exactly 500 gives 0 and shows 剩余 0.00.
            double left = out.budget.getBudgetMoney() - out.outMoney;
            ((TextView) ViewFinder.find(convertView, R.id.budget_name)).setText(names.get(position));
            ((TextView) ViewFinder.find(convertView, R.id.budget_amount)).setText("预算 " + df.format(out.budget.getBudgetMoney()));
            ((TextView) ViewFinder.find(convertView, R.id.budget_spent)).setText("已支出 " + df.format(out.outMoney));
            TextView leftView = ViewFinder.find(convertView, R.id.budget_left);
            leftView.setText((left >= 0 ? "剩余 " : "超支 ") + df.format(Math.abs(left)));
            leftView.setTextColor(ContextCompat.getColor(parent.getContext(), left >= 0 ? R.color.budget_left : R.color.budget_over));
            return convertView;
        }
    }
}
