/*
 * Tests ChargeService against the Robolectric database of the app's current user. Each test seeds
 * rows either through TestSupport.addCharge, which goes through the service, or through row, which
 * writes the DAO directly. It then checks the service's return counts and the versions, operation
 * types and links read back through the DAOs. version persists the stored user's sync version and
 * must be called before a service call whose stamping is checked. one and err turn the service's
 * rx Observables into their single value or the error they end with.
 */
package com.lormevio.accounting.charge;

import android.content.Context;

import com.lormevio.accounting.TestSupport;
import com.lormevio.accounting.db.*;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static java.sql.Date.valueOf;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChargeRepositoryTest {
    private final Context ctx = JZApp.getAppContext();
    private final ChargeService cs = DataManager.getInstance().getChargeService();
    private final User user = JZApp.getCurrentUser();
    /**
     * cash is the current user's default cash account id, the user id plus "-1", as in
     * TestSupport.
     */
    private final String uid = user.getUserId(), cash = uid + "-1";
    private final DBHelper db = DBHelper.getInstance(ctx);

    private void version(long v) throws Exception {
        user.setSyncVersion(v);
        db.getUserDao().update(user);
    }

    /** A stored charge; the rows of one day share a write time. */
    private String row(String bill, String fund, int type, String cid, String day) throws Exception {
        // Writes without money, memo or member shares. type and typeId carry the link the loan,
        // repayment and last-date lookups search on: "L", "R" or "cfg" below, or null.
        UserCharge c = new UserCharge(UUID.randomUUID().toString());
        c.setUser(user);
        c.setBillType(new BillType(bill));
        c.setFundAccount(new FundAccount(fund));
        c.setBooksType(user.getBooksType());
        c.setDate(valueOf(day));
        c.setUpdateTime(c.getDate());
        c.setType(type);
        c.setTypeId(cid);
        db.getUserChargeDao().create(c);
        return c.getChargeId();
    }

    private UserCharge get(String id) throws Exception {
        return db.getUserChargeDao().queryForId(id);
    }

    private List<UserCharge> bill(String id) throws Exception {
        return db.getUserChargeDao().queryForEq("ibillid", id);
    }

    private static <T> T one(rx.Observable<T> o) {
        return o.toBlocking().single();
    }

    private static Throwable err(rx.Observable<?> o) {
        // materialize turns a terminal error into a notification, so first() returns it instead of
        // throwing. getThrowable is null if a value came first.
        return o.materialize().toBlocking().first().getThrowable();
    }

    /**
     * A version trace. At sync version 5, update returns 4 and leaves version 6 with two member
     * shares. After version(7), the delete returns 3. A second delete at version 9 returns 0 and
     * changes nothing.
     */
    @Test
    public void updateGetAndDeleteById() throws Exception {
        version(5);
        UserCharge c = TestSupport.addCharge("1001", 30, new Date(), "a");
        String id = c.getChargeId();
        c.setMemo("b");
        // Replaces the single share of 30 with shares of 10 and 20, so the reread charge has two
        // member charges instead of one.
        c.setMemberCharges(Arrays.asList(new MemberCharge(c, new Member(uid + "-0"), 10), new MemberCharge(c, new Member("m2"), 20)));
        assertEquals(4, (int) one(cs.updateChargeRecord(ctx, c)));
        UserCharge got = one(cs.getChargeById(ctx, id));
        assertEquals("b 6 2", got.getMemo() + " " + got.getVersion() + " " + got.getMemberCharges().size());
        version(7);
        assertEquals(3, (int) one(cs.deleteChargeById(ctx, id)));
        version(9);
        assertEquals(0, (int) one(cs.deleteChargeById(ctx, id)));
        assertEquals(8, get(id).getVersion());
        // Both member rows end with the charge's operation type 2 and version 8 from the first
        // delete.
        assertEquals(2, db.getMemberChargeDao().queryForEq("operatortype", 2).size());
        assertEquals(2, db.getMemberChargeDao().queryForEq("iversion", 8).size());
        // An unknown id surfaces as a NullPointerException inside the observable rather than an
        // empty result.
        assertTrue(err(cs.getChargeById(ctx, "none")) instanceof NullPointerException);
    }

    @Test
    public void transfersFundRecordsAndMemberBackfill() throws Exception {
        // A transfer returns 2 and leaves one bill 4 row (out) and one bill 3 row (in).
        // getTransferCharge maps out to in and fails with a message for a plain charge.
        assertEquals(2, (int) one(cs.addFundTransfer(ctx, user, new FundAccount(cash), new FundAccount("2"), "t", 50)));
        String out = bill("4").get(0).getChargeId(), in = bill("3").get(0).getChargeId();
        assertEquals(in, one(cs.getTransferCharge(ctx, out)).getChargeId());
        String plain = TestSupport.addCharge("1001", 50, new Date(), "t").getChargeId();
        assertEquals("非转账流水！", err(cs.getTransferCharge(ctx, plain)).getMessage());
        // One fund record has type "3" and one has any other type, so bills 3 and 4 each gain one
        // row, reaching two each.
        for (String type : new String[]{"3", "x"}) {
            one(cs.addFundChargeRecord(ctx, user, new FundAccount("2"), new Date(), "f", 20, type));
        }
        assertEquals("2 2", bill("3").size() + " " + bill("4").size());
        // Of the five charges, four were written without member shares and each gets one. The
        // plain charge from addCharge already has its share. A second run finds nothing left and
        // returns 0.
        assertEquals(4, (int) one(cs.insertMemberCharges(ctx, user)));
        assertEquals(0, (int) one(cs.insertMemberCharges(ctx, user)));
        version(7);
        assertEquals(2, (int) one(cs.deleteFundTransferData(ctx, user, out, in)));
        assertEquals("2 8 2 8", get(out).getOperationType() + " " + get(out).getVersion() + " "
                + get(in).getOperationType() + " " + get(in).getVersion());
    }

    @Test
    public void loanAndCreditRepaymentCharges() throws Exception {
        LoanOwed loan = new LoanOwed("L");
        loan.setLender("张三");
        db.getLoanOwedDao().create(loan);
        // The lend row (bill 5) and the in row (bill 3) share fund 10, loan L and one day. The out
        // row is an unlinked bill 4 on cash for the same day.
        String lend = row("5", "10", 2, "L", "2024-01-01"), in = row("3", "10", 2, "L", "2024-01-01");
        String out = row("4", cash, 0, null, "2024-01-01");
        // A second, L-linked bill 4 row on cash is created and deleted at once, so lookups and
        // loan listings must skip deleted rows.
        one(cs.deleteChargeById(ctx, row("4", cash, 2, "L", "2024-01-01")));
        String back = row("6", "10", 0, null, "2024-02-01");
        assertEquals(in, one(cs.getLoanTransferCharge(ctx, user, get(lend), false)).getChargeId());
        assertEquals(out, one(cs.getLoanTransferCharge(ctx, user, get(lend), true)).getChargeId());
        // With true, the expected partner is a row of the same day on the other side. For the
        // later bill 8 row on cash, that is the bill 6 row on fund 10 from that day.
        assertEquals(back, one(cs.getLoanTransferCharge(ctx, user, get(row("8", cash, 0, null, "2024-02-01")), true)).getChargeId());
        // Of the three rows with typeId L, only the two live ones (lend and in) count.
        assertEquals(2, one(cs.getChargesInLoanOwed(ctx, user, "L")).size());
        assertEquals("张三", one(cs.getChargeLoanOwed(ctx, in)).getLoanOwed().getLender());
        // Creates a card account under parent "3" and a bank account under parent "2". The
        // repayment's credit extra points at the card.
        for (String[] a : new String[][]{{"card", "3", "招行信用卡"}, {"bank", "2", "工资卡"}}) {
            FundAccount f = new FundAccount(a[0]);
            f.setParent(new FundAccount(a[1]));
            f.setAccountName(a[2]);
            db.getFundAccountDao().create(f);
        }
        CreditRepayment r = new CreditRepayment("R");
        r.setCreditExtra(new CreditExtra("card"));
        db.getCreditExtraDao().create(r.getCreditExtra());
        db.getCreditRepaymentDao().create(r);
        // For a repayment row on the bank account, the credit account name is the card's name,
        // found through the repayment's credit extra.
        assertEquals("招行信用卡", one(cs.getCreditRepaymentCharge(ctx, row("4", "bank", 3, "R", "2024-01-01"))).getCreditAccountName());
        var onCard = one(cs.getCreditRepaymentCharge(ctx, row("3", "card", 3, "R", "2024-01-01")));
        // For the row on the card itself, the repayment is found but the credit account name is
        // empty, so the text is just "R.".
        assertEquals("R.", onCard.getRepayment().getRepaymentId() + "." + onCard.getCreditAccountName());
    }

    @Test
    public void earliestAndLastChargeDates() throws Exception {
        String book = user.getBooksType().getBooksId();
        // An empty book has no earliest date, and the result is null rather than an error.
        assertNull(one(cs.getEarliestChargeDate(ctx, uid, book)));
        TestSupport.addCharge("1001", 1, valueOf("2024-03-05"), "");
        TestSupport.addCharge("2001", 1, valueOf("2024-01-10"), "");
        row("3", cash, 0, null, "2023-01-01");
        row("1001", cash, 1, "cfg", "2024-02-01");
        row("1001", cash, 1, "cfg", "2024-04-02");
        // The bill 3 row is older than everything else but isn't counted. The earliest is the bill
        // 2001 charge, ahead of the two bill 1001 rows written by row.
        assertEquals(valueOf("2024-01-10"), one(cs.getEarliestChargeDate(ctx, uid, book)));
        // Limited to bill 1001, the earlier of the two row-written 1001 rows wins over the later
        // addCharge one.
        assertEquals(valueOf("2024-02-01"), one(cs.getEarliestChargeDate(ctx, uid, book, "1001")));
        assertNull(one(cs.getEarliestChargeDate(ctx, uid, "other")));
        // getLastChargeDate finds rows by their typeId and returns the later day as a yyyy-MM-dd
        // string. An id with no rows gives null.
        assertEquals("2024-04-02", one(cs.getLastChargeDate(ctx, "cfg")));
        assertNull(one(cs.getLastChargeDate(ctx, "none")));
    }

    /**
     * Charges written at sync version 5 are returned when syncing from 5 but not from 6, and
     * counting twice gives the same result.
     */
    @Test
    public void countSyncAndMerge() throws Exception {
        version(5);
        String[] ids = new String[4];
        for (int i = 0; i < 3; i++) {
            ids[i] = TestSupport.addCharge("1001", 1, new Date(), "old").getChargeId();
        }
        assertEquals(3, cs.countUserCharges(ctx, user));
        assertEquals(3, cs.countUserCharges(ctx, user));
        assertEquals(3, one(cs.getSyncUserCharge(ctx, user, 5)).size());
        assertEquals(0, one(cs.getSyncUserCharge(ctx, user, 6)).size());
        one(cs.deleteChargeRecord(ctx, get(ids[0])));
        List<UserCharge> incoming = new ArrayList<>();
        for (String id : ids) {
            // The fourth slot is still null, so it becomes a copy of the second charge under the
            // new id "n". The third copy, added when incoming already holds two, gets version 3
            // and the others 20.
            UserCharge x = get(id == null ? ids[1] : id);
            x.setChargeId(id == null ? "n" : id);
            x.setOperationType(0);
            x.setVersion(incoming.size() == 2 ? 3 : 20);
            x.setMemo("new");
            x.updateForeignId();
            incoming.add(x);
        }
        ids[3] = "n";
        // Expected merge outcome: the locally deleted charge stays deleted with its old memo. The
        // version-3 copy loses to the local row. The other two copies, including the new "n", take
        // the incoming memo.
        assertTrue(cs.mergeUserCharge(ctx, incoming, 100, 100));
        assertEquals(2, get(ids[0]).getOperationType());
        assertEquals("old new old new", get(ids[0]).getMemo() + " " + get(ids[1]).getMemo() + " "
                + get(ids[2]).getMemo() + " " + get(ids[3]).getMemo());
    }
}
