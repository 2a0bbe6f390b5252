package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.db.*;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static com.lormevio.accounting.TestSupport.addCharge;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportServicesTest {
    private final Context ctx = JZApp.getAppContext();
    private final User u = JZApp.getCurrentUser();
    private final BooksType daily = u.getBooksType();
    private final DataManager dm = DataManager.getInstance();

    private UserCharge add(BooksType book, String bill, double money) {
        u.setBooksType(book);
        UserCharge charge = addCharge(bill, money, new Date(), "");
        u.setBooksType(daily);
        return charge;
    }

    private BooksType book(String name) {
        BooksType b = new BooksType();
        b.setName(name);
        dm.getBooksTypeService().saveBooksType(ctx, u, b).toBlocking().single();
        return b;
    }

    private int delete(boolean charges, BooksType... list) {
        return dm.getBooksTypeService().deleteBooksTypes(ctx, u, Arrays.asList(list), charges).toBlocking().single();
    }

    private String totals(String booksId) {
        return Arrays.toString(dm.getStatisticsService().getTotalStatistics(ctx, null, 3, u, booksId, null).toBlocking().single());
    }

    private static String rows(List<? extends FormItem> items) {
        String s = "";
        for (FormItem i : items) {
            s += String.format(Locale.US, "%s %.0f %.2f;", i.getName(), i.getMoney(), i.getRatio());
        }
        return s;
    }

    @Test
    public void deletingBooksRefusesTheLastAndKeepsOrDeletesCharges() throws Exception {
        BooksType trip = book("旅行"), work = book("出差");
        UserCharge kept = add(trip, "1001", 8), gone = add(work, "1001", 9);
        assertEquals(0, delete(true, daily, trip, work));
        u.setBooksType(trip);
        assertEquals(1, delete(false, trip));
        DBHelper db = DBHelper.getInstance(ctx);
        assertEquals(daily.getBooksId(), db.getUserDao().queryForId(u.getUserId()).getBooksType().getBooksId());
        assertEquals(1, delete(true, work));
        assertEquals(0, db.getUserChargeDao().queryForId(kept.getChargeId()).getOperationType());
        assertEquals(2, db.getUserChargeDao().queryForId(gone.getChargeId()).getOperationType());
        assertEquals(2, db.getMemberChargeDao().queryForEq(MemberCharge.C_CHARGE_ID, gone.getChargeId()).get(0).getOperationType());
    }

    @Test
    public void totalsAndFormsLeaveOutTransfersAndDeletedChargesButKeepADeletedBooksCharges() {
        add(daily, "1001", 10);
        add(daily, "2001", 100);
        add(daily, "4", 50);
        dm.getChargeService().deleteChargeById(ctx, add(daily, "1001", 1000).getChargeId()).toBlocking().single();
        BooksType trip = book("旅行");
        add(trip, "1002", 30);
        assertEquals("[100.0, 10.0]", totals(daily.getBooksId()));
        assertEquals("[100.0, 40.0]", totals(null));
        FormService f = dm.getFormService();
        assertEquals("购物 30 0.75;餐饮 10 0.25;", rows(f.getCategoryForms(ctx, null, 3, u, 1, null, null).toBlocking().single()));
        assertEquals("我 10 1.00;", rows(f.getMemberForms(ctx, null, 3, u, 1, daily.getBooksId(), null).toBlocking().single()));
        delete(false, trip);
        assertEquals("[100.0, 40.0]", totals(null));
    }
}
