/*
 * Robolectric tests of the budget pill on the home screen. Helpers store budgets and charges
 * directly through the services. A freshly started MainActivity is then read for the pill text,
 * the budget list, the reminder dialog and the month balance shown once the list is scrolled away.
 * Each pill() call builds a new activity, so every reading reflects exactly the rows stored before
 * it.
 */
package com.lormevio.accounting.jz;

import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.dialog.BudgetDialog;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static com.lormevio.accounting.TestSupport.*;
import static com.lormevio.accounting.jz.FundFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {
    /**
     * Holds the activity from the latest pill() call, so a test can click through it after reading
     * the pill.
     */
    private MainActivity main;

    private String pill() {
        // A new activity with no intent on every call, so the pill is worked out again from
        // whatever budgets and charges are stored now.
        main = start(MainActivity.class, null);
        return texts(main, R.id.budget_msg);
    }

    /**
     * Stores a budget for the current user's current book. getPeriod picks the start and end dates
     * for the given type around now. The blocking single() makes sure the row is written before
     * the next activity reads it.
     */
    private static void budget(String bill, int type, double money, double remind) {
        var user = JZApp.getCurrentUser();
        var budget = new Budget(UUID.randomUUID().toString());
        budget.setUserId(user.getUserId());
        budget.setBooksId(user.getBooksType().getBooksId());
        budget.setBillType(bill);
        budget.setType(type);
        // period[0] is taken as the start and period[1] as the end, both passed through unchanged.
        var period = AddBudgetActivity.getPeriod(type, Calendar.getInstance());
        budget.setStartDate(period[0]);
        budget.setEndDate(period[1]);
        budget.setBudgetMoney(money);
        budget.setRemindMoney(remind);
        DataManager.getInstance().getBudgetService().updateBudget(JZApp.getAppContext(), budget).toBlocking().single();
    }

    /**
     * Records a charge for the bill type, dated now with an empty memo, through the shared
     * addCharge helper.
     */
    private static void spend(String bill, double money) {
        addCharge(bill, money, new Date(), "");
    }

    @Test
    public void withoutBudgetPillAddsOneToTheCurrentBook() throws Exception {
        assertEquals("添加预算", pill());
        main.findViewById(R.id.budget_msg).performClick();
        // start asserts that the launched intent targets AddBudgetActivity before building it.
        var add = start(AddBudgetActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.budget_money)).setText("1000");
        ((EditText) add.findViewById(R.id.budget_remind)).setText("50");
        ((Spinner) add.findViewById(R.id.budget_category)).setSelection(1);
        add.findViewById(R.id.budget_week).performClick();
        add.findViewById(R.id.budget_save).performClick();
        // Lets the save finish, so the add screen is finishing and the pill is refreshed before
        // the checks.
        settle();
        assertTrue(add.isFinishing());
        assertEquals("剩余 1000.00", texts(main, R.id.budget_msg));
        Budget b = db().getBudgetDao().queryForAll().get(0);
        // Spinner position 1 stores bill type 1001 and the week button stores type 0, with the
        // money and reminder amount as typed.
        assertEquals(JZApp.getCurrentUser().getBooksType().getBooksId() + " 1001 0 1000.0 50.0",
                b.getBooksId() + " " + b.getBillType() + " " + b.getType() + " " + b.getBudgetMoney() + " " + b.getRemindMoney());
    }

    @Test
    public void pillShowsAnOverspentBudgetAndOpensTheListOfWhatEachSpent() {
        // A type-0 budget of 1000 over all spending, and a type-1 budget of 100 for bill 1001
        // alone.
        budget("all", 0, 1000, 0);
        budget("1001", 1, 100, 0);
        spend("1001", 150);
        spend("1002", 40);
        spend("2001", 300);
        spend("4", 70);
        var monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // Dated a month back, this 500 is left out of both budgets' spending below.
        addCharge("1001", 500, monthAgo.getTime(), "");
        // The 1001 budget is 150 − 100 = 50 over, and the pill shows that rather than the 810 left
        // overall.
        assertEquals("超支 50.00", pill());
        main.findViewById(R.id.budget_msg).performClick();
        ListView rows = start(BudgetActivity.class, shadowOf(main).getNextStartedActivity()).findViewById(R.id.budget_list);
        String shown = "";
        for (int i = 0; i < rows.getCount(); i++) {
            shown += texts(rows.getAdapter().getView(i, null, rows), R.id.budget_name, R.id.budget_spent, R.id.budget_left) + ",";
        }
        // Only the 1001 and 1002 charges count towards the overall budget: 150 + 40 = 190 spent
        // and 1000 − 190 = 810 left. The 2001 and 4 charges add nothing.
        assertEquals("周预算 · 全部支出 已支出 190.00 剩余 810.00,月预算 · 餐饮 已支出 150.00 超支 50.00,", shown);
    }

    @Test
    public void reminderShowsOnceWhenTheRemainderReachesItsAmount() throws Exception {
        // A 200 reminder on a 1000 budget: the dialog is due once no more than 200 is left.
        budget("all", 1, 1000, 200);
        spend("1001", 790);
        pill();
        // 790 spent leaves 210, still above the reminder amount, so no dialog yet.
        assertNull(ShadowDialog.getLatestDialog());
        spend("1001", 10);
        pill();
        // Another 10 leaves exactly 200, which is enough to show the dialog.
        var dialog = (BudgetDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("剩余 200.00", texts(dialog.getWindow().getDecorView(), R.id.budget_dialog_left));
        dialog.findViewById(R.id.budget_dialog_ok).performClick();
        settle();
        // Confirming stores hasRemind as 1 on the budget row.
        assertEquals(1, db().getBudgetDao().queryForAll().get(0).getHasRemind());
        pill();
        // The same dialog is still the latest, so the fresh activity showed no second reminder
        // once hasRemind was set.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scrolledAwayPillShowsTheMonthBalanceInItsColours() {
        // 15 charges of 10 make 150 spent this month, with no income.
        for (int i = 0; i < 15; i++) {
            spend("1001", 10);
        }
        pill();
        RecyclerView list = main.findViewById(R.id.account_list);
        // Scrolling the list far enough switches the pill from budget text to the month's balance.
        list.smoothScrollBy(0, 600);
        settle();
        TextView budget = main.findViewById(R.id.budget_msg);
        // Calendar months count from zero, so 1 is added. The int sum is taken before the string
        // join.
        String month = Calendar.getInstance().get(Calendar.MONTH) + 1 + "月结余:";
        // With no income and 150 spent the balance is −150.00, shown in the jieyu colour.
        assertEquals(month + "-150.00", budget.getText().toString());
        assertEquals(main.getColor(R.color.jieyu), budget.getCurrentTextColor());
        // This charge lifts the balance by 1000: −150 + 1000 = 850, now shown in the yusuan
        // colour.
        spend("2001", 1000);
        list.smoothScrollBy(0, 100);
        settle();
        assertEquals(month + "850.00", budget.getText().toString());
        assertEquals(main.getColor(R.color.yusuan), budget.getCurrentTextColor());
    }
}
