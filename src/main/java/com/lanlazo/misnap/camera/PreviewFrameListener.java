package com.lanlazo.misnap.camera;

/**
 * Handles preview frame events.
 */
public interface PreviewFrameListener {

    /**
     * What to do when a frame is captured.
     *
     * @param previewFrame is the frame that was captured.
     */
    void onPreviewFrame(byte[] previewFrame);
}
