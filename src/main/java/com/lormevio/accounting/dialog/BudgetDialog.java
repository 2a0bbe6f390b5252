/*
 * Shows a budget reminder in a fixed layout. The constructor inflates the layout and wires the 知道了
 * button to dismiss, so setBudgetData can find its views any time after construction. The caller
 * passes the budget and its spending, and the dialog computes and formats the figures itself.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.service.DataManager;

import java.text.DecimalFormat;

/**
 * The reminder shown when a budget's remainder reached its reminder amount: the budget's name,
 * amount, spending and what is left (or overspent). 知道了 closes it.
 */
public class BudgetDialog extends AppCompatDialog {

    public BudgetDialog(Activity activity) {
        super(activity, R.style.dialog2);
        setContentView(R.layout.dialog_budget);
        findViewById(R.id.budget_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setBudgetData(BudgetOutData data) {
        // Always two decimals: 500 becomes 500.00 and 12.5 becomes 12.50.
        DecimalFormat df = new DecimalFormat("0.00");
        // For example, a budget of 500 with 620 spent gives -120, which shows as "超支 120.00". A
        // remainder of exactly 0 still shows as "剩余 0.00".
        double left = data.budget.getBudgetMoney() - data.outMoney;
        // The display name comes from the budget service, not from a field of the budget.
        String name = DataManager.getInstance().getBudgetService().getBudgetName(getContext(), data.budget);
        ((TextView) findViewById(R.id.budget_dialog_name)).setText(name);
        ((TextView) findViewById(R.id.budget_dialog_money)).setText("预算 " + df.format(data.budget.getBudgetMoney()));
        ((TextView) findViewById(R.id.budget_dialog_out)).setText("已支出 " + df.format(data.outMoney));
        ((TextView) findViewById(R.id.budget_dialog_left)).setText((left >= 0 ? "剩余 " : "超支 ") + df.format(Math.abs(left)));
    }
}
