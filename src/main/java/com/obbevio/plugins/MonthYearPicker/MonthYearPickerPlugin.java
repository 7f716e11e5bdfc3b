/*
 * Cordova plugin that opens a month-and-year picker and returns the chosen month to JavaScript.
 * execute, whatever the action, passes the first argument's options object to showMonthYearPicker.
 * That method parses the initial, minimum and maximum dates, applies the allowOldDates rule, and
 * posts a task to the UI thread that builds, configures and shows the dialog. When the user
 * confirms, CallbackDateSetListener reports day 1 of the chosen month in Unix seconds through the
 * same CallbackContext.
 */
package com.obbevio.plugins.MonthYearPicker;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import com.obbevio.plugins.urlutil.DialogManager;
import com.obbevio.plugins.urlutil.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class MonthYearPickerPlugin extends CordovaPlugin {
    private class CallbackDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final CallbackContext callbackContext;

        private CallbackDateSetListener(final CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {
            // The Calendar starts at the current moment, so the result keeps the current time of
            // day, and the day is forced to 1 whatever the picker reported; for example
            // 1,700,000,000,123 ms is sent as the string 1700000000.
            final Calendar selectedDateCal = Calendar.getInstance();
            selectedDateCal.set(Calendar.YEAR, year);
            selectedDateCal.set(Calendar.MONTH, month);
            selectedDateCal.set(Calendar.DAY_OF_MONTH, 1);
            // Timestamp is reported in seconds, not milliseconds
            callbackContext.success("" + (selectedDateCal.getTimeInMillis() / 1000));
        }
    }

    /**
     * Returns true as soon as the task is queued, and the result arrives later through
     * callbackContext; a missing first argument throws JSONException.
     */
    public synchronized boolean showMonthYearPicker(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Context context = cordova.getActivity();
        int year;
        int month;
        final Calendar now = Calendar.getInstance();
        // now is today moved to day 1 with the current time of day kept; it is the point that
        // allowOldDates compares against.
        now.set(Calendar.DAY_OF_MONTH, 1);
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // All three date options are read as month/day/year; one that is missing or can't be
        // parsed leaves its default in place, which is today's month for the initial date and no
        // limit for either bound.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        JSONObject options = args.getJSONObject(0);
        String dateStr = options.optString("date");
        String minDateStr = options.optString("minimumDate");
        String maxDateStr = options.optString("maximumDate");
        int xOffset = options.optInt("xOffset", -1);
        int yOffset = options.optInt("yOffset", -1);
        int height = options.optInt("height", -1);
        int width = options.optInt("width", -1);
        boolean allowOldDates = options.optBoolean("allowOldDates", true);

        // Try to parse the provided date. If it fails, then defaults will be selected.
        try {
            Date date = dateFormat.parse(dateStr);
            if (date != null) {
                cal.setTime(date);
            }
        } catch (Exception e) {
            // ignore parse date exception
        }
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);

        Date minDate;
        try {
            minDate = dateFormat.parse(minDateStr);
        }catch(Exception ex){
            minDate = null;
        }
        Date maxDate;
        try {
            maxDate = dateFormat.parse(maxDateStr);
        }catch(Exception ex){
            maxDate = null;
        }

        final Date minDateObj;
        // allowOldDates, true by default, takes the minimum as given, including none. When it is
        // false, a minimum at or after now is kept, and a missing or earlier one becomes midnight
        // on day 1 of the current month, which the dialog keeps unchanged because its day is not
        // after 1.
        if (allowOldDates || (minDate != null && minDate.compareTo(now.getTime())>=0)){
            minDateObj = minDate;
        } else {
            Calendar currentMonthStart = Calendar.getInstance();
            currentMonthStart.set(Calendar.DAY_OF_MONTH, 1);
            currentMonthStart.set(Calendar.HOUR_OF_DAY,0);
            currentMonthStart.set(Calendar.MINUTE,0);
            currentMonthStart.set(Calendar.SECOND,0);
            currentMonthStart.set(Calendar.MILLISECOND, 0);
            minDateObj = currentMonthStart.getTime();
        }

        final Date maxDateObj = maxDate;

        final Runnable showDialogTask = new Runnable() {
            @Override
            public void run() {
                final MonthYearPickerDialog monthYearPickerDialog;
                DatePickerDialog.OnDateSetListener callback = new CallbackDateSetListener(callbackContext);
                // Below API 21 the default dialog theme is used; from API 21 on, the Material
                // dialog theme without an action bar.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    monthYearPickerDialog = new MonthYearPickerDialog(context, callback, year, month);
                } else {
                    monthYearPickerDialog = new MonthYearPickerDialog(context, android.R.style.Theme_Material_Dialog_NoActionBar, callback, year, month);
                }

                if (minDateObj != null) {
                    monthYearPickerDialog.setMinimumDate(minDateObj);
                }

                if (maxDateObj != null) {
                    monthYearPickerDialog.setMaximumDate(maxDateObj);
                }

                // Day 2 differs from the constructor's day 1, so the picker reports a change and
                // onDateChanged runs before the dialog is shown: it hides the day column, sets the
                // day back to 1 and sets the title.
                monthYearPickerDialog.updateDate(year, month, 2);

                DialogManager.getInstance().addDialog(monthYearPickerDialog);
                monthYearPickerDialog.show();
            }
        };

        // Dialogs must be created on the UI thread, so the work is posted there and this method
        // returns without waiting for it.
        cordova.getActivity().runOnUiThread(showDialogTask);

        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every action name opens the picker; the raw args are logged first.
        Logger.logDebugTagged("MonthYearPickerPlugin", "DatePicker called with options: "+args);
        return showMonthYearPicker(args, callbackContext);
    }


}
