// Stand-in for the Maps SDK's GoogleMap: keeps the camera (target and zoom), works out the visible
// region from them and the view's size (Web Mercator: 256 px tiles, 360 degrees across at zoom 0),
// records markers and circles, and tells the camera-idle listener after each camera move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Projection;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final int DEFAULT_SIZE_PX = 1080;

    private final View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * An unmeasured view counts as 1080 px square, so a bounds update works before layout. The
     * library throws IllegalStateException for newLatLngBounds on a map that has no size yet.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE_PX;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE_PX;
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        double halfLon = width() * degreesPerPixel() / 2;
        double halfLat = height() * degreesPerPixel() / 2 * Math.cos(Math.toRadians(target.latitude));
        return new Projection(new LatLngBounds(new LatLng(target.latitude - halfLat, target.longitude - halfLon),
                new LatLng(target.latitude + halfLat, target.longitude + halfLon)));
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2);
            double lonSpan = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-6);
            double latSpan = Math.max((b.northeast.latitude - b.southwest.latitude) / Math.cos(Math.toRadians(target.latitude)), 1e-6);
            double fitLon = Math.log(360.0 * (width() - 2 * update.padding) / (256 * lonSpan)) / Math.log(2);
            double fitLat = Math.log(360.0 * (height() - 2 * update.padding) / (256 * latSpan)) / Math.log(2);
            zoom = (float) Math.max(0, Math.min(21, Math.min(fitLon, fitLat)));
        } else {
            target = update.target;
            if (update.zoom != null) {
                zoom = update.zoom;
            }
        }
        final OnCameraIdleListener listener = idleListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onCameraIdle);
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** What a tap on a marker reports; the stand-in draws nothing to tap. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        // Keeps only the centre: the radius, stroke and fill in the options are dropped, where the
        // library's Circle keeps them.
        Circle circle = new Circle(options.getCenter());
        circles.add(circle);
        return circle;
    }

    /**
     * Not a method of the library's GoogleMap, which gives no list of its markers. It returns a
     * copy of the markers added since the last clear.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }
}
