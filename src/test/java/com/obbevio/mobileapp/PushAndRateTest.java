/*
 * Checks push notifications and the rate prompt. A message built as a Bundle is handed to
 * WalletFirebaseMessagingService, and the single posted notification is read back through the
 * notification manager's shadow. A new token is read through the page's mdiLocal JavaScript
 * interface. The rate dialog is driven by launching MainActivity a given number of times and
 * finding the showing dialog with a Not now button. Each test first resets app state through
 * AppState and gets the server.
 */
package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbevio.mobileapp.feature.pushnotification.WalletFirebaseMessagingService;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Server;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import md.classic.at.blackville.R;

@RunWith(RobolectricTestRunner.class)
public class PushAndRateTest {

    @Before
    public void newProcess() {
        AppState.newProcess();
        Server.get();
    }

    /**
     * Builds the message with gcm.notification keys, which RemoteMessage reads as its notification
     * part; a null title leaves the title key out. Existing notifications are cancelled first so
     * exactly one must appear, and that one is returned.
     */
    private static Notification deliver(String title, String body) {
        Bundle message = new Bundle();
        // The same sender string the token test expects in the app's seitc.fcm.sender.id metadata.
        message.putString("from", "104857600042");
        if (title != null) {
            message.putString("gcm.notification.title", title);
        }
        message.putString("gcm.notification.body", body);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Robolectric.buildService(WalletFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapOpensTheApp() throws Exception {
        Notification shown = deliver("Deposit received", "Your cheque was deposited.");
        assertEquals("Deposit received", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cheque was deposited.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content PendingIntent must target MainActivity with
        // CLEAR_TOP set.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Thread.sleep(2); // another millisecond, so another notification id
        Notification other = deliver(null, "Hello");
        assertEquals("a message without a title takes the app's name", "Demo Banking App",
                other.extras.getString(Notification.EXTRA_TITLE));
        shown.contentIntent.send();
        other.contentIntent.send(); // a tap on each opens the app
    }

    @Test
    public void newTokenReachesThePageWhileNotificationsAreAllowed() throws Exception {
        // The token arrives before any activity exists, so it must be kept and then handed out by
        // the bridge of the activity made afterwards.
        Robolectric.buildService(WalletFirebaseMessagingService.class).create().get().onNewToken("token-42");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object js = shadowOf((WebView) activity.primaryWebView.getView()).getJavascriptInterface("mdiLocal");
        // The interface object's class is not visible here, so its method is found and called by
        // reflection.
        Method token = js.getClass().getMethod("getPushNotificationToken");
        assertEquals("token-42", token.invoke(js));
        assertEquals("104857600042", activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString("seitc.fcm.sender.id"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications turned off the same call returns null, so the token is only handed
        // over while they are allowed.
        shadowOf(manager).setNotificationsEnabled(false);
        assertNull(token.invoke(js));
    }

    /**
     * Launches MainActivity the given number of times, destroying every launch but the last so one
     * screen stays open. Returns the showing dialog with a Not now button, or null. Recorded
     * dialogs are reset first, so a prompt from an earlier call is not counted.
     */
    private static Dialog launchTimes(int times) {
        ShadowDialog.reset();
        for (int i = 0; i < times; i++) {
            ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
            if (i < times - 1) {
                launch.pause().stop().destroy(); // closed before the next launch
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_not_now) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void ratePromptShowsOnTheThirdLaunchAndTwoNotNowsStopIt() {
        // Two launches show no prompt; one more is the third overall, because the launch count
        // carries across calls, and it shows the prompt.
        assertNull(launchTimes(2));
        Dialog prompt = launchTimes(1);
        // The dialog's context wraps the last launched activity, which must still be alive.
        assertFalse("shown on the open launch", ((android.app.Activity) ((android.content.ContextWrapper) prompt.getContext()).getBaseContext()).isDestroyed());
        assertEquals("Enjoying the app?", ((TextView) prompt.findViewById(R.id.user_rate_title)).getText().toString());
        prompt.findViewById(R.id.btn_not_now).performClick();
        assertFalse(prompt.isShowing());

        // After one Not now, three more launches bring the prompt back, and a second Not now ends
        // it for good.
        Dialog again = launchTimes(3);
        again.findViewById(R.id.btn_not_now).performClick();
        assertNull("stopped after the second Not now", launchTimes(3));
    }

    @Test
    public void rateItOpensTheStoreListingAndEndsThePrompt() {
        Dialog prompt = launchTimes(3);
        prompt.findViewById(R.id.btn_rate_it).performClick();
        // Started activities are drained until the VIEW intent for the store listing, skipping
        // others queued before it.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("https://play.google.com/store/apps/details?id=md.classic.at.blackville", store.getDataString());
        // After Rate it, three more launches show no prompt.
        assertNull(launchTimes(3));
    }
}
