/*
 * Returns a stable device id that is saved in private preferences. The first call builds it from
 * ANDROID_ID, or from a random UUID for one specific value, adds the prefix UAV1- and commits it;
 * later calls return the stored string. The method is synchronized, so two first calls cannot
 * store different random ids.
 */
package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdProvider {

    public synchronized static String getDeviceId(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);

        String deviceId = prefs.getString("device_id", null);

        if (deviceId != null) {
            return deviceId;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // for this particular ANDROID_ID value a random id is used instead
        if ("9774d56d682e549c".equals(androidId)) {
            deviceId = "UAV1-" + UUID.randomUUID().toString();
        }
        else {
            deviceId = "UAV1-" + androidId;
        }

        prefs.edit().putString("device_id", deviceId).commit();
        Logger.logDebugTagged(DeviceIdProvider.class.getSimpleName(), "Stored android Device ID: " + deviceId);

        return deviceId;
    }

}
