// Stand-in for Google Play services' LocationServices: the fused provider answers with the
// device's newest last known location from the platform LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public interface FusedLocationProviderApi {
        Location getLastLocation(GoogleApiClient client);
    }

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @SuppressLint("MissingPermission")
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Works whether or not the client is connected, where the library throws
            // IllegalStateException for a client that is not connected yet.
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
            return newest;
        }
    };
}
