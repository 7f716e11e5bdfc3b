/*
 * Keeps a fixed registry of cacheable screens, each pairing a key with a server path, a cache
 * mode, a time-to-live in seconds and a load state. The single registry object is built on the
 * first getInstance call and maps keys to entry objects made by the private four-argument
 * constructor. Lookups go by key through findFeature or by path substring through findByPath.
 * CachedPage reads an entry's ttlSeconds to judge expiry, and PageCache and PreloadManager move
 * entries between NONE, LOADING, DONE and FAIL.
 */
package com.obbevio.mobileapp.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFeature {

    /**
     * LOADING marks a fetch in flight: PageCache will not start another fetch for an entry in this
     * state, while NONE, DONE and FAIL all allow one.
     */
    public static enum LoadState {
        NONE,
        LOADING,
        DONE,
        FAIL
    }

    public static enum CacheMode {
        NORMAL,
        PRELOAD,
        CACHEABLE
    }

    private static CacheFeature instance = null;

    private String name;
    private String path;
    private int ttlSeconds;
    private CacheMode mode;
    private int version = 0;
    private LoadState loadState = LoadState.NONE;

    private Map<String, CacheFeature> features = new HashMap<String, CacheFeature>();

    /**
     * Only the instance made by getInstance fills this map. Entries made by the four-argument
     * constructor still get the field's empty map, so findFeature called on an entry returns null.
     */
    private CacheFeature() {
        features.put("AccountSummary",
                new CacheFeature("AccountSummary", "/OnlineBanking/Accounts",
                        CacheMode.PRELOAD, 1200));

        features.put("Payments",
                new CacheFeature("Payments", "/OnlineBanking/Payments",
                        CacheMode.PRELOAD, 1200));

        features.put("TransferMoney",
                new CacheFeature("TransferMoney", "/OnlineBanking/Transfers",
                        CacheMode.PRELOAD, 1200));

        features.put("Interac",
                new CacheFeature("Interac", "/OnlineBanking/Transfers/InteracTransfers/Send",
                        CacheMode.PRELOAD, 1200));

        features.put("Rates",
                new CacheFeature("Rates", "/Rates", CacheMode.CACHEABLE, 1200));

        features.put("ContactUs",
                new CacheFeature("ContactUs", "/ContactUs", CacheMode.CACHEABLE, 1200));

        features.put("About",
                new CacheFeature("About", "/About", CacheMode.CACHEABLE, 1200));

        features.put("Calculator",
                new CacheFeature("Calculator", "/Calculators", CacheMode.CACHEABLE, 1200));

    }

    private CacheFeature(String name, String path, CacheMode mode, int ttlSeconds) {
        this.name = name;
        this.path = path;
        this.mode = mode;
        this.ttlSeconds = ttlSeconds;
        this.loadState = LoadState.NONE;
    }

    public static CacheFeature getInstance() {
        if (instance == null) {
            instance = new CacheFeature();
        }
        return instance;
    }

    public CacheFeature findFeature(String name) {
        if (name != null) {
            return features.get(name);
        } else {
            return null;
        }
    }

    /**
     * An entry matches when the given path contains that entry's path, so
     * "/OnlineBanking/Transfers/x" matches the Transfers entry; when several registered paths are
     * contained, HashMap iteration order decides which entry comes back.
     */
    public CacheFeature findByPath(String path) {
        if (path == null) {
            return null;
        }
        for (CacheFeature f : features.values()) {
            if (path.contains(f.path)) {
                return f;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Map<String, CacheFeature> getFeatures() {
        return features;
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }

    public CacheFeature newFeature(String name, String path, CacheMode mode) {
        return new CacheFeature(name, path, mode, 1200);
    }

    public String getPath() {
        return path;
    }

    public CacheMode getMode() {
        return mode;
    }

    /**
     * The getter and setter for the load state share the object's lock; no other field is guarded
     * this way.
     */
    public synchronized LoadState getLoadState() {
        return loadState;
    }

    public synchronized void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }


}
