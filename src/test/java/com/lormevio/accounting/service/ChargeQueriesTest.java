/*
 * Checks the home list paging, monthly totals, day and month queries and the search of the charge
 * services against fixed data from setUp. Every result goes through show(), which waits for the
 * Observable and prints either an array of totals or items as day/money. Expectations are
 * therefore plain strings.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.TestSupport;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.*;

import rx.Observable;

import static org.junit.Assert.assertEquals;

/** Transfers and deleted charges never count. */
@RunWith(RobolectricTestRunner.class)
public class ChargeQueriesTest {
    /**
     * One pattern both dates the seeded charges and prints item dates, so they match by day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private final Context ctx = JZApp.getAppContext();
    private final User user = JZApp.getCurrentUser();
    /**
     * Book id of the current user's books type. Queries for any other id, such as "other", return
     * nothing.
     */
    private final String book = user.getBooksType().getBooksId();

    private static UserCharge add(String bill, double money, String day, String memo) throws Exception {
        return TestSupport.addCharge(bill, money, DAY.parse(day), memo);
    }

    /** Values, or items as "day/money". */
    private static String show(Observable<?> query) {
        Object value = query.toBlocking().single();
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        List<String> shown = new ArrayList<>();
        for (Object item : (List<?>) value) {
            // Items other than ChargeItemData, such as the month query's days, print with
            // toString.
            shown.add(item instanceof ChargeItemData ? DAY.format(((ChargeItemData) item).getDate()) + "/" + ((ChargeItemData) item).getMoney() : item.toString());
        }
        return shown.toString();
    }

    @Before
    public void setUp() throws Exception {
        // Data: 3 on Feb 28, 1 spent each day Mar 1–8, 10 with bill 1002 on Mar 3, income 100 with
        // memo 奖励 on Mar 8, charges with bills 4 and 3 on Mar 8–9, and two deleted charges.
        add("1001", 3, "2026-02-28", "");
        for (int d = 1; d <= 8; d++) {
            add("1001", 1, "2026-03-0" + d, "");
        }
        add("1002", 10, "2026-03-03", "");
        add("2001", 100, "2026-03-08", "奖励");
        add("4", 50, "2026-03-08", "");
        add("3", 50, "2026-03-08", "");
        add("4", 20, "2026-03-09", "");
        // The 7 on Mar 5 and the 9 on Mar 10 are deleted after being added. Every result that
        // leaves them out shows that deletions do not count.
        for (UserCharge deleted : new UserCharge[]{add("1002", 7, "2026-03-05", ""), add("2001", 9, "2026-03-10", "奖励")}) {
            DataManager.getInstance().getChargeService().deleteChargeRecord(ctx, deleted).toBlocking().single();
        }
    }

    @Test
    public void homeListPagesBySevenDaysWithChargesAndSumsTheMonth() throws Exception {
        UserChargeService charges = DataManager.getInstance().getUserChargeService();
        // Page one covers the seven latest days with counted charges, Mar 8 back to Mar 2, newest
        // first. Mar 9 holds only a bill 4 charge and Mar 10 only a deleted one, so neither counts
        // as a day.
        assertEquals("[2026-03-08/100.0, 2026-03-08/1.0, 2026-03-07/1.0, 2026-03-06/1.0, 2026-03-05/1.0, 2026-03-04/1.0,"
                + " 2026-03-03/10.0, 2026-03-03/1.0, 2026-03-02/1.0]", show(charges.getChargeItems(ctx, user, null, 7, book)));
        // Passing Mar 2 continues before that day, so only Mar 1 and Feb 28 remain.
        assertEquals("[2026-03-01/1.0, 2026-02-28/3.0]", show(charges.getChargeItems(ctx, user, DAY.parse("2026-03-02"), 7, book)));
        assertEquals("[]", show(charges.getChargeItems(ctx, user, null, 7, "other")));
        // March income is 100, without the deleted 9. Spending is 8 × 1 + 10 = 18, without the
        // deleted 7. Feb 28 is outside the month.
        assertEquals("[100.0, 18.0]", show(charges.getMonthIncomeAndSpend(ctx, user, book, DAY.parse("2026-03-20"))));
    }

    @Test
    public void dayTotalsMonthDotsAndSearch() throws Exception {
        ChargeQueryService queries = DataManager.getInstance().getChargeQueryService();
        // Mar 8 returns income 100 and spending 1; the two 50s with bills 4 and 3 are not counted.
        assertEquals("[100.0, 1.0]", show(queries.queryDayTotals(ctx, user, DAY.parse("2026-03-08"), book)));
        assertEquals("[0.0, 0.0]", show(queries.queryDayTotals(ctx, user, DAY.parse("2026-03-10"), book)));
        // 70,000,000 ms is about 19.4 hours after midnight, still Mar 8, so the day query ignores
        // the time of day.
        Date evening = new Date(DAY.parse("2026-03-08").getTime() + 70_000_000);
        assertEquals("[2026-03-08/100.0, 2026-03-08/1.0]", show(queries.queryDayCharges(ctx, user, evening, book)));
        // Mar 9 and Mar 10 are absent, since their only charges are a bill 4 charge and a deleted
        // one.
        assertEquals("[2026-03-01, 2026-03-02, 2026-03-03, 2026-03-04, 2026-03-05, 2026-03-06, 2026-03-07, 2026-03-08]",
                show(queries.queryMonthCharges(ctx, user, 2026, 3, book)));
        // Spaces around the term are trimmed. The deleted 9 also has memo 奖励 but is left out.
        assertEquals("[2026-03-08/100.0]", show(queries.searchCharges(ctx, user, book, " 奖励 ")));
        // 购物 matches the live 10 charge of bill 1002 even though its memo is empty, so search
        // looks beyond memos. The deleted 7 of that bill is left out.
        assertEquals("[2026-03-03/10.0]", show(queries.searchCharges(ctx, user, book, "购物")));
        assertEquals("[]", show(queries.searchCharges(ctx, user, "other", "奖励")));
    }
}
