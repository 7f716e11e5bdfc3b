/*
 * Cordova plugin that accepts a webReady signal from JavaScript and only logs it with its
 * arguments. Any other action is reported as invalid through the error callback.
 */
package com.obbevio.plugins.c1transition;

import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class FBATransition extends CordovaPlugin {

    public void webReady(JSONArray args) {
        Logger.logInfoTagged("FBATransition", "------------------------------------");
        Logger.logInfoTagged("FBATransition", "   webReady()                       ");
        Logger.logInfoTagged("FBATransition", "------------------------------------");
        Logger.logInfoTagged("FBATransition", "   webReady json: " + args);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            Logger.logInfoTagged("FBATransition", "FBATransition " + action);

            if ("webReady".equals(action)) {
                // No success callback is sent; returning true only marks the action as handled.
                webReady(args);
                return true;
            }

            callbackContext.error("ACTION_INVALID_ACTION");
            callbackContext.error("{ message: 'No valid Action Method was called.' ");
            return false;
        } catch (Exception e) {
            // The exception is caught so its message reaches JavaScript instead of propagating
            // into Cordova.
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
