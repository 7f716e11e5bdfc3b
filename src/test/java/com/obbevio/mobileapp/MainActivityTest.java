/*
 * Checks what MainActivity sets up on start: the API base, the bundled start page in the primary
 * webview with its two JavaScript interfaces, a hidden but resumed secondary webview, and the
 * CommonPlugin. It also checks that a brand without settings falls back to default brand settings,
 * and that the mdiLocal interface reports the app's facts while the mdiBridge transition swaps
 * which webview shows. Every test begins with AppState.newProcess, so singletons and stored state
 * do not carry over between tests.
 */
package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.plugins.commonplugin.EnvironmentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @org.junit.Before
    public void newProcess() {
        com.obbevio.testsupport.AppState.newProcess();
    }

    @Test
    public void startBuildsBothWebviewsAndLoadsTheStartPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("http://127.0.0.1:18080/brand/at_713", EnvironmentData.getInstance().getApiBase());
        ShadowWebView local = Shadows.shadowOf((WebView) activity.primaryWebView.getView());
        assertEquals("file:///android_asset/www/index.html", local.getLastLoadedUrl());
        assertNotNull(local.getJavascriptInterface("mdiLocal"));
        assertNotNull(local.getJavascriptInterface("mdiBridge"));
        assertEquals(View.GONE, activity.secondaryWebView.getView().getVisibility());
        // The secondary webview is hidden, yet it must still have been resumed along with the
        // primary one.
        assertTrue("both webviews resume", Shadows.shadowOf((WebView) activity.secondaryWebView.getView()).wasOnResumeCalled());
        assertNotNull(activity.primaryWebView.getPluginManager().getPlugin("CommonPlugin"));
        assertTrue(activity.findViewById(md.classic.at.blackville.R.id.mdiFrameLayout) != null);
    }

    @Test
    public void aBrandWithoutSettingsTakesTheDefaultBrands() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Brand at_713 has its own primary colour; after switching to at_999 and re-running
        // ResourceManager.init, the setting falls back to the default brands' colour, 2E7D32
        // instead of 005DAA.
        assertEquals("005DAA", ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Primary"));
        EnvironmentData.getInstance().setBrand("at_999");
        ResourceManager.init(activity);
        assertEquals("2E7D32", ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Primary"));
    }

    @Test
    public void pageJavaScriptGetsTheAppsFactsAndStartsTheTransition() throws Exception {
        // Starts the test server before the activity, so the start-up requests have something to
        // answer them.
        com.obbevio.testsupport.Server.get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView local = Shadows.shadowOf((WebView) activity.primaryWebView.getView());
        MdiLocalJavaScriptInterface js = (MdiLocalJavaScriptInterface) local.getJavascriptInterface("mdiLocal");
        assertEquals("http://127.0.0.1:18080/brand/at_713", js.getApiBase());
        assertEquals("at_713", js.getBrand());
        assertEquals("1.0.0", js.getAppVersion());
        assertEquals("Android", js.getPlatform());
        assertEquals("http://127.0.0.1:18080/brand/at_713/app", js.getServerHome());
        // The interface returns strings such as "true" and "false" rather than booleans; the
        // refresh flag is "true" on the first run of this version.
        assertEquals("first run of this version", "true", js.getIsQuickViewTokenRefreshRequired());
        assertEquals("false", js.getIsAuthenticated());
        assertTrue(js.getDeviceId().startsWith("UAV1-"));

        // Calls transitionStart off the main thread, as page JavaScript would; after join the main
        // looper is idled, because the visibility swap is only seen once queued main-thread work
        // has run.
        Thread bridge = new Thread(() -> ((MainActivityBridge) local.getJavascriptInterface("mdiBridge")).transitionStart());
        bridge.start();
        bridge.join();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.secondaryWebView.getView().getVisibility());
        assertEquals(View.GONE, activity.primaryWebView.getView().getVisibility());
    }
}
