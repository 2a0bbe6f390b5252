/*
 * Robolectric tests of the day-charge calendar screen. setUp stores two charges today and two on
 * the 10th of last month, then opens DayChargeActivity. The tests switch months, tap days on the
 * CalendarPicker by searching its pixels for a date, and check the listed charges, the day total
 * and the editor and detail screens opened from there. lastMonth is shared state that pick()
 * rewrites, so later date assertions read the day that was picked last.
 */
package com.lormevio.accounting.jz;

import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.CalendarPicker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.lormevio.accounting.TestSupport.*;
import static com.lormevio.accounting.data.ChargeGroup.dayKey;
import static com.lormevio.accounting.jz.HomeTabTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DayChargeTest {
    /**
     * setUp moves it to the 10th of last month, and pick later moves it to other days.
     */
    private final Calendar lastMonth = Calendar.getInstance();
    /**
     * Read once when the test is constructed. The dot checks use it to choose a day that surely
     * differs from today.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    private UserCharge pen;
    private DayChargeActivity day;
    private CalendarPicker calendar;

    @Before
    public void setUp() {
        addCharge("1001", 30, new Date(), "");
        addCharge("2001", 100, new Date(), "");
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        // Kept so the deletion test can read this charge's stored row back.
        pen = addCharge("1002", 5, lastMonth.getTime(), "文具");
        addCharge("4", 50, lastMonth.getTime(), "");
        day = Robolectric.buildActivity(DayChargeActivity.class).setup().get();
        calendar = day.findViewById(R.id.calendar);
        settle();
    }

    private String format(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Taps that day of last month (shown). */
    private void pick(int dayOfMonth) {
        lastMonth.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Probes the calendar every 10 pixels, starting 5 pixels in, asking dateAt which day lies
        // under each point. A null result means no day is drawn there.
        for (int y = 5; y < calendar.getHeight(); y += 10) {
            for (int x = 5; x < calendar.getWidth(); x += 10) {
                Date date = calendar.dateAt(x, y);
                if (date != null && dayKey(date) == dayKey(lastMonth.getTime())) {
                    // Actions 0 and 1 are MotionEvent's down and up, so together they make a tap
                    // at the first point found for the day.
                    touch(calendar, 0, x, y);
                    touch(calendar, 1, x, y);
                    settle();
                    // If no point matches, nothing is tapped and the test carries on with the
                    // earlier selection.
                    return;
                }
            }
        }
    }

    @Test
    public void calendarDotsTheDaysWithChargesAndArrowsChangeTheMonth() {
        String now = format("yyyy年MM月", Calendar.getInstance());
        assertEquals(now, text(day, R.id.month_now));
        // today == 1 ? 2 : 1 picks a day other than today, and that day has no charge this month.
        assertTrue(calendar.hasAccountDot(today) && !calendar.hasAccountDot(today == 1 ? 2 : 1));
        click(day, R.id.month_before);
        assertEquals(format("yyyy年MM月", lastMonth), text(day, R.id.month_now));
        // today == 10 ? 9 : today picks a day of last month other than the 10th.
        assertTrue(calendar.hasAccountDot(10) && !calendar.hasAccountDot(today == 10 ? 9 : today));
        click(day, R.id.month_after);
        assertEquals(now, text(day, R.id.month_now));
    }

    @Test
    public void aPickedDayListsItsChargesAndNetTotal() {
        ListView list = day.findViewById(R.id.day_charge_list);
        // Today's 100 under 2001 less the 30 under 1001 gives a total of 70, shown with three list
        // rows.
        assertEquals("3 70", list.getCount() + " " + text(day, R.id.day_total));
        click(day, R.id.month_before);
        pick(10);
        // On the 10th only the −5 charge counts. The 50 charge under bill 4 leaves the total at
        // −5.
        assertEquals("2 -5 -5.00", list.getCount() + " " + text(day, R.id.day_total) + " " + text(list.getChildAt(1), R.id.charge_money));
        pick(12);
        // The 12th has no charges, so the list is hidden and the empty view is shown.
        assertTrue(!list.isShown() && day.findViewById(R.id.day_empty_container).isShown());
    }

    @Test
    public void bothAddButtonsOpenTheEditorOnThePickedDay() {
        click(day, R.id.month_before);
        pick(12);
        for (int id : new int[]{R.id.take_account, R.id.add_account}) {
            click(day, id);
            // pick(12) left lastMonth on the 12th, and both buttons should carry that date into
            // the editor.
            assertEquals(format("yyyy-MM-dd", lastMonth), text(editor(started(day, AddRecordActivity.class)), R.id.record_date));
        }
    }

    @Test
    public void aChargeOpensItsDetailWhichDeletesItAfterConfirmation() {
        click(day, R.id.month_before);
        pick(10);
        ((ListView) day.findViewById(R.id.day_charge_list)).performItemClick(null, 1, 1);
        // Position 1 of the list, the −5 charge, was clicked, and its detail screen is built from
        // the started intent.
        ChargeDetailActivity detail = Robolectric.buildActivity(ChargeDetailActivity.class, started(day, ChargeDetailActivity.class)).setup().get();
        settle();
        String shown = "";
        for (int id : new int[]{R.id.detail_money, R.id.detail_category, R.id.detail_fund, R.id.detail_date, R.id.detail_memo}) {
            shown += text(detail, id) + " ";
        }
        assertEquals("-5.00 购物 现金 " + format("yyyy年MM月dd日", lastMonth) + " 文具 ", shown);
        click(detail, R.id.detail_delete);
        confirm();
        // Deleting marks the stored row with operation type 2 rather than removing it.
        assertTrue(detail.isFinishing() && stored(pen).getOperationType() == 2);
        // Afterwards the 10th shows neither rows nor a dot, so the bill-4 charge on that day
        // contributes to neither.
        assertTrue(day.findViewById(R.id.day_empty_container).isShown() && !calendar.hasAccountDot(10));
    }
}
