/*
 * Reports whether the package manager declares a camera feature on this device; the if/else only
 * returns that boolean.
 */
package com.obbevio.plugins.urlutil;

import android.app.Activity;
import android.content.pm.PackageManager;

public class CameraSupport {

	public static boolean hasCamera(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		    return true;
		} else {
		     return false;
		}
	}
}
