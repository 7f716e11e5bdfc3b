/*
 * Holds key names and process-wide static flags for a payment session, and stores a login token.
 * saveLoginToken takes loginKey from the first object of a JSON array and writes it to
 * EncryptedPrefs under loginTokenKey, where getLoginToken reads it back. clearSessionData empties
 * only the CmdaPrefs file, which is a different store from the encrypted one, so the login token
 * survives it.
 */
package com.obbevio.plugins.cmda;

import android.content.Context;

import com.obbevio.plugins.urlutil.EncryptedPrefs;
import com.obbevio.plugins.urlutil.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionPrefs {


    public static String passcodeAlwaysRequired = "passcode_always_required";
    public static String paymentAlwaysOn = "payment_always_on";
    public static String defaultCardHash = "default_card_hash";
    public static String isPasscodeSet = "is_passcode_set";
    public static String isPaymentOptionsSet = "is_payment_options_set";
    public static String passcodeAttempts = "passcode_attempts";
    public static String shouldDisplayMobilePayTutorial = "should_display_mobilepay_tutorial";
    public static String isMobilePayIconLaunch = "is_mobile_pay_icon_launch";
    public static String isTapAndPayLaunch = "is_tap_and_pay_launch";
    public static String cmdaActivationUserId = "cmda_activation_user_id";
    public static String cmdaActivationCode = "cmda_activation_code";
    public static String cmdaActivationCardHash = "cmda_activation_card_hash";
    public static String cmdaActivationMaskedDpan = "cmda_activation_masked_dpan";
    /**
     * These static flags are shared by every caller in the process and start at these values on
     * each class load; nothing here writes them to storage.
     */
    public static boolean isPasscodeLocked = false;
    public static boolean isSessionActive = true;
    public static boolean isOpenUrlEnabled = false;
    public static boolean isPaymentProcessing = false;
    public static int maxPasscodeAttempts = 3;
    public static boolean isAutoLoginEnabled = true;
    public static String loginTokenKey = "loginToken";


    public static void clearSessionData(Context context) {
        CmdaPrefs.clearPrefs(context);
    }

    public static void saveLoginToken(Context context, JSONArray payload) {
        String loginToken = "";

        try {
            // getJSONObject throws when the array is empty or index 0 is not an object, which
            // prints and returns without saving; optString gives "" for a missing loginKey, which
            // falls to the error branch below.
            JSONObject obj = payload.getJSONObject(0);
            loginToken = obj.optString("loginKey");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (!loginToken.isEmpty()) {
            try {
                // A security or IO failure is printed and swallowed, so the caller gets no signal
                // that the token was not saved.
                EncryptedPrefs.putString(context, loginTokenKey, loginToken);
                Logger.logInfoTagged(SessionPrefs.class.getSimpleName(), "Updated user login details with loginToken");

            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logErrorTagged(SessionPrefs.class.getSimpleName(), "Failed to get loginKey");
        }
    }

    public static String getLoginToken(Context context) {
        String loginToken = "";
        try {
            // Returns "" both when no token is stored and when opening the encrypted store fails.
            loginToken = EncryptedPrefs.getString(context, loginTokenKey, "");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loginToken;
    }
}
