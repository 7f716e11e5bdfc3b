package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Static facts about the installed app.
 */
public class DeviceInfo2 {

    /**
     * The versionName of the installed package, for example "4.2.1"; null if the lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
