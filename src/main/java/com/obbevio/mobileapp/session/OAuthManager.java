package com.obbevio.mobileapp.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebStorage;

import com.obbevio.mobileapp.MdiAndroidApplication;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages configuration data required for OAuth and QuickView.
 *
 */
public class OAuthManager {
    private static OAuthManager instance;
    public boolean oauthCompleted = false;
    public String displayName = "";
    /** initialize with no OAuth*/
    private boolean userEnabled = false;
    /**
     * The platform flag is read once, when the singleton is built, and is never updated
     * afterwards.
     */
    private boolean platformEnabled = EnvironmentData.getInstance().isOauthEnabled();
    private String domain = "central1.cc";
    private String logonPath = "/OAuthLogon";
    private Context context;
    private String nickName = "";
    private boolean certificateTransparencyEnabled = true;

    private OAuthManager() {
        // MdiAndroidApplication must already be created before the first getInstance call.
        context = MdiAndroidApplication.getInstance().getApplicationContext();
    }

    public static synchronized OAuthManager getInstance() {
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    /**
     * Looks at the query params of the OAuth callback url:
     *
     * query param oauthCompleted=true means the OAuth flow has completed; the nick name is then taken
     * from the oauthNickName query param, or kept blank when that param is missing or empty.
     *
     * @param url
     */
    private void handleCallbackUrl(String url) {
        Uri uri = Uri.parse(url);
        String isOAuthCompleted = uri.getQueryParameter("oauthCompleted");
        String nickName = uri.getQueryParameter("oauthNickName");
        // The match is case-insensitive. Any value other than "true" leaves oauthCompleted and
        // nickName unchanged. A null or empty nick name is stored as "".
        if (isOAuthCompleted != null && isOAuthCompleted.equalsIgnoreCase("true")) {
            this.nickName = (nickName != null && nickName.length() > 0) ? nickName : "";
            oauthCompleted = true;
        }
    }

    /**
     * Adds the logon path and OAuth sub-brand headers. When OAuth is enabled, the QuickView cleanup header is also added once.
     * @param headers
     * @param url
     */
    public void addRequestHeaders(HashMap<String, String> headers, String url) {
        // These two headers are added even when OAuth is disabled.
        headers.put("X-Logon-Path", url);
        headers.put("X-Oauth-Subbrand", EnvironmentData.getInstance().getApiHost());

        if (!isEnabled()) {
            return;
        }

        // This prefs file also holds quickViewToken, which clearLegacyData removes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE);
        boolean mdiCleanupCompleted = sharedPreferences.getBoolean("quickviewDataMdiCleanupCompleted", false);

        //the cleanup header is only requested once
        if (!mdiCleanupCompleted) {
            headers.put("X-QVCleanup-Required", "true");
            // commit writes synchronously, before the request is sent. The header is therefore
            // sent at most once per install, even if that request fails.
            sharedPreferences.edit().putBoolean("quickviewDataMdiCleanupCompleted", true).commit();
            Logger.logDebug("MDI QuickView data cleanup header added.");
        }
    }

    public void setUserEnabled(boolean flag) {
        this.userEnabled = flag;
    }

    public boolean isOAuthUrl(String url) {
        //an OAuth url contains either the OAuth domain or the logon path
        boolean isOAuth = isEnabled() && domain != null && (url.contains(domain) || url.contains(logonPath));

        // While OAuth is enabled, every checked url is parsed for callback params, not just OAuth
        // urls. url must be non-null.
        if (isEnabled()) {
            handleCallbackUrl(url);
        }

        return isOAuth;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setCertificateTransparencyEnabled(boolean isEnabled) {
        certificateTransparencyEnabled = isEnabled;
    }

    public boolean isEnabled() {
        // Both the user flag and the platform flag must be true.
        return userEnabled & platformEnabled;
    }

    public boolean isPlatformEnabled() {
        return platformEnabled;
    }

    public String getDomain() {
        return domain;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isCertificateTransparencyEnabled() {
        return certificateTransparencyEnabled;
    }

    /**
     * Call rest api to get OAuth options from admin console (qa, production)
     */
    public void fetchOAuthOptions() {
        // When the platform is disabled, nothing is fetched and the user flag stays false.
        if (!isPlatformEnabled()) {
            return;
        }
        String apiUrlFull = EnvironmentData.getInstance().getApiBase() + "/rest/public/mobileapp/properties?feature=MobileAppControl&key=OAuthLogon.Enabled,OAuth.Domain,CertificateTransparency.Enabled";

        // Results are delivered on the main looper, so state changes below happen on the main
        // thread.
        new BackgroundTask<String, Void, String>(Looper.getMainLooper()) {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                Logger.logDebugTagged(getClass().getSimpleName(), "getOAuthOptions, doInBackground(), get url: " + url);
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return CookieHttpClient.fetchUrl(url, headers, EnvironmentData.getInstance().isTestEnvironment());
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    if (result == null) {
                        Logger.logDebugTagged("MdiApp: OAuthManager", "get Oauth information is null ");
                        return;
                    }
                    JSONObject resultData = new JSONObject(result);
                    Logger.logDebugTagged("Oauth information", result);
                    // A missing "keyValue" throws JSONException, which is caught below and leaves
                    // all settings unchanged.
                    JSONObject keyValue = resultData.getJSONObject("keyValue");
                    if (keyValue != null) {

                        // A missing OAuthLogon.Enabled means false, and a missing domain falls
                        // back to "central1.cc". parseBoolean ignores case.
                        boolean isEnabled = Boolean.parseBoolean(keyValue.has("OAuthLogon.Enabled") ? keyValue.getString("OAuthLogon.Enabled") : "false");
                        String domain = keyValue.has("OAuth.Domain") ? keyValue.getString("OAuth.Domain") : "central1.cc";

                        setUserEnabled(isEnabled);
                        setDomain(domain);
                        // Certificate transparency stays on unless the value is exactly "false",
                        // compared case-sensitively.
                        setCertificateTransparencyEnabled(!keyValue.has("CertificateTransparency.Enabled") || !"false".equals(keyValue.getString("CertificateTransparency.Enabled")));
                        // This must follow setUserEnabled so clearLegacyData sees the fetched
                        // flag.
                        clearLegacyData();
                    } else {
                        Logger.logDebugTagged("MdiApp: OAuthManager", "get Oauth key value is null ");
                    }
                } catch (JSONException e) {
                    Logger.logErrorWithThrowable("MdiApp: OAuthManager", "get OAuth Options: ", e);
                }
            }
        }.execute(apiUrlFull);
    }

    /**
     * If OAuth is disabled, clears the QuickView legacy data once: all web storage and the stored QuickView token.
     */
    public void clearLegacyData() {
        //only clean if we're not in OAuth mode.
        if (isEnabled()) {
            return;
        }

        // The done-flag is kept in a separate prefs file from the QuickView data it clears.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obbevio.mobileapp.oauthmanager", Context.MODE_PRIVATE);
        boolean isAppCleanupCompleted = sharedPreferences.getBoolean("quickviewDataAppCleanupCompleted", false);

        //using sharedprefs here to check that this cleanup has been done already on this device.
        if (!isAppCleanupCompleted) {
            //clear localstorage
            WebStorage.getInstance().deleteAllData();
            // Only quickViewToken is removed from the quickview prefs file; its cleanup flag is
            // kept.
            context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE).edit().remove("quickViewToken").commit();
            // The flag is set only after clearing, so the cleanup runs once per install.
            sharedPreferences.edit().putBoolean("quickviewDataAppCleanupCompleted", true).commit();
            Logger.logDebug("Local QuickView Data Cleaned up.");
        }
    }
}
