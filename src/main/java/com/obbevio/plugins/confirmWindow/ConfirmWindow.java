/*
 * Shows a native confirmation dialog for a Cordova call and answers with a boolean. execute logs
 * the options and passes them to showConfirm, which reads the button labels from the first JSON
 * object and builds the dialog on the UI thread. The yes button answers true, while the no button
 * and a cancel answer false, each as one OK result, so the JavaScript side gets no error from
 * these paths. Each dialog is registered with DialogManager before it is shown.
 */
package com.obbevio.plugins.confirmWindow;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.obbevio.plugins.urlutil.DialogManager;
import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows a confirmation dialog and reports the user's choice.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ConfirmWindow extends CordovaPlugin {

    private static final String logTag = "ConfirmWindow";

    /**
     * Returns as soon as the dialog is queued on the UI thread, and the choice arrives later
     * through callbackContext. If the array has no object at index 0, getJSONObject throws
     * JSONException before anything is queued.
     */
    public synchronized boolean showConfirm(JSONArray options,
                                                           final CallbackContext callbackContext) throws JSONException {

        final JSONObject jsonOptions = options.getJSONObject(0);

        // The labels fall back to Ok and Cancel when the keys are missing.
        final String yesLabel = jsonOptions.optString("yesLabel", "Ok");
        final String noLabel = jsonOptions.optString("noLabel", "Cancel");

        final int xOffset = jsonOptions.optInt("xOffset", -1);
        final int yOffset = jsonOptions.optInt("yOffset", -1);
        final int width = jsonOptions.optInt("width", -1);
        final int height = jsonOptions.optInt("height", -1);

        cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cordova.getActivity());
                        // Because the dialog is cancelable, the back key ends it through the
                        // cancel listener below, which still answers false.
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setNeutralButton(yesLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
                            }
                        });
                        dialogBuilder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                            }
                        });
                        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                            }
                        });
                        // The dialog is created and registered here, inside the UI-thread
                        // Runnable, because dialogs must be built on that thread.
                        AlertDialog confirm = dialogBuilder.create();
                        DialogManager.getInstance().addDialog(confirm);
                        confirm.show();
                    }
                }
        );
        // Returning true tells Cordova the call was accepted, and a button or cancel listener
        // sends the real answer.
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray options, CallbackContext callbackContext)
            throws JSONException {
        Logger.logDebugTagged(logTag, "ConfirmWindow called with options: " + options);

        // The action name is not checked, so every action shows the confirmation.
        return showConfirm(options, callbackContext);
    }
}
