/*
 * Reads the parameters from the camera once, at construction, and every getter and setter here
 * works on that copy. Nothing reaches the hardware until CameraHolder.applyParameters is called
 * with this instance, so several setters can be batched into one write. Size lists are turned into
 * PreviewSize lists. The preview rotation is worked out from the camera's sensor orientation and
 * the display rotation.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The open camera's parameters. Setters change the cached parameters; CameraHolder.applyParameters
 * hands them to the camera.
 */
public class CameraInstance {
    private final Context context;
    private final int cameraId;
    /**
     * Package-private so CameraHolder.applyParameters can pass it to Camera.setParameters.
     */
    final Camera.Parameters parameters;

    CameraInstance(Context context, int cameraId, Camera camera) {
        this.context = context;
        this.cameraId = cameraId;
        this.parameters = camera.getParameters();
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getFlashMode() {
        return parameters.getFlashMode();
    }

    public void setFlashMode(String mode) {
        parameters.setFlashMode(mode);
    }

    public void setParameter(String key, int value) {
        parameters.set(key, value);
    }

    public void setFocusMode(String mode) {
        parameters.setFocusMode(mode);
    }

    public void setPictureFormat(int format) {
        parameters.setPictureFormat(format);
    }

    public void setPreviewFormat(int format) {
        parameters.setPreviewFormat(format);
    }

    public void setJpegQuality(int quality) {
        parameters.setJpegQuality(quality);
    }

    public PreviewSize getPreviewSize() {
        Camera.Size size = parameters.getPreviewSize();
        return new PreviewSize(size.width, size.height);
    }

    public void setPreviewSize(int width, int height) {
        parameters.setPreviewSize(width, height);
    }

    public void setPictureSize(int width, int height) {
        parameters.setPictureSize(width, height);
    }

    public List<PreviewSize> getSupportedPreviewSizes() {
        // The list is rebuilt on each call, so changes made to it do not reach the parameters.
        return sizes(parameters.getSupportedPreviewSizes());
    }

    public List<PreviewSize> getSupportedPictureSizes() {
        return sizes(parameters.getSupportedPictureSizes());
    }

    public List<String> getSupportedFocusModes() {
        // Unlike the size lists, these are returned as Camera.Parameters gives them, so a null
        // from it is not turned into an empty list.
        return parameters.getSupportedFocusModes();
    }

    public List<String> getSupportedFlashModes() {
        return parameters.getSupportedFlashModes();
    }

    /**
     * Degrees to turn a preview frame so it stands upright on the display.
     */
    public int getPreviewRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Example: sensor orientation 90 with the display at ROTATION_0 gives 90; at ROTATION_270
        // it gives (90 − 270 + 360) % 360 = 180. The +360 keeps the remainder non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    private static List<PreviewSize> sizes(List<Camera.Size> sizes) {
        List<PreviewSize> out = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                out.add(new PreviewSize(s.width, s.height));
            }
        }
        return out;
    }
}
