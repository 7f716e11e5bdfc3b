/*
 * Downloads JSON for each endpoint of a preloadable database and passes every successful body to a
 * subclass to store in an open Realm. The download is a conditional GET that uses the endpoint's
 * stored ETag and then saves the ETag the server returns. That ETag lives on the shared enum
 * constant, so the result of one call shapes the next. Every failure path returns null, and
 * synchronize then skips that endpoint.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obbevio.mobileapp.feature.common.realmdb.ApiEndpoint;
import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbInfo;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.DeviceInfo;
import com.obbevio.plugins.urlutil.Logger;

import io.realm.Realm;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRealmSynchronizer implements RealmSynchronizer {

    private Context context;

    protected BaseRealmSynchronizer(Context context) {
        this.context = context;
    }

    /**
     * Download http JSON data
     *
     * @param endpoint ApiEndpoint
     * @return JSON content from server
     */
    public String downloadJson(ApiEndpoint endpoint) {

        Response response = null;

        try {

            EnvironmentData environmentData = EnvironmentData.getInstance();

            String appVersion = DeviceInfo.getAppVersion(context);

            String deviceType = "Android";

            // Truncate the appVersion to the part before the first dot.
            int position = appVersion.indexOf(".");
            // For example, "4.2.1" is sent as appVersion=4; a version without a dot is sent whole.
            appVersion = position < 0 ? appVersion : appVersion.substring(0, position);

            // With a version of "4.2.1" this gives "?appVersion=4&deviceType=Android".
            String queryString = String
                .format("?appVersion=%s&deviceType=%s", appVersion, deviceType);

            // Joins the environment's API base, the endpoint path and the query, for example base
            // + "/rest/public/mobileapp/homePageSetup?appVersion=4&deviceType=Android".
            String url = environmentData.getApiBase() + endpoint.getPath() + queryString;

            Logger
                .logDebugTagged("AppSettingsRealmSynchronizer", "Downloading JSON from: " + url);

            long startTime = System.currentTimeMillis();

            Request.Builder builder = CookieHttpClient.
                requestBuilder().
                header("Connection", "keep-alive").
                header("Cache-Control", "no-cache").
                header("Accept", "application/json");

            // Sends If-None-Match only when an ETag is stored, so the first request is
            // unconditional.
            String endPointEtag = endpoint.getEtag();
            if (!TextUtils.isEmpty(endPointEtag)) {
                builder.header("If-None-Match", endPointEtag);
            }

            // OkHttp's header() replaces any earlier value of the same name, so the request still
            // carries one Connection and one Cache-Control header.
            builder.header("Connection", "keep-alive");
            builder.header("Cache-Control", "no-cache");

            // The ApiEndpoint constructor forces this flag to false, so no Cookie header is added.
            if (endpoint.isCookieRequired()) {
                builder.header("Cookie", CookieHttpClient.getCookies());
            }

            Request request = builder.url(url).build();

            response = CookieHttpClient
                    .newHttpClient().newCall(request).execute();

            int responseCode = response.code();

            // A 304 counts as "unchanged" only when an ETag was sent; without one it falls through
            // and is logged as an HTTP error.
            if (responseCode == 304 && !TextUtils.isEmpty(endpoint.getEtag())) {
                return null;
            }

            if (responseCode != 200) {
                Logger.logErrorTagged("AppSettingsRealmSynchronizer",
                        "Failed : HTTP error code : "
                                + responseCode);
                return null;
            }

            Logger.logDebugTimed("AppSettingsRealmSynchronizer", "Finish downloading. Time used: ", startTime);

            String data = response.body().string();

            Logger.logDebugTagged("AppSettingsRealmSynchronizer", "Got response from  " + url + ", data: "
                    + data);

            if (data == null) {
                return null;
            }

            // OkHttp returns null when the ETag header is absent, which clears the stored value so
            // the next request is unconditional.
            endpoint.setEtag(response.header("ETag"));


            return data;
        } catch (IOException e) {
            // Only IOException is turned into a null result; other exceptions reach the caller of
            // synchronize.
            Logger.logError("AppSettingsRealmSynchronizer", e);
            return null;
        } finally {
            // Closes the response on every exit path, including early returns, so the connection
            // is released.
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void synchronize(PreloadableDbInfo dbInfo, Realm realm, ResultReceiver receiver) {
        // Handles endpoints one at a time in list order; an endpoint with no new data leaves its
        // stored row untouched.
        for (ApiEndpoint endpoint : dbInfo.getEndpoints()) {
            String json = downloadJson(endpoint);
            if (json != null) {
                saveToRealm(realm, endpoint, json);
            }
        }
    }

    /**
     * Subclasses store the downloaded body; the caller owns the Realm and must have it open.
     */
    public abstract void saveToRealm(Realm realm, ApiEndpoint endPoint, String json);
}
