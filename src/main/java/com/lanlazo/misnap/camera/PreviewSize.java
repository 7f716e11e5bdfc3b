/*
 * An immutable value type, usable as a map or set key since equals and hashCode agree.
 */
package com.lanlazo.misnap.camera;

/**
 * A width and height in pixels; sizes are equal when both match.
 */
public class PreviewSize {
    private final int width;
    private final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PreviewSize && ((PreviewSize) o).width == width && ((PreviewSize) o).height == height;
    }

    @Override
    public int hashCode() {
        // Example: 1920×1080 hashes to 1920·31 + 1080 = 60600.
        return width * 31 + height;
    }
}
