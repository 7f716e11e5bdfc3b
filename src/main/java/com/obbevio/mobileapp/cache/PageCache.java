/*
 * Fetches feature pages in the background and holds their bodies in memory, keyed by feature name.
 * preloadFeature looks the name up in the CacheFeature registry and marks it LOADING. It then
 * downloads the page with the stored cookies, the user agent and a cache-version query parameter.
 * On success it stores the body through savePage and sets the entry to DONE; otherwise it sets
 * FAIL. Readers call getPage and check CachedPage.isExpired, while expirePage and clearPages
 * invalidate entries.
 */
package com.obbevio.mobileapp.cache;

import android.content.Context;

import com.obbevio.mobileapp.session.BackgroundTask;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;
import com.obbevio.plugins.urlutil.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class PageCache {

    private static PageCache instance = null;

    /**
     * This value is static and shared with PreloadManager's menu request; preload requests send it
     * as the User-agent header.
     */
    private static String userAgent = null;

    private Map<String, CachedPage> pages;

    private PageCache() {
        pages = new HashMap<String, CachedPage>();
    }

    public static PageCache getInstance() {
        if (instance == null) {
            instance = new PageCache();
        }
        return instance;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public CachedPage getPage(String featureName) {
        return pages.get(featureName);
    }

    /**
     * A new CachedPage replaces any earlier one under the same name and restarts its age from now.
     */
    public void savePage(String content, String featureName) {
        Logger.logInfo("Preloaded and saveContent was called for feature: " + featureName);

        CachedPage page = new CachedPage(featureName, content);
        pages.put(featureName, page);
    }

    public void preloadFeature(final String path, final String featureName, final Context context) {
        if (path == null || featureName == null) {
            return;
        }
        final CacheFeature feature = CacheFeature.getInstance().findFeature(featureName);
        // Names absent from the registry are never preloaded, and the LOADING check keeps a second
        // call from starting a parallel fetch of the same feature.
        if (feature == null || feature.getLoadState() == CacheFeature.LoadState.LOADING) {
            return;
        }
        feature.setLoadState(CacheFeature.LoadState.LOADING);
        BackgroundTask<String, Integer, String> task = new BackgroundTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = UrlUtil.addLangToUrl(EnvironmentData.getInstance(), params[0]);

                // add cacheVersion parameter
                final String cookieName = "MTC_CACHE_VERSION";
                String cacheVersion =  CookieHttpClient.getCookieValue(cookieName);
                // The cookie's value is added as a query parameter, joined with & when the URL
                // from addLangToUrl already holds a '?': "/Rates" becomes "/Rates?cacheVersion=…",
                // while "/Rates?a=1" gets "&cacheVersion=…".
                if (url.indexOf('?') >= 0) {
                    url = url + "&cacheVersion=" + cacheVersion;
                }
                else {
                    url = url + "?cacheVersion=" + cacheVersion;
                }


                // fetch page
                Request.Builder builder = new Request.Builder()
                        .header("Accept", "text/html")
                        .header("User-agent", getUserAgent());
                String cookie = CookieHttpClient.getCookies();
                if (cookie != null) {
                    builder.header("Cookie", cookie);
                }

                Response response = null;
                try {
                    Request request = builder.url(url).build();
                    response = CookieHttpClient.newHttpClient().newCall(request).execute();
                    return response.body().string();
                }
                catch (IOException ex) {
                    // A failed request returns null, which onPostExecute turns into FAIL without
                    // touching any cached page.
                    return null;
                }
                finally {
                    // Closing the response releases its connection whether reading the body worked
                    // or threw.
                    if (response != null) {
                        response.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(String content) {
                CacheFeature.LoadState loadState = CacheFeature.LoadState.FAIL;
                if (content != null) {
                    PageCache.getInstance().savePage(content, featureName);
                    loadState = CacheFeature.LoadState.DONE;
                }
                feature.setLoadState(loadState);
            }

            @Override
            protected void onError(String message) {
                Logger.logErrorMessage("#Preloaded fail: " + message);
                feature.setLoadState(CacheFeature.LoadState.FAIL);
            }
        };
        Logger.logInfo("#Preloading: " + featureName);
        task.execute(path);
    }

    public void clearPages() {
        pages.clear();
    }

    /**
     * The entry is kept but isExpired becomes true, so getPage still returns it; names not cached
     * are ignored.
     */
    public void expirePage(String featureName) {
        if (featureName == null || pages.get(featureName) == null) {
            return;
        }
        pages.get(featureName).expire();
    }

}
