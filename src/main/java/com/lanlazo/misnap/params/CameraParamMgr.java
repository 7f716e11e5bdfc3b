/*
 * Each getter reads its key from the JSON on every call with optInt. A missing key or a
 * non-numeric value gives the default, and a numeric string such as "5" reads as 5. Only
 * captureMode is held here; it starts at 2, so isCurrentModeVideo is true until setCaptureMode
 * changes it.
 */
package com.lanlazo.misnap.params;

import org.json.JSONObject;

/**
 * The capture settings from the job settings JSON (MiSnapFocusMode, MiSnapTorchMode,
 * MiSnapAllowScreenshots, ...), with the capture mode the controller switches (1 still, 2 video).
 */
public class CameraParamMgr {
    private final JSONObject json;
    private int captureMode = 2;

    public CameraParamMgr(JSONObject json) {
        this.json = json;
    }

    public int getUseFrontCamera() {
        return json.optInt("MiSnapUseFrontCamera", 0);
    }

    public void setCaptureMode(int mode) {
        captureMode = mode;
    }

    public boolean isCurrentModeVideo() {
        return captureMode == 2;
    }

    public int getmFocusMode() {
        return json.optInt("MiSnapFocusMode", 3);
    }

    public int getTorchMode() {
        return json.optInt("MiSnapTorchMode", 0);
    }

    public int getAllowScreenshots() {
        return json.optInt("MiSnapAllowScreenshots", 0);
    }

    public int getmImageQuality() {
        return json.optInt("MiSnapImageQuality", 90);
    }

    public int getImageDimensionMax() {
        return json.optInt("MiSnapImageDimensionMax", 2000);
    }

    public int getmMiSnapForcedFocusDelay() {
        return json.optInt("MiSnapForcedFocusDelay", 2000);
    }
}
