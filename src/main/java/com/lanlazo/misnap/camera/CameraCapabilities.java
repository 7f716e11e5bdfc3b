package com.lanlazo.misnap.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * Manages the hardware capabilities of the camera(s) on the device.
 */
class CameraCapabilities {

    private Context context;
    /**
     * All modes false. Returned when there is no camera or no focus-mode list, and shared rather
     * than copied.
     */
    public static FocusModes defaultFocusModes = new FocusModes(false, false, false, false, false );

    /**
     * Five focus flags stored by index: 0 auto, 1 continuous video, 2 continuous picture, 3
     * infinity, 4 fixed.
     */
    static class FocusModes {
        private boolean[] flags;

        // Setup boolean array to reflect supported flags.
        FocusModes(boolean autoFocus, boolean contVideoFocus, boolean contPictureFocus, boolean infinityFocus, boolean fixedFocus) {
            flags = new boolean[5];
            setFlag(0, autoFocus);
            setFlag(1, contVideoFocus);
            setFlag(2, contPictureFocus);
            setFlag(3, infinityFocus);
            setFlag(4, fixedFocus);
        }

        private void setFlag(int index, boolean value) {
            flags[index] = value;
        }

        private boolean getFlag(int index) {
            return flags[index];
        }

        boolean isAutoFocus() {
            return getFlag(0);
        }

        boolean isContinuousVideo() {
            return getFlag(1);
        }

        boolean isContinuousPicture() {
            return getFlag(2);
        }

        boolean isInfinity() {
            return getFlag(3);
        }

        boolean isFixedFocus() {
            return getFlag(4);
        }
    }

    /**
     * Constructor.
     * @param context is used to determine the device's camera hardware capabilities.
     */
    CameraCapabilities(Context context) {
        // Holds the application context, so keeping this object does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * @return true if a camera is available, false if not.
     */
    boolean hasCamera() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Retrieves focus modes supported by camera. Returns a pre-loaded default values if none found.
     *
     * @param camera with camera instance from a preview Surface
     * @return focusModes object.
     */
    FocusModes focusModes(CameraInstance camera, int cameraID) {
        boolean autoFocus          = false;
        boolean contPictureFocus   = false;
        boolean contVideoFocus     = false;
        boolean fixedFocus         = false;
        boolean infinityFocus      = false;
        FocusModes modes          = defaultFocusModes;

        if (camera != null) {
            List<String> focusModes = camera.getSupportedFocusModes();
            if (focusModes != null) {
                fixedFocus       = focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED);
                infinityFocus    = focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY);
                autoFocus        = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                // Only camera 0 falls back to the device-wide autofocus feature when the mode list
                // lacks auto; other cameras keep false.
                if (autoFocus == false && cameraID == 0) {
                    // For camera 0 fall back to the system feature.
                    autoFocus = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
                }
                // The continuous modes are queried only on API levels where their constants exist;
                // older devices report false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    contVideoFocus   = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    contPictureFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // A fresh object is built only when the camera returns a mode list.
                modes = new FocusModes(autoFocus, contVideoFocus, contPictureFocus, infinityFocus, fixedFocus);
            }
        }
        return modes;
    }

    /**
     * @return true if torch (flash) supported, false if not.
     */
    boolean supportsTorch(CameraInstance camera) {
        boolean supported = false;
        try {
            if (camera != null) {
                // A null list makes the loop throw, which is caught below, so the result stays
                // false.
                List<String> flashModes = camera.getSupportedFlashModes();
                for (String mode : flashModes) {
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                        supported = true;
                        break;
                    }
                }
            }
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
        return supported;
    }

    /**
     * Checks if preview size is supported by the current camera.
     */
    boolean supportsSize(CameraInstance camera, PreviewSize previewSize) {
        boolean supported = false;
        if (camera != null) {
            List<PreviewSize> supportedPreviewSizes = camera.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null && supportedPreviewSizes.size() != 0) {
                // Uses contains, so matching follows PreviewSize's equals. A null or empty list
                // gives false.
                supported = supportedPreviewSizes.contains(previewSize);
            }
        }
        return supported;
    }
}
