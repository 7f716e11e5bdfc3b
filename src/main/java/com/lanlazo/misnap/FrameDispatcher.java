/*
 * Declares registration only; removing a handler is not part of the interface.
 */
package com.lanlazo.misnap;

/**
 * Hands the camera's frames on to the registered handlers.
 */
public interface FrameDispatcher {
    void addFrameHandler(FrameHandler frameHandler);
}
