/*
 * Robolectric tests of the fund transfer screen and its history and detail screens. accounts()
 * stores cash with 0, a bank card with 1200 and a third account with 50. The tests then either
 * drive FundTransferActivity through its inputs, account dialogs and date picker, or store
 * transfers directly through the service. Balances are checked by reading them back from the
 * charge service. The input helpers write into screen, so open() must run before them.
 */
package com.lormevio.accounting.jz;

import android.support.v4.view.ViewPager;
import android.widget.*;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.*;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lormevio.accounting.TestSupport.settle;
import static com.lormevio.accounting.jz.FundFragmentTest.*;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class FundTransferTest {
    /**
     * Set by accounts(). The refusal test sets only bank.
     */
    private FundAccount cash, bank, ali;
    private FundTransferActivity screen;

    private void accounts() {
        cash = account("1", "现金", "1", 0);
        bank = account("2", "工商卡", "2", 1200);
        ali = account("5", "支付宝", "4", 50);
    }

    /**
     * Starts with no intent, as a new transfer, and returns the out and in account names.
     */
    private String open() {
        screen = start(FundTransferActivity.class, null);
        return texts(screen, R.id.account_out_name, R.id.account_in_name);
    }

    private void type(int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Opens the account list dialog for one side and taps a row by its position in that list.
     */
    private void pick(int side, int row) {
        screen.findViewById(side).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fund_account_list)).performItemClick(row);
    }

    /**
     * Sets the picker to today plus days and confirms. It returns that date in yyyy-MM-dd form for
     * comparison, even when the screen refuses the date.
     */
    private String pickDate(int days) {
        var day = Calendar.getInstance();
        day.add(DAY_OF_MONTH, days);
        screen.findViewById(R.id.transfer_date_container).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(day.get(YEAR), day.get(MONTH), day.get(DAY_OF_MONTH));
        press(BUTTON_POSITIVE);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private void save() {
        screen.findViewById(R.id.transfer_ok).performClick();
        settle();
    }

    /**
     * The timeout makes a balance that never arrives fail after 5 seconds instead of blocking the
     * test forever.
     */
    private double balance(FundAccount account) {
        return DataManager.getInstance().getChargeService().getFundAccountBalance(JZApp.getAppContext(), account)
                .timeout(5, java.util.concurrent.TimeUnit.SECONDS).toBlocking().single();
    }

    /**
     * Always transfers from cash, with the memo 房租, and stores it before any screen opens.
     */
    private void transfer(FundAccount to, double money, Date date) {
        DataManager.getInstance().getChargeService().saveFundTransfer(JZApp.getAppContext(), cash.getUser(), null, cash, to, money, "房租", date)
                .toBlocking().single();
    }

    @Test
    public void newTransferPreselectsAndKeepsInputTidy() {
        accounts();
        // The first two accounts are preselected as the out and in sides.
        assertEquals("现金 工商卡", open());
        String today = pickDate(0);
        type(R.id.transfer_money, "12.345");
        // Extra decimals are cut, not rounded: 12.345 becomes 12.34.
        assertEquals("12.34", texts(screen, R.id.transfer_money));
        type(R.id.transfer_money, "05");
        // A leading zero is dropped, so "05" becomes "5".
        assertEquals("5", texts(screen, R.id.transfer_money));
        type(R.id.transfer_memo, "0123456789abcdef");
        // Sixteen characters are cut back to 15, with a toast.
        assertEquals("0123456789abcde", texts(screen, R.id.transfer_memo));
        assertEquals("不能超过15个字哦", getTextOfLatestToast());
        pick(R.id.account_in_container, 2);
        // Choosing the third row makes the 50 account the in side, and the date still reads today.
        assertEquals("支付宝 " + today, texts(screen, R.id.account_in_name, R.id.transfer_date));
        pickDate(1);
        assertEquals("转账日期不可大于当前日期", getTextOfLatestToast());
        // A future date is refused with a toast, and the date stays on today.
        assertEquals(today, texts(screen, R.id.transfer_date));
        // A past date, two days back, is accepted.
        assertEquals(pickDate(-2), texts(screen, R.id.transfer_date));
    }

    @Test
    public void saveStoresThePairAndReturnsToTheFundTab() {
        accounts();
        // The home activity exists before the save so that it can receive the intent the transfer
        // screen starts.
        var home = Robolectric.buildActivity(MainActivity.class).setup();
        open();
        type(R.id.transfer_money, "200.5");
        pick(R.id.account_in_container, 2);
        save();
        home.newIntent(shadowOf(screen).getNextStartedActivity());
        settle();
        // The new intent switches the pager to index 2, where the fund accounts are listed.
        assertEquals(2, ((ViewPager) home.get().findViewById(R.id.pager)).getCurrentItem());
        // Cash goes from 0 to 0 − 200.5 = −200.50, the bank is untouched, and the third account
        // goes from 50 to 50 + 200.5 = 250.50.
        assertEquals("-200.50,1200.00,250.50,", column(home.get().findViewById(R.id.fund_accounts), R.id.account_left_money));
    }

    @Test
    public void saveRefusesNoAmountAMissingAccountOrTheSameOne() {
        bank = account("2", "工商卡", "2", 0);
        assertEquals("现金 工商卡", open());
        // Deleted elsewhere, the card is no longer the in side once the accounts reload.
        DataManager.getInstance().getFundAccountService().deleteFundAccount(screen, bank, false).toBlocking().single();
        JZApp.getEBus().post(new com.lormevio.accounting.event.FundAccountChangedEvent(bank, 1));
        settle();
        assertEquals("现金 选择转入帐户", texts(screen, R.id.account_out_name, R.id.account_in_name));
        type(R.id.transfer_money, "0");
        save();
        // A zero amount counts as no amount and is flagged on the field itself rather than by a
        // toast.
        assertEquals("请输入转账金额", ((EditText) screen.findViewById(R.id.transfer_money)).getError());
        type(R.id.transfer_money, "10");
        save();
        assertEquals("请选择转入资金账户", getTextOfLatestToast());
        // Row 0 is the account already on the out side.
        pick(R.id.account_in_container, 0);
        save();
        assertEquals("不可向同账户转账", getTextOfLatestToast());
    }

    @Test
    public void historyOpensTheDetailWhichShowsEditsInPlaceAndDeletes() throws Exception {
        accounts();
        // Yesterday's 20 goes to the bank and today's 200 to the third account, and the history
        // lists the newer one first.
        transfer(bank, 20, new Date(System.currentTimeMillis() - 86400000L));
        transfer(ali, 200, new Date());
        var history = start(FundTransferHistoryActivity.class, null);
        ListView rows = history.findViewById(R.id.transfer_history_list);
        assertEquals(2, rows.getCount());
        assertEquals("现金 转出 200.00", texts(rows.getAdapter().getView(0, null, rows), R.id.history_account_name, R.id.history_money));
        shadowOf(rows).performItemClick(0);
        var detail = start(FundTransferDetailActivity.class, shadowOf(history).getNextStartedActivity());
        assertEquals("200.00 现金 支付宝 房租 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), texts(detail, R.id.transfer_money,
                R.id.transfer_from_name, R.id.transfer_to_name, R.id.transfer_memo, R.id.transfer_time));
        detail.findViewById(R.id.transfer_edit).performClick();
        screen = start(FundTransferActivity.class, shadowOf(detail).getNextStartedActivity());
        // Opened from the detail, the screen is filled with the stored amount and its button reads
        // 保存.
        assertEquals("200.00 保存", texts(screen, R.id.transfer_money, R.id.transfer_ok));
        type(R.id.transfer_money, "150");
        save();
        detail = start(FundTransferDetailActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("150.00", texts(detail, R.id.transfer_money));
        // Two type-4 charges per transfer give four in total, so the edit changed the pair in
        // place rather than adding another.
        assertEquals(4, db().getUserChargeDao().queryForEq(UserCharge.C_TYPE, 4).size());
        // 50 + 150 = 200 after the edit.
        assertEquals(200, balance(ali), 0);
        detail.findViewById(R.id.delete_history).performClick();
        press(BUTTON_POSITIVE);
        assertEquals("删除成功", getTextOfLatestToast());
        // Once the edited transfer is deleted, the third account is back to 50 and cash carries
        // only yesterday's −20.
        assertEquals("50.0 -20.0", balance(ali) + " " + balance(cash));
    }
}
