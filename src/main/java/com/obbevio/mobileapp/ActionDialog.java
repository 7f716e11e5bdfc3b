/*
 * Built fluently: each setter returns this. show's button handler reads action and message when it
 * is pressed, so setter calls made after show still take effect. The dialog is handed to
 * DialogManager before it is shown, so a dismissAll there closes it.
 */
package com.obbevio.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.obbevio.plugins.urlutil.DialogManager;

import md.classic.at.blackville.R;

/**
 * Asks before the app hands the user to another app. The positive button runs the action; without
 * an action the message is a URI (for example "tel:604-555-0100") that the button opens in the dialer.
 */
public class ActionDialog {

    private final Activity activity;
    private Runnable action;
    private String message;

    public ActionDialog(Activity activity) {
        this.activity = activity;
    }

    public ActionDialog setPositiveAction(Runnable action) {
        this.action = action;
        return this;
    }

    public ActionDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public void show() {
        // With no message, the default leave-app text is shown, and the positive button then does
        // nothing unless an action was set.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message != null ? message : activity.getString(R.string.action_dialog_leave_app))
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (action != null) {
                        action.run();
                    } else if (message != null) {
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(message)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }
}
