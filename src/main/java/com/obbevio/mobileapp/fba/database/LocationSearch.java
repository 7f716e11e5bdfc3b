package com.obbevio.mobileapp.fba.database;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import com.obbevio.mobileapp.fba.util.LocationUtil;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Case;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search helpers over the locally stored ATM and branch locations.
 */
@SuppressWarnings("UnusedDeclaration")
public class LocationSearch {
    /**
     * The Searchparams class provides a uniform way to create the list required for
     * the Search() function.
     */
    @SuppressWarnings({"PublicInnerClass", "UtilityClass"})
    public static final class SearchParams {
        // The point for the radius filter and the distance sort. A successful geocode overwrites
        // it.
        public Location location;
        // Radius in meters. When set, it replaces any radiusDegrees given.
        public Double radius;
        public String address;
        public boolean geocode;
        // Half the side of the search square, in degrees of both latitude and longitude.
        public Double radiusDegrees;
        // "atm", "branch" or "all". Null means no filter, and any other value makes search throw.
        public String type;
        // Zero or less means no limit. The same holds for offset.
        public int limit;
        public int offset;
    }

    /**
     * Searches the data for locations meeting the criteria.
     *
     * @param where the criteria for the search.
     * @param order the order for the search. Only 'distance' sorts the results.
     * @return the ArrayList containing the matching locations.
     */
    public static ArrayList<BranchLocation> search(SearchParams where, String order)
            throws Exception {
        // Changes the passed params in place: location, address and radiusDegrees may be
        // rewritten.
        final DatabaseManager mgr = DatabaseManager.getInstance();
        final io.realm.Realm realm = mgr.getRealm();
        
        // Create our query
        RealmQuery<BranchLocation> query = realm.where(BranchLocation.class);

        if (where != null) {
            // If geocoding was requested, resolve the address to a location
            if (where.geocode && Geocoder.isPresent() && !TextUtils.isEmpty(where.address)) {
                List<Address> addresses;
                // Only the first geocoder match is used. If none is found, the address stays and
                // is used below as a text filter.
                String locationName = where.address + ", Canada";
                Geocoder geocoder = new Geocoder(DatabaseManager.getInstance().getContext());
                addresses = geocoder.getFromLocationName(locationName, 1);

                // If we found an address equivalent, replace the search address and location with these values
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    where.location = LocationUtil.createLocation(address.getLatitude(), address.getLongitude(), "");
                    where.address = null;
                }
            }

            // If a radius was specified in meters, convert it to degrees
            if (where.radius != null) {
                where.radiusDegrees = LocationUtil.metersToDegrees(where.radius);
            }

            // Determine the square that encompasses the radius around the location
            if (where.radiusDegrees != null) {
                final Location lastLoc = where.location;
                if (lastLoc == null) {
                    throw new Exception("Radius was specified, but no location provided");
                }
                // This is a square, not a circle. For example, latitude 49.0 with 0.01 degrees
                // gives 48.99 to 49.01, and longitude gets the same degree offset.
                double minLat = lastLoc.getLatitude() - where.radiusDegrees;
                double maxLat = lastLoc.getLatitude() + where.radiusDegrees;
                double minLon = lastLoc.getLongitude() - where.radiusDegrees;
                double maxLon = lastLoc.getLongitude() + where.radiusDegrees;
                query        .greaterThanOrEqualTo("latitude", minLat)
                		     .lessThanOrEqualTo("latitude", maxLat)
                		     .greaterThanOrEqualTo("longitude", minLon)
                		     .lessThanOrEqualTo("longitude", maxLon);
             }

            // Add the filter for Address
            if (!TextUtils.isEmpty(where.address)) {
            	query .beginGroup()
            		  .isNotNull("atm")
            		  .	beginGroup()
                	  .		contains("atm.name", where.address, Case.INSENSITIVE).or()
               	      .		contains("atm.address.street", where.address, Case.INSENSITIVE).or()
               	      .		contains("atm.address.city", where.address, Case.INSENSITIVE).or()
               	      .		contains("atm.address.postalCode", where.address, Case.INSENSITIVE)
               	      .	endGroup()
               	      .or()
               	      .contains("branches.name", where.address, Case.INSENSITIVE).or()
               	      .contains("branches.address.street", where.address, Case.INSENSITIVE).or()
               	      .contains("branches.address.city", where.address, Case.INSENSITIVE).or()
               	      .contains("branches.address.postalCode", where.address, Case.INSENSITIVE)
              	      .endGroup();
            }

            if (where.type != null) {
                if ("atm".equals(where.type)) {
                    query.isNotNull("atm");
                } else if ("branch".equals(where.type)) {
                    query .beginGroup()
                    	  .not()
              	  		  .isEmpty("branches")
              	  		  .endGroup();
                } else if (!"all".equals(where.type)) {
                    throw new Exception("Unrecognized type: " + where.type);
                }
            }
        }

        // Execute the query and turn the results into a list
        RealmResults<BranchLocation> result = query.findAll();
        ArrayList<BranchLocation> found = new ArrayList<>();
        for (BranchLocation b : result) {
            found.add(b);
        }

        // Sort the list, if necessary
        if ("distance".equals(order)) {
            // A distance sort without params or without a location fails rather than returning
            // unsorted results.
            if (where == null || where.location == null) {
                throw new Exception("Sort 'distance' was specified, but no location provided");
            }
            Collections.sort(found, new BranchLocation.DistanceComparator(where.location));
        }

        // Apply limit & offset
        if (where != null) {
            // Offset is applied before limit. For example, with 10 results, offset 3 and limit 5,
            // items 4 to 8 are kept. An offset at or past the size gives an empty list.
            if (where.offset > 0) {
                if (where.offset < found.size()) {
                    found.subList(0, where.offset).clear();
                } else {
                    found.clear();
                }
            }
            if (where.limit > 0 && where.limit < found.size()) {
                found.subList(where.limit, found.size()).clear();
            }

            // clear out any unused capacity (for memory efficiency)
            found.trimToSize();
        }

        // Return the found ATMs and Branches list
        return found;
    }

    /**
     * Get a lookup from key to BranchLocation object.
     *
     * @return the map containing the indexed locations (keyed by string)
     */
    public static Map<String, BranchLocation> indexByKey() {
        // If two stored locations share a key, the later one replaces the earlier in the map.
        final HashMap<String, BranchLocation> index = new HashMap<>();

        final io.realm.Realm realm = DatabaseManager.getInstance().getRealm();

        for (BranchLocation loc : realm.allObjects(BranchLocation.class)) {
            index.put(loc.getKey(), loc);
        }

        realm.close();
        return index;
    }
}
