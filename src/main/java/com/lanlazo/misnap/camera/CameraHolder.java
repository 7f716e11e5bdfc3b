/*
 * Owns one android.hardware.Camera. open must come before every other camera call, since they all
 * use the Camera that open sets and close clears. Frames flow from the camera's preview callback
 * into onFrame, which gives each to either the capture listener or the preview listener.
 * CameraInstance wraps the parameters read at open, and applyParameters writes them back to the
 * camera.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * One physical camera (android.hardware.Camera): opening and closing it, its parameters, the preview
 * surface and the listeners for preview frames and the captured frame.
 */
public class CameraHolder {
    private final Context context;
    private final int requestedCameraId;
    private Camera camera;
    private CameraInstance instance;
    private PreviewFrameListener previewListener;
    private CaptureFrameListener captureListener;

    public CameraHolder(Context context, int cameraId) {
        // The application context is kept rather than the one passed in, which may be an activity.
        this.context = context.getApplicationContext();
        this.requestedCameraId = cameraId;
    }

    public void open() {
        camera = Camera.open(requestedCameraId);
        instance = new CameraInstance(context, requestedCameraId, camera);
        camera.setPreviewCallback(this::onFrame);
    }

    public boolean isOpen() {
        return camera != null;
    }

    public CameraConfig getConfig() {
        return new CameraConfig(requestedCameraId);
    }

    public int getCameraId() {
        return requestedCameraId;
    }

    public CameraInstance getCameraInstance() {
        return instance;
    }

    public void applyParameters(CameraInstance cameraInstance) {
        camera.setParameters(cameraInstance.parameters);
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopPreview() {
        camera.stopPreview();
    }

    public void detachPreview() {
        try {
            camera.setPreviewDisplay(null);
        } catch (IOException e) {
            // nothing is attached any more either way
        }
    }

    public void close() {
        // The preview callback is cleared before release so no frame reaches onFrame for a
        // released camera. instance is cleared too, so getCameraInstance returns null until the
        // next open.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        instance = null;
    }

    /** The callback always runs: a camera that cannot focus reports a failed focus. */
    public void autoFocus(Camera.AutoFocusCallback callback) {
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            callback.onAutoFocus(false, camera);
        }
    }

    public void setPreviewFrameListener(PreviewFrameListener listener) {
        previewListener = listener;
    }

    /** The next preview frame goes to this listener, once. */
    public void setCaptureFrameListener(CaptureFrameListener listener) {
        captureListener = listener;
    }

    private void onFrame(byte[] data, Camera c) {
        // captureListener is read into a local and cleared before the call, so one capture request
        // gets exactly one frame. That frame is not given to the preview listener, and later
        // frames go back to it.
        CaptureFrameListener capture = captureListener;
        if (capture != null) {
            captureListener = null;
            capture.onManualFrame(data);
        } else if (previewListener != null) {
            previewListener.onPreviewFrame(data);
        }
    }
}
