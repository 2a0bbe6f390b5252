/*
 * Runs sync end to end against the server used by AccountTest's helpers. Charges go up and come
 * down through JZApp.doDelaySync and SyncService.sync, and server state is read back by posting a
 * sync request directly. held() and local() compare the server's copy of a charge with the
 * database's. The last test checks that a code request is refused unless signMsg matches its
 * mobile number and timestamp.
 */
package com.lormevio.accounting.jz;

import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.TestSupport;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static com.lormevio.accounting.jz.AccountTest.*;
import static com.lormevio.accounting.utils.ApiConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** All charges the stand-in holds for the current user. */
    static JSONArray held() throws Exception {
        // Posting syncVersion 0 with an empty list sends no changes and asks for everything from
        // the start, so results.charges holds every server copy.
        return post(URL_SYNC_CHARGES, "syncVersion", "0", "charges", "[]").getData()
                .getJSONObject("results").getJSONArray("charges");
    }

    static UserCharge local(UserCharge c) throws Exception {
        // Reads the locally stored row with the same charge id from the database.
        return DBHelper.getInstance(JZApp.getAppContext()).getUserChargeDao().queryForId(c.getChargeId());
    }

    @Test
    public void delayedSyncSendsAndBringsChargesAndAnExpiredSignInAsksToSignInAgain() throws Exception {
        String id = signIn(phone()).getUserId();
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        UserCharge mine = TestSupport.addCharge("1001", 12.5, new Date(), "午饭");
        JZApp.doDelaySync();
        // doDelaySync finishes later, so the test waits until the user's sync version reaches 1
        // before reading the server.
        TestSupport.idleUntil(() -> JZApp.getCurrentUser().getSyncVersion() == 1);
        assertEquals(mine.getChargeId(), held().getJSONObject(0).getString("ichargeid"));
        // Posts a charge straight to the server with id "s" + id, the user's fund id + "-1", the
        // user's book and memo 晚饭. It is dated today so the home list shows it.
        post(URL_SYNC_CHARGES, "syncVersion", "1", "charges", "[{\"ichargeid\":\"s" + id + "\",\"imoney\":30,"
                + "\"ibillid\":\"1002\",\"ifunsid\":\"" + id + "-1\",\"cbooksid\":\"" + id + "\",\"cmemo\":\"晚饭\","
                + "\"cbilldate\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\"}]");
        JZApp.doDelaySync();
        // The next delayed sync must pull that charge down and show its memo 晚饭 in account_list.
        TestSupport.idleUntil(() -> {
            ArrayList<View> shown = new ArrayList<>();
            m.findViewById(R.id.account_list).findViewsWithText(shown, "晚饭", View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
        // With the token replaced by "stale", the next sync must send the user to LoginActivity
        // with the expiry toast.
        JZApp.getCurrentUser().setToken("stale");
        JZApp.doDelaySync();
        TestSupport.idleUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(m));
        assertEquals("账户信息已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncTakesNewerServerCopiesAndKeepsALocalDeletion() throws Exception {
        signIn(phone());
        UserCharge a = TestSupport.addCharge("1001", 1, new Date(), "a");
        UserCharge c = TestSupport.addCharge("1001", 2, new Date(), "c");
        SyncService.sync(JZApp.getAppContext()).toBlocking().single();
        // After the first sync the server holds both charges, and their copies are changed to
        // money 99 and posted back as version 1.
        JSONArray other = held();
        for (int i = 0; i < 2; i++) {
            other.getJSONObject(i).put("imoney", 99);
        }
        post(URL_SYNC_CHARGES, "syncVersion", "1", "charges", other.toString());
        // c is deleted only locally, after the server copies changed.
        DataManager.getInstance().getChargeService().deleteChargeById(JZApp.getAppContext(), c.getChargeId())
                .toBlocking().single();
        assertTrue(SyncService.sync(JZApp.getAppContext()).toBlocking().single());
        // a takes the server's 99, while c stays deleted (operation type 2) with its old money 2,
        // so the local deletion wins over the changed server copy.
        assertEquals(99, local(a).getMoney(), 0);
        assertEquals(2, local(c).getOperationType());
        assertEquals(2, local(c).getMoney(), 0);
        JSONArray now = held();
        // Afterwards the server also marks c with operatortype 2 and keeps a at 0.
        for (int i = 0; i < 2; i++) {
            assertEquals(now.getJSONObject(i).getString("ichargeid").equals(c.getChargeId()) ? 2 : 0,
                    now.getJSONObject(i).getInt("operatortype"));
        }
    }

    @Test
    public void standInSendsNoCodeWithoutTheRightSign() {
        TestSupport.server();
        String p = phone();
        long t = System.currentTimeMillis();
        // A signMsg of "x" is refused.
        assertEquals("签名错误", post(URL_REGISTER_SEND_CODE, "mobileNo", p, "timestamp", "" + t, "signMsg", "x").getMessage());
        // A sign computed for t but sent with timestamp t + 1 is refused too, so the sign is tied
        // to the timestamp.
        assertEquals("签名错误", post(URL_REGISTER_SEND_CODE, "mobileNo", p, "timestamp", "" + (t + 1),
                "signMsg", sign(p, t)).getMessage());
        // After both refusals no code is held for the number.
        assertNull(TestSupport.server().getCode(p));
    }
}
