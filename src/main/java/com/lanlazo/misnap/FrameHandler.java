/*
 * Two callbacks for one frame stream: preview frames carry a preview rotation, while a manually
 * captured frame carries only device orientation and camera rotation.
 */
package com.lanlazo.misnap;

/**
 * Receives camera frames (NV21) with their size and orientation.
 */
public interface FrameHandler {
    void handlePreviewFrame(byte[] frame, int width, int height, int previewRotation, int deviceOrientation, int cameraRotationDegrees);

    void handleManuallyCapturedFrame(byte[] frame, int width, int height, int deviceOrientation, int cameraRotationDegrees);
}
