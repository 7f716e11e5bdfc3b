// Stand-in for the certificate transparency library's CTInterceptorBuilder (not served here; the real
// one checks signed certificate timestamps against Google's log list, fetched over the network).
// This interceptor verifies nothing: it passes each request on and tells the logger which host it saw.
package com.appmattus.certificatetransparency;

import com.appmattus.certificatetransparency.cache.AndroidDiskCache;

import okhttp3.Interceptor;

public class CTInterceptorBuilder {
    private boolean failOnError = true;
    private BasicAndroidCTLogger logger;

    /**
     * In this stub, failOnError only shows up in the log text. The library's interceptor rejects
     * the connection when it is true and verification fails.
     */
    public CTInterceptorBuilder setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
        return this;
    }

    public CTInterceptorBuilder setLogger(BasicAndroidCTLogger logger) {
        this.logger = logger;
        return this;
    }

    public CTInterceptorBuilder setDiskCache(AndroidDiskCache diskCache) {
        return this;
    }

    public Interceptor build() {
        final boolean fail = failOnError;
        final BasicAndroidCTLogger log = logger;
        return chain -> {
            if (log != null) {
                log.log(chain.request().url().host(), "not verified by the stand-in (failOnError=" + fail + ")");
            }
            return chain.proceed(chain.request());
        };
    }
}
