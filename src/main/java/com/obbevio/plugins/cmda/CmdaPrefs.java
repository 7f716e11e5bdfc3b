/*
 * Static helpers that read, write, remove and clear keys in one private SharedPreferences file
 * named by prefsName. Every accessor opens that same file (removeKey opens it directly instead of
 * through getPrefs), and each write uses commit, so it finishes synchronously before the method
 * returns.
 */
package com.obbevio.plugins.cmda;

import android.content.Context;
import android.content.SharedPreferences;

public class CmdaPrefs {

    public static String prefsName = "com.obbevio.plugins.cmda";
    public static String cardHashMapPrefsName = "com.obbevio.plugins.cmda.cardHashMap";
    public static String defaultPaymentCardId = "default_payment_card_id";
    public static String defaultPaymentCardMaskedDpan = "default_payment_card_maskedDpan";

    public static String getStringValue(Context context, String key) {

        // A missing key yields the empty string, so a caller cannot tell an absent key from a
        // stored empty value.
        return getPrefs(context).getString(key, "");
    }

    public static void clearPrefs(Context context) {
        // Removes every key in the prefsName file in one edit; commit blocks until the file is
        // written.
        getPrefs(context).edit().clear().commit();
    }



    public static boolean getBooleanValue(Context context, String key, boolean defValue) {

        return getPrefs(context).getBoolean(key, defValue);
    }


    private static SharedPreferences getPrefs(Context context) {

        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void putBooleanValue(Context context, String key, boolean value) {

        getPrefs(context).edit().putBoolean(key, value).commit();
    }
}
