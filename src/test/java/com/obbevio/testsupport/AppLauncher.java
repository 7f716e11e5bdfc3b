/*
 * Runs the app once and prints a report instead of asserting. After starting the server and
 * MainActivity, it waits until the AccountSummary page is in PageCache. It then lists each child
 * of mdiFrameLayout with its visibility, last URL and whether mdiLocal is registered. It also
 * prints which features are preloaded, any dialog still showing, and every request the server
 * recorded.
 */
package com.obbevio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.mobileapp.MdiAndroidApplication;
import com.obbevio.mobileapp.cache.PageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric (scripts/start.sh): starts the bank server stand-in, launches
 * MdiAndroidApplication and MainActivity, and prints what the app shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Server.get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only AccountSummary is awaited explicitly; the fixed sleep and a waitFor whose condition
        // is already true come before the report is read.
        Server.waitFor(() -> PageCache.getInstance().getPage("AccountSummary") != null);
        Thread.sleep(500);
        Server.waitFor(() -> true);

        System.out.println("== The app ==");
        System.out.println("Application: " + MdiAndroidApplication.getInstance().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        ViewGroup frame = activity.findViewById(md.classic.at.blackville.R.id.mdiFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // Every child is cast to WebView, so the frame must hold only web views for the loop
            // to finish.
            ShadowWebView web = shadowOf((WebView) child);
            System.out.println("Webview " + i + ": " + (child.getVisibility() == View.VISIBLE ? "shown " : "hidden")
                    + " url=" + web.getLastLoadedUrl()
                    + (web.getJavascriptInterface("mdiLocal") != null ? " (JS interfaces mdiLocal, mdiBridge, mdiCallback)" : ""));
        }
        for (String feature : new String[] {"AccountSummary", "Payments", "TransferMoney", "Interac"}) {
            System.out.println("Preloaded " + feature + ": " + (PageCache.getInstance().getPage(feature) != null));
        }
        // Only a dialog still showing is printed, with its title and message from the AlertDialog
        // shadow.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((android.app.AlertDialog) dialog);
            System.out.println("Dialog: [" + shown.getTitle() + "] " + shown.getMessage());
        }
        System.out.println("Server saw:");
        Server.get().requests().forEach(r -> System.out.println("  " + r));
    }
}
