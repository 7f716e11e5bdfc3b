/*
 * Decides when to ask the user to rate the app and shows the dialog that does so. The counters
 * live in AppRatePrefs: callers bump the launch count with incrementExecuteTimes and call
 * showIfNeeded, which shows the dialog once the count reaches expectedRateTimes and rating is not
 * yet marked complete. "Rate it" marks it complete and opens the store page. "Not now" resets the
 * count and marks it complete after expectedNotNowTimes refusals. The setters return this for
 * chaining and change the single shared instance.
 */
package com.obbevio.mobileapp.rate;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obbevio.plugins.urlutil.Logger;

import java.util.List;

import md.classic.at.blackville.R;

public class AppRate {

    private static AppRate instance;

    private Context context;
    /**
     * Defaults: the dialog needs 3 counted runs, and rating stops after 2 refusals.
     */
    private int expectedRateTimes = 3;
    private int expectedNotNowTimes = 2;
    private String title = "";
    private String message = "";

    private AppRate(Context context) {
        this.context = context;
    }

    /**
     * Each call's context replaces the last one, so the dialog shows on the newest activity. The
     * setters change this one shared instance.
     */
    public static AppRate getInstance(Context context) {
        if (instance == null) {
            instance = new AppRate(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    private void showRateDialog(final Context context) {
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        final Dialog dialog = new Dialog(context, R.style.RateDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.user_rate_dialog);

        TextView dialogTitle = dialog.findViewById(R.id.user_rate_title);
        dialogTitle.setText(title);

        TextView dialogMessage = dialog.findViewById(R.id.user_rate_message);
        dialogMessage.setText(message);

        Button rateIt = dialog.findViewById(R.id.btn_rate_it);
        rateIt.setAllCaps(false);
        rateIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rating is marked complete before the store is opened, so the dialog never
                // returns even if the launch fails.
                AppRatePrefs.setCompleted(context, true);
                // The ".prevcomptest" suffix is removed so the link points at the package name
                // without it.
                String packageName = context.getPackageName().replace(".prevcomptest", "");
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The intent is pinned to the Play Store app only when it is installed; otherwise
                // any handler of the URL may open it.
                if (isAppInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Market (Google play) app seems not installed.
                    // Let's try to open a webbrowser.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                dialog.dismiss();
            }
        });

        Button notNow = dialog.findViewById(R.id.btn_not_now);
        notNow.setAllCaps(false);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the run count means another expectedRateTimes runs must pass before
                // the next prompt. With the defaults: the 3rd run shows the dialog; "Not now" sets
                // runs to 0 and refusals to 1; the dialog shows again 3 runs later; a second "Not
                // now" makes refusals 2, which reaches 2 and ends prompting.
                AppRatePrefs.setExecuteTimes(AppRate.this.context, 0);
                int notNowTimes = AppRatePrefs.getNotNowTimes(AppRate.this.context);
                AppRatePrefs.setNotNowTimes(AppRate.this.context, notNowTimes + 1);

                if (AppRatePrefs.getNotNowTimes(AppRate.this.context) >= expectedNotNowTimes) {
                    AppRatePrefs.setCompleted(context, true);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Scans every installed application for an exact package-name match.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean found = false;

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean shouldShowRateDialog() {
        // Completion always wins; past that point the run count alone decides.
        return !AppRatePrefs.isCompleted(context) && hasReachedExpectedTimes();
    }

    private boolean hasReachedExpectedTimes() {
        return AppRatePrefs.getExecuteTimes(context) >= expectedRateTimes;
    }

    public AppRate setExpectedRateTimes(int times) {
        expectedRateTimes = times;
        return this;
    }

    public AppRate setTitle(String title) {
        this.title = title;
        return this;
    }

    public void incrementExecuteTimes() {
        // A read-then-write of the stored count; there is no upper limit.
        AppRatePrefs.setExecuteTimes(context, AppRatePrefs.getExecuteTimes(context) + 1);
    }

    public AppRate setExpectedNotNowTimes(int times) {
        expectedNotNowTimes = times;
        return this;
    }

    public AppRate setMessage(String message) {
        this.message = message;
        return this;
    }


    /**
     * The current counters are logged before the check, whether or not the dialog is then shown.
     */
    public void showIfNeeded() {
        Logger.logInfoTagged("App Rate", "App rate is completed: " + AppRatePrefs.isCompleted(context));
        Logger.logInfoTagged("App Rate", "App rate paid times/expect times: " + AppRatePrefs.getExecuteTimes(context) + "/" + expectedRateTimes);
        Logger.logInfoTagged("App Rate", "App rate not now times/expect times : " + AppRatePrefs.getNotNowTimes(context) + "/" + expectedNotNowTimes);

        if (this.shouldShowRateDialog()) {
            showRateDialog(context);
        }
    }
}
