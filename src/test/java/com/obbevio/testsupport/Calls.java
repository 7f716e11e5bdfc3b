/*
 * Runs one action of a Cordova plugin the way the plugin manager would. It records every result
 * the plugin sends, so a test can check both the value execute returned and each callback in
 * order. Results are only collected here and are never passed on to the web view.
 */
package com.obbevio.testsupport;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin call as Cordova's PluginManager makes it, keeping the results the plugin sends back.
 */
public class Calls extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();
    public boolean returned;

    private Calls(CordovaWebView webView) {
        super("test-callback", webView);
    }

    public static Calls exec(CordovaWebView webView, String service, String action, String args) throws JSONException {
        Calls calls = new Calls(webView);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        calls.returned = plugin.execute(action, new JSONArray(args), calls);
        return calls;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    public PluginResult last() {
        // Throws IndexOutOfBoundsException when the plugin has sent no result yet.
        return results.get(results.size() - 1);
    }
}
