/*
 * Cordova plugin that turns a JavaScript request carrying coordinates into a Google Maps
 * directions launch once the user confirms an ActionDialog. execute dispatches
 * openDirectionsToCoords, which moves to the UI thread to show the dialog. The dialog's positive
 * action reads lat and lon from the first array element's location object and formats them as
 * "lat,lon". It then hands that string to launchMaps, which builds a view intent aimed directly at
 * the Maps app.
 */
package com.obbevio.plugins.c1navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obbevio.mobileapp.ActionDialog;
import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class FBANavigation extends CordovaPlugin {

    /* Helpers ----------------------------------------------------------------------------------------- */
    private MainActivity getMainActivity() {
        return (MainActivity) cordova.getActivity();
    }

    /* Action Methods ---------------------------------------------------------------------------------- */
    public void launchMaps(String latlng) {
        Logger.logDebugTagged("FBANavigation", "Launching maps with " + latlng);

        Activity mainActivity = getMainActivity();
        String link = String.format("https://maps.google.com/maps?f=d&daddr=%s", latlng);

        Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Setting the class name pins the intent to the Maps app rather than letting any browser
        // handle the link.
        googleMapsIntent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");

        // resolveActivity returns null when that component is not installed; then nothing is
        // started, which avoids ActivityNotFoundException.
        if (googleMapsIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(googleMapsIntent);
        }
    }

    public void openDirectionsToCoords(final JSONArray coords) {
        // The dialog is built on the UI thread because Cordova calls execute off the main thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionDialog dialog = new ActionDialog(cordova.getActivity());
                dialog.setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logInfoTagged("FBANavigation", "openDirections() " + String.valueOf(coords));

                        try {
                            // Expects coords shaped like [{location:{lat:..,lon:..}}]. A missing
                            // key or an empty array throws, which is only logged, so Maps is not
                            // opened and JavaScript is not told.
                            JSONObject obj = coords.getJSONObject(0).getJSONObject("location");
                            String latlng = String.format("%s,%s", obj.get("lat"), obj.get("lon"));
                            launchMaps(latlng);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logErrorTagged("FBANavigation", "openDirectionsToAddress failed: " + e.getMessage());
                        }
                    }
                }).show();
            }
        });
    }

    public void openDirectionsToAddress(JSONArray address) {
        Logger.logInfoTagged("FBANavigation", "openDirections() " + address);
        throw new UnsupportedOperationException("Not implemented");
    }

    /* Plugin Core-------------------------------------------------------------------------------------- */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            Logger.logInfoTagged("FBANavigation", "FBANavigation " + action);

            if ("openDirectionsToCoords".equals(action)) {
                openDirectionsToCoords(args);
                // Returns true at once; the dialog and launch happen later on the UI thread, and
                // no callback result is ever sent.
                return true;
            }

            else if ("openDirectionsToAddress".equals(action)) {
                openDirectionsToAddress(args);
                return true;
            }

            callbackContext.error("ACTION_INVALID_ACTION");
            callbackContext.error("{ message: 'No valid Action Method was called.' ");
            return false;
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
