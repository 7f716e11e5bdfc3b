/*
 * Bridges the WebView cookie store and OkHttp, so native requests carry the same cookies as the
 * web content. getCookies flushes the store and reads the cookies for the base of the
 * environment's cuBaseUrl. fetchUrl and uploadData attach that string as a Cookie header to
 * requests started by requestBuilder and sent with a fresh client from newHttpClient. Each new
 * client adds a certificate transparency interceptor whose fail-on-error setting comes from
 * OAuthManager when the client is built. The remaining helpers set, clear and parse cookies and
 * check connectivity.
 */
package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.appmattus.certificatetransparency.BasicAndroidCTLogger;
import com.appmattus.certificatetransparency.CTInterceptorBuilder;
import com.appmattus.certificatetransparency.cache.AndroidDiskCache;
import com.obbevio.mobileapp.MdiAndroidApplication;
import com.obbevio.mobileapp.session.OAuthManager;
import com.obbevio.plugins.commonplugin.EnvironmentData;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

public class CookieHttpClient {
    private static final String logTag = CookieHttpClient.class.getSimpleName();
    public static String lastCookie = "";
    public static String getCookies() {
        // Flushing first makes cookies the WebView has just received visible to getCookie.
        // getCookie returns null when the URL has no cookies, which is why callers check for null.
        syncCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String baseUrl = UrlUtil.getBaseUrl(EnvironmentData.getInstance().getCuBaseUrl());
        String cookie = cookieManager.getCookie(baseUrl);
        Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Cookie string: " + cookie);
        return cookie;
    }


    public static String getCookieFor(String url) {
        syncCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
       // Works like getCookies but for any URL; the result may be null when that URL has no
       // cookies.
       return cookieManager.getCookie(url);
    }


    /**
     * Returns null when response.code() is anything other than 200, or when an IOException occurs.
     * The response is closed in finally on every path, including the early return.
     */
    public static String fetchUrl(String url, Map<String, String> headers, boolean requireAuth) {
        Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "********** Checking if cookie 'server' has been assigned **********************");
        Response response = null;
        try {
            // The fixed headers are set first, so a caller header with the same name replaces
            // them, because header() overwrites rather than appends.
            Request.Builder builder = requestBuilder()
                            .header("Connection", "keep-alive")
                            .header("Cache-Control", "no-cache");

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }

            String cookieStr = getCookies();
            Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Going to set cookie: -- " + cookieStr);
            // This is set after the caller's headers, so it replaces any Cookie the caller passed;
            // when the store has no cookies, a caller's Cookie header stays.
            if (cookieStr != null)
                builder.header("Cookie", cookieStr);

            Request request = builder.url(url).build();

            // execute blocks the calling thread until the response arrives, so this cannot run on
            // the Android main thread.
            response = newHttpClient().newCall(request).execute();

            if (response.code() != 200) {
                Logger.logErrorTagged(CookieHttpClient.class.getSimpleName(), "Failed : HTTP error code : "
                        + response.code());
                return null;

            }

            // string() reads the whole body into memory before finally closes the response.
            return response.body().string();

        } catch (IOException e) {
            Logger.logError(CookieHttpClient.class.getSimpleName(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return null;
    }


    /**
     * Unlike fetchUrl, this returns the body for any status code; result stays null only when an
     * IOException occurs.
     */
    public static String uploadData(String url, byte[] data, String imageKey, String name, boolean requireAuth) {
        Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Inside uploadData.");

        String result = null;
        Response response = null;

        try {
            Request.Builder builder = requestBuilder()
                    .header("Connection", "keep-alive")
                    .header("Cache-Control", "no-cache")
                    .header("Accept-Encoding", "identity");

            String cookieStr = getCookies();
            Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Going to set cookie: -- " + cookieStr);
            if (cookieStr != null)
                builder.header("Cookie", cookieStr);



            //Use MultipartBody to add files and String
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(imageKey, name,
                            RequestBody.create(data, MediaType.parse("image/jpeg"))).build();

            Request request = builder.url(url).post(body).build();

            response = newHttpClient().newCall(request).execute();


            result = response.body().string();


        } catch (IOException e) {
            Logger.logError(CookieHttpClient.class.getSimpleName(), e);
        }
        finally {
            if (response != null)
                response.close();
        }

        return result;
    }

    public static void setCookie(String domainUrl, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domainUrl, cookie);
    }


    public static void clearCookies(boolean sessionOnly) {

        // On Lollipop and later, removal runs asynchronously and the callback logs what remains.
        // The fixed 300 ms sleep blocks the caller to give removal time, but it does not wait for
        // the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Logger.logDebugTagged(logTag, "clearCookies for API >=" + Build.VERSION_CODES.LOLLIPOP);

            ValueCallback<Boolean> valueCallback = new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    String cookie = getCookies();
                    Logger.logDebugTagged(logTag, "The cookie after clean cookie is: " + cookie);
                }
            };

            if (sessionOnly) {
                CookieManager.getInstance().removeSessionCookies(valueCallback);
            } else {
                CookieManager.getInstance().removeAllCookies(valueCallback);
            }
            // allow time for cookie cleanup
        SystemClock.sleep(300);
        } else {
            Logger.logDebugTagged(logTag, "clearCookies for API <" + Build.VERSION_CODES.LOLLIPOP);

            // Older releases remove cookies synchronously, so the cookies read right after already
            // reflect the removal.
            CookieManager cookieManager = CookieManager.getInstance();
            if (sessionOnly) {
                cookieManager.removeSessionCookie();
            } else {
                cookieManager.removeAllCookie();
            }
            String cookie = getCookies();
            Logger.logDebugTagged(logTag, "The cookie after clean cookie is: " + cookie);
            
        }
    }



    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // On Q and later this checks that the active network advertises internet capability;
        // earlier releases use NetworkInfo's connected state. With no active network both paths
        // return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }


    /**
     * Uses the last ';'-separated pair containing find as a substring, so a find of "id" also
     * matches "sessionid". It returns the text between the first and second '=', or "" for an
     * empty value. Example: "a=1; sid=2" with find "sid" gives "2".
     */
    public static String getCookieValue(String find) {
        String cookie = getCookies();
        String result = null;

        if (cookie != null) {
            // A later matching pair overwrites an earlier one. The result is null when there are
            // no cookies or no pair matches, and it is "" when the matching pair has no '='.
            for (String pairing : cookie.split("[;]")) {
                if (pairing.contains(find)) {
                    String[] parts = pairing.split("[=]");
                    result = parts.length > 1 ? parts[1] : "";
                }
            }
        }
        return result;
    }



    public static void syncCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Sync cookie for API >= " + Build.VERSION_CODES.LOLLIPOP);

            // flush writes cookies held in memory to persistent storage. On older releases the 500
            // ms sleep gives the asynchronous CookieSyncManager sync time to run.
            CookieManager.getInstance().flush();
        } else {
            Logger.logDebugTagged(CookieHttpClient.class.getSimpleName(), "Sync cookie for API < " + Build.VERSION_CODES.LOLLIPOP);

            CookieSyncManager.getInstance().sync();
            SystemClock.sleep(500);
        }
    }

    public static OkHttpClient newHttpClient() {
        return clientBuilder().build();
    }

    public static OkHttpClient.Builder clientBuilder() {
        //Certificate transparency
        Interceptor certificateTransparency = new CTInterceptorBuilder()
                .setFailOnError(OAuthManager.getInstance().isCertificateTransparencyEnabled())
                .setLogger(new BasicAndroidCTLogger(EnvironmentData.getInstance()
                        .isTestEnvironment()))
                .setDiskCache(new AndroidDiskCache(MdiAndroidApplication.getInstance())).build();

        // A network interceptor runs on each request that reaches the network, so it can inspect
        // the certificates of the actual connection.
        return new OkHttpClient.Builder().addNetworkInterceptor(certificateTransparency);
    }

    public static Request.Builder requestBuilder() {
        // Every request carries the platform http.agent property plus " mobileapp"; if the
        // property is unset, string concatenation makes the agent start with "null".
        return new Request.Builder().header("User-agent", System.getProperty("http.agent") + " mobileapp");
    }

}
