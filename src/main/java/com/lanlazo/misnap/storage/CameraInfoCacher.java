/*
 * Returns false from every query and discards every setter's argument, so no value written here
 * can be read back. A flow that checks an is…Calculated flag before asking the camera takes the
 * asking path each time.
 */
package com.lanlazo.misnap.storage;

import android.content.Context;

/**
 * What is known of a camera's abilities. Nothing is kept between captures, so the camera is asked
 * each time.
 */
public class CameraInfoCacher {

    public CameraInfoCacher(Context context, int cameraId) {
    }

    public boolean isPreviewSizeCalculated() { return false; }
    public void setPreviewSizeCalculated(boolean calculated) { }
    public void setPreviewWidth(int width) { }
    public void setPreviewHeight(int height) { }
    public boolean isTorchCalculated() { return false; }
    public void setTorchCalculated(boolean calculated) { }
    /**
     * hasTorch and the is…Supported queries also answer false, so a caller reading them sees no
     * torch and no focus mode.
     */
    public boolean hasTorch() { return false; }
    public void setHasTorch(boolean hasTorch) { }
    public boolean isResolutionCalculated() { return false; }
    public void setResolutionCalculated(boolean calculated) { }
    public boolean isHighResSupported() { return false; }
    public void setHighResSupported(boolean supported) { }
    public boolean isLowResSupported() { return false; }
    public void setLowResSupported(boolean supported) { }
    public boolean isFocusCalculated() { return false; }
    public void setFocusCalculated(boolean calculated) { }
    public boolean isAutoFocusSupported() { return false; }
    public void setAutoFocusSupported(boolean supported) { }
    public boolean isVideoFocusSupported() { return false; }
    public void setVideoFocusSupported(boolean supported) { }
    public boolean isPictureFocusSupported() { return false; }
    public void setPictureFocusSupported(boolean supported) { }
    public boolean isInfinityFocusSupported() { return false; }
    public void setInfinityFocusSupported(boolean supported) { }
    public boolean isFixedFocusSupported() { return false; }
    public void setFixedFocusSupported(boolean supported) { }
}
