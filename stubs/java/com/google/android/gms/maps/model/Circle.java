// Stand-in for the Maps SDK's Circle.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;

    public Circle(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }
}
