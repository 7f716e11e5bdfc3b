/*
 * Holds no state: each method works from its arguments. start reads the rotation through the
 * holder's CameraInstance, so the holder must already be open.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;

import com.lanlazo.misnap.params.CameraParamMgr;

import java.util.List;

/**
 * Starts the preview the right way up and picks the preview and picture sizes.
 */
public class CameraStarter {

    /** Turns the preview upright for the display's current rotation. */
    public void start(Context context, CameraHolder holder, int cameraId) {
        holder.setDisplayOrientation(holder.getCameraInstance().getPreviewRotation());
    }

    public PreviewSize selectSize(int minWidth, int minHeight, CameraParamMgr params, CameraHolder holder,
                                  List<PreviewSize> supported, boolean highResOk, boolean lowResOk, CameraConfig config) {
        // High resolution wins when both flags are set. With neither, the largest supported size
        // by area is returned, keeping the first of equal areas, and null comes back for an empty
        // list.
        if (highResOk) {
            return config.getHighResPreviewSize();
        }
        if (lowResOk) {
            return config.getLowResPreviewSize();
        }
        PreviewSize largest = null;
        for (PreviewSize s : supported) {
            if (largest == null || s.getWidth() * s.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = s;
            }
        }
        return largest;
    }

    /**
     * The largest picture size within the tolerance of the preview's aspect ratio whose longest side
     * is at most maxDim (when maxDim is positive); else the largest size.
     */
    public PreviewSize selectPictureSize(List<?> pictureSizes, PreviewSize preview, int maxDim, double tolerance) {
        PreviewSize best = null;
        PreviewSize largest = null;
        for (Object o : pictureSizes) {
            // Every element must be a PreviewSize; anything else throws ClassCastException.
            PreviewSize s = (PreviewSize) o;
            if (largest == null || s.getWidth() * s.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = s;
            }
            // A null preview accepts any ratio, and a maxDim of zero or less sets no size limit.
            boolean ratioOk = preview == null || Math.abs((double) s.getWidth() / s.getHeight()
                    - (double) preview.getWidth() / preview.getHeight()) <= tolerance;
            boolean sizeOk = maxDim <= 0 || Math.max(s.getWidth(), s.getHeight()) <= maxDim;
            if (ratioOk && sizeOk && (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight())) {
                best = s;
            }
        }
        // Example: preview 1280×720 (1.778), tolerance 0.1, maxDim 2000, sizes 4000×3000 (1.333)
        // and 3840×2160 (1.778). The first fails the ratio test and the second the size test, so
        // best stays null and 4000×3000, the largest, is returned.
        return best != null ? best : largest;
    }

    public int resolveCameraId(Context context, int cameraId) {
        return cameraId;
    }
}
