/*
 * Cordova plugin that takes map actions from JavaScript and forwards showDefaultRegion to the host
 * MainActivity. execute logs each action, dispatches on its name and reports unknown actions
 * through the error callback. It turns any exception during dispatch into an error result.
 */
package com.obbevio.plugins.c1map;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class FBAMap extends CordovaPlugin {

    /* Helpers ----------------------------------------------------------------------------------------- */
    private MainActivity getMainActivity() {
        // The cast assumes the plugin is hosted by MainActivity; any other activity throws
        // ClassCastException, which showDefaultRegion catches.
        return (MainActivity) cordova.getActivity();
    }

    /* Action Methods ---------------------------------------------------------------------------------- */
    public void showDefaultRegion(JSONObject json) {
        Logger.logInfoTagged("MdiApp: FBAMap", "showDefaultRegion() " + json);
        try {
            // Exceptions are printed and swallowed, so the JavaScript caller gets no error when
            // the region change fails.
            getMainActivity().showDefaultRegion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Plugin Core-------------------------------------------------------------------------------------- */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            Logger.logInfoTagged("MdiApp: FBAMap", "FBAMap " + action);

            if ("showDefaultRegion".equals(action)) {
                // optJSONObject returns null when the first argument is missing or is not an
                // object; the value is only logged, so null is accepted.
                showDefaultRegion(args.optJSONObject(0));
                return true;
            }

            else if ("getCurrentLocationOrDefault".equals(action)) {
                return true;
            }

            else if ("isCurrentLocationAvailable".equals(action)) {
                return true;
            }

            else if ("showPlace".equals(action)) {
                return true;
            }

            else if ("showSearchForTextAtCoordAndUserLocation".equals(action)) {
                return true;
            }

            callbackContext.error("ACTION_INVALID_ACTION");
            callbackContext.error("{ message: 'No valid Action Method was called.' ");
            return false;
        } catch (Exception e) {
            // Any exception while dispatching sends its message to the JavaScript error callback
            // and returns false, as for an unknown action.
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
