package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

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
        assertNotNull(activity.primaryWebView.getPluginManager().getPlugin("CommonPlugin"));
        assertTrue(activity.findViewById(md.classic.at.blackville.R.id.mdiFrameLayout) != null);
    }
}
