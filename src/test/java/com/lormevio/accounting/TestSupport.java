package com.lormevio.accounting;

import android.os.Looper;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import server.StandInServer;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: waiting for the app's background work, and recording charges the way the
 * add screen does.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background work included), for up to 10 s. */
    public static void idleUntil(Callable<Boolean> condition) {
        // The deadline uses nanoTime, so clock changes don't matter. The condition is checked
        // after every idle, so a condition that already holds returns after one pass.
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.nanoTime() > end) {
                    // fail throws AssertionError, which is an Error, so the catch of Exception
                    // below passes it through unwrapped.
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition itself or an interrupted sleep also ends the wait as
            // a test failure.
            throw new AssertionError(e);
        }
    }

    /** Lets background work and the main looper run for a while. */
    public static void settle() {
        // A fixed wait of about 15 × 20 ms = 300 ms. The extra idle after the loop runs whatever
        // was posted during the last sleep.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stand-in server at the address the build gave the tests (jz.server.url), started once for
     * the whole test run.
     */
    public static StandInServer server() {
        // All callers lock the same System.class monitor, so concurrent first calls start only one
        // server.
        synchronized (System.class) {
            if (server == null) {
                try {
                    // Only the port of jz.server.url is used. If the property is missing,
                    // URI.create gets null and throws NullPointerException.
                    server = StandInServer.start(java.net.URI.create(System.getProperty("jz.server.url")).getPort());
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            return server;
        }
    }

    /**
     * The field is static, so every test class loaded by the same class loader reuses this server.
     */
    private static StandInServer server;

    /** Saves a charge of the current user in the current book on the default cash account. */
    public static UserCharge addCharge(String billId, double money, Date date, String memo) {
        User user = JZApp.getCurrentUser();
        // The default cash account id is the user id followed by "-1", the same pattern
        // ChargeRepositoryTest uses for cash.
        return addCharge(user, new FundAccount(user.getUserId() + "-1"), billId, money, date, memo);
    }

    public static UserCharge addCharge(User user, FundAccount account, String billId, double money, Date date, String memo) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBillType(new BillType(billId));
        charge.setFundAccount(account);
        charge.setBooksType(user.getBooksType());
        charge.setMoney(money);
        charge.setDate(date);
        charge.setMemo(memo);
        charge.setClientAddDate(new Date());
        // One member share carries the whole amount, on the member whose id is the user id plus
        // "-0".
        charge.setMemberCharges(Collections.singletonList(
                new MemberCharge(charge, new Member(user.getUserId() + "-0"), money)));
        // Blocks until the service's observable finishes. single() throws if it emits nothing or
        // more than one item, so a failed save fails the caller.
        DataManager.getInstance().getChargeService().addOrModifyChargeRecord(JZApp.getAppContext(), charge, false)
                .toBlocking().single();
        return charge;
    }
}
