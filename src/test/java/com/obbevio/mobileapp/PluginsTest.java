/*
 * Drives the app's Cordova plugins under Robolectric. Each test calls a plugin action through exec
 * on the primary web view, answers any dialog it opens, and idles the main looper so posted work
 * runs. It then checks the results that Calls collected. start gives each test reset app state,
 * the server behind API and a set-up MainActivity, and clears the start's own dialog so latest()
 * returns only dialogs a test opened. Downloads and server-view loads finish later, so they are
 * awaited with Server.waitFor rather than a single idle, and stored secrets are checked by reading
 * shared preferences as raw text.
 */
package com.obbevio.mobileapp;

import static com.obbevio.testsupport.Calls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;
import com.obbevio.plugins.cmda.SessionPrefs;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CryptoManager;
import com.obbevio.plugins.urlutil.DeviceIdProvider;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Calls;
import com.obbevio.testsupport.Server;

import org.apache.cordova.PluginResult;
import org.robolectric.android.controller.ActivityController;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import md.classic.at.blackville.R;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Base URL the app must report and use; the config, PDF, redirect and deep link assertions are
     * built on it, so it has to match the app's configured host, path and brand.
     */
    private static final String API = "http://127.0.0.1:18080/brand/at_713";
    /**
     * Replaced by checkIntentTwice with an activity launched from a link, so later assertions in
     * that test look at the newest screen.
     */
    private MainActivity activity;
    private CordovaWebView web;

    @Before
    public void start() {
        AppState.newProcess();
        // Server.get runs before the activity is built, so requests made during the start find the
        // server up.
        Server.get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.primaryWebView;
        // The start's upgrade check shows its grace message first, so it cannot come after a test's dialog.
        Server.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Clearing the recorded dialogs here means a later getLatestDialog can only return a
        // dialog the test itself caused.
        ShadowDialog.reset();
    }

    /**
     * Runs queued main-looper work first, so dialogs that were posted rather than shown at once
     * are counted, then returns the newest one for the caller to cast to the type it expects.
     */
    private static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void appPrefsDeviceTransitionAndCommonPlugin() throws Exception {
        // initEnvConfig answers with a JSON object in the result message, whose apiBase and brand
        // are checked against API.
        Calls prefs = exec(web, "AppPrefs", "initEnvConfig", "[]");
        JSONObject config = new JSONObject(prefs.last().getMessage());
        assertEquals(API, config.getString("apiBase"));
        assertEquals("at_713", config.getString("brand"));
        // setHandleOpenURLTrue returns true and leaves EnvironmentData reporting its URLs as
        // ready.
        assertTrue(exec(web, "AppPrefs", "setHandleOpenURLTrue", "[]").returned);
        assertTrue(EnvironmentData.getInstance().isUrlsReady());
        // An unknown action makes execute return false, which Calls records in returned.
        assertFalse(exec(web, "AppPrefs", "other", "[]").returned);

        JSONObject device = new JSONObject(exec(web, "C1Device", "getDeviceInfo", "[]").last().getMessage());
        // The reported uuid is the same id DeviceIdProvider gives and carries the UAV1- prefix.
        assertEquals(DeviceIdProvider.getDeviceId(activity), device.getString("uuid"));
        assertTrue(device.getString("uuid").startsWith("UAV1-"));

        // webReady returns true yet sends no result, so results stays empty.
        Calls ready = exec(web, "FBATransition", "webReady", "[{}]");
        assertTrue(ready.returned);
        assertTrue(ready.results.isEmpty());
        // CommonPlugin is looked up without being called, so it must already be loaded by the time
        // the activity has started.
        assertNotNull("loaded at start", web.getPluginManager().getPlugin("CommonPlugin"));
    }

    @Test
    public void confirmWindowAnswersYesOrNo() throws Exception {
        // A custom yes label goes on the neutral button and pressing it answers true. A show with
        // no labels, pressed on the negative button, answers false.
        Calls yes = exec(web, "ConfirmWindow", "show", "[{\"yesLabel\":\"Transfer\",\"noLabel\":\"Back\"}]");
        AlertDialog dialog = (AlertDialog) latest();
        assertEquals("Transfer", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("true", yes.last().getMessage());

        Calls no = exec(web, "ConfirmWindow", "show", "[{}]");
        click(((AlertDialog) latest()), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("false", no.last().getMessage());
    }

    /**
     * Presses the button, then idles the main looper so the plugin's listener and its result run
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Midnight of today in the default time zone, for example 14:35:10.250 becomes 00:00:00.000 of
     * the same day; it must equal the picker's minimum to the millisecond.
     */
    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void datePickerAnswersThePickedDateOrTheCancel() throws Exception {
        // A future date with a maximum and without allowOldDates: the picker must open on 2099
        // with today's midnight as its minimum.
        Calls picked = exec(web, "DatePickerPlugin", "x", "[{\"mode\":\"date\",\"date\":\"05/20/2099\",\"maximumDate\":\"12/31/2099\"}]");
        DatePickerDialog dialog = (DatePickerDialog) latest();
        assertEquals("old dates are not allowed, so today is the minimum", startOfToday(), dialog.getDatePicker().getMinDate());
        assertEquals(2099, dialog.getDatePicker().getYear());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Calendar answer = Calendar.getInstance();
        // The answer is seconds since the epoch. Wrapping the message in brackets lets JSONArray
        // parse it whether it is quoted or not, and times 1000 gives milliseconds, so 05/20/2099
        // must come back as 20 May 2099 in local time.
        answer.setTimeInMillis(Long.parseLong(new JSONArray("[" + picked.last().getMessage() + "]").getString(0)) * 1000);
        assertEquals(2099, answer.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, answer.get(Calendar.MONTH));
        assertEquals(20, answer.get(Calendar.DAY_OF_MONTH));

        // With allowOldDates, a past minimumDate is kept instead of being raised to today. A
        // cancel answers an ERROR result whose message is the quoted text.
        Calls cancelled = exec(web, "DatePickerPlugin", "x", "[{\"mode\":\"date\",\"allowOldDates\":true,\"minimumDate\":\"01/02/2001\"}]");
        dialog = (DatePickerDialog) latest();
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(dialog.getDatePicker().getMinDate());
        assertEquals("a past minimum stays when old dates are allowed", 2001, min.get(Calendar.YEAR));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.last().getStatus());
        assertEquals("\"User canceled the datePicker.\"", cancelled.last().getMessage());

        // Time mode opens a TimePickerDialog and answers OK; an unknown mode makes execute return
        // false.
        Calls time = exec(web, "DatePickerPlugin", "x", "[{\"mode\":\"time\"}]");
        click(((TimePickerDialog) latest()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PluginResult.Status.OK.ordinal(), time.last().getStatus());
        assertFalse(exec(web, "DatePickerPlugin", "x", "[{\"mode\":\"week\"}]").returned);
    }

    @Test
    public void monthYearPickerAnswersTheFirstDayOfTheMonth() throws Exception {
        // A mid-month date comes back as the first of its month, for example 07/15/2030 gives 1
        // July 2030.
        Calls picked = exec(web, "MonthYearPicker", "x", "[{\"date\":\"07/15/2030\"}]");
        click(((DatePickerDialog) latest()), DialogInterface.BUTTON_POSITIVE);
        Calendar answer = Calendar.getInstance();
        answer.setTimeInMillis(Long.parseLong(new JSONArray("[" + picked.last().getMessage() + "]").getString(0)) * 1000);
        assertEquals(2030, answer.get(Calendar.YEAR));
        assertEquals(Calendar.JULY, answer.get(Calendar.MONTH));
        assertEquals(1, answer.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void pdfViewerDownloadsAndShowsThePdfAndAnswersOnBackOrCloses() throws Exception {
        // show downloads the file from the server, so the page count is polled until the two-page
        // PDF has loaded rather than idled once.
        Calls shown = exec(web, "PDFViewer", "show", "[\"" + API + "/docs/statement.pdf\"]");
        shadowOf(Looper.getMainLooper()).idle();
        PDFView view = activity.findViewById(R.id.pdfView);
        Server.waitFor(() -> view.getPageCount() == 2);
        // The back button answers OK and removes the fragment tagged pdf.
        activity.findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK.ordinal(), shown.last().getStatus());
        assertNull(activity.getFragmentManager().findFragmentByTag("pdf"));

        exec(web, "PDFViewer", "show", "[\"" + API + "/docs/statement.pdf\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("pdf"));
        // close returns true and removes the fragment without any back press.
        assertTrue(exec(web, "PDFViewer", "close", "[]").returned);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("pdf"));

        Calls missing = exec(web, "PDFViewer", "show", "[\"" + API + "/docs/missing.pdf\"]");
        // A missing file fails the download and the error arrives asynchronously, so the test
        // waits for any result before checking it is ERROR.
        Server.waitFor(() -> !missing.results.isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.last().getStatus());
    }

    @Test
    public void aRecreatedPdfViewerShowsItsPdfAgain() throws Exception {
        // A separate controller is built so recreate can be called. screen.get() then returns the
        // new activity, whose fresh PDFView must load the same file again.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        exec(screen.get().primaryWebView, "PDFViewer", "show", "[\"" + API + "/docs/statement.pdf\"]");
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        PDFView again = screen.get().findViewById(R.id.pdfView);
        Server.waitFor(() -> again.getPageCount() == 2);
    }

    @Test
    public void quickviewStoresTheTokenEncryptedAndHandsItToThePage() throws Exception {
        String token = "{\"loginKey\":\"k1\",\"token\":\"secret-token\",\"memberships\":[]}";
        // The token JSON goes in as one string argument; JSONArray.put quotes and escapes it.
        assertTrue(exec(web, "Quickview", "persistTokenInfo", new JSONArray().put(token).toString()).returned);
        shadowOf(Looper.getMainLooper()).idle();
        // Persisting also calls into the page: the last URL loaded into the primary view contains
        // a call to MDI.persistQuickviewTokenInfo.
        assertTrue(shadowOf((WebView) web.getView()).getLastLoadedUrl().contains("MDI.persistQuickviewTokenInfo("));
        // Dumping every stored preference as text and finding no secret-token shows the value is
        // not kept in plain text.
        String stored = activity.getSharedPreferences("com.obbevio.mobileapp.encryptedprefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("secret-token"));
        // Reading back must return the exact token string that was persisted.
        assertEquals(token, new JSONArray("[" + exec(web, "Quickview", "getQuickViewTokenInfo", "[]").last().getMessage() + "]").getString(0));
    }

    @Test
    public void redirectLoadsTheUrlInTheServerViewWithTestEnvironmentParameters() throws Exception {
        // A URL under API loads in the secondary view with lang/en inserted before brand, so
        // .../brand/at_713/OnlineBanking/Accounts becomes
        // .../lang/en/brand/at_713/OnlineBanking/Accounts, and that view is made visible.
        exec(web, "RedirectHandler", "loadUrl", "[\"" + API + "/OnlineBanking/Accounts\"]");
        WebView server = (WebView) activity.secondaryWebView.getView();
        Server.waitFor(() -> shadowOf(server).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:18080/lang/en/brand/at_713/OnlineBanking/Accounts", shadowOf(server).getLastLoadedUrl());
        assertEquals(View.VISIBLE, server.getVisibility());
        // An empty URL makes execute return false.
        assertFalse(exec(web, "RedirectHandler", "loadUrl", "[\"\"]").returned);

        // Reloads the app's mdi properties with IS_TESTENV set to 1 and reinitialises
        // EnvironmentData from them, so the next load takes the test-environment path.
        java.util.Properties props = new java.util.Properties();
        props.load(activity.getResources().openRawResource(R.raw.mdi));
        props.setProperty("IS_TESTENV", "1");
        EnvironmentData.initialize(() -> props);
        exec(web, "RedirectHandler", "loadUrl", "[\"" + API + "/Payments\"]");
        // The wait looks for Payments because the earlier load already left a last URL, so a
        // non-null check would pass at once.
        Server.waitFor(() -> shadowOf(server).getLastLoadedUrl().contains("Payments"));
        Uri loaded = Uri.parse(shadowOf(server).getLastLoadedUrl());
        // In the test environment the loaded URL gains debug=true, the device id and the app
        // version as query parameters.
        assertEquals("true", loaded.getQueryParameter("debug"));
        assertEquals(DeviceIdProvider.getDeviceId(activity), loaded.getQueryParameter("X-DeviceId"));
        assertEquals("1.0.0", loaded.getQueryParameter("X-Version"));
    }

    /**
     * Launches a fresh activity whose intent is the given link and points the fields at it. The
     * first checkIntent must answer ERROR and the second OK. The final idle runs posted
     * main-thread work before the caller inspects the views.
     */
    private void checkIntentTwice(String link) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        web = activity.primaryWebView;
        Calls first = exec(web, "URIScheme", "checkIntent", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), first.last().getStatus());
        Calls second = exec(web, "URIScheme", "checkIntent", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), second.last().getStatus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deepLinksRouteToLoginServerPageSectionOrHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bankapp://eTransferReceive?ref=77")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must resolve a browsable VIEW link with the bankapp scheme to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // eTransferReceive maps to a server page under OnlineBanking/Transfers that keeps the ref
        // query. While signed out, that URL is encoded into the Login page's returnUrl.
        checkIntentTwice("bankapp://eTransferReceive?ref=77");
        WebView server = (WebView) activity.secondaryWebView.getView();
        Server.waitFor(() -> shadowOf(server).getLastLoadedUrl() != null);
        assertEquals("signed out, so the login page comes first", API + "/Login?returnUrl="
                + Uri.encode(API + "/OnlineBanking/Transfers/InteracTransfers/Receive?ref=77"), shadowOf(server).getLastLoadedUrl());

        // With a session started before the launch, the same link loads the server page directly.
        // The session is ended afterwards so the remaining links see a signed-out state.
        com.obbevio.mobileapp.session.SessionManager.getInstance().startSession(activity);
        checkIntentTwice("bankapp://eTransferReceive?ref=78");
        // Looked up again because checkIntentTwice made a new activity with its own secondary
        // view.
        WebView signedIn = (WebView) activity.secondaryWebView.getView();
        Server.waitFor(() -> shadowOf(signedIn).getLastLoadedUrl() != null);
        assertEquals("signed in, so straight to the server page", API + "/OnlineBanking/Transfers/InteracTransfers/Receive?ref=78",
                shadowOf(signedIn).getLastLoadedUrl());
        com.obbevio.mobileapp.session.SessionManager.getInstance().endSession();

        // fulfillMoneyRequest becomes a hash route in the bundled index.html on the primary view,
        // carrying the id.
        checkIntentTwice("bankapp://fulfillMoneyRequest?id=5");
        assertEquals("file:///android_asset/www/index.html#fulfillMoneyRequest/step1?id=5",
                shadowOf((WebView) web.getView()).getLastLoadedUrl());

        // An unknown host leaves the primary view shown and the server view hidden.
        checkIntentTwice("bankapp://somewhereElse");
        assertEquals(View.VISIBLE, web.getView().getVisibility());
        assertEquals(View.GONE, activity.secondaryWebView.getView().getVisibility());

        // Once the link has been answered, another checkIntent on the same activity answers ERROR.
        Calls none = exec(web, "URIScheme", "checkIntent", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.last().getStatus());
    }

    /** Cipher text as the server would send it: Conceal's layout, sealed with the app's key. */
    private String seal(String entity, String text) throws Exception {
        // Reads the AES key that the app keeps base64-encoded in the crypto preferences; it has to
        // exist already, which the probe in the crypto test ensures.
        byte[] key = Base64.decode(activity.getSharedPreferences("crypto", Context.MODE_PRIVATE).getString("cipher_key", null), Base64.DEFAULT);
        // A fresh random 12-byte IV on every call, matching the IV given to GCMParameterSpec.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The two header bytes written at the front of the output, then the entity as UTF-16, are
        // bound in as additional data, so decrypting under another entity fails the tag check.
        cipher.updateAAD(new byte[] {1, 32});
        cipher.updateAAD(entity.getBytes(StandardCharsets.UTF_16));
        // doFinal returns the cipher text with the 128-bit (16-byte) tag appended.
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is 2 header bytes, 12 IV bytes, then cipher text and tag; the 19-byte card text
        // gives 2 + 12 + 35 = 49 bytes.
        byte[] out = new byte[2 + iv.length + sealed.length];
        out[0] = 1;
        out[1] = 32;
        System.arraycopy(iv, 0, out, 2, iv.length);
        // Offset 14 is the 2 header bytes plus the 12-byte IV.
        System.arraycopy(sealed, 0, out, 14, sealed.length);
        return Base64.encodeToString(out, Base64.DEFAULT);
    }

    @Test
    public void phoneStateIsDeclaredAndRequestedWithCodeOne() throws Exception {
        String phone = android.Manifest.permission.READ_PHONE_STATE;
        // The request must go out with request code 1, and the manifest must declare
        // READ_PHONE_STATE.
        com.obbevio.mobileapp.session.PermissionUtil.requestPermission(activity, new String[] {phone}, phone);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] declared = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(java.util.Arrays.asList(declared).contains(phone));
    }

    @Test
    public void cryptoManagerDecryptsWithItsKeyAndForgetsIt() throws Exception {
        CryptoManager crypto = CryptoManager.getInstance(activity);
        try {
            // The 30-byte probe carries seal's header bytes with a zero IV and body, and is not
            // expected to decrypt.
            crypto.decrypt("probe", Base64.encodeToString(new byte[] {1, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Base64.DEFAULT));
        } catch (java.io.IOException e) {
            // the first use makes the key; this probe only needs it to exist
        }
        // A message sealed for card decrypts only under card; other fails because the entity is
        // part of the additional data.
        String message = seal("card", "4500 0000 0000 0001");
        assertEquals("4500 0000 0000 0001", crypto.decrypt("card", message));
        try {
            crypto.decrypt("other", message);
            throw new AssertionError("another entity must not decrypt");
        } catch (java.io.IOException expected) {
        }
        // clearKeys must remove the stored key from the crypto preferences.
        crypto.clearKeys();
        assertNull(activity.getSharedPreferences("crypto", Context.MODE_PRIVATE).getString("cipher_key", null));
    }

    @Test
    public void sessionPrefsKeepsTheLoginTokenEncrypted() throws Exception {
        // saveLoginToken takes an array whose first object carries loginKey. getLoginToken returns
        // that value, and the raw preferences do not show it in plain text.
        SessionPrefs.saveLoginToken(activity, new JSONArray("[{\"loginKey\":\"login-abc\"}]"));
        assertEquals("login-abc", SessionPrefs.getLoginToken(activity));
        assertFalse(activity.getSharedPreferences("com.obbevio.mobileapp.encryptedprefs", Context.MODE_PRIVATE)
                .getAll().toString().contains("login-abc"));
    }

    @Test
    public void failedPageShowsTheErrorPageOrTheErrorDialog() {
        // Error -2 on a server page loads the bundled error.html into the secondary view and makes
        // that view visible.
        activity.onReceivedError(-2, "net::ERR_CONNECTION_REFUSED", API + "/OnlineBanking/Accounts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.secondaryWebView.getView().getVisibility());
        assertEquals("file:///android_asset/www/error.html", shadowOf((WebView) activity.secondaryWebView.getView()).getLastLoadedUrl());

        // When error.html itself fails, with error -6 here, the app shows an Application Error
        // dialog and hides the secondary view.
        activity.onReceivedError(-6, "net::ERR_CONNECTION_REFUSED", "file:///android_asset/www/error.html");
        AlertDialog dialog = (AlertDialog) latest();
        assertEquals("Application Error", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, activity.secondaryWebView.getView().getVisibility());
    }
}
