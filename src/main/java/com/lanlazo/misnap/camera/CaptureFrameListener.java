/*
 * CameraHolder calls this at most once per setCaptureFrameListener call.
 */
package com.lanlazo.misnap.camera;

/**
 * Receives the one frame captured after a capture request.
 */
public interface CaptureFrameListener {
    void onManualFrame(byte[] frame);
}
