/*
 * Robolectric tests of the fund-account tab and its related screens, plus static helpers that the
 * budget and transfer tests import. The helpers create accounts, credit-card extras and a loan
 * with its remind directly through the services and DAOs. openTab then starts MainActivity,
 * switches to the fund tab and reads the card names from the RecyclerView. Cards are found by
 * their position in that name list, so lookups only see rows that are laid out. Deleting goes
 * through two dialogs in a fixed order, and dragging drives the adapter's touch callback directly
 * instead of sending touch events.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SwipeableAdapter;
import com.lormevio.accounting.db.*;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static android.content.DialogInterface.*;
import static com.lormevio.accounting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class FundFragmentTest {
    private MainActivity main;
    private RecyclerView list;

    /** A new account of the current user, given its balance the way the app sets one. */
    static FundAccount account(String id, String name, String parent, double money) {
        User user = JZApp.getCurrentUser();
        // The id is the user id, a hyphen and the given suffix, so the same suffix twice names the
        // same account. The parent is a bare FundAccount carrying only that id, and the blocking
        // call stores the account before it is returned.
        var a = new FundAccount(user.getUserId() + "-" + id);
        a.setUser(user);
        a.setAccountName(name);
        a.setParent(new FundAccount(parent));
        a.setColor("#4a90e2");
        DataManager.getInstance().getChargeService().saveFundAccountMoney(JZApp.getAppContext(), a, money).toBlocking().single();
        return a;
    }

    /**
     * The app's database helper for the application context, used for direct DAO reads and writes.
     */
    static DBHelper db() {
        return DBHelper.getInstance(JZApp.getAppContext());
    }

    /**
     * Joins the text of each TextView id with one space between them, and in can be either a View
     * or an Activity. At least one id is needed, because substring(1) on an empty result throws.
     */
    static String texts(Object in, int... ids) {
        String s = "";
        for (int id : ids) {
            s += " " + ((TextView) (in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id))).getText();
        }
        return s.substring(1);
    }

    /**
     * Clicks the given button on the newest AlertDialog and settles, so successive calls must
     * follow the order in which dialogs appear.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /**
     * A null intent builds the activity with its default intent. Otherwise the intent must name
     * this very class, so a wrong launch fails here.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertTrue(intent == null || intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Reads one text per laid-out child, each followed by a comma, for example "现金,工商卡,". Rows
     * that are off screen are missing.
     */
    static String column(RecyclerView list, int id) {
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            s += texts(list.getChildAt(i), id) + ",";
        }
        return s;
    }

    /**
     * A fresh MainActivity each time, so reopening after a save shows what was stored.
     */
    private String openTab() {
        main = start(MainActivity.class, null);
        main.findViewById(R.id.fund_layout).performClick();
        settle();
        list = main.findViewById(R.id.fund_accounts);
        return names();
    }

    private String names() {
        return column(list, R.id.account_name);
    }

    private View card(String name) {
        // A name that is not in the list gives index −1, for which getChildAt returns null.
        return list.getChildAt(Arrays.asList(names().split(",")).indexOf(name));
    }

    /**
     * Runs the callback steps of a drag by hand: select the holder in drag state, move it over the
     * holder at position to, then release it with clearView, which ends the drop.
     */
    private void drag(int from, int to) {
        var touch = ((SwipeableAdapter) list.getAdapter()).getTouchCallback();
        var held = list.findViewHolderForAdapterPosition(from);
        touch.onSelectedChanged(held, 2); // ACTION_STATE_DRAG
        touch.onMove(list, held, list.findViewHolderForAdapterPosition(to));
        touch.clearView(list, held);
        settle();
    }

    /**
     * The first dialog is always confirmed. answer goes to the second dialog, and that answer is
     * what the assertions below vary.
     */
    private void delete(String name, int answer) {
        card(name).findViewById(R.id.delete_account).performClick();
        press(BUTTON_POSITIVE);
        press(answer);
    }

    private static void credit(FundAccount card, int billDay) throws Exception {
        var extra = new CreditExtra(card.getFundId());
        extra.setUserId(card.getUser().getUserId());
        extra.setQuota(5000);
        extra.setBillDay(billDay);
        // billDay % 28 + 1 keeps the repayment day in the range 1..28: a bill day of 1 gives 2, 28
        // gives 1 and 31 gives 4.
        extra.setRepaymentDay(billDay % 28 + 1);
        db().getCreditExtraDao().create(extra);
    }

    private static UserCharge loan() throws Exception {
        var loan = account("4", "借出", "10", 0);
        var owed = new LoanOwed("L1");
        owed.setUserId(loan.getUser().getUserId());
        owed.setFundAccount(loan);
        owed.setLender("小王");
        owed.setMoney(300);
        owed.setRemind(new Remind("R1"));
        // The remind row is written before the loan that refers to it.
        db().getRemindDao().create(owed.getRemind());
        db().getLoanOwedDao().create(owed);
        // The 300 charge is then retyped as a loan entry pointing at L1 and written back.
        var lent = addCharge(loan.getUser(), loan, "5", 300, new Date(), "");
        lent.setType(UserCharge.TYPE_LOAN);
        lent.setTypeId("L1");
        db().getUserChargeDao().update(lent);
        return lent;
    }

    @Test
    public void tabShowsColouredCardsWithBalancesAndCreditQuota() throws Exception {
        account("2", "工商卡", "2", 1200);
        // The card's bill day is set to today's day of the month.
        credit(account("3", "招行卡", "3", 0), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        addCharge("1001", 30, new Date(), "");
        assertEquals("现金,工商卡,招行卡,", openTab());
        // Cash shows −30.00 from the 1001 charge, which addCharge books to cash when no account is
        // named.
        assertEquals("-30.00,1200.00,0.00,", column(list, R.id.account_left_money));
        // The card background is a RippleDrawable whose first layer is the GradientDrawable
        // coloured from the account.
        var face = (GradientDrawable) ((RippleDrawable) card("工商卡").getBackground()).getDrawable(0);
        // "#4a90e2" read back as an int with a full alpha byte.
        assertEquals(0xff4a90e2, face.getColor().getDefaultColor());
        assertEquals("信用卡额度5000.00", texts(card("招行卡"), R.id.account_memo));
    }

    @Test
    public void dragSortsAndDoneSavesTheOrder() {
        account("2", "工商卡", "2", 0);
        account("5", "支付宝", "4", 0);
        openTab();
        // Moves the first card, cash, to position 2. The done button then appears because the
        // order has changed.
        drag(0, 2);
        View done = main.findViewById(R.id.fund_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        settle();
        assertEquals(View.GONE, done.getVisibility());
        // Reopening the tab shows the saved order, with cash now last.
        assertEquals("工商卡,支付宝,现金,", openTab());
    }

    @Test
    public void deleteMarkAsksRefusesTheLastAndDeletesEachKind() throws Exception {
        var bank = account("2", "工商卡", "2", 0);
        var lunch = addCharge(bank.getUser(), bank, "1001", 30, new Date(), "");
        var card = account("3", "招行卡", "3", 100);
        credit(card, 1);
        var lent = loan();
        openTab();
        // A drag that moves nothing, made before the delete marks are used.
        drag(0, 0);
        delete("工商卡", BUTTON_NEGATIVE);
        // Answering negative for the bank card marks its 30 charge with operation type 2, and the
        // row itself is kept.
        assertEquals(2, db().getUserChargeDao().queryForId(lunch.getChargeId()).getOperationType());
        delete("招行卡", BUTTON_POSITIVE);
        // For the credit card, answering positive gives its extra operation type 2 and leaves the
        // charge from its 100 balance at 1.
        assertEquals("21", "" + db().getCreditExtraDao().queryForId(card.getFundId()).getOperationType()
                + db().getUserChargeDao().queryForEq(UserCharge.C_FID, card.getFundId()).get(0).getOperationType());
        delete("借出", BUTTON_NEGATIVE);
        // Deleting the loan account marks the loan, its remind and its 300 charge with 2 each.
        assertEquals("222", "" + db().getLoanOwedDao().queryForId("L1").getOperationType() + db().getRemindDao().queryForId("R1").getOperationType()
                + db().getUserChargeDao().queryForId(lent.getChargeId()).getOperationType());
        card("现金").findViewById(R.id.delete_account).performClick();
        // The last remaining account cannot be deleted: a toast shows and cash stays.
        assertEquals("至少要保留一个资金账户哦", getTextOfLatestToast());
        assertEquals("现金,", names());
    }

    @Test
    public void cardsOpenDetailOrLoansAndTransferButtonANewTransfer() throws Exception {
        var bank = account("2", "工商卡", "2", 1200);
        addCharge(bank.getUser(), bank, "1001", 30, new Date(), "");
        loan();
        openTab();
        card("工商卡").performClick();
        var detail = start(FundAccountDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // 1200 less the 30 charge leaves 1170.00, and the detail list holds two charges.
        assertEquals("工商卡 1170.00", detail.getSupportActionBar().getTitle() + " " + texts(detail, R.id.fund_balance));
        assertEquals(2, ((ListView) detail.findViewById(R.id.fund_charges)).getCount());
        // A loan account opens the loan record list instead of the account detail.
        card("借出").performClick();
        ListView loans = start(LoanOwedRecordActivity.class, shadowOf(main).getNextStartedActivity()).findViewById(R.id.loan_list);
        assertEquals("小王  300.00", texts(loans.getAdapter().getView(0, null, loans), android.R.id.text1));
        main.findViewById(R.id.fund_transfer).performClick();
        // start asserts that the transfer button launched FundTransferActivity.
        start(FundTransferActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void colourPickerShowsCardAndGridAndReturnsPickedColour() {
        // newIntent carries the name, the balance text and the colour string to show on the
        // preview card.
        var colors = start(FundAccountColorActivity.class, FundAccountColorActivity.newIntent(JZApp.getAppContext(), "工商卡", "12.00", "#4a90e2"));
        assertEquals("工商卡 12.00", texts(colors, R.id.account_name, R.id.account_money));
        assertEquals(0xff4a90e2, ((ColorDrawable) colors.findViewById(R.id.account_bg).getBackground()).getColor());
        GridView grid = colors.findViewById(R.id.account_colors);
        assertEquals(8, grid.getCount());
        // Picking grid item 2 and confirming returns that colour as an int extra.
        shadowOf(grid).performItemClick(2);
        colors.findViewById(R.id.ok).performClick();
        assertEquals(0xff7ed321, shadowOf(colors).getResultIntent().getIntExtra(FundAccountColorActivity.EXTRA_RESULT_COLOR, 0));
        // With an empty name and a null balance and colour, the screen falls back to showing 现金 as
        // the name.
        colors = start(FundAccountColorActivity.class, FundAccountColorActivity.newIntent(colors, "", null, null));
        assertEquals("现金", texts(colors, R.id.account_name));
    }

    @Test
    public void balanceIsSetByACorrectingCharge() throws Exception {
        var bank = account("2", "工商卡", "2", 1200);
        var detail = start(FundAccountDetailActivity.class, FundAccountDetailActivity.getStartIntent(JZApp.getAppContext(), bank.getFundId()));
        detail.findViewById(R.id.fund_edit_money).performClick();
        ViewGroup input = ShadowDialog.getLatestDialog().findViewById(R.id.custom);
        ((EditText) input.getChildAt(0)).setText("1000");
        press(BUTTON_POSITIVE);
        assertEquals("1000.00", texts(detail, R.id.fund_balance));
        // Lowering the balance from 1200 to 1000 stores one correcting charge of 1200 − 1000 = 200
        // under bill 2.
        assertEquals(200, db().getUserChargeDao().queryForEq(UserCharge.C_BILL_ID, "2").get(0).getMoney(), 0);
    }
}
