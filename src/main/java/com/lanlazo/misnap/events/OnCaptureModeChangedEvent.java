/*
 * Carries an int mode; CameraParamMgr uses 1 for still and 2 for video.
 */
package com.lanlazo.misnap.events;

public class OnCaptureModeChangedEvent {
    public final int mode;

    public OnCaptureModeChangedEvent(int mode) {
        this.mode = mode;
    }
}
