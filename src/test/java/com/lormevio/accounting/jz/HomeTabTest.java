/*
 * Robolectric tests drive the home screen of MainActivity end to end: they seed charges, build the
 * activity, then check the charge list adapter, the income and spend totals and the activities it
 * launches. The helpers simulate clicks, swipes, dialog confirmation and the editor round trip,
 * where an AddRecordActivity is built from the captured launch intent and its result intent is
 * handed back to the main activity. Each test calls start first, because the helpers read the
 * main, list and adapter fields it sets.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeAdapter;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static com.lormevio.accounting.TestSupport.*;
import static com.lormevio.accounting.data.ChargeGroup.dayKey;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    private MainActivity main;
    private RecyclerView list;
    private ChargeAdapter adapter;
    /**
     * Holds one "position:payload" string per item-change notification, so tests can check which
     * adapter row was updated as an add or a modify.
     */
    private final List<String> animated = new ArrayList<>();

    /**
     * Builds and resumes MainActivity, then looks up the list and its adapter. The observer is
     * registered only after setup, so changes from the initial load are not recorded. It then
     * waits until at least rows children are laid out.
     */
    private void start(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.account_list);
        adapter = (ChargeAdapter) list.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                animated.add(start + ":" + payload);
            }
        });
        idleUntil(() -> list.getChildCount() >= rows);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static UserCharge stored(UserCharge charge) {
        return DataManager.getInstance().getChargeService().getChargeById(JZApp.getAppContext(), charge.getChargeId()).toBlocking().single();
    }

    static String text(Object root, int id) {
        // The root must be a View or an Activity; anything else fails the cast.
        return ((TextView) (root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id))).getText().toString();
    }

    static void touch(View v, int action, float x, float y) {
        // The event has down time, event time and meta state all zero and goes straight to v, not
        // through the window.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Splits the path into ten equal moves between a down and an up event; for example, 300 to 150
     * moves 15 px per step.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    /**
     * Drags 150 px leftward across the list, not the row, 20 px below the row's top, so the list's
     * own touch handling picks which row opens; returns the row view read before the drag.
     */
    private View swipeOpen(int row) {
        View view = list.getChildAt(row);
        drag(list, 300, view.getTop() + 20, 150, view.getTop() + 20);
        return view;
    }

    /**
     * Assumes the latest dialog is a support AlertDialog; any other dialog fails the cast.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static Intent started(Activity from, Class<?> type) {
        // Each call takes the next intent off the shadow's queue, so a launch checked here is not
        // seen by later calls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static AddRecordActivity editor(Intent intent) {
        AddRecordActivity editor = Robolectric.buildActivity(AddRecordActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    /**
     * Types the amount, presses save and waits for the editor to finish, then passes its result to
     * main under the original request intent, as onActivityResult would receive it.
     */
    private UserCharge save(AddRecordActivity editor, String money, Intent request) {
        ((EditText) editor.findViewById(R.id.record_money)).setText(money);
        editor.findViewById(R.id.record_save).performClick();
        idleUntil(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        settle();
        return result.getParcelableExtra("RESULT_ADD_RECORD");
    }

    /**
     * Steps back whole calendar days and keeps the current time of day.
     */
    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    @Test
    public void listsDaysNewestFirstLoadsMoreOnScrollAndSumsTheMonth() {
        addCharge("2001", 100, new Date(), "");
        addCharge("1001", 30.5, new Date(), "");
        for (int i = 40; i < 48; i++) {
            addCharge("1002", 1, daysAgo(i), "");
        }
        start(4);
        // Only today's two charges count toward the month, because 40 or more days back always
        // falls in an earlier month.
        assertEquals("100.00 30.50", text(main, R.id.income_money) + " " + text(main, R.id.spend_money));
        // Groups are ordered newest first, so the first group is today's.
        assertEquals(dayKey(new Date()), dayKey(adapter.getGroups().get(0).date));
        assertEquals(7 + 8, adapter.getGroups().size());
        // Scrolling to the last item makes the adapter load more; the wait ends once 19 groups
        // exist, and the last one must be the oldest day, 47 days ago.
        list.scrollToPosition(adapter.getItemCount() - 1);
        idleUntil(() -> adapter.getGroups().size() == 9 + 10);
        assertEquals(dayKey(daysAgo(47)), dayKey(adapter.getGroups().get(18).date));
    }

    @Test
    public void plusAndPullOpenTheEditorWhichRefusesNoAmountAndSavesANewCharge() throws Exception {
        start(0);
        // A 380 px downward pull on the content opens the editor; that intent is consumed here so
        // the plus button's launch is the next one.
        drag(main.findViewById(R.id.account_content), 160, 20, 160, 400);
        started(main, AddRecordActivity.class);
        click(main, R.id.take_account);
        Intent request = started(main, AddRecordActivity.class);
        AddRecordActivity editor = editor(request);
        // An empty amount and a zero amount are both refused with the same toast.
        for (String money : new String[]{"", "0"}) {
            ((EditText) editor.findViewById(R.id.record_money)).setText(money);
            click(editor, R.id.record_save);
            assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        }
        // Two toasts and no stored charge confirm that neither attempt reached the database.
        assertTrue(ShadowToast.shownToastCount() == 2 && DBHelper.getInstance(main).getUserChargeDao().countOf() == 0);

        // Switches to income, picks the category at position 1, the first fund account in the
        // dialog, and the first day of the current month.
        click(editor, R.id.record_income);
        ((AdapterView<?>) editor.findViewById(R.id.record_categories)).performItemClick(null, 1, 1);
        click(editor, R.id.record_account);
        ((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.fund_account_list)).performItemClick(null, 0, 0);
        click(editor, R.id.record_date);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker()
                .updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        confirm();
        ((EditText) editor.findViewById(R.id.record_memo)).setText("年终奖");
        UserCharge saved = save(editor, "12.5", request);

        UserCharge c = stored(saved);
        // The member id is expected to be the current user's id followed by "-0".
        assertEquals("奖金 12.5 年终奖 现金 " + dayKey(first.getTime()) + " " + JZApp.getCurrentUser().getUserId() + "-0",
                c.getBillType().getName() + " " + c.getMoney() + " " + c.getMemo() + " " + c.getFundAccount().getAccountName()
                        + " " + dayKey(c.getDate()) + " " + c.getMemberCharges().iterator().next().getMember().getMemberId());
        // Adapter positions run one past indexOf, and the inserted row must have been notified
        // with an "add" payload at that position.
        int row = adapter.indexOf(saved) + 1;
        assertTrue(animated.contains(row + ":add"));
        assertEquals("奖金 12.50 12.50", text(list.findViewHolderForAdapterPosition(row).itemView, R.id.charge_left_text)
                + " " + text(main, R.id.income_money));
    }

    @Test
    public void aChargeOlderThanTheLoadedDaysAppendsTheirNextPageOnceAndIsHighlighted() {
        for (int i = 0; i < 7; i++) {
            addCharge("1001", 1, daysAgo(i), "");
        }
        start(4);
        // Scrolling to the end makes the loaded days cover today back to six days ago, so a charge
        // eight days ago lies outside them.
        list.scrollToPosition(adapter.getItemCount() - 1);
        click(main, R.id.take_account);
        Intent request = started(main, AddRecordActivity.class);
        AddRecordActivity editor = editor(request);
        click(editor, R.id.record_date);
        Calendar old = Calendar.getInstance();
        old.setTime(daysAgo(8));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker()
                .updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        confirm();
        UserCharge saved = save(editor, "8", request);
        // Advances the main looper by 400 ms so that delayed work runs before the group count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        settle();
        assertEquals(16, adapter.getGroups().size());
        // The new charge's day must sit at group 14, and its row must have been notified as an
        // add.
        assertEquals(dayKey(old.getTime()), dayKey(adapter.getGroups().get(14).date));
        assertTrue(animated.contains(adapter.indexOf(saved) + 1 + ":add"));
    }

    @Test
    public void tappingAChargeEditsIt() {
        addCharge("1001", 20, new Date(), "");
        start(3);
        // With a single charge, child 2 is its row; tapping its content opens the editor prefilled
        // with the amount "20".
        list.getChildAt(2).findViewById(R.id.charge_content).performClick();
        settle();
        Intent request = started(main, AddRecordActivity.class);
        AddRecordActivity editor = editor(request);
        assertEquals("20", text(editor, R.id.record_money));
        save(editor, "25", request);
        // Saving 25 updates row 2 in place with a "modify" payload and changes both the row and
        // the spend total.
        assertTrue(animated.contains("2:modify"));
        assertEquals("餐饮 25.00 25.00", text(list.getChildAt(2), R.id.charge_right_text) + " " + text(main, R.id.spend_money));
    }

    @Test
    public void aSwipedRowDeletesItsChargeAndBackClosesItFirst() {
        UserCharge lunch = addCharge("1001", 20, new Date(), "");
        addCharge("1002", 30, new Date(), "");
        start(4);
        // Row 3 here is a charge row; swiping it leaves exactly one opened row.
        swipeOpen(3);
        assertEquals(1, adapter.getOpenedCount());
        // A full back press only closes the open row, so no toast is shown.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, adapter.getOpenedCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        swipeOpen(3).findViewById(R.id.charge_delete).performClick();
        // Deletion is awaited by group count, and the spend total drops to the remaining 30.
        idleUntil(() -> adapter.getGroups().size() == 2);
        assertEquals("30.00", text(main, R.id.spend_money));
        // The deleted charge is still stored, with its operation type set to 2.
        assertEquals(2, stored(lunch).getOperationType());
    }

    @Test
    public void calendarSearchScrollUpAndFloatMenu() {
        for (int i = 0; i < 12; i++) {
            addCharge("1001", 1, daysAgo(i), i == 5 ? "公司午饭" : "");
        }
        UserCharge metro = addCharge("1003", 7, new Date(), "");
        start(4);
        click(main, R.id.calendar_container);
        started(main, DayChargeActivity.class);
        // Scrolling down 600 px shows the floating search button, and each press of the more
        // button toggles its visibility.
        list.scrollBy(0, 600);
        settle();
        View search = main.findViewById(R.id.btn_float_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        click(main, R.id.btn_float_more);
        assertEquals(View.INVISIBLE, search.getVisibility());
        click(main, R.id.btn_float_more);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Scroll-up returns the list to the top and hides the more button.
        click(main, R.id.btn_float_scroll_up);
        assertTrue(!list.canScrollVertically(-1) && main.findViewById(R.id.btn_float_more).getVisibility() == View.INVISIBLE);

        search.performClick();
        SearchActivity searching = Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class)).setup().get();
        AdapterView<?> results = searching.findViewById(R.id.search_list);
        // The first query matches nothing and shows the empty view; the next two each match one
        // charge.
        for (String typed : new String[]{"没有", "午饭", "交通"}) {
            ((EditText) searching.findViewById(R.id.search_text)).setText(typed);
            click(searching, R.id.search_go);
            boolean none = typed.equals("没有");
            assertEquals(none ? 0 : 1, results.getCount());
            assertEquals(none, searching.findViewById(R.id.search_empty).isShown());
        }
        // The last query's single result is the metro charge, and tapping it passes its id to the
        // detail page.
        results.performItemClick(null, 0, 0);
        assertEquals(metro.getChargeId(), started(searching, ChargeDetailActivity.class).getStringExtra("charge_id"));
    }

    @Test
    public void yearEndCardOpensThePageWhenSignedInAndStaysClosed() throws Exception {
        start(0);
        // While signed out, the year-end card asks for confirmation and then opens login.
        click(main, R.id.iv_end_summary);
        confirm();
        started(main, LoginActivity.class);
        AccountTest.signIn(AccountTest.phone());
        // Once signed in, the card opens EndSummaryActivity with a URL that ends in the user's id.
        click(main, R.id.iv_end_summary);
        assertTrue(started(main, EndSummaryActivity.class).getStringExtra(EndSummaryActivity.EXTRA_WEB_URL)
                .endsWith("/5/zd/?cuserId=" + JZApp.getCurrentUser().getUserId()));
        // Confirming deletion hides the card's container; after a fresh start the card is absent,
        // so the dismissal persists.
        click(main, R.id.delete_end_summary);
        confirm();
        assertEquals(View.GONE, ((View) main.findViewById(R.id.iv_end_summary).getParent()).getVisibility());
        start(0);
        assertNull(main.findViewById(R.id.iv_end_summary));
    }
}
