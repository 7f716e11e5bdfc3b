/*
 * Covers the app's networked and timed jobs: the upgrade check with its dialogs and retry delays,
 * OAuth options, page preloading into PageCache and its queue order, BackgroundTask threading,
 * session heartbeats and idle timeout, server features served from cache or network, warm-up, the
 * OAuth nickname, the hamburger menu rewrite and the appointment calendar. Requests are counted by
 * exact request-line matches in the server's log, comparing against a count taken before each
 * action. setData rewrites server data files and remembers each file's first original bytes;
 * restore ends any session and writes those bytes back after every test.
 */
package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbevio.mobileapp.cache.CacheFeature;
import com.obbevio.mobileapp.cache.PageCache;
import com.obbevio.mobileapp.cache.PreloadManager;
import com.obbevio.mobileapp.session.BackgroundTask;
import com.obbevio.mobileapp.session.OAuthManager;
import com.obbevio.mobileapp.session.SessionManager;
import com.obbevio.testsupport.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import md.classic.at.blackville.R;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Request lines are stored as "METHOD path" and matched with equals, so a path with a query
     * string would not match these constants.
     */
    private static final String API = "http://127.0.0.1:18080/brand/at_713";
    private static final String STATUS = "GET /rest/public/Login/status";
    private static final String UPGRADE = "GET /rest/public/legacyMobileAppUtilities/getForceUpgradeStatus";

    private final java.util.Map<Path, byte[]> changedData = new java.util.HashMap<>();

    /**
     * Counts every exactly equal line in the log; tests take a count before acting and compare the
     * difference rather than assuming the log starts empty.
     */
    private static long count(String request) {
        return Server.get().requests().stream().filter(request::equals).count();
    }

    private static MainActivity start() {
        Server.get();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setData(String name, String content) throws Exception {
        Path file = Server.data().resolve(name);
        // putIfAbsent keeps the bytes from before the first change, so writing the same file twice
        // in one test still restores the original.
        changedData.putIfAbsent(file, Files.readAllBytes(file));
        Files.write(file, content.getBytes());
    }

    private void setUpgrade(String properties) throws Exception {
        setData("upgrade.properties", properties);
    }

    @org.junit.Before
    public void newProcess() {
        com.obbevio.testsupport.AppState.newProcess();
    }

    @After
    public void restore() throws Exception {
        // Ends any session a test opened before the data files are put back.
        SessionManager.getInstance().endSession();
        for (java.util.Map.Entry<Path, byte[]> changed : changedData.entrySet()) {
            Files.write(changed.getKey(), changed.getValue());
        }
    }

    @Test
    public void startShowsTheGraceMessageAndFetchesOAuthOptionsAndPreloadsPages() {
        start();
        Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A new version of the app is available. Please update it soon.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Server.waitFor(() -> PageCache.getInstance().getPage("Payments") != null);
        assertTrue(PageCache.getInstance().getPage("Payments").getContent(), PageCache.getInstance().getPage("Payments").getContent().contains("<h1>Payments</h1>"));
        Server.waitFor(() -> "onlinebanking.example".equals(OAuthManager.getInstance().getDomain()));
        assertTrue(OAuthManager.getInstance().isCertificateTransparencyEnabled());
    }

    @Test
    public void anEmptyCacheVersionCookieStillPreloadsThePages() {
        // Sets the cache-version cookie to an empty value, an edge case that must not stop
        // preloading; the finally block clears all cookies so later tests start without it.
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1:18080/", "MTC_CACHE_VERSION=");
        try {
            start();
            Server.waitFor(() -> PageCache.getInstance().getPage("Payments") != null);
        } finally {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        }
    }

    @Test
    public void aFeatureAlreadyQueuedMovesToTheHeadOfThePreloadQueue() {
        PreloadManager queue = PreloadManager.getInstance();
        // Drains whatever start-up left in the singleton queue; null from dequeueFeature means the
        // queue is empty.
        while (queue.dequeueFeature() != null) { }
        CacheFeature first = CacheFeature.getInstance().newFeature("First", "/First", CacheFeature.CacheMode.PRELOAD);
        CacheFeature second = CacheFeature.getInstance().newFeature("Second", "/Second", CacheFeature.CacheMode.PRELOAD);
        queue.enqueueLast(first);
        queue.enqueueLast(second);
        // Enqueuing an already queued feature at the head moves it instead of adding a copy: the
        // dequeues yield second, then first, then null.
        queue.enqueueFirst(second);
        assertEquals(second, queue.dequeueFeature());
        assertEquals(first, queue.dequeueFeature());
        assertNull(queue.dequeueFeature());
    }

    @Test
    public void aBackgroundTaskAnswersOnItsCallersLooperAndEndsItsThread() throws Exception {
        android.os.HandlerThread caller = new android.os.HandlerThread("caller");
        caller.start();
        java.util.concurrent.CompletableFuture<String> answer = new java.util.concurrent.CompletableFuture<>();
        // The task is bound to the caller thread's looper; the suffix is added only when
        // onPostExecute runs on that looper, so the expected text proves where the answer arrived.
        new BackgroundTask<String, Void, String>(caller.getLooper()) {
            @Override
            protected String doInBackground(String... names) {
                return "hello " + names[0];
            }

            @Override
            protected void onPostExecute(String result) {
                answer.complete(result + (Looper.myLooper() == caller.getLooper() ? " on the caller's looper" : ""));
            }
        }.execute("ada");
        // get waits at most five seconds, so a task that never posts its result fails instead of
        // hanging.
        assertEquals("hello ada on the caller's looper", answer.get(5, java.util.concurrent.TimeUnit.SECONDS));
        caller.quitSafely();
        // Once the work is done no thread named MdiAsyncTask may remain alive, showing the worker
        // thread ends with its task.
        Server.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "MdiAsyncTask".equals(t.getName())));
    }

    @Test
    public void forcedUpgradeBlocksAndItsButtonClosesTheApp() throws Exception {
        // A minimum version of 2.0 is above the app's 1.0.0, so the check must block with the exit
        // dialog.
        setUpgrade("minimumVersion=2.0\ncurrentVersion=2.0\n");
        MainActivity activity = start();
        Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.force_upgrade_exit_alert), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the button so the finish request has happened before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionShowsNoDialog() throws Exception {
        // The current version equals the app's 1.0.0 and the minimum is below it, so no dialog may
        // appear once the check has answered and half a second has passed.
        setUpgrade("minimumVersion=0.1\ncurrentVersion=1.0.0\n");
        long before = count(UPGRADE);
        start();
        Server.waitFor(() -> count(UPGRADE) > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedUpgradeChecksRetryAfterTenThenTwentySeconds() throws Exception {
        // With no versions in the file each check fails. Traced timing: request one at start,
        // request two 10 s later, none at 20 s, request three at 30 s, so the first retry waits 10
        // s and the second 20 s.
        setUpgrade("# server misconfigured: no versions\n");
        long before = count(UPGRADE);
        start();
        Server.waitFor(() -> count(UPGRADE) == before + 1);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Server.waitFor(() -> count(UPGRADE) == before + 2);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertEquals(before + 2, count(UPGRADE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Server.waitFor(() -> count(UPGRADE) == before + 3);
    }

    /**
     * Sleeps 300 real milliseconds so network threads can finish, then runs the main-looper tasks
     * they posted; the fake clock does not move.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageSessionSendsHeartbeatsAndEndsAfterTwentyIdleMinutes() throws Exception {
        MainActivity activity = start();
        final MdiLocalJavaScriptInterface js = (MdiLocalJavaScriptInterface)
                shadowOf((WebView) activity.primaryWebView.getView()).getJavascriptInterface("mdiLocal");
        long before = count(STATUS);
        // createSession runs on its own thread, as a JavaScript interface call would, and must
        // send one status request as its first heartbeat.
        Thread bridge = new Thread(js::createSession);
        bridge.start();
        bridge.join();
        assertEquals("true", js.getIsAuthenticated());
        Server.waitFor(() -> count(STATUS) == before + 1);

        // A heartbeat asked for right after the first one sends no request, since heartbeats are
        // at least a minute apart.
        SessionManager.getInstance().getSession().sendHeartbeat();
        settle();
        assertEquals("heartbeats are a minute apart", before + 1, count(STATUS));

        // 19 idle minutes keep the session; one more minute reaches 20 and ends it, flips the
        // JavaScript flag to "false" and shows the timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertTrue(activity.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(activity.isLoggedIn());
        assertEquals("false", js.getIsAuthenticated());
        assertEquals(activity.getString(R.string.session_timeout_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverFeatureComesFromFreshCacheElseLoadsWithOAuthHeaders() throws Exception {
        MainActivity activity = start();
        ShadowWebView server = shadowOf((WebView) activity.secondaryWebView.getView());
        // Waits until the AccountSummary page is preloaded, the cached page used for the accounts
        // path.
        Server.waitFor(() -> PageCache.getInstance().getPage("AccountSummary") != null);

        activity.changeToServer(new JSONObject().put("serverPath", "/OnlineBanking/Accounts"));
        // A fresh cached page is handed to the webview as data rather than loaded by URL.
        assertTrue(server.getLastLoadDataWithBaseURL().data.contains("<h1>Accounts</h1>"));

        // Once the cached page has expired, the same feature loads the full URL over the network
        // with an X-Logon-Path header set to that URL.
        PageCache.getInstance().expirePage("AccountSummary");
        activity.changeToServer(new JSONObject().put("serverPath", "/OnlineBanking/Accounts"));
        Server.waitFor(() -> (API + "/OnlineBanking/Accounts").equals(server.getLastLoadedUrl()));
        assertEquals(API + "/OnlineBanking/Accounts", server.getLastAdditionalHttpHeaders().get("X-Logon-Path"));
    }

    @Test
    public void cacheableFeatureIsCachedWhenFirstOpened() throws Exception {
        MainActivity activity = start();
        ShadowWebView server = shadowOf((WebView) activity.secondaryWebView.getView());
        // The first open fetches /Rates and stores it; the second open is served as cached data,
        // so the server sees exactly one GET.
        activity.changeToServer(new JSONObject().put("serverPath", "/Rates"));
        Server.waitFor(() -> PageCache.getInstance().getPage("Rates") != null);

        activity.changeToServer(new JSONObject().put("serverPath", "/Rates"));
        assertTrue(server.getLastLoadDataWithBaseURL().data.contains("<h1>Rates</h1>"));
        assertEquals(1, count("GET /Rates"));
    }

    @Test
    public void appPagesAreWarmedUpBeforeTheyLoad() throws Exception {
        MainActivity activity = start();
        activity.loadUrlWithHeaders(API + "/app/index.html");
        Server.waitFor(() -> (API + "/app/index.html").equals(shadowOf((WebView) activity.secondaryWebView.getView()).getLastLoadedUrl()));
        // The shadow webview makes no request of its own, so this single logged GET is the app's
        // warm-up fetch.
        assertEquals(1, count("GET /app/index.html"));
    }

    @Test
    public void oauthCallbackPageSetsTheNickNameForThePage() throws Exception {
        // Enables OAuth logon through the server's properties file; setData restores the file
        // afterwards.
        setData("properties/MobileAppControl.properties", "OAuthLogon.Enabled=true\nOAuth.Domain=onlinebanking.example\n");
        MainActivity activity = start();
        Server.waitFor(() -> OAuthManager.getInstance().isEnabled());
        WebView server = (WebView) activity.secondaryWebView.getView();
        // Feeds the webview client a page start whose URL carries the OAuth completion flag and a
        // nickname; the nickname is then read back from the page's JavaScript interface.
        shadowOf(server).getWebViewClient().onPageStarted(server, API + "/OnlineBanking/Accounts?oauthCompleted=true&oauthNickName=AdaL", null);
        MdiLocalJavaScriptInterface js = (MdiLocalJavaScriptInterface)
                shadowOf((WebView) activity.primaryWebView.getView()).getJavascriptInterface("mdiLocal");
        assertEquals("AdaL", js.getOAuthNickName());
    }

    @Test
    public void loadedServerPageGetsTheHamburgerMenuRewrite() throws Exception {
        MainActivity activity = start();
        WebView server = (WebView) activity.secondaryWebView.getView();
        settle();
        // Repeats onPageFinished until some script is evaluated, since the rewrite can only be
        // injected once the app has what it needs for the menu.
        Server.waitFor(() -> {
            shadowOf(server).getWebViewClient().onPageFinished(server, API + "/OnlineBanking/Accounts");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(server).getLastEvaluatedJavascript() != null;
        });
        String script = shadowOf(server).getLastEvaluatedJavascript();
        assertTrue(script.contains("MDIServer.changeToSection"));
        assertTrue(script.contains("/OnlineBanking/Payments"));
    }

    @Test
    public void appointmentOpensTheCalendarTitledFromHomePageSetup() throws Exception {
        MainActivity activity = start();
        // The MakeAppointment feature starts CalendarActivity instead of loading the path in the
        // secondary webview.
        activity.changeToServer(new JSONObject().put("feature", "MakeAppointment").put("serverPath", "/Appointments"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        assertEquals(API + "/Appointments", shadowOf((WebView) calendar.findViewById(R.id.my_webview)).getLastLoadedUrl());
        TextView title = calendar.findViewById(R.id.title);
        // The title appears later, once the home page setup supplies it, so the test waits for it
        // rather than reading it at once.
        Server.waitFor(() -> "Book an appointment".equals(title.getText().toString()));
        assertNotNull(title);
    }
}
