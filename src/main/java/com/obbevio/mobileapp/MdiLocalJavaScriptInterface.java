package com.obbevio.mobileapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbManager;
import com.obbevio.mobileapp.feature.pushnotification.NotificationUtils;
import com.obbevio.mobileapp.session.SessionManager;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.DeviceIdProvider;
import com.obbevio.plugins.urlutil.Logger;

/**
 * Implement local interface to be injected into javascript
 */
class MdiLocalJavaScriptInterface {

    private final Context context;
    private final EnvironmentData appConfig;
    private final SharedPreferences quickViewPrefs;

    public MdiLocalJavaScriptInterface(Context context) {
        this.context = context;
        this.appConfig = EnvironmentData.getInstance();
        this.quickViewPrefs = context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing, so script can call callback(url) without error.
     */
    @android.webkit.JavascriptInterface
    public void callback(String returnUrl) {
    }

	@android.webkit.JavascriptInterface
    public void createSession() {
	    // A session starts only when the context is a MainActivity; otherwise the call does
	    // nothing.
	    if (context instanceof MainActivity) {
		    SessionManager.getInstance().startSession((MainActivity)context);
	    }
    }

	/**
     * Called by javascript to retrieve API host base
     *
     * @return Configured apiBase preference
     */
    @android.webkit.JavascriptInterface
    public String getApiBase() {
        return appConfig.getApiBase();
    }

    /**
     * Called by javascript to retrieve APK version
     *
     * @return APK version
     */
    @android.webkit.JavascriptInterface
    public String getAppVersion() {
        // Stays null if the package lookup fails, so script receives null.
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Called by javascript to retrieve the brand id
     *
     * @return brand id as a string
     */
    @android.webkit.JavascriptInterface
    public String getBrand() {
        return appConfig.getBrand();
    }

    /**
     * Called by javascript to retrieve the device id
     *
     * @return device id as a string
     */
    @android.webkit.JavascriptInterface
    public String getDeviceId() {
        return DeviceIdProvider.getDeviceId(context);
    }

    /**
     * Called by javascript to get user authentication status
     *
     * @return user authentication status - "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String getIsAuthenticated() {
	    SessionManager.SessionTimer sessionTimer = SessionManager.getInstance().getSession();
	    // A missing session counts as not authenticated.
	    if (sessionTimer != null)
		    return sessionTimer.isAuthenticated() ? "true" : "false";
	    else
		    return "false";
    }

    /**
     * Called by javascript to get oAuth enabled status
     *
     * @return oAuth enabled status - "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String getIsOAuthEnabled() {
        // The value comes from the test-mode flag of the environment data.
        return appConfig.isMobileAppTestMode() + "";
    }

    /**
     * Called by javascript to get payments enabled status
     *
     * @return payments enabled status - "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String getIsPaymentsEnabled() {
        return appConfig.isPaymentsEnabled() + "";
    }

    /**
     * Called by javascript to get payments icon launch status
     *
     * @return payments icon launch status - "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String getIsPaymentsIconLaunch() {
        // The value comes from the sub-brand flag.
        return appConfig.isSubbrandEnabled() + "";
    }

    /**
     * Called by javascript to get quick view token refresh status
     *
     * @return is quick view token refresh required status - "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String getIsQuickViewTokenRefreshRequired() {
        // MdiAndroidApplication sets the flag at start when the app version changed.
        return quickViewPrefs.getBoolean("quickViewTokeRefreshRequired", false) + "";
    }

    /**
     * Called by javascript to get the oAuth nickname
     *
     * @return oAUth nickname
     */
    @android.webkit.JavascriptInterface
    public String getOAuthNickName() {
        return appConfig.getMobileAppName();
    }

    /**
     * Called by javascript to retrieve platform name
     *
     * @return platform name
     */
    @android.webkit.JavascriptInterface
    public String getPlatform() {
        // The comparison is exact and case-sensitive against "Amazon". Every other manufacturer
        // reports "Android".
        return android.os.Build.MANUFACTURER.equals("Amazon") ? "amazon-fireos" : "Android";
    }

    /**
     * Called by javascript to get preloadable data from realm DB
     *
     * @param endPoint the end point api
     * @return the data string from api
     */
    @android.webkit.JavascriptInterface
    public String getPreloadableEndPointData(String endPoint) {
        String data = PreloadableDbManager.fetchApiData(context, endPoint);
        // The full fetched data for the endpoint goes into the debug log.
        Logger.logDebugTagged("MdiApp: MdiLocalJavaScriptInterface", "Got data from DB for: " + endPoint + "\n" + data);
        return data;
    }

	/**
	 * Called by javascript to retrieve the push notification token
	 *
	 * @return push notification token, or null if notifications are disabled
	 */
	@android.webkit.JavascriptInterface
	public String getPushNotificationToken() {
		// The token is the environment cache key, and it is withheld as null while notifications
		// are disabled.
		return NotificationUtils.areNotificationsEnabled(context) ? appConfig.getCacheKey() : null;
	}

	/**
	 * Called by javascript to get server home
	 *
	 * @return server home url
	 */
	@android.webkit.JavascriptInterface
	public String getServerHome() {
		return appConfig.getServerHomeUrl();
	}

    /**
     * Called by javascript to check if network is available
     *
     * @return "true" or "false"
     */
    @android.webkit.JavascriptInterface
    public String isNetworkAvailable() {
        // Returned as a string to match the other status methods.
        return CookieHttpClient.isNetworkAvailable(context) ? "true" : "false";
    }
}
