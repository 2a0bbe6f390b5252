/*
 * Holds the report's period as cycle plus rangeStart and rangeEnd, changes it from the period bar,
 * and passes it to the child report through FormsFilterListener. Clicks go through setCycle, move
 * or pickRange and setRange; onPeriodChanged then redraws the bar and calls notifyFilter. Bus
 * events and a restored child call notifyFilter alone. onCreate sets this month before any view
 * exists, so the first FormsPieFragment is created with a full period.
 */
package com.lormevio.accounting.jz;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.FundAccountChangedEvent;
import com.lormevio.accounting.event.SyncCompleteEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.functions.Action1;

/**
 * The 报表 tab: a period bar (month, year, all or a picked range; previous/next for month and
 * year, this month by default) over one FormsPieFragment, which hears of every change through
 * FormsFilterListener. The report reloads when the user, the book or the charges change.
 */
public class FormsFragment extends BaseFragment implements View.OnClickListener {

    /** type is the statistics cycle: 0 month, 1 year, 2 all, 3 range [rangeStart, rangeEnd]. */
    public interface FormsFilterListener {
        void onFilterChanged(Date start, Date rangeStart, Date rangeEnd, int type);
    }

    /**
     * Values: 0 month, 1 year, 2 all, 3 range. It also indexes the four cycle buttons in
     * updatePeriodViews.
     */
    private int cycle = 0;
    /**
     * First day of the period at midnight, or null in cycle 2; rangeEnd is the last day,
     * inclusive, also at midnight.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCycle(0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forms, container, false);
        int[] ids = {R.id.forms_prev, R.id.forms_next, R.id.forms_cycle_month, R.id.forms_cycle_year, R.id.forms_cycle_all, R.id.forms_cycle_range};
        for (int id : ids) {
            ViewFinder.find(rootView, id).setOnClickListener(this);
        }
        updatePeriodViews();
        // Only an empty container gets a new FormsPieFragment, so recreating the view never stacks
        // a second report.
        if (getChildFragmentManager().findFragmentById(R.id.forms_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.forms_container,
                    FormsPieFragment.newInstance(startDate(), dateOf(rangeStart), dateOf(rangeEnd), cycle)).commit();
        } else {
            // A restored child holds the period it was created with: bring it in line.
            notifyFilter();
        }
        // Hears every bus event and keeps the four that change what the report counts; the period
        // stays, and only the report reloads.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof UserChangedEvent || event instanceof AccountDeletedEvent
                        || event instanceof FundAccountChangedEvent || event instanceof SyncCompleteEvent) {
                    notifyFilter();
                }
            }
        }));
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forms_prev:
                move(-1);
                break;
            case R.id.forms_next:
                move(1);
                break;
            case R.id.forms_cycle_month:
                setCycle(0);
                onPeriodChanged();
                break;
            case R.id.forms_cycle_year:
                setCycle(1);
                onPeriodChanged();
                break;
            case R.id.forms_cycle_all:
                setCycle(2);
                onPeriodChanged();
                break;
            case R.id.forms_cycle_range:
                pickRange();
                break;
        }
    }

    /** Month (0) or year (1) containing today, or all (2). */
    private void setCycle(int cycle) {
        this.cycle = cycle;
        if (cycle == 2) {
            rangeStart = null;
            rangeEnd = null;
        } else {
            rangeStart = Calendar.getInstance();
            // Time is cleared first so the start is midnight. Setting day 1 then gives the first
            // day of the current month for cycle 0, or of the current year for cycle 1.
            AppUtils.clearTime(rangeStart);
            rangeStart.set(cycle == 0 ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_YEAR, 1);
            rangeEnd = periodEnd(rangeStart, cycle);
        }
    }

    /** The period before (-1) or after (1) the shown month or year. */
    private void move(int step) {
        // Does nothing in cycles 2 and 3, whose arrows are hidden. Moving a month from day 1 stays
        // on day 1, and rangeEnd is worked out again from the new start.
        if (cycle == 0 || cycle == 1) {
            rangeStart.add(cycle == 0 ? Calendar.MONTH : Calendar.YEAR, step);
            rangeEnd = periodEnd(rangeStart, cycle);
            onPeriodChanged();
        }
    }

    /**
     * One period after start, less a day: from the 1st of a 31-day month the result is the 31st,
     * and from the first day of a year it is that year's last day. Working on a clone leaves start
     * unmoved.
     */
    private static Calendar periodEnd(Calendar start, int cycle) {
        Calendar end = (Calendar) start.clone();
        end.add(cycle == 0 ? Calendar.MONTH : Calendar.YEAR, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return end;
    }

    /** Asks for the first day, then the last; a last day before the first swaps them. */
    private void pickRange() {
        // Opens on the shown start, or on today when there is none (cycle 2); the copy is only
        // read to seed the dialog.
        final Calendar from = rangeStart != null ? (Calendar) rangeStart.clone() : Calendar.getInstance();
        DatePickerDialog startDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                final Calendar first = Calendar.getInstance();
                // clear() before set() drops the time of day, so picked bounds are midnight like
                // those from setCycle.
                first.clear();
                first.set(year, month, day);
                // The end dialog opens on the current end only when a range is already shown; a
                // month or year end falls back to today.
                final Calendar to = rangeEnd != null && cycle == 3 ? (Calendar) rangeEnd.clone() : Calendar.getInstance();
                DatePickerDialog endDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar last = Calendar.getInstance();
                        last.clear();
                        last.set(year, month, day);
                        setRange(first, last);
                    }
                }, to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
                endDialog.setTitle("结束日期");
                endDialog.show();
            }
        }, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        startDialog.setTitle("开始日期");
        startDialog.show();
    }

    /** Shows the days from first to last inclusive (cycle 3). */
    void setRange(Calendar first, Calendar last) {
        // Equal days count as in order, giving a one-day range; otherwise the two are swapped.
        boolean inOrder = !last.before(first);
        cycle = 3;
        rangeStart = inOrder ? first : last;
        rangeEnd = inOrder ? last : first;
        onPeriodChanged();
    }

    private void onPeriodChanged() {
        updatePeriodViews();
        notifyFilter();
    }

    /** Passes the period on to the report. */
    private void notifyFilter() {
        // Event and restore calls may come while the fragment is detached; the child manager is
        // only touched while added.
        if (!isAdded()) {
            return;
        }
        Fragment child = getChildFragmentManager().findFragmentById(R.id.forms_container);
        // Nothing is passed if the child is missing or does not implement the listener.
        if (child instanceof FormsFilterListener) {
            ((FormsFilterListener) child).onFilterChanged(startDate(), dateOf(rangeStart), dateOf(rangeEnd), cycle);
        }
    }

    private void updatePeriodViews() {
        // Without a view there is nothing to redraw; the state still changes, and the next
        // onCreateView draws it.
        if (rootView == null) {
            return;
        }
        ((TextView) ViewFinder.find(rootView, R.id.forms_period)).setText(formatPeriod(cycle, dateOf(rangeStart), dateOf(rangeEnd)));
        // INVISIBLE rather than GONE keeps the arrows' space in the layout.
        int arrows = cycle == 0 || cycle == 1 ? View.VISIBLE : View.INVISIBLE;
        ViewFinder.find(rootView, R.id.forms_prev).setVisibility(arrows);
        ViewFinder.find(rootView, R.id.forms_next).setVisibility(arrows);
        int[] ids = {R.id.forms_cycle_month, R.id.forms_cycle_year, R.id.forms_cycle_all, R.id.forms_cycle_range};
        // The button order matches cycle values 0 to 3, so the button at index cycle takes the
        // primary colour and the rest take the secondary text colour.
        for (int i = 0; i < ids.length; i++) {
            ((TextView) ViewFinder.find(rootView, ids[i])).setTextColor(ContextCompat.getColor(getContext(),
                    i == cycle ? R.color.colorPrimary : R.color.skin_color_text_second));
        }
    }

    /** "2026年03月", "2026年", "全部" or "2026.03.01 - 2026.03.15". */
    static String formatPeriod(int cycle, Date start, Date end) {
        // Cycles 0 and 1 read only start, and cycle 3 needs both dates; any other value, including
        // 2 with null dates, gives 全部.
        if (cycle == 0) {
            return new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(start);
        } else if (cycle == 1) {
            return new SimpleDateFormat("yyyy年", Locale.CHINA).format(start);
        } else if (cycle == 3) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            return format.format(start) + " - " + format.format(end);
        }
        return "全部";
    }

    private Date startDate() {
        // In cycle 2 the start passed on is the current time, so listeners never get a null start.
        return rangeStart != null ? rangeStart.getTime() : new Date();
    }

    private static Date dateOf(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }
}
