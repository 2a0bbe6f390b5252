/*
 * Flattens charges into one list of header rows and charge rows for a single adapter to show.
 * fromChargeItems copies the input and sorts it by dayKey, newest day first, then walks it once.
 * Whenever the day changes it starts a new header. Each charge's money is added to that header's
 * income or spending, chosen by isIncome, and then the charge row is appended. A header's totals
 * are therefore complete only after the loop ends.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One row of the home tab's charge list: a day header (type 0, chargeItem null, with the day's
 * date and totals) or a charge of that day (type 1).
 */
public class ChargeGroup {
    public static final int TYPE_DAY = 0;
    public static final int TYPE_CHARGE = 1;

    public final int type;
    public final ChargeItemData chargeItem;
    /** The day of the row. */
    public final Date date;
    /** A header's totals of its day. */
    public double income;
    /**
     * Both totals start at 0 and grow only while fromChargeItems builds the list; charge rows keep
     * 0.
     */
    public double spending;

    private ChargeGroup(int type, ChargeItemData chargeItem, Date date) {
        this.type = type;
        this.chargeItem = chargeItem;
        this.date = date;
    }

    /**
     * Groups the charges by day, newest day first, each day led by its header; charges keep their
     * order within a day.
     */
    public static List<ChargeGroup> fromChargeItems(List<ChargeItemData> items) {
        List<ChargeGroup> groups = new ArrayList<>();
        if (items == null) {
            return groups;
        }
        // The input is copied so the caller's list keeps its order.
        List<ChargeItemData> sorted = new ArrayList<>(items);
        // A stable sort, so the order within a day stays as given.
        Collections.sort(sorted, new Comparator<ChargeItemData>() {
            @Override
            public int compare(ChargeItemData a, ChargeItemData b) {
                // Comparing b before a reverses the order, giving the newest day first.
                return Integer.compare(dayKey(b.getDate()), dayKey(a.getDate()));
            }
        });
        ChargeGroup header = null;
        for (ChargeItemData item : sorted) {
            // After the sort the items are grouped by day, so comparing with the last header is
            // enough to find each new day. The header takes the date, including the time, of its
            // day's first item.
            if (header == null || dayKey(header.date) != dayKey(item.getDate())) {
                header = new ChargeGroup(TYPE_DAY, null, item.getDate());
                groups.add(header);
            }
            if (item.isIncome()) {
                header.income += item.getMoney();
            } else {
                header.spending += item.getMoney();
            }
            groups.add(new ChargeGroup(TYPE_CHARGE, item, item.getDate()));
        }
        return groups;
    }

    /** yyyyMMdd of the date, e.g. 20260315. */
    public static int dayKey(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // MONTH is zero-based, hence the +1. Multiplying the year by 10000 and the month by 100
        // keeps the digits apart, so comparing the ints orders calendar days, and all times in one
        // day give the same key. Fields are read in the default time zone.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }
}
