/*
 * Carries a width and a height, both final once built.
 */
package com.lanlazo.misnap.events;

public class ScaledPreviewSizeStickyEvent {
    public final int width;
    public final int height;

    public ScaledPreviewSizeStickyEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
