/*
 * Opens the remote deposit capture flow from the main activity. showCamera runs only when
 * EnvironmentData reports the feature enabled: it clears held images and resets both capture
 * states. If the device reports a camera, it hands the given feature description, such as the one
 * buildFeatureConfig builds, to MainActivity.changeToServer. Otherwise it shows a blocking alert
 * whose button returns home. The Activity passed in must be a MainActivity, since each path casts
 * it.
 */
package com.obbevio.mobileapp.deposit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.feature.deposit.model.CaptureStatus;
import com.obbevio.plugins.feature.deposit.model.ImageHolder;
import com.obbevio.plugins.urlutil.Logger;

import org.json.JSONObject;

public class RemoteDepositManager {

    private String logTag = "RemoteDeposit";

    /**
     * Both states start at NotStarted and go back to it in resetStates, which changes them under
     * the object's lock.
     */
    private CaptureStatus cameraState = CaptureStatus.NotStarted;
    private CaptureStatus depositState = CaptureStatus.NotStarted;

    /**
     * Builds a descriptor with the server path, feature key, icon and labels, with authenticate
     * set to true. A JSONException is printed, and the object is returned with whatever keys were
     * set before the failure.
     */
    public static JSONObject buildFeatureConfig() {
        JSONObject feature = new JSONObject();
        try {
            feature.put("featurePathType", 4);
            feature.put("serverPath", "/OnlineBanking/Deposit");
            feature.put("feature", "Deposit");
            feature.put("icon", "iconAlt-navDeposit");
            feature.put("iconLabel", "Deposit");
            feature.put("label", "Deposit");
            feature.put("authenticate", true);
            feature.put("path", "deposit");
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return feature;
    }

    //Clears any images still held by the image holder.
    private void cleanUpImages() {
        Logger.logDebugTagged(this.getClass().getSimpleName(), "Cleaning up images......");
        
        ImageHolder imageHolder = ImageHolder.getInstance();
        if ( imageHolder != null) {
            imageHolder.clear();
        }

    }

    //Reset the states before opening the camera
    synchronized private void resetStates() {
        cameraState = CaptureStatus.NotStarted;
        depositState = CaptureStatus.NotStarted;
    }

    /**
     * The dialog cannot be dismissed with back or by tapping outside; its only button dismisses it
     * and calls changeToHome, which takes the user out of the deposit flow.
     */
    public AlertDialog buildAlertDialog(final Activity activity , String message, String title, String buttonText) {
        Logger.logInfo("Showing Camera Alert Dialog. "+message);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(buttonText,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        ((MainActivity)activity).changeToHome(null);
                    }
                });

        alertDialogBuilder.setCancelable(false);

        return alertDialogBuilder.create();
    }

    public void showCamera(Activity activity, JSONObject featureConfig) {
        // With the feature off, only a log line is written and nothing else happens.
        if ( EnvironmentData.getInstance().isCuEnabled() )  {
            cleanUpImages();
            resetStates();
            //Check if the device supports camera.
            if (isCameraAvailable(activity)) {
                Logger.logInfoTagged(logTag, "Show remote deposit camera");

                // Any exception from the cast or from changeToServer is printed and swallowed.
                try {
                    ((MainActivity)activity).changeToServer(featureConfig);
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }

            } else {
                Logger.logInfoTagged(logTag, "Can not show camera");
                // The message, title and button label come from ResourceManager under the
                // Deposit.NotSupportedDevice keys.
                AlertDialog alertDialog = buildAlertDialog(activity,ResourceManager.getInstance().getString("Deposit.NotSupportedDevice.Message"),ResourceManager.getInstance().getString("Deposit.NotSupportedDevice.Title"),ResourceManager.getInstance().getString("Deposit.NotSupportedDevice.Labels"));
                // show it
                ((MainActivity)activity).showDialog(alertDialog);
            }
            
        } else  {
            Logger.logInfoTagged(logTag, "Camera not enabled");
        }
    }

    /*
     Checking whether device Camera is available or not
    */
    public boolean isCameraAvailable(Activity activity) {
        // Check the camera exists or not
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
            // front camera counts as unavailable here.
            return true;
        }
        else {
            return false;
        }
    }
}
