// Stand-in for the Maps SDK's MapsInitializer: the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * Returns 0 and sets nothing up.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
