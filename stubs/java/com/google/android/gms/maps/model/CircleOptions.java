// Stand-in for the Maps SDK's CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }
}
