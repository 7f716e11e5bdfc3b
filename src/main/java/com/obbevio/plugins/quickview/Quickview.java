/*
 * Cordova plugin that keeps the Quickview token info in encrypted preferences and hands it back to
 * the web app. persistTokenInfo parses the JSON string only to log it, then stores the raw string.
 * It then calls MDI.persistQuickviewTokenInfo in the page with the string quoted.
 * getQuickViewTokenInfo returns the stored string, or null when nothing is stored or reading
 * fails.
 */
package com.obbevio.plugins.quickview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.urlutil.EncryptedPrefs;
import com.obbevio.plugins.urlutil.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This plugin stores the Quickview token info and hands it back to the web app.
 *
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class Quickview extends CordovaPlugin
{

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        final Activity context = this.cordova.getActivity();
        // Stays false for an unknown action and after any exception, each of which also sends an
        // error.
        boolean result = false;
        try
        {
            if ("persistTokenInfo".equals(action))
            {
                persistTokenInfo(context, data.optString(0));
                // No result is sent for this action on success; only an exception reaching the
                // catch below answers the callback.
                result = true;
            }
            else if ("getQuickViewTokenInfo".equals(action))
            {
                sendQuickViewToken(context, callbackContext);
                result = true;
            }
            else
            {
                callbackContext.error("Invalid action");
            }
        }
        catch (Exception e)
        {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
        }

        return result;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) cordova.getActivity();
    }

    private void persistTokenInfo(Context context, String tokenInfo) {
        Logger.logInfoTagged("Quickview", "persistTokenInfo()");
        try {
            // Input that is not a JSON object fails the cast, and that ClassCastException reaches
            // execute's catch. A JSONException skips storing and the page call, and is only
            // printed.
            logTokenInfo((JSONObject) new JSONTokener(tokenInfo).nextValue());
            EncryptedPrefs.putString(context, "quickViewToken", tokenInfo);
            final MainActivity mainActivity = getMainActivity();
            // The page call is posted to the UI thread, since execute is not run there.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // JSONObject.quote turns the token into a string literal, so quotes inside
                        // it cannot end the script early.
                        mainActivity.runJavascript("javascript: ( function () { MDI.persistQuickviewTokenInfo(" + JSONObject.quote(tokenInfo) + ") } ) ()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendQuickViewToken(Context context, CallbackContext callbackContext) {
        String token = null;
        try {
            token = EncryptedPrefs.getString(context, "quickViewToken", null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null still goes out with status OK, so the web app must read null as "none stored".
        PluginResult result = new PluginResult(PluginResult.Status.OK, token);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Logs the token info fields for debugging; the login key and token values are not written out.
     *
     * @param tokenInfo
     */
    protected void logTokenInfo(JSONObject tokenInfo) {
        try {
            Logger.logInfoTagged("Quickview", "Memberships: " + tokenInfo.getString("memberships"));
            // The login key and token are read only so that a missing key falls into the catch;
            // their values are never logged.
            tokenInfo.getString("loginKey");
            Logger.logInfoTagged("Quickview", "Login Key: <hidden>");
            tokenInfo.getString("token");
            Logger.logInfoTagged("Quickview", "Quickview Offline Token: <hidden>");
        } catch (JSONException e) {
            Logger.logInfoTagged("Quickview", "Could not debug tokenInfo. ");
        }
    }
}
