/*
 * Keeps the rating prompt's state (completed flag, run count, refusal count) in a private
 * SharedPreferences file, read and written by AppRate.
 */
package com.obbevio.mobileapp.rate;

import android.content.Context;
import android.content.SharedPreferences;

public class AppRatePrefs {

    /**
     * These strings are the stored keys; changing any of them makes existing values unreadable and
     * resets that counter or flag.
     */
    static final String IS_COMPLETE = "c1_app_rate_is_complated";

    static final String NOT_NOW_TIMES = "c1_app_rate_not_now_times";

    static final String EXECUTE_TIMES = "c1_app_rate_execute_times";

    static final String FILE_NAME = "c1_app_rate_pref_file";

    static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    static boolean isCompleted(Context context) {
        // Defaults to false, so a fresh install starts not completed.
        return getPrefs(context).getBoolean(IS_COMPLETE, false);
    }

    static void setCompleted(Context context, boolean rated) {
        SharedPreferences.Editor editor = getEditor(context);
        // apply updates the in-memory value at once, so the next read sees it, and writes to disk
        // in the background.
        editor.putBoolean(IS_COMPLETE, rated);
        editor.apply();
    }

    static int getExecuteTimes(Context context) {
        // Missing counters read as 0.
        return getPrefs(context).getInt(EXECUTE_TIMES, 0);
    }

    static void setExecuteTimes(Context context, int executeTimes) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(EXECUTE_TIMES, executeTimes);
        editor.apply();
    }

    static int getNotNowTimes(Context context) {
        return getPrefs(context).getInt(NOT_NOW_TIMES, 0);
    }

    static void setNotNowTimes(Context context, int times) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(NOT_NOW_TIMES, times);
        editor.apply();
    }

    static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
