/*
 * Defines the REST endpoints the preloadable databases sync from, each with an API name, a URL
 * path, a cookie flag, a mutable ETag and a cache duration. The ETag is stored on the enum
 * constant itself, so one value is shared by every caller in the process.
 */
package com.obbevio.mobileapp.feature.common.realmdb;

public enum ApiEndpoint {
    HomePageSetup("homePageSetup", "/rest/public/mobileapp/homePageSetup", false, null, 0);

    private String path;
    private String apiName;
    private boolean cookieRequired;
    private String etag;
    private long cacheDuration;

    ApiEndpoint(String apiName, String path, boolean cookieRequired, String etag,
        long cacheDuration) {
        this.apiName = apiName;
        this.path = path;
        // The cookie flag is always off, whatever is passed in.
        this.cookieRequired = false;
        this.etag = etag;
        this.cacheDuration = cacheDuration;
    }

    /**
     * Does a case-insensitive linear scan over all constants and returns null when none match,
     * including when apiName is null.
     */
    public static ApiEndpoint fromApiName(String apiName) {
        for (ApiEndpoint endpoint : ApiEndpoint.values()) {
            if (endpoint.getApiName().equalsIgnoreCase(apiName)) {
                return endpoint;
            }
        }
        return null;
    }

    public String getApiName() {
        return apiName;
    }

    /**
     * Changes the shared constant, so later downloads of this endpoint send the new value.
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getPath() {
        return path;
    }

    public boolean isCookieRequired() {
        return cookieRequired;
    }

    public String getEtag() {
        return etag;
    }
}
