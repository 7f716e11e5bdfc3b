/*
 * Holds a device's manufacturer, model and product and matches devices loosely in equals. Two
 * static helpers, independent of any instance, read the installed app's version name and
 * debuggable flag from the given Context.
 */
package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Helper class for storing information about device model, manufacturer, product and API version,
 * with static facts about the installed app
 *
 */
public class DeviceInfo {

    private String manufacturer;

    private String model;

    private String product;

    private int sdkInt;

    public DeviceInfo(String manufacturer, String model, String product) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.product = product;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    /**
     * Manufacturer must match ignoring case, a model of ALL on either side matches any model, and
     * product is compared only when both sides have one. A receiver with a null manufacturer or
     * model equals nothing, not even itself. For example, (samsung, ALL, null) equals (Samsung,
     * SM-G991, x).
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo device = (DeviceInfo) obj;
        if (manufacturer == null || model == null) {
            return false;
        }
        if (!manufacturer.equalsIgnoreCase(device.getManufacturer())) {
            return false;
        }
        if(!"ALL".equalsIgnoreCase(model) && !"ALL".equalsIgnoreCase(device.model) && !model.equalsIgnoreCase(device.getModel())) {
            return false;
        }
        if(product !=null && device.product!=null && !this.product.equalsIgnoreCase(device.product)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Device [manufacturer=" + manufacturer + ", model=" + model + ", product=" + product + ", sdkInt=" + sdkInt + "]";
    }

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
