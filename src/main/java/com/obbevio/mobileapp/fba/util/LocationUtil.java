/*
 * Small location helpers: converting a metre distance into degrees, building a Location from
 * nullable coordinates and comparing two locations within a per-axis degree tolerance.
 */
package com.obbevio.mobileapp.fba.util;

import android.location.Location;

public class LocationUtil {

  /**
   * Used as a radius: dividing a distance by it gives an angle in radians.
   */
  private final static double METERS_IN_DEGREE_LATITUDE = 6378137d;

  public static double metersToDegrees(double meters) {
    // One metre is added first, so 0 metres gives about 0.000009 degrees rather than zero.
    double radian = (meters + 1) / METERS_IN_DEGREE_LATITUDE;
    return radian * (180 / Math.PI);
  }

  /**
   * Returns null if either coordinate is missing, so callers must check before use.
   */
  public static Location createLocation(Double latitude, Double longitude, String provider) {
    if (latitude == null || longitude == null) {
      return null;
    } else {
      Location location = new Location(provider);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      return location;
    }
  }

  public static boolean isLocationChanged(Location l1, Location l2) {
    // The default tolerance is 0.00001 degrees on each axis.
    return isLocationChanged(l1, l2, 0.00001);
  }

  // Returns true when both locations are null or lie within diff degrees of each other.
  public static boolean isLocationChanged(Location l1, Location l2, double diff) {
    if (l1 == null) {
      return l2 == null;
    } else if (l2 == null) {
      return false;
    } else {
      if (Math.abs(l1.getLatitude() - l2.getLatitude()) > diff) {
        return false;
      } else if (Math.abs(l1.getLongitude() - l2.getLongitude()) > diff) {
        return false;
      } else {
        return true;
      }
    }
  }
}
