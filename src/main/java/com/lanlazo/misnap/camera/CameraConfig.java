/*
 * Every answer except the id is a constant: no autofocus is required, preview sizes are not fixed,
 * and the preferred sizes are 1920×1080 then 1280×720.
 */
package com.lanlazo.misnap.camera;

/**
 * The capture needs of the opened camera: its id, the preview sizes it tries first and how far the
 * preview's aspect ratio may differ from the screen's.
 */
public class CameraConfig {
    private final int cameraId;

    public CameraConfig(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean requiresAutoFocus() {
        return false;
    }

    public double getAspectRatioTolerance() {
        // A difference of width-to-height ratios, not a percentage: 16:9 (1.778) against 1.7
        // differs by 0.078 and passes.
        return 0.1;
    }

    public boolean usesFixedPreviewSizes() {
        return false;
    }

    public PreviewSize getHighResPreviewSize() {
        return new PreviewSize(1920, 1080);
    }

    public PreviewSize getLowResPreviewSize() {
        return new PreviewSize(1280, 720);
    }
}
