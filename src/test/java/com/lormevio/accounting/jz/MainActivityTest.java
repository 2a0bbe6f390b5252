/*
 * Drives MainActivity under Robolectric and checks the home tabs, the account-book drawer, the
 * banner, the startup dialogs and the report tab through what the views show. Small static helpers
 * wrap each UI step. click, tap and button perform a click and then call settle(), so every later
 * assertion reads the state after queued work has run. Tests build later activities by hand from
 * the Intent the previous one started, and saveBook sends the result back so the flow returns to
 * MainActivity. Charges are seeded with addCharge before start(), and open() builds the fixed data
 * the report tests compare against.
 */
package com.lormevio.accounting.jz;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.*;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static android.content.DialogInterface.*;
import static com.lormevio.accounting.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context used for the SharedPreferences writes that some tests make before
     * starting the activity.
     */
    private final Context ctx = JZApp.getAppContext();

    @Test
    public void newUserSeesFourTabsAndEmptyHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The income figure may not be filled in yet when setup returns, so the test waits for
        // "0.00" before reading the other views.
        idleUntil(() -> "0.00".equals(text(a, R.id.income_money)));
        assertEquals("记账 报表 资金 更多", text(a, R.id.accounting_text) + " " + text(a, R.id.forms_text) + " "
                + text(a, R.id.fund_text) + " " + text(a, R.id.me_text));
        assertEquals("0.00", text(a, R.id.spend_money));
        assertTrue(vis(a, R.id.empty_list_main));
        // A new user still gets a drawable on the account_books button, which is the button that
        // opens the book drawer in later tests.
        assertNotNull(a.<JZImageView>findViewById(R.id.account_books).getDrawable());
    }

    /**
     * Builds, creates, starts and resumes a fresh MainActivity, then settles. Each call makes a
     * new instance, so a test can call it twice to check a second start.
     */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    static String text(Activity a, int id) {
        // Appending "" turns the CharSequence into a String for assertEquals.
        return ((TextView) a.findViewById(id)).getText() + "";
    }

    static TextView tv(View v, int id) {
        return v.findViewById(id);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static RecyclerView grid(Activity a) {
        // The id account_books is used twice: on the home screen it is the JZImageView that opens
        // the drawer, and inside the drawer it is the book grid. Searching from the
        // drawer_layout's child at index 1 reaches the grid rather than the home button.
        return ((ViewGroup) a.findViewById(R.id.drawer_layout)).getChildAt(1).findViewById(R.id.account_books);
    }

    // book tiles: name, * when current, + when selected
    static String tiles(Activity a) {
        // Example: with the default book current, a new book 旅行 and the add tile, the result is
        // "日常账本* 旅行 添加账本". A tile selected in edit mode gets "+", as in "旅行+".
        String s = "";
        for (int i = 0; i < grid(a).getChildCount(); i++) {
            View t = grid(a).getChildAt(i);
            s += tv(t, R.id.books_name).getText() + (t.findViewById(R.id.books_current).getVisibility() == View.VISIBLE ? "*" : "")
                    + (t.findViewById(R.id.books_check).getVisibility() == View.VISIBLE ? "+ " : " ");
        }
        // trim drops the single space left after the last tile.
        return s.trim();
    }

    static boolean vis(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tap(Activity a, int tile) {
        // Positions count from the grid's first child: index 0 is the default book and the add
        // tile follows the last book, so with one book tap(a, 1) opens the add-book screen.
        grid(a).getChildAt(tile).performClick();
        settle();
    }

    static PopupWindow popup() {
        // Latest PopupWindow shown anywhere in the application; it is used for the invitation
        // popup and the report's statistics-type menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    static void saveBook(Activity a, String name) {
        // getNextStartedActivity removes the intent from the queue, so it must be read right after
        // the click that opened the book editor. The same intent is needed below to route the
        // result.
        Intent i = shadowOf(a).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(AddBookTypeActivity.class, i).setup().get();
        add.<TextView>findViewById(R.id.books_name).setText(name);
        click(add, R.id.save);
        // Saving finishes the editor, so the test waits for isFinishing before reading its result
        // code.
        idleUntil(add::isFinishing);
        // Hands the editor's result and data to MainActivity for the same intent, so
        // MainActivity's result handling runs as it would on a device.
        shadowOf(a).receiveResult(i, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
    }

    @Test
    public void tabsSwitchByTapAndSwipe() {
        MainActivity a = start();
        // Resolved once, so both tab checks compare against the same active color.
        int active = a.getColor(R.color.skin_color_home_tab_active);
        click(a, R.id.forms_layout);
        assertEquals(active, a.<TextView>findViewById(R.id.forms_text).getCurrentTextColor());
        ViewPager pager = a.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // Dragging left by 60% of the page width moves from the report tab (page 1) toward the
        // next page, and ending the drag lets the pager settle there.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // computeScroll advances the settle animation by hand. The wait ends when the offset
        // equals two page widths, which is page index 2, the fund tab.
        idleUntil(() -> {
            pager.computeScroll();
            return pager.getScrollX() == 2 * pager.getWidth();
        });
        assertEquals(active, a.<TextView>findViewById(R.id.fund_text).getCurrentTextColor());
        // An alpha of 255 means the fund tab icon is fully opaque, as it is for the active tab.
        assertEquals(255, a.<JZImageView>findViewById(R.id.fund_img).getDrawable().getAlpha());
    }

    @Test
    public void drawerFromHomeAddsAndSwitchesBooksAndShowsTotals() {
        // Income of 100 goes into the default book before start, so the drawer totals include it.
        addCharge("2001", 100, new Date(), "");
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        click(a, R.id.account_books);
        // The drawer opens with an animation, so computeScroll is pumped until DrawerLayout
        // reports the start drawer open.
        idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        // With only the default book, tile 1 is the add tile, and saveBook completes a new book
        // named 旅行.
        tap(a, 1);
        saveBook(a, "旅行");
        assertEquals("日常账本* 旅行 添加账本", tiles(a));
        // Tapping 旅行 outside edit mode makes it the current book, which moves the * marker.
        tap(a, 1);
        assertEquals("日常账本 旅行* 添加账本", tiles(a));
        assertTrue(vis(a, R.id.empty_list_main));
        // This spending of 8 is recorded while 旅行 is current. The empty home list checked above
        // shows 旅行 started with no charges.
        addCharge("1002", 8, new Date(), "");
        tap(a, 0);
        // The drawer totals cover both books, even after switching back: income 100 from the
        // default book and spending 8 from 旅行.
        assertEquals("100.00 8.00", text(a, R.id.total_in) + " " + text(a, R.id.total_out));
        click(a, R.id.all_books_type);
        Activity all = Robolectric.buildActivity(AllBooksTypeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        settle();
        // Row 1 is 旅行, the second book. Its income is 0.00 because the 100 belongs to the default
        // book.
        View row = ((ListView) all.findViewById(R.id.books_list)).getChildAt(1);
        assertEquals("旅行收入 0.00支出 8.00", tv(row, R.id.books_name).getText() + "" + tv(row, R.id.books_income).getText()
                + tv(row, R.id.books_spending).getText());
    }

    @Test
    public void editModeEditsAndDeletesBooksButNotTheDefault() {
        MainActivity a = start();
        tap(a, 1);
        saveBook(a, "旅行");
        // books_manager puts the drawer into edit mode, where tapping a tile selects it (+)
        // instead of switching the current book.
        click(a, R.id.books_manager);
        tap(a, 0);
        click(a, R.id.books_delete);
        // Deleting passes through two dialogs. For the default book, the first is confirmed and
        // the second declined, and the book stays, with a toast saying it cannot be deleted.
        button(BUTTON_POSITIVE);
        button(BUTTON_NEGATIVE);
        assertEquals("日常账本不可删除", ShadowToast.getTextOfLatestToast());
        // A second tap on tile 0 clears its selection, and tile 1 then selects 旅行, so only that
        // book carries +.
        tap(a, 0);
        tap(a, 1);
        assertEquals("日常账本* 旅行+ 添加账本", tiles(a));
        click(a, R.id.books_edit);
        // books_edit reopens the book editor, and saving the name 出差 renames the book in place
        // without changing the tile order.
        saveBook(a, "出差");
        assertEquals("日常账本* 出差 添加账本", tiles(a));
        // The tiles after the rename show no selection, so edit mode is entered again before the
        // second deletion.
        click(a, R.id.books_manager);
        tap(a, 1);
        click(a, R.id.books_delete);
        // Confirming both dialogs removes the selected non-default book, leaving the default book
        // and the add tile.
        button(BUTTON_POSITIVE);
        button(BUTTON_POSITIVE);
        assertEquals("日常账本* 添加账本", tiles(a));
    }

    @Test
    public void bannerFromServerThenCacheOpensPageAndCloses() {
        server();
        MainActivity a = start();
        // The banner is not shown yet when start() returns, so the test waits for its frame.
        idleUntil(() -> vis(a, R.id.main_fl_banner));
        click(a, R.id.main_iv_banner);
        Activity page = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The image click passes the banner page's address to WebActivity, which loads it into its
        // WebView.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/files/banner.html"));
        click(a, R.id.main_banner_close);
        assertFalse(vis(a, R.id.main_fl_banner));
        // With no active network, a second MainActivity must still show the banner, which per the
        // test name comes from the cache.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity b = start();
        idleUntil(() -> vis(b, R.id.main_fl_banner));
    }

    @Test
    public void loginHintTwoDaysAfterFirstStart() {
        start();
        // No dialog may appear on the first start. The next line moves the stored hint time back
        // two days (2 × 86,400,000 ms), so the second start shows the login hint.
        assertNull(ShadowDialog.getLatestDialog());
        AppUtils.setSpValue(ctx, "SP_KEY_LOGIN_HINT_TIME", "" + (System.currentTimeMillis() - 2 * 86400000L));
        MainActivity a = start();
        // btn_reg on the hint dialog must lead to RegisterPhoneActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reg).performClick();
        assertEquals(RegisterPhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceUpdateOpensDownloadAndExits() {
        // The three forceUpdate preferences are written before start, so the update dialog appears
        // on startup.
        AppUtils.setSpValue(ctx, "forceUpdate", true);
        AppUtils.setSpValue(ctx, "forceUpdateVer", "9.0");
        AppUtils.setSpValue(ctx, "forceUpdateUrl", "http://app.example/a.apk");
        MainActivity a = start();
        // Confirming must start an activity whose data is the download URL and also finish
        // MainActivity.
        button(BUTTON_POSITIVE);
        assertEquals("http://app.example/a.apk", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void invitationDownloadsAndInstalls() {
        AppUtils.setSpValue(ctx, "SP_INVITATION_STATE", "1");
        AppUtils.setSpValue(ctx, "SP_INVITATION_URL", ApiConstants.getBaseUrl() + "files/banner.png");
        server();
        JZApp.getCurrentUser().setMobileNo("13900000005");
        MainActivity a = start();
        // The popup does not exist yet when start() returns, so the test waits for it.
        idleUntil(() -> popup() != null);
        popup().getContentView().findViewById(R.id.latter_state_close_btn).performClick();
        popup().getContentView().findViewById(R.id.latter_state_open_btn).performClick();
        // The wait uses peekNextStartedActivity, which leaves the intent queued for the type check
        // below.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started intent carries the APK MIME type, so the downloaded file is handed to the
        // package installer.
        assertEquals("application/vnd.android.package-archive", shadowOf(a).getNextStartedActivity().getType());
    }

    @Test
    public void gestureReminderSetsLockPassword() {
        AppUtils.setSpValue(ctx, "remindOpenGesture", true);
        MainActivity a = start();
        // With remindOpenGesture on, opening the 更多 tab shows the gesture reminder dialog.
        click(a, R.id.me_layout);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Activity lock = Robolectric.buildActivity(LockPwdActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The same password is entered twice, once to set it and once to confirm it.
        for (int i = 0; i < 2; i++) {
            lock.<TextView>findViewById(R.id.lock_pwd).setText("2580");
            click(lock, R.id.lock_ok);
        }
        // The stored value must equal AppUtils.hash of 2580. The reminder flag is read with a
        // default of true, so a missing key would also fail the check.
        assertEquals(AppUtils.hash("2580", false), AppUtils.getSpString(ctx, LockPwdActivity.SP_LOCK_PWD));
        assertFalse(AppUtils.getSpBoolean(ctx, "remindOpenGesture", true));
    }

    @Test
    public void backTwiceExits() {
        MainActivity a = start();
        // The first press only shows the 再按一次退出 toast, and the second press finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * JUnit makes a new instance per test, so each test starts with yearAgo at the current time.
     * open() then moves it back one year, and periods() reads the moved value.
     */
    private final Calendar yearAgo = Calendar.getInstance();
    /**
     * Calendar.MONTH counts from 0, hence the +1: in March it is 2 and the label becomes "3月占比 ".
     * It is computed before open() shifts yearAgo, so it names the current month.
     */
    private final String month = (yearAgo.get(Calendar.MONTH) + 1) + "月占比 ";

    // this month 餐饮 30, 购物 70 (我 20, 小明 50), 工资 500; a year ago 餐饮 100
    private MainActivity open() throws Exception {
        // The user's id builds the member ids: me + "-0" for the user's own member and me + "-f"
        // for the friend.
        String me = JZApp.getCurrentUser().getUserId();
        Member friend = new Member(me + "-f");
        friend.setName("小明");
        DBHelper.getInstance(ctx).getMemberDao().create(friend);
        addCharge("1001", 30, new Date(), "");
        UserCharge shared = addCharge("1002", 70, new Date(), "");
        // Splits the 70 between members, 20 to the user's member and 50 to 小明. The charge is then
        // saved again so the splits are stored.
        shared.setMemberCharges(Arrays.asList(new MemberCharge(shared, new Member(me + "-0"), 20), new MemberCharge(shared, friend, 50)));
        // toBlocking().single() waits for the save to finish before the next charge is added.
        DataManager.getInstance().getChargeService().addOrModifyChargeRecord(ctx, shared, false).toBlocking().single();
        addCharge("2001", 500, new Date(), "");
        yearAgo.add(Calendar.YEAR, -1);
        // The 100 dated a year ago lies outside this month and this year, so it shows only in the
        // all and range periods.
        addCharge("1001", 100, yearAgo.getTime(), "");
        MainActivity a = start();
        click(a, R.id.forms_layout);
        return a;
    }

    static String report(MainActivity a) {
        ListView list = a.findViewById(R.id.form_list);
        // Output looks like "总支出 100.00;购物 3月占比 70.00% 70.00;…" with rows in list order.
        String s = text(a, R.id.total_money_desc) + " " + text(a, R.id.total_money);
        // Rows are read only while the list is visible, so an empty period yields just the title
        // and the total.
        for (int i = 0; vis(a, R.id.form_list) && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Rows without form_item_name are skipped, so the output lists only category or member
            // rows.
            if (tv(r, R.id.form_item_name) != null) {
                s += ";" + tv(r, R.id.form_item_name).getText() + " " + tv(r, R.id.form_item_ratio).getText() + " " + tv(r, R.id.form_item_money).getText();
            }
        }
        return s;
    }

    @Test
    public void monthByCategoryIncomeAndMembers() throws Exception {
        MainActivity a = open();
        // Ratios are shares of the 100 spent this month: 70/100 gives 70.00% and 30/100 gives
        // 30.00%, with the larger first.
        assertEquals("总支出 100.00;购物 " + month + "70.00% 70.00;餐饮 " + month + "30.00% 30.00", report(a));
        click(a, R.id.recordType_in);
        assertEquals("总收入 500.00;工资 " + month + "100.00% 500.00", report(a));
        click(a, R.id.recordType_out);
        click(a, R.id.btn_statistics_type);
        // The statistics-type menu switches the grouping from category to member.
        popup().getContentView().findViewById(R.id.type_member).performClick();
        settle();
        // 我 gets 50, which is the 20 share plus the 30 餐饮 charge that has no split. 小明 gets the 50
        // share, so the two tie at 50.00%.
        assertEquals("总支出 100.00;小明 " + month + "50.00% 50.00;我 " + month + "50.00% 50.00", report(a));
    }

    @Test
    public void rowOpensItsChargesOfThePeriod() throws Exception {
        MainActivity a = open();
        ListView list = a.findViewById(R.id.form_list);
        // Position 2 is the 餐饮 row. The count is 1 because last year's 餐饮 charge lies outside the
        // month.
        list.performItemClick(list.getChildAt(2), 2, 2);
        FormBillFlowActivity f = Robolectric.buildActivity(FormBillFlowActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("餐饮 共1笔", f.getSupportActionBar().getTitle() + " " + text(f, R.id.form_flow_count));
    }

    @Test
    public void periods() throws Exception {
        MainActivity a = open();
        // The default period is the current month, shown as year then two-digit month.
        assertEquals(String.format("%tY年%<tm月", new Date()), text(a, R.id.forms_period));
        click(a, R.id.forms_cycle_year);
        // The year view drops the month label and matches this month's figures, since the year-ago
        // charge falls in the previous year.
        assertEquals("总支出 100.00;购物 70.00% 70.00;餐饮 30.00% 30.00", report(a));
        click(a, R.id.forms_cycle_all);
        // All time adds the year-ago 100 to 餐饮: 130 of 200 is 65.00% and 70 of 200 is 35.00%, so
        // 餐饮 now leads.
        String all = "总支出 200.00;餐饮 65.00% 130.00;购物 35.00% 70.00";
        assertEquals(all, report(a));
        click(a, R.id.forms_cycle_month);
        click(a, R.id.forms_prev);
        // The month before has no charges, so the total is 0.00 and the empty view shows.
        assertEquals("总支出 0.00", report(a));
        assertTrue(vis(a, R.id.empty_list));
        click(a, R.id.forms_cycle_range);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yearAgo.get(Calendar.YEAR), yearAgo.get(Calendar.MONTH), yearAgo.get(Calendar.DATE));
        // Two dialogs come in turn: the first confirms the start date, the second confirms the end
        // date, which is left at today.
        for (int i = 0; i < 2; i++) {
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
            settle();
        }
        assertEquals(String.format("%tY.%<tm.%<td - %tY.%<tm.%<td", yearAgo, new Date()), text(a, R.id.forms_period));
        // A range from a year ago to today holds every charge, so the result equals the all-time
        // report.
        assertEquals(all, report(a));
    }
}
