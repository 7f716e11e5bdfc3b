// Stand-in for Facebook's SoLoader (bundled with Conceal): it loads native libraries, which only an
// Android device has; the Conceal stand-in ciphers in Java, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean initialized;

    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
