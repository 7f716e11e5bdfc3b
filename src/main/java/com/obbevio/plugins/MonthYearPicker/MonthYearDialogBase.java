/*
 * Extends DatePickerDialog with setters for the earliest and latest selectable dates that do
 * nothing on null. Setting a minimum also moves the embedded calendar view to that date.
 * MonthYearPickerDialog builds on these setters and on onDateChanged.
 */
package com.obbevio.plugins.MonthYearPicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.CalendarView;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class MonthYearDialogBase extends DatePickerDialog {

    public MonthYearDialogBase(Context context, OnDateSetListener callBack,
                               int year, int month, int day) {
        super(context, callBack, year, month, day);
    }

    public MonthYearDialogBase(Context context, int theme, OnDateSetListener callBack,
                               int year, int month, int day) {
        super(context, theme, callBack, year, month, day);
    }

    /**
     * cal is moved 24 months ahead and then back, so it ends on the date it was given, and the
     * view is set to each position in turn. Where the picker has no calendar view to offer, the
     * UnsupportedOperationException is swallowed and nothing scrolls.
     */
    private void scrollCalendarView(Calendar cal){
        // Scrolls the calendar view 24 months ahead and back again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                CalendarView calView = getDatePicker().getCalendarView();
                if (calView != null) {
                    cal.add(Calendar.MONTH, 24);
                    calView.setDate(cal.getTimeInMillis(), false, true);
                    cal.add(Calendar.MONTH, -24);
                    calView.setDate(cal.getTimeInMillis(), false, true);
                }
            } catch (UnsupportedOperationException e) {
                // do not scroll
            }
        }
    }

    /**
     * A null date leaves the current minimum as it is; otherwise the picker's minimum is set first
     * and the calendar view is moved to it afterwards.
     */
    public void setMinimumDate(Date date){
        if (date != null) {
            getDatePicker().setMinDate(date.getTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            scrollCalendarView(cal);
        }
    }

    public void setMaximumDate(Date date){
        if (date != null) {
            getDatePicker().setMaxDate(date.getTime());
        }
    }

    /**
     * Both overrides only call DatePickerDialog; MonthYearPickerDialog overrides onDateChanged on
     * top of this one.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
    }
}
