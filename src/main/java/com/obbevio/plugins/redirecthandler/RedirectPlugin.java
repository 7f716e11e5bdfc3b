/*
 * Cordova plugin whose loadUrl action has the main activity load a given URL. On the UI thread the
 * URL first gets the language from the shared EnvironmentData. In a test environment, the first
 * URL also fills in the environment's empty base and redirect URLs. Debug, device id and version
 * query parameters are then appended before MainActivity.loadUrlWithHeaders loads it.
 */
package com.obbevio.plugins.redirecthandler;

import android.annotation.TargetApi;
import android.os.Build;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.DeviceIdProvider;
import com.obbevio.plugins.urlutil.DeviceInfo;
import com.obbevio.plugins.urlutil.Logger;
import com.obbevio.plugins.urlutil.UrlUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Loads a requested URL in the main activity, adding the language and, in a test
 * environment, debug and device parameters.
 *
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class RedirectPlugin extends CordovaPlugin
{

    @Override
    public boolean execute(final String action, JSONArray data, CallbackContext callbackContext)
    {
        boolean result = false;
        // A missing or empty first argument leaves the call unhandled and returns false.
        if ("loadUrl".equals(action) && !"".equals(data.optString(0)))
        {
            loadUrl(data.optString(0));
            result = true;
        }
        else if ("selectTestEnv".equals(action))
        {
            result = true;
        }

        return result;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) cordova.getActivity();
    }

    public void loadUrl(final String url) {
        // All work is posted to the UI thread, so execute returns true before the URL is built or
        // loaded, and no callback result is ever sent.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin loadUrl... ");
                String targetUrl = url;
                EnvironmentData env = EnvironmentData.getInstance();
                Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin env debug " + env);

                // add language to requested url
                try {
                    Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin add lang to url " + targetUrl);
                    // If adding the language throws, the URL goes on without it rather than
                    // stopping the load.
                    targetUrl = UrlUtil.addLangToUrl(env, targetUrl);
                } catch (Exception e) {
                    Logger.logErrorTagged("RedirectPlugin", "Failed to add lang to URL. Application is likely misconfigured.");
                    e.printStackTrace();
                }

                // if in test environment, add debug, device id and version parameters to targetUrl
                if (env.isTestEnvironment()) {
                    Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin.loadUrl() [testenv = yes]");

                    // Only empty values are filled, so the first URL loaded in a test environment
                    // fixes both and later loads leave them alone.
                    String currentCUBaseUrl = env.getCuBaseUrl();
                    String currentRedirectUrl = env.getRedirectUrl();

                    // store the base url before the debug parameter is added
                    if (currentCUBaseUrl == null || currentCUBaseUrl.length() < 1) {
                        // remove app path from url and set cubaseurl
                        String baseUrl = UrlUtil.removeAppFromUrl(env, targetUrl);
                        Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin.loadUrl() [setting cuBaseUrl = " + baseUrl + "]");
                        env.setCuBaseUrl(baseUrl);
                    }

                    if (currentRedirectUrl == null || currentRedirectUrl.length() < 1) {
                        Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin.loadUrl() [setting redirectUrl = " + targetUrl + "]");
                        // Stored before the debug, device id and version parameters are appended.
                        env.setRedirectUrl(targetUrl);
                    }

                    targetUrl = UrlUtil.appendQueryParam(targetUrl, "debug", "true");
                    // Device id and app version are looked up from the activity on every load.
                    targetUrl = UrlUtil.appendQueryParam(targetUrl, "X-DeviceId", DeviceIdProvider.getDeviceId(cordova.getActivity()));

                    targetUrl = UrlUtil.appendQueryParam(targetUrl, "X-Version", DeviceInfo.getAppVersion(cordova.getActivity()));
                }

                Logger.logDebugTagged("RedirectPlugin", "RedirectHandlerPlugin.loadUrl() " + targetUrl);
                loadUrlWithDeviceHeaders(targetUrl);
            }
        });
    }

    public void loadUrlWithDeviceHeaders(String url) {
        Logger.logInfoTagged("RedirectPlugin", "loadUrlWithDeviceHeaders() " + url);
        // Casts the hosting activity to MainActivity to reach its header-adding load.
        getMainActivity().loadUrlWithHeaders(url);
    }
}
