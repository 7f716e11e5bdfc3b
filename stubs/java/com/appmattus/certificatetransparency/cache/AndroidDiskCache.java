// Stand-in for the certificate transparency library's AndroidDiskCache (the log list cache); the
// stand-in interceptor fetches no log list, so nothing is cached.
package com.appmattus.certificatetransparency.cache;

import android.content.Context;

public class AndroidDiskCache {
    public AndroidDiskCache(Context context) {
    }
}
