/*
 * Holds one fetched page body with the time it was saved, and judges staleness against the
 * registry entry's time-to-live.
 */
package com.obbevio.mobileapp.cache;

public class CachedPage {

    private final int defaultMaxAge = 300;  // in seconds

    private String featureName;
    private String content;
    private long savedAt;

    public CachedPage(String featureName, String content) {
        this.featureName = featureName;
        setContent(content);
        savedAt = System.currentTimeMillis();
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * With the registry's 1200 s, a page is stale once its age passes 1,200,000 ms; a name not in
     * the registry falls back to defaultMaxAge, which is 300,000 ms.
     */
    public boolean isExpired() {
        CacheFeature f = CacheFeature.getInstance().findFeature(featureName);
        long maxAgeMs =
                f != null ? (f.getTtlSeconds() * 1000L) :
                (defaultMaxAge * 1000L);
        return System.currentTimeMillis() - savedAt > maxAgeMs;
    }

    public String getContent() {
        return content;
    }

    /**
     * Zeroing savedAt makes the age equal to the current clock time, so isExpired reports true.
     */
    public void expire() {
        savedAt = 0;
    }

}
