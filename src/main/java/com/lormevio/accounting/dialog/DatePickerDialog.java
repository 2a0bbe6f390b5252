/*
 * Wraps a DatePicker in an AlertDialog and reports the chosen day to an optional listener when the
 * positive button is pressed. The picker is exposed so that callers can preset the date or set
 * limits before the dialog is shown.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

/**
 * A titled dialog holding a DatePicker (starting on today); 确定 hands the picked day to the
 * listener, month 0-based as in Calendar.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private final DatePicker datePicker;
    private final OnDateSetListener listener;

    public DatePickerDialog(Context context, OnDateSetListener listener) {
        super(context);
        this.listener = listener;
        datePicker = new DatePicker(context);
        setView(datePicker);
        // Only the positive button routes to this class's onClick, so the listener fires only on
        // 确定.
        setButton(BUTTON_POSITIVE, "确定", this);
        // A null click listener makes 取消 just close the dialog without calling the listener.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus first commits a value still being typed into the picker's fields, so the
        // values read next match what the user sees.
        datePicker.clearFocus();
        if (listener != null) {
            listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }
}
