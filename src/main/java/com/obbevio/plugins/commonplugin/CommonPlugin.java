/*
 * Cordova plugin whose initialization creates the shared EnvironmentData, loading the built-in
 * defaults if nothing has set it up yet; its execute accepts every action and does nothing.
 */
package com.obbevio.plugins.commonplugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class CommonPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        EnvironmentData.getInstance();
    }
}
