package com.obbevio.mobileapp.session;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks if play services is available and if not, shows a dialog saying as much
 */
public class PlayServicesChecker {
    /**
     * Checks if play services is available and if so does nothing, otherwise it shows an error dialog
     * when the error can be resolved by the user
     *
     * @return true if play services is available, false otherwise
     */
    public boolean isPlayServicesAvailable(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // A result of 0 is ConnectionResult.SUCCESS.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        //0 means play services is available
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // 1972 is the request code the dialog reports back in the activity result.
                apiAvailability.getErrorDialog(activity, resultCode, 1972).show();
            }
            // The method returns false even when a resolution dialog was shown.
            return false;
        }

        return true;
    }
}
