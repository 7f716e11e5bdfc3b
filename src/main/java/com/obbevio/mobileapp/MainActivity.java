/*
 * Starts the app in a fixed order: environment settings from res/raw/mdi.properties, Cordova
 * setup, brand colour, two stacked webviews, then background sync, OAuth options, page preloading
 * and the start page. The navigation methods flip which webview is visible. changeToHome shows the
 * local one. changeToServer, executeLogin and loadUrlWithHeaders end in the server one, drawing on
 * the page cache when a fresh copy exists. Session state lives in SessionManager: each interaction
 * resets its logout timer, onResume logs out after a timeout, and logoutWithFlag clears cookies,
 * cached pages and dialogs together.
 */
package com.obbevio.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obbevio.mobileapp.cache.CacheFeature;
import com.obbevio.mobileapp.cache.CachedPage;
import com.obbevio.mobileapp.cache.PageCache;
import com.obbevio.mobileapp.cache.PreloadManager;
import com.obbevio.mobileapp.deposit.RemoteDepositManager;
import com.obbevio.mobileapp.feature.common.realmdb.service.GenericResultReceiver;
import com.obbevio.mobileapp.feature.common.realmdb.service.SyncIntentService;
import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.rate.AppRate;
import com.obbevio.mobileapp.session.OAuthManager;
import com.obbevio.mobileapp.session.PlayServicesChecker;
import com.obbevio.mobileapp.session.SessionManager;
import com.obbevio.mobileapp.session.UrlWarmer;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.DialogManager;
import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

import md.classic.at.blackville.R;

/**
 * The launcher activity: hosts the local web app in the primary webview and the bank's server
 * pages in the secondary one, and routes the features the pages and plugins ask for.
 */
public class MainActivity extends MdiCordovaActivity {

    public static String TAG = "MdiApp: MainActivity";

    /** The brand colour (ARGB) of the native screens, from the brand setting FBA.Brand.Colour.Primary. */
    public static int brandColor = Color.DKGRAY;
    /** The same colour as "#RRGGBB". */
    public static String brandColourHex = "#444444";
    /**
     * Set in onCreate and false until then, so applyOrientation called earlier locks portrait.
     */
    public static boolean isTablet;

    /**
     * One checker for the activity's life, shared by every loadWebviewsAsync call.
     */
    private final ForceUpgradeChecker upgradeChecker = new ForceUpgradeChecker();

    /**
     * Phones stay in portrait; tablets follow the device.
     */
    public static void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the file cannot be read, props stays empty and every getProperty below returns its
        // default.
        Properties props = new Properties();
        try (InputStream in = getResources().openRawResource(R.raw.mdi)) {
            props.load(in);
        } catch (IOException e) {
            Logger.logErrorWithThrowable(TAG, "Cannot read res/raw/mdi.properties", e);
        }
        // The environment must be loaded before anything reads EnvironmentData. loadProperties
        // does not read the deposit and payments flags, so they are set here from the same setting.
        EnvironmentData environment = EnvironmentData.initialize(() -> props);
        // Any value other than "0" enables the feature: missing gives "0" and false, "1" gives
        // true, and so does "false".
        environment.setCuEnabled(!"0".equals(props.getProperty("CU_ENABLED", "0")));
        environment.setPaymentsEnabled(!"0".equals(props.getProperty("PAYMENTS_ENABLED", "0")));
        super.onCreate(savedInstanceState);
        init();

        ResourceManager.init(getApplicationContext());
        // 600dp is the cut-off: a device whose smallest width is 600dp or more counts as a tablet.
        isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        String colour = ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Primary");
        if (colour != null) {
            // The setting holds the digits without "#", so "0055A4" becomes "#0055A4".
            // Color.parseColor throws IllegalArgumentException on text it cannot read, and a
            // missing setting keeps the grey defaults.
            brandColourHex = "#" + colour;
            brandColor = Color.parseColor(brandColourHex);
        }

        setContentView(R.layout.activity_main);
        FrameLayout frame = findViewById(R.id.mdiFrameLayout);
        // Both webviews share the Cordova interface, plugin entries and preferences, but
        // onCordovaInit is given only the primary's plugin manager.
        primaryWebView = makeWebView();
        primaryWebView.init(cordovaInterface, pluginEntries, preferences);
        secondaryWebView = makeWebView();
        secondaryWebView.init(cordovaInterface, pluginEntries, preferences);
        cordovaInterface.onCordovaInit(primaryWebView.getPluginManager());
        frame.addView(secondaryWebView.getView(), 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each view is inserted at index 0, so the primary ends below the secondary in drawing
        // order; hiding the secondary is what shows the primary.
        frame.addView(primaryWebView.getView(), 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        secondaryWebView.getView().setVisibility(View.GONE);

        WebView local = (WebView) primaryWebView.getView();
        // These three JavaScript names are added only to the local webview; server pages get none
        // of them.
        local.addJavascriptInterface(new MdiLocalJavaScriptInterface(this), "mdiLocal");
        local.addJavascriptInterface(new MainActivityBridge(this), "mdiBridge");
        local.addJavascriptInterface(new NoOpJavascriptCallback(), "mdiCallback");

        // Server pages hand their URL to OAuthManager, which reads the OAuth callback, and get the
        // hamburger menu rewrite once they have loaded.
        final SystemWebView server = (SystemWebView) secondaryWebView.getView();
        server.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) secondaryWebView.getEngine()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The result is not read here; the call is made for what OAuthManager does with
                // the URL.
                OAuthManager.getInstance().isOAuthUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PreloadManager.getInstance().injectHamburgerMenu(view);
            }
        });

        MdiAndroidApplication.getInstance().initDatabase();
        // The Handler binds to the looper of onCreate's thread, the main thread, so the delegate's
        // logging runs there.
        GenericResultReceiver settingsReceiver = new GenericResultReceiver(new Handler());
        settingsReceiver.setDelegate((resultCode, resultData) -> Logger.logDebugTagged(TAG,
                "Settings sync " + resultCode + ": " + resultData.getString("result")));
        // The receiver travels in the intent's "receiver" extra, and the sync is started after
        // initDatabase.
        SyncIntentService.startSync(this, new Intent().setAction("DBSync").putExtra("receiver", settingsReceiver));

        OAuthManager.getInstance().fetchOAuthOptions();
        // Preloading runs after the server webview's client is set, since it reads that view's
        // user agent and hands the view to PreloadManager.
        startPreloading(server);
        loadWebviewsAsync();

        // Registered here and unregistered in onDestroy; onEvent receives posted Strings on the
        // main thread.
        EventBus.getDefault().register(this);

        AppRate appRate = AppRate.getInstance(this).setTitle(getString(R.string.rate_title))
                .setMessage(getString(R.string.rate_message));
        // The count is raised before showIfNeeded, so this launch is included in its decision.
        appRate.incrementExecuteTimes();
        appRate.showIfNeeded();
    }

    /**
     * Warms the cache with the PRELOAD features' pages and fetches the hamburger menu setup.
     */
    private void startPreloading(SystemWebView server) {
        // Set first, before any preloadFeature call below.
        PageCache.setUserAgent(server.getSettings().getUserAgentString());
        PreloadManager.getInstance().setWebView(server);
        PreloadManager.getInstance().loadHamburgerMenu(this);
        String apiBase = EnvironmentData.getInstance().getApiBase();
        for (CacheFeature feature : CacheFeature.getInstance().getFeatures().values()) {
            if (feature.getMode() == CacheFeature.CacheMode.PRELOAD) {
                // Only PRELOAD features are fetched now. The URL is the API base joined to the
                // feature path, so path "/Rates" gives apiBase + "/Rates".
                PageCache.getInstance().preloadFeature(apiBase + feature.getPath(), feature.getName(), this);
            }
        }
    }

    /**
     * Loads the start page and asks the server whether this version must upgrade. The same
     * checker runs again each time, so its retry back-off carries over.
     */
    public void loadWebviewsAsync() {
        primaryWebView.loadUrlIntoView(launchUrl, true);
        upgradeChecker.execute(this);
    }

    /**
     * Shows the local web app. featureConfig is not read.
     */
    public void changeToHome(JSONObject featureConfig) {
        secondaryWebView.getView().setVisibility(View.GONE);
        primaryWebView.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Opens a server feature: its serverPath on the API host, from the page cache while the
     * cached copy is fresh. The appointment page has a native screen of its own.
     */
    public void changeToServer(JSONObject featureConfig) throws JSONException {
        // A missing serverPath throws JSONException before anything is shown.
        String serverPath = featureConfig.getString("serverPath");
        String url = EnvironmentData.getInstance().getApiBase() + serverPath;
        // optString gives "" when feature is absent, which never equals "MakeAppointment".
        if ("MakeAppointment".equals(featureConfig.optString("feature"))) {
            startActivity(new Intent(this, CalendarActivity.class).putExtra("url", url));
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            return;
        }
        // findByPath matches any path under a feature's, so only the feature's own page is cached.
        CacheFeature feature = CacheFeature.getInstance().findByPath(serverPath);
        // Example: a feature at "/Transfers" matches serverPath "/Transfers/History" but that is
        // not its own page, so this request neither reads nor refreshes the cache.
        boolean ownPage = feature != null && feature.getPath().equals(serverPath);
        CachedPage page = ownPage ? PageCache.getInstance().getPage(feature.getName()) : null;
        // A fresh copy loads with url as both base and history URL, so relative links resolve as
        // if the page had come from the server.
        if (page != null && !page.isExpired()) {
            ((WebView) secondaryWebView.getView()).loadDataWithBaseURL(url, page.getContent(), "text/html", "UTF-8", url);
            showServerView();
        } else {
            // A missing or expired page of a CACHEABLE feature is fetched again for the cache
            // while the live page loads; PRELOAD features are not refreshed here.
            if (ownPage && feature.getMode() == CacheFeature.CacheMode.CACHEABLE) {
                PageCache.getInstance().preloadFeature(url, feature.getName(), this);
            }
            loadUrlWithHeaders(url);
        }
    }

    /**
     * Opens a section of the local web app ("featurePathType" 1, its "path" after the start page's
     * "#"); the Deposit feature ("featurePathType" 4) goes to the cheque deposit instead.
     */
    public void changeToSection(JSONObject featureConfig) throws JSONException {
        // optInt gives 0 when the key is missing, so such configs take the section path.
        if (featureConfig.optInt("featurePathType") == 4) {
            new RemoteDepositManager().showCamera(this, featureConfig);
            return;
        }
        // Example: path "help" loads launchUrl + "#help"; a missing path throws JSONException
        // before the view changes.
        primaryWebView.loadUrlIntoView(launchUrl + "#" + featureConfig.getString("path"), false);
        changeToHome(null);
    }

    /**
     * Signs in on the server's login page, which then goes on to the feature's serverPath.
     */
    public void executeLogin(JSONObject featureConfig) throws JSONException {
        String apiBase = EnvironmentData.getInstance().getApiBase();
        try {
            // Example: serverPath "/Accounts" is appended to apiBase and the whole URL is encoded
            // as returnUrl, so its "/" and ":" become %2F and %3A.
            loadUrlWithHeaders(apiBase + "/Login?returnUrl="
                    + URLEncoder.encode(apiBase + featureConfig.getString("serverPath"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads url in the server webview with OAuthManager's headers, after warming it up.
     */
    public void loadUrlWithHeaders(final String url) {
        final HashMap<String, String> headers = new HashMap<>();
        // Headers are built on the caller's thread, before any warm-up.
        OAuthManager.getInstance().addRequestHeaders(headers, url);
        final UrlWarmer warmer = UrlWarmer.getInstance();
        if (warmer.shouldWarm(url)) {
            new Thread(() -> {
                try {
                    // A failed warm-up is logged and the page still loads.
                    warmer.warmUp(url);
                } catch (IOException e) {
                    Logger.logErrorWithThrowable(TAG, "Warm-up failed for " + url, e);
                }
                // WebView calls must run on the UI thread, hence the hop back from the warm-up
                // thread. Without warming, the load runs on the caller's thread, which must then
                // be the UI thread.
                runOnUiThread(() -> loadServerPage(url, headers));
            }).start();
        } else {
            loadServerPage(url, headers);
        }
    }

    private void loadServerPage(String url, HashMap<String, String> headers) {
        ((WebView) secondaryWebView.getView()).loadUrl(url, headers);
        showServerView();
    }

    private void showServerView() {
        secondaryWebView.getView().setVisibility(View.VISIBLE);
        primaryWebView.getView().setVisibility(View.GONE);
    }

    /**
     * Switches from the local page to the server page; page JavaScript calls this off the UI thread.
     */
    public void startTransition(JSONObject json) throws JSONException {
        // A missing source throws before the switch is posted, so the view does not change.
        Logger.logDebugTagged(TAG, "Transition from " + json.getString("source"));
        runOnUiThread(this::showServerView);
    }

    /**
     * Runs a "javascript:" URL in the local web app.
     */
    public void runJavascript(String js) {
        primaryWebView.loadUrl(js);
    }

    public boolean isLoggedIn() {
        SessionManager.SessionTimer session = SessionManager.getInstance().getSession();
        // No session counts as logged out.
        return session != null && session.isAuthenticated();
    }

    public void showDialog(AlertDialog dialog) {
        // Registered with DialogManager first, so logoutWithFlag's dismissAll closes it.
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    /**
     * Ends the session and goes home; with timedOut the user is told why.
     */
    public void logoutWithFlag(final boolean timedOut) {
        runOnUiThread(() -> {
            // Runs on the UI thread because changeToHome and the toast touch views, and any thread
            // may call logoutWithFlag.
            SessionManager.getInstance().endSession();
            CookieHttpClient.clearCookies(true);
            PageCache.getInstance().clearPages();
            DialogManager.getInstance().dismissAll();
            changeToHome(null);
            if (timedOut) {
                Toast.makeText(this, R.string.session_timeout_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the branch and ATM locator, once Play services is there for its map.
     */
    public void showDefaultRegion() {
        runOnUiThread(() -> {
            // Without Play services, nothing happens here.
            if (new PlayServicesChecker().isPlayServicesAvailable(this)) {
                startActivity(new Intent(this, MapActivity.class));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
    }

    /**
     * The locator closes with "home" (back to the app's home) or "help" (the help section).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) throws JSONException {
        // Any other String is ignored; EventBus delivers every posted String to this method.
        if ("home".equals(event)) {
            changeToHome(null);
        } else if ("help".equals(event)) {
            // The config has no featurePathType, which reads as 0, so it takes the section path
            // rather than the deposit one.
            changeToSection(new JSONObject().put("path", "help"));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no event is delivered to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionManager.SessionTimer session = SessionManager.getInstance().getSession();
        if (session != null) {
            // Every touch or key resets the logout timer and sends a heartbeat, so only inactivity
            // leads to the timeout.
            session.resetLogoutTimer();
            session.sendHeartbeat();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.SessionTimer session = SessionManager.getInstance().getSession();
        // A session that timed out while the app was away is ended on return, with the timeout
        // notice.
        if (session != null && session.hasTimedOut()) {
            logoutWithFlag(true);
        }
    }
}
