package com.obbevio.mobileapp.session;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obbevio.plugins.urlutil.Logger;

/**
 * Class that helps us to get permission from the device for certain
 * functionalities
 */
public abstract class PermissionUtil {

    public static String TAG = "PermissionUtil";

    /**
     * Known permissions map to request code 1 or 2. Code 0 marks an unexpected permission and is
     * never used for a request.
     */
    private static int permissionRequestCode(String permission) {
        int requestCode;
        if (permission == Manifest.permission.READ_PHONE_STATE) {
            requestCode = 1;
        } else if (permission == Manifest.permission.CAMERA) {
            requestCode = 2;
        } else {
            requestCode = 0;
            Logger.logWarning("We did not expect to request this permission: " + permission);
        }
        return requestCode;
    }

    /**
     * Request permission for a particular permission.
     *
     * @param activity activity that will be making the permission request
     * @param permissions permissions to be requested
     * @param permission permission used to choose the request code
     */
    public static void requestPermission(final Activity activity, final String[] permissions, final String permission) {
        Logger.logInfoTagged(TAG, "Permission has NOT been granted. Requesting permission.");
        // permission only selects the request code; the permissions array is what actually gets
        // requested.
        int permissionRequestCode = permissionRequestCode(permission);

        if (permissionRequestCode == 0) {
            Logger.logInfoTagged(TAG, "We can not request this unknown permission: " + permission + ", " + permissionRequestCode);
            return;
        }

        // The request is asynchronous. The outcome arrives in the activity's permission-result
        // callback with this request code.
        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
    }

    /**
     * Checks to see if permission has been granted already.
     *
     * @param context - The context used for the permission check.
     * @param permission - The permission that will be checked.
     * @return true if the permission is granted, false otherwise
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED.
        int result = ContextCompat.checkSelfPermission(context,
                permission);

        if (result == PackageManager.PERMISSION_GRANTED) {
            Logger.logInfo("===============================================================================");
            Logger.logInfo("         PERMISSION GRANTED TO: " + permission);
            Logger.logInfo("===============================================================================");
            return true;
        }
        Logger.logWarning("===============================================================================");
        Logger.logWarning("         PERMISSION NOT GRANTED TO: " + permission);
        Logger.logWarning("===============================================================================");
        return false;
    }
}
