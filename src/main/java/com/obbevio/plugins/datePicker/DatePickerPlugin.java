/*
 * Shows a native date or time picker for a Cordova call and answers with the chosen moment as Unix
 * seconds in a string. execute passes the options to showPicker, which reads the mode and the
 * MM/dd/yyyy date strings, works out the target date and bounds, and then posts a Runnable that
 * builds and shows the dialog on the UI thread. The listeners turn the picked fields into epoch
 * seconds and call success, while cancel and the back key call error instead. Only the date dialog
 * uses the target date and bounds; the time dialog opens at the current time.
 */
package com.obbevio.plugins.datePicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TimePicker;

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

/**
 * This class displays the date picker dialog box when notified by Cordova.
 */
public class DatePickerPlugin extends CordovaPlugin {
    private static final String logTag = "DatePickerPlugin";

    /**
     * Parsing and the choice of dialog happen on the calling thread, and the dialog itself is
     * built later inside the posted Runnable. Returns false for an unknown mode and true once a
     * dialog is queued.
     */
    public synchronized boolean showPicker(JSONArray options, final CallbackContext callbackContext)
            throws JSONException {
        final Context context = cordova.getActivity();

        final Calendar nowCal = Calendar.getInstance();
        Calendar targetCal = Calendar.getInstance();
        // One format object parses all three option strings, so any string not in MM/dd/yyyy form
        // is treated as absent.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        // Parse the JS options
        JSONObject jsonOptions = options.getJSONObject(0);
        // optString returns an empty string for a missing key, so a missing mode falls to the
        // unknown-action branch and a missing date fails to parse.
        final String action = jsonOptions.optString("mode");
        final String targetDateString = jsonOptions.optString("date");
        final String minDateString = jsonOptions.optString("minimumDate");
        final String maxDateString = jsonOptions.optString("maximumDate");

        final int xOffset = jsonOptions.optInt("xOffset", -1);
        final int yOffset = jsonOptions.optInt("yOffset", -1);
        final int width = jsonOptions.optInt("width", -1);
        final int height = jsonOptions.optInt("height", -1);

        // Defaults to false, so without this option the earliest selectable day is today.
        final boolean allowOldDates = jsonOptions.optBoolean("allowOldDates", false);

        // Resolve the target default date
        try {
            // A ParseException from an empty or malformed string leaves targetCal at the current
            // moment.
            final Date targetDefaultDate = dateFormat.parse(targetDateString);

            if (targetDefaultDate != null) {
                targetCal.setTime(targetDefaultDate);
            }
        } catch (Exception ignored) {
            // If target date is not parsable, use current date.
        }

        // Resolve min and max default dates
        Date minDefaultDate = null;
        // A missing or malformed bound stays null, which means no limit on that side, subject to
        // the rule below for the minimum.
        try {
            minDefaultDate = dateFormat.parse(minDateString);
        } catch (Exception ignored) {
        }

        Date maxDefaultDate = null;
        try {
            maxDefaultDate = dateFormat.parse(maxDateString);
        } catch (Exception ignored) {
        }

        // We don't allow old dates hence we need to have a valid min default date
        if (!allowOldDates && (minDefaultDate == null || minDefaultDate.compareTo(nowCal.getTime()) < 0)) {
            // Use the start of today as the min default date
            Calendar c = Calendar.getInstance();
            // Any minimum earlier than now, including today's own midnight, is replaced by the
            // start of today. Example: with allowOldDates false, a minimum one week in the past
            // becomes the start of today, and a minimum one week ahead is kept.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            minDefaultDate = c.getTime();
        }

        final Runnable runnable;

        // The mode is matched without regard to case, so TIME or Date also work.
        if ("time".equalsIgnoreCase(action)) {

            // Current Time
            final int hourOfDay = nowCal.get(Calendar.HOUR_OF_DAY);
            final int minute = nowCal.get(Calendar.MINUTE);

            runnable = new Runnable() {
                public void run() {
                    TimeSetListener lsnr = new TimeSetListener(callbackContext);
                    // Opens in 24-hour view at the hour and minute read when showPicker ran.
                    new TimePickerDialog(context, lsnr, hourOfDay, minute, true).show();
                }
            };

        } else if ("date".equalsIgnoreCase(action)) {

            // Target Date
            final int year = targetCal.get(Calendar.YEAR);
            final int month = targetCal.get(Calendar.MONTH);
            final int day = targetCal.get(Calendar.DAY_OF_MONTH);

            // These final copies let the anonymous Runnable capture the bounds.
            final Date finalMinDefaultDate = minDefaultDate;
            final Date finalMaxDefaultDate = maxDefaultDate;

            runnable = new Runnable() {
                public void run() {
                    DateSetListener lsnr = new DateSetListener(callbackContext);
                    DatePickerDialog datePickerDialog = null;
                    // Before Lollipop the dialog uses the platform default theme, and from
                    // Lollipop on it uses the Material dialog theme without an action bar.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        datePickerDialog = new DatePickerDialog(context, lsnr, year, month, day) {
                            @Override
                            public boolean onKeyDown(int keyCode, KeyEvent event) {
                                // The back key reports an error first, then the key goes on to the
                                // default dialog handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    callbackContext.error("User clicked back butto to cancel the datePicker.");
                                }
                                return super.onKeyDown(keyCode, event);
                            }
                        };
                    } else {
                        datePickerDialog = new DatePickerDialog(context, android.R.style.Theme_Material_Dialog_NoActionBar, lsnr, year, month, day) {
                            @Override
                            public boolean onKeyDown(int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    callbackContext.error("User clicked back butto to cancel the datePicker.");
                                }
                                return super.onKeyDown(keyCode, event);
                            }
                        };
                    }

                    // Replaces the stock negative button so that cancelling the picker reports an
                    // error through the callback.
                    datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callbackContext.error("User canceled the datePicker.");
                        }
                    });

                    // Default min and max dates
                    if (finalMinDefaultDate != null) {
                        datePickerDialog.getDatePicker().setMinDate(finalMinDefaultDate.getTime());
                        Calendar c = Calendar.getInstance();
                        c.setTime(finalMinDefaultDate);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                CalendarView calendarView = datePickerDialog.getDatePicker().getCalendarView();
                                // Move the calendar view 24 months past the min date, then back to the min date
                                if (calendarView != null) {
                                    // The way back sets the min date itself, since adding months
                                    // can clamp the day (February 29 comes back as the 28th).
                                    c.add(Calendar.MONTH, 24);
                                    // The date is set without animation and centred in the view.
                                    calendarView.setDate(c.getTimeInMillis(), false, true);
                                    c.setTime(finalMinDefaultDate);
                                    calendarView.setDate(c.getTimeInMillis(), false, true);
                                }
                            } catch (UnsupportedOperationException e) {
                                // No calendar view available, so do nothing
                            }
                        }
                    }
                    if (finalMaxDefaultDate != null) {
                        // setMaxDate, like setMinDate, takes milliseconds since the epoch.
                        datePickerDialog.getDatePicker().setMaxDate(finalMaxDefaultDate.getTime());
                    }

                    // The target date is applied after the bounds, so it is set against the final
                    // range.
                    datePickerDialog.updateDate(year, month, day);
                    DialogManager.getInstance().addDialog(datePickerDialog);
                    datePickerDialog.show();
                }
            };
        } else {
            Logger.logDebugTagged(logTag, "Unknown action. Only 'date' or 'time' are valid actions");
            // Cordova reports a false return to the JavaScript caller as an invalid action.
            return false;
        }

        // showPicker returns before the user picks anything, and the listeners deliver the result
        // later.
        cordova.getActivity().runOnUiThread(runnable);

        return true;
    }


    @Override
    public boolean execute(String action, JSONArray options, CallbackContext callbackContext)
            throws JSONException {
        Logger.logDebugTagged(logTag, "DatePicker called with options: " + options);

        // The action name is ignored, and the mode option alone chooses the dialog.
        return showPicker(options, callbackContext);
    }

    /*
     * Listeners
     */

    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        private final CallbackContext callback;

        private DateSetListener(CallbackContext callbackContext) {
            callback = callbackContext;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day are set, so the hour, minute, second and millisecond stay
            // those of the moment of picking. Example: a date picked at 14:30:10.500 local time
            // yields that date at 14:30:10, because the division by 1000 drops the milliseconds.
            Calendar pickedCal = Calendar.getInstance();
            pickedCal.set(Calendar.YEAR, year);
            pickedCal.set(Calendar.MONTH, monthOfYear);
            pickedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The result is sent as a decimal string of seconds, not as a number.
            String dateAsEpoch = "" + (pickedCal.getTimeInMillis() / 1000L);
            callback.success(dateAsEpoch);
        }
    }

    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final CallbackContext callback;

        private TimeSetListener(CallbackContext callback) {
            this.callback = callback;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The date stays today, and the seconds and milliseconds stay those of the moment of
            // picking, so the result is today at the chosen hour and minute plus the current
            // seconds, in whole epoch seconds.
            Calendar pickedCal = Calendar.getInstance();
            pickedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            pickedCal.set(Calendar.MINUTE, minute);
            String timeAsEpoch = "" + (pickedCal.getTimeInMillis() / 1000L);
            callback.success(timeAsEpoch);
        }
    }
}
