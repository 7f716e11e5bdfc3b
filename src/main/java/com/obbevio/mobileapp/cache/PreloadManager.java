/*
 * Holds the shared preload state behind a single instance. An ordered queue of CacheFeature
 * entries, unique by name, is filled with enqueueFirst and enqueueLast and drained with
 * dequeueFeature. Two URL sets, started and finished, back check-and-mark methods that report
 * whether a URL was seen before until it is unmarked or cleared. The class also fetches a menu
 * description from the server, turns it into a script that rewrites side-panel links, and runs
 * that script in a given WebView. Preference helpers, the current cache mode and web views keyed
 * by feature name complete the state.
 */
package com.obbevio.mobileapp.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obbevio.mobileapp.session.BackgroundTask;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.DeviceInfo;
import com.obbevio.plugins.urlutil.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.cordova.engine.SystemWebView;

public class PreloadManager {

    /**
     * This is the SharedPreferences file used by putPref and removePref, opened in private mode.
     */
    public static String prefsName = "com.obbevio.mobileapp.preloading";

    private static PreloadManager instance = null;

    private SystemWebView webView;

    /**
     * The map is keyed by feature name, and the key "default" serves as the fallback for
     * getWebView; callers fill it through getWebViews.
     */
    private Map<String, SystemWebView> webViews = new HashMap<String, SystemWebView>();

    private CacheFeature.CacheMode cacheMode = CacheFeature.CacheMode.NORMAL;

    /**
     * Both maps are used as sets: only the keys matter, stored after the "/?" to "?" rewrite that
     * the check and unmark methods apply.
     */
    private Map<String, Boolean> startedUrls = new HashMap<String, Boolean>();

    private Map<String, Boolean> finishedUrls = new HashMap<String, Boolean>();

    /**
     * The script stays null until a menu fetch succeeds; a later failed fetch leaves the previous
     * script in place.
     */
    private String hamburgerScript = null;

    private final LinkedList<CacheFeature> queue = new LinkedList<CacheFeature>();

    private PreloadManager() {
    }

    public static PreloadManager getInstance() {
        if (instance == null) {
            instance = new PreloadManager();
        }
        return instance;
    }

    public static void removePref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        // commit writes synchronously, so the removal is on disk when the method returns.
        edit.commit();
    }

    public static void putPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Searches only the preload queue, not the CacheFeature registry, comparing names one by one.
     */
    public CacheFeature findFeature(String featureName) {
        if (featureName == null) {
            return null;
        }
        for (CacheFeature f: queue) {
            if (f.getName().equals(featureName)) {
                return f;
            }
        }
        return null;
    }

    public void loadHamburgerMenu(final Context context) {
        BackgroundTask<String, Integer, String> task = new BackgroundTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return CookieHttpClient.fetchUrl(params[0], headers, false);
            }

            @Override
            protected void onPostExecute(String content) {
                if (content == null) {
                    return;
                }
                // The fetched JSON array is pasted into the script as a literal. preloadGetFeature
                // returns the first entry whose serverPath ends the link path. Each side-panel
                // link first has a trailing slash trimmed, so "/OnlineBanking/Accounts/" becomes
                // "/OnlineBanking/Accounts" and matches serverPath "/OnlineBanking/Accounts". A
                // matched link's href is then replaced by a call to MDIServer.changeToSection with
                // that entry.
                StringBuffer script = new StringBuffer();
                script.append("function preloadGetFeature(url) {")
                    .append(" if( !url || !url.startsWith('/') ) return null;")
                    .append(" var preLoadFeatures = ")
                    .append(content + ";")
                    .append("for ( var i = 0; i < preLoadFeatures.length; i++ ) {")
                    .append(" var serverPath = preLoadFeatures[i].serverPath;")
                    .append(" if( serverPath && serverPath.startsWith('/') && url.endsWith(serverPath) ) {")
                    .append(" return preLoadFeatures[i];")
                    .append(" }")
                    .append(" }")
                    .append(" return null;")
                    .append("};")
                    .append("$('#sidepanel .ui-listview a').each( function() {")
                    .append(" var url = $(this).attr('href');")
                    .append("if(url && url.endsWith('/')) {")
                    .append(" url = url.substring(0,url.length-1);")
                    .append("}")
                    .append("var feature = preloadGetFeature(url);")
                    .append("if(feature) {")
                    .append(" $(this).attr('href','javascript: MDIServer.changeToSection(' + JSON.stringify(feature) + ');');")
                    .append(" }")
                    .append("});");

                hamburgerScript = script.toString();
            }
            @Override
            protected void onError(String message) {
                Logger.logErrorMessage("#Load hamburger menu  fail: " + message);
            }
        };
        EnvironmentData env = EnvironmentData.getInstance();

        // The query carries the device type and the app version from DeviceInfo; the user agent is
        // passed as a second task parameter.
        task.execute(env.getApiBase() + "/rest/public/mobileapp/hamburgerMenuSetup" +
                "?deviceType=Android" +
                "&appVersion="  + DeviceInfo.getAppVersion(context),
                PageCache.getUserAgent());
    }

    public void injectHamburgerMenu(final WebView webView) {
        // Does nothing until loadHamburgerMenu has produced a script.
        if( webView != null && hamburgerScript != null) {
            // A Handler made without a Looper argument binds to the calling thread's Looper, so
            // this method must run on a thread that has one; the script runs there after 100 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(hamburgerScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Logger.logInfoTagged("PLManager", "Change hamburger menu: " + s);
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Changes only registry entries in PRELOAD mode; CACHEABLE entries keep their state.
     */
    public void setPreloadState(CacheFeature.LoadState loadState) {
        Map<String, CacheFeature> features = CacheFeature.getInstance().getFeatures();
        for (CacheFeature f : features.values()) {
            if (f.getMode() == CacheFeature.CacheMode.PRELOAD) {
                f.setLoadState(loadState);
            }
        }
    }

    public void setCacheMode(CacheFeature.CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void enqueueFirst(CacheFeature feature) {
        // A name not yet queued is reset to NONE and put at the head. If the name is already
        // queued, the queued entry moves to the head.
        if (feature != null) {
            CacheFeature f = findFeature(feature.getName());
            if (f != null) {
                queue.remove(f);
                queue.addFirst(f);
            } else {
                feature.setLoadState(CacheFeature.LoadState.NONE);
                queue.addFirst(feature);
            }
        }
    }

    public void setWebView(SystemWebView webView) {
        this.webView = webView;
    }

    public CacheFeature dequeueFeature() {
        if (queue.isEmpty()) {
            return null;
        }
        return queue.removeFirst();
    }

    /**
     * A name already queued is left where it is; a new one has its load state reset to NONE before
     * joining the tail.
     */
    public void enqueueLast(CacheFeature feature) {
        if (feature != null && findFeature(feature.getName()) == null) {
            feature.setLoadState(CacheFeature.LoadState.NONE);
            queue.addLast(feature);
        }
    }

    public boolean removeFeature(String featureName) {
        CacheFeature f = findFeature(featureName);
        return f != null ? queue.remove(f) : false;
    }

    public int queueSize() {
        return queue.size();
    }

    /**
     * Overwrites the head without the duplicate-name check or the load-state reset that the
     * enqueue methods apply, and does nothing on an empty queue.
     */
    public void replaceFirst(CacheFeature feature) {
        if (queue.isEmpty()) {
            return;
        }
        queue.set(0, feature);
    }

    public boolean checkAndMarkStarted(String url) {
        if (url == null) {
            return true;
        } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return false;
        }
        url = url.replace("/?", "?");
        if (startedUrls.containsKey(url)) {
            return true;
        }
        startedUrls.put(url, true);
        return false;
    }

    public void clearQueue() {
        queue.clear();
    }

    /**
     * Follows the same rules as checkAndMarkStarted but keeps its own set of finished URLs.
     */
    public boolean checkAndMarkFinished(String url) {
        if (url == null) {
            return true;
        } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return false;
        }
        url = url.replace("/?", "?");
        if (finishedUrls.containsKey(url)) {
            return true;
        }
        finishedUrls.put(url, true);
        return false;
    }

    public void clearStarted() {
        startedUrls.clear();
    }

    /**
     * Applies the same "/?" rewrite, so it removes the exact key that checkAndMarkStarted stored.
     */
    public void unmarkStarted(String url) {
        if (url != null) {
            url = url.replace("/?", "?");
            try {
                startedUrls.remove(url);
            } catch (Exception ex) {
                Logger.logErrorMessage("Remove started url exception");
            }
        }
    }

    public void clearFinished() {
        finishedUrls.clear();
    }

    public void unmarkFinished(String url) {
        if (url != null) {
            url = url.replace("/?", "?");
            try {
                finishedUrls.remove(url);
            } catch (Exception ex) {
                Logger.logErrorMessage("Remove finished url exception");
            }
        }
    }

    public CacheFeature.CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * Falls back to the "default" web view for a null or unknown name, and returns null if no
     * default was registered.
     */
    public SystemWebView getWebView(String featureName) {
        if (featureName == null) {
            return webViews.get("default");
        } else {
            SystemWebView webView = webViews.get(featureName);
            return webView != null ? webView : webViews.get("default");
        }
    }

    public Map<String, SystemWebView> getWebViews() {
        return webViews;
    }

    /**
     * Returns the main view set by setWebView, which is kept apart from the per-feature map.
     */
    public SystemWebView getMainWebView() {
        return webView;
    }

}
