package com.lanlazo.misnap.camera;

/**
 * Handles manual frame events.
 */
public interface ManualFrameListener {

    /**
     * What to do when a frame is captured.
     *
     * @param manualFrame is the frame that was captured.
     */
    void onManualFrame(byte[] manualFrame);
}
