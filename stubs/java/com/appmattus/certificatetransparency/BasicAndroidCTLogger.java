// Stand-in for the certificate transparency library's BasicAndroidCTLogger: logs in debug mode.
package com.appmattus.certificatetransparency;

import android.util.Log;

public class BasicAndroidCTLogger {
    private final boolean isDebugMode;

    public BasicAndroidCTLogger(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    /**
     * Takes the result as a String, where the library passes a VerificationResult.
     */
    public void log(String host, String result) {
        if (isDebugMode) {
            Log.i("CertificateTransparency", host + " " + result);
        }
    }
}
