package com.obbevio.mobileapp.session;

import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Utility class used for warming up URLs by requesting them ahead of time. It keeps track of
 * the urls that were warmed and when, so that the same url is warmed at most once an hour.
 */
public class UrlWarmer {
    /**
     * Static instance of our warmer
     */
    private static UrlWarmer instance;

    /**
     * Map to keep up with the urls that have been warmed and at what time
     */
    private Map<String, Long> warmedUrls = new HashMap<>();

    /**
     * Private constructor to prevent instances of this class being created elsewhere
     */
    private UrlWarmer() {
        //do nothing here
    }

    /**
     * Gets a singleton instance of this class
     *
     * @return singleton instance of this class
     */
    public static synchronized UrlWarmer getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one warmer.
        if(instance == null) {
            instance = new UrlWarmer();
        }
        return instance;
    }

    /**
     * Checks if the url passed in is an app url or not
     *
     * @param url to check
     * @return true if the url is an app url, false otherwise
     */
    private boolean isAppUrl(String url) {
        EnvironmentData environmentData = EnvironmentData.getInstance();
        String token = environmentData.getTokenValue();

        // A null url is never an app url. Otherwise the url must start with the base host and
        // contain the token, which already ends with a slash.
        return url != null && url.startsWith(environmentData.getBaseHost()) && url.contains(token);
    }

    /**
     * Checks if the url passed in is an api url or not
     *
     * @param url to check
     * @return true if the url is an api url, false otherwise
     */
    private boolean isApiUrl(String url) {
        EnvironmentData environmentData = EnvironmentData.getInstance();

        // Api urls must start with the api base and contain a "/rest/" segment; null is rejected.
        return url != null && url.startsWith(environmentData.getApiBase()) && url.contains("/rest/");
    }

    /**
     * Marks the given url as warmed and the time it was warmed up
     *
     * @param url to mark
     */
    private synchronized void markWarmed(String url) {
        if(url == null) {
            return;
        }

        warmedUrls.put(url, System.currentTimeMillis());
    }

    /**
     * Checks if the given url has been warmed up within the last hour
     *
     * @param url to check
     * @return true if the url has been warmed within the last hour, false otherwise
     */
    private synchronized boolean isWarmed(String url) {
        if(url == null) {
            return false;
        }

        Long warmedTime = warmedUrls.get(url);

        //haven't been warmed if it isn't in our map
        if(warmedTime == null) {
            return false;
        }

        // 1000 * 60 * 60 = 3,600,000 ms, which fits in an int. A url warmed exactly an hour ago
        // counts as expired, because the check below uses >=.
        long hourInMillis = 1000 * 60 * 60;

        //if the url was warmed over an hour ago then we want to warm it again
        if(System.currentTimeMillis() - warmedTime >= hourInMillis) {
            return false;
        }

        return true;
    }

    /**
     * Normalizes a url by stripping off the query parameters and the api host
     *
     * @param url to normalize
     * @return the normalized url
     */
    private String normalizeUrl(String url) {
        // The last "?" is used. Because the test is > 0, a url that starts with "?" keeps its
        // query. Example: api base + "/rest/a?b=1" becomes "/rest/a".
        int indexOfParams = url.lastIndexOf("?");

        //remove query params if they exist
        if(indexOfParams > 0) {
            url = url.substring(0, indexOfParams);
        }

        //remove the api base from the url
        url = url.replace(EnvironmentData.getInstance().getApiBase(), "");

        return url;
    }

    /**
     * Warms up the given url. This method does a network request and should only be called when shouldWarm returns true
     *
     * @param url to warm
     */
    public void warmUp(String url) throws IOException {
        // The warm-up map is keyed by the normalized url, so urls differing only in query params
        // share one entry. url must be non-null here.
        String normalizedUrl = normalizeUrl(url);

        if(isWarmed(normalizedUrl)) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpClient client = CookieHttpClient.newHttpClient();
        Response response = null;

        try {
            // If execute throws, the url is not marked and the exception propagates to the caller.
            // The finally block still runs.
            response = client.newCall(request).execute();

            //mark as warmed up so we won't warm it again in a subsequent request
            markWarmed(normalizedUrl);
        }
        finally {
            // Closing the response releases its connection even though the body is never read.
            if(response != null) {
                response.close();
            }
        }
    }

    /**
     * Checks to see if the provided url should be warmed or not. The following conditions must be met for a url to be warmed
     * - certificate transparency enabled
     * - url is either for the app or for the api
     *
     * @param url to check
     * @return true if the url should be warmed, false otherwise
     */
    public boolean shouldWarm(String url) {
        // Both conditions must hold; certificate transparency is checked first.
        return OAuthManager.getInstance().isCertificateTransparencyEnabled() && (isAppUrl(url) || isApiUrl(url));
    }
}
