/*
 * Cordova plugin that reads a device id once, when the plugin is initialized, and keeps it in a
 * static field. It hands that id to JavaScript when the getDeviceInfo action is called. initialize
 * must run before execute, because execute only reads the cached value and never looks the id up
 * again.
 */
package com.obbevio.plugins.c1device;

import android.annotation.TargetApi;
import android.os.Build;

import com.obbevio.plugins.urlutil.DeviceIdProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class C1Device extends CordovaPlugin {

    /**
     * The unique device id
     */
    public static String deviceUuid;


    /**
     * get the Device Id
     * @return the unique device id
     */
    public String getDeviceId() {
        return DeviceIdProvider.getDeviceId(cordova.getActivity());
    }

    /**
     * Executes the request.
     *
     * @param action           The action to execute.
     * @param args             JSONArry of arguments for the plugin.
     * @param callbackContext  The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getDeviceInfo".equals(action)) {
            JSONObject r = new JSONObject();
            // The value comes from the static cache. If initialize has not run, it is null, and
            // JSONObject.put with a null value removes the key instead of storing it.
            r.put("uuid", deviceUuid);
            callbackContext.success(r);
            return true;
        }

        // Unknown actions return false without calling the callback.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webview) {
        super.initialize(cordova, webview);
        // This runs after super.initialize so that the cordova field is already set, because
        // getDeviceId reads cordova.getActivity().
        deviceUuid = getDeviceId();
    }
}
