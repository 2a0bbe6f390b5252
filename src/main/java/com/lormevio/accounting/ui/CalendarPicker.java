/*
 * A custom View that lays out one month as a 7-column grid under a week-name header, measuring its
 * height from the number of week rows. shownMonth always sits at midnight on day 1 of the
 * displayed month and drives layout, drawing and hit testing. pickedDate holds the chosen day with
 * its time of day. Taps go through dateAt to setUserPickedDate, which also moves the view to that
 * day's month. Dots appear only when the data from setMonthAccounts matches the shown year and
 * month.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A month calendar drawn on a canvas: a row of week day names, then the month's days in weeks
 * starting on Sunday. A tap picks a day; the picked day is circled, today is coloured, and a dot
 * marks each day that has charges (setMonthAccounts).
 */
public class CalendarPicker extends View {

    /** Months are 1-based here. */
    public interface CalendarListener {
        void onMonthChanged(int year, int month);

        void onDateSelected(int year, int month, int day);
    }

    /**
     * Indexed from Sunday, the column order that leadingCells and onDraw use.
     */
    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private final Calendar shownMonth = Calendar.getInstance();
    private final Calendar pickedDate = Calendar.getInstance();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int primaryColor;
    private final int textColor;
    private final int otherMonthColor;
    private final int dotColor;

    private CalendarListener listener;
    private boolean showNextMonthDays = true;
    private boolean showPrevMonthDays = true;
    private boolean showDots = false;
    /**
     * False until a date is first picked or the month first moves, so the first setUserPickedDate
     * reports the month even when it equals the initial one.
     */
    private boolean monthShown = false;
    private int dotsYear;
    private int dotsMonth;
    /**
     * Keyed by day of month; a day counts only when its value is Boolean.TRUE, so absent or false
     * entries get no dot.
     */
    private SparseArray<Boolean> dotDays;

    public CalendarPicker(Context context) {
        this(context, null);
    }

    public CalendarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        textColor = ContextCompat.getColor(context, R.color.day_calendar_text);
        otherMonthColor = ContextCompat.getColor(context, R.color.day_calendar_other);
        dotColor = ContextCompat.getColor(context, R.color.day_calendar_dot);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        // Starts on the current month, with the current moment as the picked date.
        toMonthStart(shownMonth);
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setShowNextMonthDays(boolean show) {
        showNextMonthDays = show;
        invalidate();
    }

    public void setShowPrevMonthDays(boolean show) {
        showPrevMonthDays = show;
        invalidate();
    }

    public void setShowMonthDayAccountDots(boolean show) {
        showDots = show;
        invalidate();
    }

    /** A copy of the picked day. */
    public Calendar getUserPickedDate() {
        return (Calendar) pickedDate.clone();
    }

    /**
     * Picks the date and shows its month. With notify, the listener hears of the month (when it
     * changed, or the first time) and of the picked day.
     */
    public void setUserPickedDate(Date date, boolean notify) {
        pickedDate.setTime(date);
        Calendar month = (Calendar) pickedDate.clone();
        toMonthStart(month);
        // Compares the millis of both month starts: moving from the 15th to the 20th of the same
        // month leaves monthChanged false, so only onDateSelected fires.
        boolean monthChanged = !monthShown || month.getTimeInMillis() != shownMonth.getTimeInMillis();
        shownMonth.setTimeInMillis(month.getTimeInMillis());
        monthShown = true;
        // A layout is requested because another month can need a different number of week rows.
        requestLayout();
        invalidate();
        if (notify && listener != null) {
            if (monthChanged) {
                listener.onMonthChanged(shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH) + 1);
            }
            listener.onDateSelected(pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH) + 1,
                    pickedDate.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void previousMonth() {
        moveMonth(-1);
    }

    public void nextMonth() {
        moveMonth(1);
    }

    private void moveMonth(int delta) {
        // Calendar.add rolls the year: December plus one gives January of the next year, reported
        // as month 1. The day stays 1, so shownMonth remains a month start.
        shownMonth.add(Calendar.MONTH, delta);
        monthShown = true;
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onMonthChanged(shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH) + 1);
        }
    }

    /** The days (of the 1-based month) that get a dot; null clears them. */
    public void setMonthAccounts(int year, int month, SparseArray<Boolean> daysWithCharges) {
        dotsYear = year;
        dotsMonth = month;
        dotDays = daysWithCharges;
        invalidate();
    }

    /** Whether that day of the shown month has a dot. */
    public boolean hasAccountDot(int day) {
        // Also requires the dot data to belong to the shown month, so after moving, the old data
        // is ignored until setMonthAccounts is called again. dotsMonth is 1-based, while
        // Calendar.MONTH is 0-based.
        return showDots && dotDays != null && dotsYear == shownMonth.get(Calendar.YEAR)
                && dotsMonth == shownMonth.get(Calendar.MONTH) + 1 && Boolean.TRUE.equals(dotDays.get(day));
    }

    private static void toMonthStart(Calendar c) {
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Empty cells before day 1 (weeks start on Sunday). */
    private int leadingCells() {
        // DAY_OF_WEEK of day 1 minus SUNDAY: a month starting on a Wednesday (4) gets 3 blank
        // cells.
        return shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int weekRows() {
        int cells = leadingCells() + shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The ceiling of cells / 7: 3 leading cells plus 31 days make 34 cells, and (34 + 6) / 7 =
        // 5 rows; 28 days starting on a Sunday give exactly 4.
        return (cells + 6) / 7;
    }

    private float headerHeight() {
        return 28 * density;
    }

    private float rowHeight() {
        return 44 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken as offered. Height is the header plus the rows plus padding, which
        // resolveSize then caps or replaces according to the parent's spec.
        int height = (int) (headerHeight() + weekRows() * rowHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        float top = getPaddingTop();
        // Ascent is negative, so this offset moves the baseline down until the text is centred on
        // the given y.
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;
        textPaint.setColor(otherMonthColor);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_NAMES[i], getPaddingLeft() + cellWidth * (i + 0.5f), top + headerHeight() / 2 + textOffset, textPaint);
        }
        top += headerHeight();

        Calendar today = Calendar.getInstance();
        Calendar cell = (Calendar) shownMonth.clone();
        // The first cell is the Sunday on or before day 1, so the grid may begin in the previous
        // month.
        cell.add(Calendar.DAY_OF_MONTH, -leadingCells());
        int shownMonthIndex = shownMonth.get(Calendar.MONTH);
        int rows = weekRows();
        for (int i = 0; i < rows * 7; i++, cell.add(Calendar.DAY_OF_MONTH, 1)) {
            int month = cell.get(Calendar.MONTH);
            boolean inMonth = month == shownMonthIndex;
            // Cells outside the month that fall before day 1 belong to the previous month and the
            // rest to the next one, each hidden by its own flag; hidden cells keep their grid
            // position.
            boolean before = cell.before(shownMonth);
            if (!inMonth && (before ? !showPrevMonthDays : !showNextMonthDays)) {
                continue;
            }
            float cx = getPaddingLeft() + cellWidth * (i % 7 + 0.5f);
            float cy = top + rowHeight() * (i / 7 + 0.5f);
            int day = cell.get(Calendar.DAY_OF_MONTH);
            // The picked day is highlighted even when it is a visible day of a neighbouring month.
            boolean picked = sameDay(cell, pickedDate);
            if (picked) {
                shapePaint.setColor(primaryColor);
                canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight()) * 0.38f, shapePaint);
                textPaint.setColor(0xffffffff);
            } else if (!inMonth) {
                textPaint.setColor(otherMonthColor);
            } else {
                textPaint.setColor(sameDay(cell, today) ? primaryColor : textColor);
            }
            canvas.drawText(String.valueOf(day), cx, cy + textOffset, textPaint);
            // Dots are limited to days of the shown month, because hasAccountDot looks up the day
            // number alone.
            if (inMonth && hasAccountDot(day)) {
                shapePaint.setColor(picked ? 0xffffffff : dotColor);
                canvas.drawCircle(cx, cy + 10 * density, 2 * density, shapePaint);
            }
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Same year and same day of year; the time of day is ignored.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // DOWN must be consumed for the UP to arrive; the date comes from where the finger
            // lifts.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lets accessibility services and click listeners see the tap before the pick.
            performClick();
            Date date = dateAt(event.getX(), event.getY());
            if (date != null) {
                setUserPickedDate(date, true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The date of the cell at that point, or null for the week names, blank cells and outside. */
    public Date dateAt(float x, float y) {
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        float gridY = y - getPaddingTop() - headerHeight();
        if (cellWidth <= 0 || gridY < 0 || x < getPaddingLeft()) {
            return null;
        }
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) (gridY / rowHeight());
        // A point right of the last column, including in the right padding (column 7), or below
        // the last week row is outside the grid.
        if (column > 6 || row >= weekRows()) {
            return null;
        }
        Calendar cell = (Calendar) shownMonth.clone();
        // The same arithmetic as onDraw: row 1, column 2 with 3 leading cells is offset 7 + 2 - 3
        // = 6, which is day 7.
        cell.add(Calendar.DAY_OF_MONTH, row * 7 + column - leadingCells());
        // Cells of a neighbouring month whose flag hides them cannot be picked.
        if (cell.get(Calendar.MONTH) != shownMonth.get(Calendar.MONTH)
                && (cell.before(shownMonth) ? !showPrevMonthDays : !showNextMonthDays)) {
            return null;
        }
        // Keep the picked time of day, as the activity's dates carry the clock time.
        cell.set(Calendar.HOUR_OF_DAY, pickedDate.get(Calendar.HOUR_OF_DAY));
        cell.set(Calendar.MINUTE, pickedDate.get(Calendar.MINUTE));
        cell.set(Calendar.SECOND, pickedDate.get(Calendar.SECOND));
        // Milliseconds stay at zero, as taken from shownMonth.
        return cell.getTime();
    }
}
