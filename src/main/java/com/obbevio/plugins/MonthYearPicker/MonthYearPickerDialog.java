/*
 * Turns the date picker dialog into a month-and-year picker. The day is pinned to 1, the day
 * column is hidden the first time the date changes, and the title shows the chosen month. The
 * minimum and maximum setters shift the dates they are given so that whole months compare
 * correctly against a day-1 selection, then pass them to the base class.
 */
package com.obbevio.plugins.MonthYearPicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class MonthYearPickerDialog extends MonthYearDialogBase {

    /**
     * Locale.US keeps the title's month abbreviation in English whatever the device locale is.
     */
    private final DateFormat titleFormat = new SimpleDateFormat("MMM-yyyy", Locale.US);

    public MonthYearPickerDialog(Context context, OnDateSetListener callBack,
                                 int year, int monthOfYear) {
        // Both constructors pass day 1, and onDateChanged keeps the day there.
        super(context, callBack, year, monthOfYear, 1);
    }

    public MonthYearPickerDialog(Context context, int theme, OnDateSetListener callBack,
                                 int year, int monthOfYear) {
        super(context, theme, callBack, year, monthOfYear, 1);
    }

    /**
     * Set on the first onDateChanged, so the view tree is searched only once for each dialog.
     */
    private boolean dayHidden = false;

    // Finds the year/month/day spinner group and hides its middle (day) column
    private void hideDayColumn(ViewGroup parentView) {
        // Descends through first children until it meets a group with exactly three children, then
        // hides the middle one; a group with no children, or whose first child is not a ViewGroup,
        // ends the search with nothing hidden.
        if (parentView.getChildCount() != 3 && parentView.getChildCount() > 0 && parentView.getChildAt(0) instanceof ViewGroup){
            hideDayColumn((ViewGroup)parentView.getChildAt(0));
        } else if (parentView.getChildCount() == 3){
            parentView.getChildAt(1).setVisibility(View.GONE);
        }
    }

    @Override
    public void setMinimumDate(Date date) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // A minimum after day 1 moves to day 1 of the next month, because day 1 of its own
            // month would fall below it; a minimum on day 10 therefore makes the next month the
            // earliest choice. The time of day is kept.
            if (cal.get(Calendar.DATE) > 1){
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
            }
            date = cal.getTime();
        }
        super.setMinimumDate(date);
    }

    @Override
    public void setMaximumDate(Date date) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Moving the maximum to day 15 keeps day 1 of its month at or below it, so the last
            // month can still be picked even when the maximum given was day 1.
            cal.set(Calendar.DATE, 15);
            date = cal.getTime();
        }
        super.setMaximumDate(date);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (!dayHidden){
            dayHidden = true;
            hideDayColumn(view);

        }
        // Any day other than 1 is set back to 1, both in the picker and in the values passed on.
        if (dayOfMonth != 1){
            dayOfMonth = 1;
            view.updateDate(year, monthOfYear, dayOfMonth);
        }
        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The title reads as a three-letter month, a dash and a four-digit year for the chosen
        // month.
        setTitle(titleFormat.format(cal.getTime()));
    }
}
