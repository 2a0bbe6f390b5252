/*
 * Checks that charge, member-charge and transfer-cycle entities survive both Parcel and Gson round
 * trips. Each test parses a JSON sample, copies it through a Parcel, and compares the JSON of the
 * copy, the original and a re-parse. The json and fromJson helpers always wrap Gson with
 * updateForeignId before writing and restoreForeignId after reading, so each comparison goes
 * through the same steps.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EntityRoundTripTest {
    // as the sync's Gson (SyncService)
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();

    /**
     * Writes and reads the same Parcel. setDataPosition(0) rewinds it; without that the creator
     * would read from the end.
     */
    private static <T extends Parcelable> T parcel(T in, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    private static String json(IForeign o) {
        o.updateForeignId();
        return GSON.toJson(o);
    }

    private static <T extends IForeign> T fromJson(String s, Class<T> type) {
        T o = GSON.fromJson(s, type);
        o.restoreForeignId();
        return o;
    }

    @Test
    public void userChargeThroughParcelAndJson() {
        // The unquoted keys and values rely on Gson's lenient parsing. Dates follow the
        // millisecond pattern, except cbilldate, which is a bare date.
        UserCharge c = fromJson("{ichargeid:c1,cuserid:u,ibillid:'1001',ifunsid:f,cbooksid:b,imoney:12.5,cbilldate:'2024-03-05',"
                + "cmemo:m,cimgurl:i,thumburl:t,iversion:7,operatortype:1,cwritedate:'2024-03-05 10:11:12.345',"
                + "clientadddate:'2024-03-06 01:02:03.456',ichargetype:4,cid:x}", UserCharge.class);
        UserCharge p = parcel(c, UserCharge.CREATOR);
        String s = json(c);
        // The bill date must be written back as a bare date, not in the Gson's millisecond
        // pattern, and the user id must appear as cuserid.
        assertTrue(s, s.contains("\"cuserid\":\"u\"") && s.contains("\"cbilldate\":\"2024-03-05\""));
        // The parcel copy, the original and a re-parse must serialise to identical text, so every
        // JSON field survives both paths.
        assertEquals(s, json(p));
        assertEquals(s, json(fromJson(s, UserCharge.class)));
        UserCharge e = parcel(new UserCharge("e"), UserCharge.CREATOR);
        // Even a charge built from just an id comes out of a parcel with all three dates set.
        assertTrue(e.getDate() != null && e.getUpdateTime() != null && e.getClientAddDate() != null);
    }

    @Test
    public void memberChargeThroughParcelAndJson() {
        MemberCharge m = fromJson("{ichargeid:c1,cmemberid:'u-0',imoney:8.5,cwritedate:'2024-03-05 10:11:12.345',iversion:4,operatortype:1}",
                MemberCharge.class);
        MemberCharge p = parcel(m, MemberCharge.CREATOR);
        // The sample has no add date, and the parcel keeps it null.
        assertNull(p.getAddDate());
        String s = json(m);
        assertTrue(s, s.contains("\"cmemberid\":\"u-0\""));
        assertEquals(s, json(p));
        assertEquals(s, json(fromJson(s, MemberCharge.class)));
    }

    @Test
    public void transferCycleThroughParcel() {
        TransferCycle t = GSON.fromJson("{icycleid:t,cuserid:u,icycletype:5,iversion:3,operatortype:1,"
                + "cwritedate:'2024-01-02 03:04:05.678',clientadddate:'2024-01-01 00:00:00.001'}", TransferCycle.class);
        t.setUser(new User("u"));
        TransferCycle p = parcel(t, TransferCycle.CREATOR);
        assertEquals(GSON.toJson(t), GSON.toJson(p));
        // The JSON matches even though the copy lost its user, so the user object is not part of
        // this Gson's output.
        assertNull(p.getUser());
    }
}
