/*
 * Shows a month calendar with dots on days that have records, and the list and net total of
 * records for the picked day. Calendar callbacks drive two loaders: onMonthChanged calls
 * loadMonthAccounts to fetch the month's record dates, and onDateSelected calls loadDayCharges to
 * fetch the day's records and totals together. Event-bus events about a deleted record or a
 * changed user reload both for the currently picked date. Each query subscription goes through
 * addSubscription, and rootView must be set by initViews before any ViewFinder lookup.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.ui.CalendarPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for the month arrows and the two add buttons, and as the calendar's
 * listener for month and date changes.
 */
public class DayChargeActivity extends BaseActivity implements View.OnClickListener, CalendarPicker.CalendarListener {

    private View rootView;
    /**
     * The list carries one header view, so list positions are one ahead of adapter indices.
     */
    ListView dayChargeList;
    private ChargeListAdapter chargeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        // Must run before the lookup below, because it sets rootView and registers this activity
        // as the calendar listener.
        initViews();
        CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
        // Picks today after the listener is registered, so any callback this call fires reaches
        // this activity.
        dateSelector.setUserPickedDate(new Date(), true);

        // Events of any other type are ignored; each handler does its own check before reloading.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountDeletedEvent) {
                    onRecordSaved((AccountDeletedEvent) o);
                } else if (o instanceof UserChangedEvent) {
                    onChargeChanged((UserChangedEvent) o);
                }
            }
        }));

    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(null);
        CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
        dateSelector.setCalendarListener(this);
        // Only the current month's days are shown, and each day with records gets a dot from the
        // data that loadMonthAccounts supplies.
        dateSelector.setShowNextMonthDays(false);
        dateSelector.setShowPrevMonthDays(false);
        dateSelector.setShowMonthDayAccountDots(true);

        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);

        dayChargeList = (ListView) findViewById(R.id.day_charge_list);
        // Inflating with the list as parent but attachToRoot false gives the header proper layout
        // params without adding it twice; addHeaderView then places it at position 0.
        View header = LayoutInflater.from(this).inflate(R.layout.list_fund_account_date_money,
                dayChargeList, false);
        dayChargeList.addHeaderView(header);
        chargeAdapter = new ChargeListAdapter(this);
        dayChargeList.setAdapter(chargeAdapter);

        findViewById(R.id.add_account).setOnClickListener(this);
        findViewById(R.id.take_account).setOnClickListener(this);
        dayChargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row, which has no record behind it.
                if (position == 0) {
                    return;
                }
                // Shifts past the header: list position 3 maps to adapter index 2.
                ChargeItemData charge = chargeAdapter.getItems().get(position - 1);
                startActivity(ChargeDetailActivity.newIntent(DayChargeActivity.this, charge.getId()));
            }
        });

    }

    /**
     * Rows slide in from the bottom in list order, each starting 0.15 of the animation's duration
     * after the one before.
     */
    private void playListAnimation(ListView listView) {
        Animation bottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_bottom_in);
        bottomAnimation.setInterpolator(new DecelerateInterpolator());
        LayoutAnimationController animationSet = new LayoutAnimationController(bottomAnimation);
        animationSet.setOrder(LayoutAnimationController.ORDER_NORMAL);
        animationSet.setDelay(0.15f);
        listView.setLayoutAnimation(animationSet);
        // The animation runs on the next layout pass, which follows the adapter update in
        // showDayCharges.
        listView.scheduleLayoutAnimation();
    }

    @Override
    public void onClick(View v) {
        CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
        switch (v.getId()) {
            case R.id.month_before:
                dateSelector.previousMonth();
                break;
            case R.id.month_after:
                dateSelector.nextMonth();
                break;
            // Both buttons open the add screen with the same picked date, passed as milliseconds.
            case R.id.add_account:
            case R.id.take_account:
                final Calendar userSelectDate = dateSelector.getUserPickedDate();
                startActivity(AddRecordActivity.newIntent(this, userSelectDate.getTimeInMillis()));
                break;
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        TextView text = ViewFinder.find(rootView, R.id.month_now);
        // Month arrives 1-based and zero-padded, so month 3 is shown as 03.
        text.setText(String.format(Locale.getDefault(), "%d年%02d月", year, month));
        loadMonthAccounts(year, month);
    }

    /**
     * Year and month are final so the subscriber can pass them back to the calendar with the
     * result.
     */
    private void loadMonthAccounts(final int year, final int month) {
        User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getChargeQueryService().queryMonthCharges(this, user,
                year, month, user.getBooksType().getBooksId())
                .map(new Func1<List<String>, SparseArray<Boolean>>() {
                    @Override
                    public SparseArray<Boolean> call(List<String> dates) {
                        return parseChargeDates(dates);
                    }

                    public SparseArray<Boolean> parseChargeDates(List<String> dates) {
                        // An empty month yields null rather than an empty array.
                        if (dates.size() == 0) {
                            return null;
                        }
                        // A string ending in "-15" sets the calendar to that day and stores key 15
                        // with value true; several records on the same day collapse into one key.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        SparseArray<Boolean> ds = new SparseArray<>(dates.size());
                        try {
                            Calendar c = Calendar.getInstance();
                            for (String dateStr : dates) {
                                c.setTime(format.parse(dateStr));
                                ds.put(c.get(Calendar.DAY_OF_MONTH), true);
                            }
                        } catch (ParseException e) {
                            new Logger().debug("parse charge date failed!");
                            return null;
                        }
                        return ds;
                    }
                }).compose(JZApp.<SparseArray<Boolean>>workerThreadChange())
                .subscribe(new Subscriber<SparseArray<Boolean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only a toast appears; the calendar keeps the dots it already
                        // had.
                        showToast("读取失败！");
                    }

                    @Override
                    public void onNext(SparseArray<Boolean> monthDays) {
                        showMonthCharges(monthDays);
                    }

                    private void showMonthCharges(SparseArray<Boolean> holder) {
                        CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
                        // Year and month go along with the data so the calendar can tie the dots
                        // to the right month.
                        dateSelector.setMonthAccounts(year, month, holder);
                    }
                }));
    }


    @Override
    public void onDateSelected(int year, int month, int day) {
        final Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, so month 3 becomes index 2; the time of day stays at the
        // current time since only the date fields are set.
        c.set(year, month - 1, day);
        loadDayCharges(c.getTime());
    }

    /**
     * Reloads only when the event carries a charge dated on the picked day, refreshing both the
     * day list and the month dots.
     */
    private void onRecordSaved(AccountDeletedEvent event) {
        CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
        if (event.charge != null && isSameDay(dateSelector.getUserPickedDate().getTime(), event.charge.getDate())) {
            Date pickedDate = dateSelector.getUserPickedDate().getTime();
            final Calendar c = Calendar.getInstance();
            c.setTime(pickedDate);
            loadDayCharges(pickedDate);
            // Calendar.MONTH is 0-based, so adding 1 gives the 1-based month that
            // loadMonthAccounts expects.
            loadMonthAccounts(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Compares year, month and day in the default time zone, ignoring time of day.
     */
    private boolean isSameDay(Date d1, Date d2) {
        final Calendar c1 = Calendar.getInstance();
        final Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 计算当天的账目信息
     */
    private void loadDayCharges(final Date date) {
        final ChargeQueryService service = DataManager.getInstance().getChargeQueryService();
        final User user = JZApp.getCurrentUser();
        Observable<List<ChargeItemData>> chargeObservable = service.queryDayCharges(
                getApplicationContext(), user, date, user.getBooksType().getBooksId());
        Observable<double[]> statisticsObservable = service.queryDayTotals(
                getApplicationContext(), user, date, user.getBooksType().getBooksId());
        // zipWith pairs the first list with the first totals array and so on, so the screen
        // updates only once both queries have emitted.
        addSubscription(chargeObservable.zipWith(statisticsObservable, new Func2<List<ChargeItemData>,
                double[], DayCharges>() {
            @Override
            public DayCharges call(List<ChargeItemData> chargeItemData, double[] doubles) {
                return new DayCharges(chargeItemData, doubles);
            }
        }).compose(JZApp.<DayCharges>workerThreadChange())
                .subscribe(new Action1<DayCharges>() {
                    @Override
                    public void call(DayCharges dayCharges) {
                        showDayCharges(dayCharges);
                    }

                    private void showDayCharges(DayCharges dayCharges) {
                        // When empty, only the visibility changes; the adapter and the date and
                        // total header keep their previous contents.
                        if (dayCharges.charges == null || dayCharges.charges.size() == 0) {
                            // 空结果
                            showEmptyState(true);
                        } else {
                            showEmptyState(false);
                            // totals[0] is passed as income and totals[1] as expense, so the array
                            // needs at least two entries.
                            showDayTotal(date, dayCharges.totals[0], dayCharges.totals[1]);
                            chargeAdapter.setItems(dayCharges.charges, false);
                            // Replays the slide-in each time a non-empty day is loaded.
                            playListAnimation(dayChargeList);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure in either query ends the zipped stream and lands here.
                        showLoadError(throwable);
                    }

                    private void showLoadError(Throwable e) {
                        showToast("读取失败！");
                    }
                }));
    }

    /**
     * Reloads only when the event reports a change, but unlike onRecordSaved it does not check the
     * record's date.
     */
    private void onChargeChanged(UserChangedEvent event) {
        if (event.changed) {
            CalendarPicker dateSelector = ViewFinder.find(rootView, R.id.calendar);
            Date pickedDate = dateSelector.getUserPickedDate().getTime();
            final Calendar c = Calendar.getInstance();
            c.setTime(pickedDate);
            loadDayCharges(pickedDate);
            loadMonthAccounts(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Income 100 and expense 30 show as 70; the year is left out when the date falls in the
     * current year.
     */
    private void showDayTotal(Date date, double income, double expense) {
        Calendar c = Calendar.getInstance();
        // The current year must be read before setTime overwrites the calendar with the target
        // date.
        int currentYear = c.get(Calendar.YEAR);
        c.setTime(date);
        SimpleDateFormat format;
        if (currentYear == c.get(Calendar.YEAR)) {
            format = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        } else {
            format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        }
        TextView dateView = ViewFinder.find(rootView, R.id.date);
        TextView totalView = ViewFinder.find(rootView, R.id.day_total);
        dateView.setText(format.format(date));
        totalView.setText(AppUtils.formatMoney(income - expense, true, true));
    }


    /**
     * The empty container and the list are shown one at a time, never both together.
     */
    private void showEmptyState(boolean empty) {
        if (empty) {
            ViewFinder.find(rootView, R.id.day_empty_container).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.day_charge_list).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.day_empty_container).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.day_charge_list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bundles one emission from each query so zipWith can return a single value.
     */
    private static class DayCharges {
        final List<ChargeItemData> charges;
        final double[] totals;

        public DayCharges(List<ChargeItemData> charges, double[] totals) {
            this.charges = charges;
            this.totals = totals;
        }
    }
}
