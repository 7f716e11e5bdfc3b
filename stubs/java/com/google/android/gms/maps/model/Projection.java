// Stand-in for the Maps SDK's Projection: the visible region only.
package com.google.android.gms.maps.model;

public final class Projection {
    private final VisibleRegion visibleRegion;

    public Projection(LatLngBounds bounds) {
        this.visibleRegion = new VisibleRegion(bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
