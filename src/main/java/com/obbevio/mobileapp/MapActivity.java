/*
 * Shows bank places (ATMs and branches) on a map and keeps the markers, a selected-place view and
 * an optional list in step with the camera. It also lets the user jump to a geocoded address or to
 * the device location. Every place search goes through searchNearby or searchNearbyList, which
 * query LocationSearch around a point, thin the results to one per screen grid cell when there are
 * over 200, and store them in the shared places list that updateMarkers and the list fragment draw
 * from. The camera-idle listener, a segment tap and a database status change all rerun the marker
 * search around the camera target, and the first result becomes the selection unless a marker tap
 * picks another. Location comes from the Play services client connected in onStart, with a single
 * LocationManager update as fallback. Searches read the visible region from googleMap, so they can
 * only run after onMapReady.
 */
package com.obbevio.mobileapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obbevio.mobileapp.fba.database.Address2;
import com.obbevio.mobileapp.fba.database.Branch;
import com.obbevio.mobileapp.fba.database.BranchLocation;
import com.obbevio.mobileapp.fba.database.DatabaseManager;
import com.obbevio.mobileapp.fba.database.DatabaseStatus;
import com.obbevio.mobileapp.fba.database.LocationSearch;
import com.obbevio.mobileapp.fba.database.Network;
import com.obbevio.mobileapp.fba.database.Settings2;
import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.session.BackgroundTask;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmList;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import md.classic.at.blackville.R;

public class MapActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback, DatabaseStatus.StatusListener {
    /**
     * Which places to show: 0 for all, 1 for ATMs only, 2 for branches only, as set by showAll,
     * showATMs and showBranches. Searches turn it into the LocationSearch type filter, and
     * markerIcon uses it to choose between ATM and branch icons.
     */
    private int segment = 1;
    private ResourceManager translations = ResourceManager.getInstance();
    /**
     * True once locationUpdateListener has delivered a location. While true, losing focus in the
     * search field clears its text; picking an address resets it to false.
     */
    private boolean locationReceived = false;
    /**
     * Time of the last suggestion tap or current-location request, read by the search field's text
     * watcher.
     */
    private long lastTapTime = 0;
    /**
     * Debounce timer for address lookup. Each change cancels the previous timer, so only text left
     * unchanged for 700 ms is geocoded.
     */
    private Timer searchTimer;
    /**
     * Geocoder hits for the current search text. The suggestion click handler and the focus-loss
     * handler read from it.
     */
    private List<Address> addressResults = new ArrayList<>();
    private Bitmap atmIcon, branchIcon, selectedAtmIcon, selectedBranchIcon;
    private Handler handler = new Handler();
    /**
     * True while the place list is open; it makes searchAroundCamera refresh the list as well as
     * the markers.
     */
    private boolean listVisible = false;
    /**
     * Whether the last search found anything; the tablet keyboard handler shows bottom_view again
     * only when this is true.
     */
    private boolean hasPlaces;
    /**
     * Number of grid cells per axis that gridKey uses to thin dense results. onCreate sets it to
     * the screen width in pixels divided by 50, so 1080 px gives 21 cells.
     */
    private int gridUnit;
    /**
     * Cleared after the first location request from showCurrentLocation, so the 2.5 s fallback
     * search is scheduled only once per activity instance.
     */
    private boolean firstLocationRequest = true;
    private GoogleApiClient googleApiClient;
    private LocationManager locationManager;
    /**
     * Static, so the last known location outlives this activity instance and can be reused by
     * onConnected on a later visit when no newer location is available.
     */
    private static Location lastKnownLocation;
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Results of the latest place search, already grid-thinned. updateMarkers, the list fragment
     * and viewList all read it, and each search clears and refills it in place.
     */
    private ArrayList<BranchLocation> places = new ArrayList<>();
    /**
     * Branch shown for the selected place, or null when the selection is shown as its ATM (ATM
     * segment, or a place with no branches).
     */
    private Branch selectedBranch;
    private BranchLocation selectedPlace;
    private Location userLocation;
    /**
     * Set by showCurrentLocation. The next location reaching onConnected or its single-update
     * listener clears it and moves the camera there, so only one location per request recentres
     * the map.
     */
    private boolean waitingForLocation = false;
    /**
     * Set before camera moves made by code, and cleared once the idle search has run.
     */
    private boolean cameraMovingProgrammatically = false;
    /**
     * Marker currently drawn with the selected icon and z-index 1. updateMarkers replaces it with
     * the re-added marker, or with null when the selected place is not among places.
     */
    private Marker selectedMarker;
    /**
     * Random token of the newest geocode request. Results carrying any other token are dropped,
     * and null drops every pending result.
     */
    private String searchToken;
    /**
     * Set to this activity in onCreate; inner classes use it as the context for the delayed
     * no-result dialog and the directions intent.
     */
    private Activity dialogActivity;

    /**
     * Debounces searches after the camera stops. Each idle event drops the search pending on
     * handler and posts a new one 900 ms later, so a pan made of several short moves triggers only
     * one search, around the final camera target.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        public void onCameraIdle() {
            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (googleMap != null) {
                        LatLng ll = googleMap.getCameraPosition().target;
                        Location location = new Location("network");
                        location.setLatitude(ll.latitude);
                        location.setLongitude(ll.longitude);
                        // With updateSelected true, the first result around the new centre becomes
                        // the selection, replacing any earlier marker-tap selection.
                        searchNearby(location, true);
                        cameraMovingProgrammatically = false;
                    }
                }
            }, 900);
        }
    };


    /**
     * Makes a tapped marker's place the selection: it looks the place up in Realm by key and swaps
     * the selected icon from the old marker to the new one. Returning true consumes the tap, so
     * the map skips its default marker behaviour.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            RealmQuery<BranchLocation> query = DatabaseManager.getInstance().getRealm().where(BranchLocation.class);

            // updateMarkers writes each snippet as a one-character prefix plus the place key: "B"
            // for places with branches, a space otherwise. substring(1) strips that prefix, so
            // "B123" gives the key "123".
            String uid = marker.getSnippet();
            query.equalTo("key", uid.substring(1));

            RealmResults<BranchLocation> results = query.findAll();
            // Only an exact single match updates the selection; zero or several matches leave
            // everything as it was, though the tap is still consumed.
            if (results.size() == 1) {
                BranchLocation location = results.get(0);
                // Same rule as in searchNearby and updateMarkers: in the ATM segment, or for a
                // place with no branches, the place is shown as its ATM; otherwise it is shown as
                // its first branch.
                if (segment == 1 || !location.hasBranches()) {
                    selectedBranch = null;
                } else {
                    selectedBranch = location.getBranches().get(0);
                }

                selectedPlace = location;
                // Remove selection from previous selected marker
                if (selectedMarker != null) {
                    // The old marker's own snippet prefix decides its icon, so it returns to the
                    // plain ATM or branch icon it had before it was selected.
                    selectedMarker.setIcon(markerIcon(selectedMarker.getSnippet().startsWith("B"), segment, false));
                    selectedMarker.setZIndex(0);
                }

                // Select new marker
                selectedMarker = marker;
                selectedMarker.setIcon(markerIcon(uid.startsWith("B"), segment, true));
                // Z-index 1 draws the selected marker above overlapping markers, which stay at 0.
                selectedMarker.setZIndex(1);

                // On a tablet the detail and list fragments are already in the layout, so both are
                // updated in place. On a phone the compact row below the map is rebound and
                // revealed.
                if (MainActivity.isTablet) {
                    // Show details in side panel
                    PlaceDetailFragment detailFragment = (PlaceDetailFragment) getFragmentManager().findFragmentById(R.id.place_details);
                    detailFragment.setPlace(location, selectedBranch);
                    PlaceListFragment placeListFragment = (PlaceListFragment) getFragmentManager().findFragmentById(R.id.place_list_fragment);
                    // scrollToItem gets the ATM when no branch is selected, matching what the list
                    // shows for that place.
                    placeListFragment.scrollToItem(selectedBranch == null ? location.getAtm() : selectedBranch);
                } else {
                    bindPlaceRow(location, selectedBranch, findViewById(R.id.selected_loc_marker));
                    showSelectedMarker();
                }
            }

            return true;
        }
    };

    /**
     * On each location update, stores it as the user location. Once the map is ready it also
     * enables the my-location layer, draws a circle at the point, recentres at zoom 12 and
     * searches there with a selection update.
     */
    private LocationListener locationUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationReceived = true;
            userLocation = location;
            if (googleMap != null) {
                enableMyLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.addCircle(new CircleOptions().center(latLng));
                moveCamera(location);
                searchNearby(location, true);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Multiplies each RGB channel by factor and keeps alpha, clamping below at 0. onCreate uses
     * 0.7 to darken the brand colour for selected markers: red 200 becomes 140 and green 100
     * becomes 70.
     */
    public static int scaleColor(int argb, float factor) {
        int alpha = Color.alpha(argb);
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);

        red = Math.max((int)(red * factor), 0);
        green = Math.max((int)(green * factor), 0);
        blue = Math.max((int)(blue * factor), 0);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Renders the marker layout into a bitmap. The background drawable is tinted with color and
     * the overlay drawable sits on top. The view is then measured, laid out off-screen at its own
     * size and captured through its drawing cache. Only onCreate calls this, before any marker
     * exists.
     */
    private Bitmap createMarkerIcon(LayoutInflater inflater, int backgroundResource, int overlayResource, int color) {
        View v = inflater.inflate(R.layout.view_branch_marker, null);
        ImageView background = v.findViewById(R.id.marker_branded_background);
        background.setImageDrawable(ContextCompat.getDrawable(MapActivity.this, backgroundResource));
        background.setColorFilter(color);
        ImageView overlay = v.findViewById(R.id.marker_overlay);
        overlay.setImageDrawable(ContextCompat.getDrawable(MapActivity.this, overlayResource));

        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Picks one of the four bitmaps built in onCreate. A place is drawn as a branch only when it
     * has branches and the ATM segment (1) is not active. So a place with branches gets the ATM
     * icon under segment 1 and the branch icon under 0 or 2.
     */
    private BitmapDescriptor markerIcon(boolean isBranch, int segment, boolean isSelected) {
        if (isBranch && segment != 1) {
            return BitmapDescriptorFactory.fromBitmap(isSelected ? selectedBranchIcon : branchIcon);
        }
        return BitmapDescriptorFactory.fromBitmap(isSelected ? selectedAtmIcon : atmIcon);
    }

    /**
     * Maps a location to its grid cell within bounds, splitting each axis into gridUnit cells.
     * With gridUnit 21, a point 40% up the latitude span and 10% across the longitude span gives x
     * = (int) 8.4 = 8 and y = (int) 2.1 = 2, so the key is "8,2". A point on the north or east
     * edge gets index gridUnit.
     */
    private String gridKey(Location location, LatLngBounds bounds) {
        int x = (int)(gridUnit * (location.getLatitude() - bounds.southwest.latitude) / (bounds.northeast.latitude - bounds.southwest.latitude));
        int y = (int)(gridUnit * (location.getLongitude() - bounds.southwest.longitude) / (bounds.northeast.longitude - bounds.southwest.longitude));

        return Integer.toString(x) + "," + Integer.toString(y);
    }

    /**
     * Joins address parts with single spaces. A null part adds nothing, and any present part
     * leaves a trailing space.
     */
    public static String appendSpace(String s) {
        if (s == null)
            return "";
        else
            return s + " ";
    }

    /**
     * Looks up a translated label in ResourceManager and returns def when no translation exists
     * for key.
     */
    private String translate(String key, String def) {
        String value = translations.getString(key);
        if (value == null)
            return def;
        else
            return value;
    }

    /**
     * Highlights the chosen segment button with the brand colour and white text, and resets the
     * other two to translucent white with brand-coloured text. It searches again only when
     * doSearch is set and the map is ready, so calls from onCreate and showBranchBounds only
     * restyle the buttons.
     */
    private void updateSegment(int buttonId, boolean doSearch) {
        TextView seg_all = findViewById(R.id.seg_all);
        TextView seg_atms = findViewById(R.id.seg_atms);
        TextView seg_branches = findViewById(R.id.seg_branches);

        for (TextView b : new TextView[] { seg_all, seg_atms, seg_branches }) {
            int color;
            if (b.getId() == buttonId) {
                b.setBackgroundColor(MainActivity.brandColor);
                color = Color.WHITE;
            } else {
                b.setBackgroundResource(R.color.TranslucentWhite);
                color = MainActivity.brandColor;
            }
            b.setTextColor(color);
        }

        if (doSearch && googleMap != null) {
            searchAroundCamera();
        }
    }

    /** Searches around the camera target: the markers and, while it is open, the list. */
    private void searchAroundCamera() {
        Location location = new Location("network");
        location.setLatitude(googleMap.getCameraPosition().target.latitude);
        location.setLongitude(googleMap.getCameraPosition().target.longitude);
        searchNearby(location, true);
        if (listVisible) {
            searchNearbyList(location);
        }
    }

    /**
     * Runs the marker search around referenceLocation and redraws all markers from the result. A
     * location of exactly 0,0 counts as no location and is ignored. The radius in degrees is half
     * the larger span of the visible region, so spans of 0.2 latitude and 0.3 longitude give 0.15.
     * Any exception is printed, leaving the earlier markers in place.
     */
    private void searchNearby(Location referenceLocation, Boolean updateSelected) {
        if (referenceLocation.getLatitude() == 0 && referenceLocation.getLongitude() == 0)
            return;

        List<BranchLocation> districtBranchLocations = new ArrayList<>();
        String filterType = null;
        // Segment 0 leaves filterType null, so no type filter is passed and ATMs and branches are
        // searched together.
        switch (segment) {
            case 1: filterType = "atm"; break;
            case 2: filterType = "branch"; break;
        }

        // The bounds come from the map's current projection, so the map must be ready. The same
        // bounds define the grid cells used for thinning below.
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        double horizontalRadius = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / 2;
        double verticalRadius = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / 2;
        double radius = Math.max(horizontalRadius, verticalRadius);

        try {
            LocationSearch.SearchParams params = new LocationSearch.SearchParams();
            params.type = filterType;
            params.radiusDegrees = radius;
            params.location = referenceLocation;
            ArrayList<BranchLocation> nearby = LocationSearch.search(params, "distance");

            places.clear();
            // Above 200 results, one place is kept per gridKey cell. The first result seen in a
            // cell wins, except that the selected place always overwrites its cell so it stays on
            // the map. The HashMap gives the kept places no particular order.
            if (nearby.size() > 200) {
                Map<String, BranchLocation> entries = new HashMap<>();
                for (BranchLocation loc : nearby) {
                    String key = gridKey(loc.getLocation(), bounds);
                    if ((selectedPlace != null && loc.getKey().equals(selectedPlace.getKey())) || entries.get(key) == null)
                        entries.put(key, loc);
                }
                places.addAll(entries.values());
            } else {
                places.addAll(nearby);
            }

            // With updateSelected, the selection is reset to the first raw search result (nearby), not
            // to the grid-thinned list. On a phone the selected-place row is rebound; on a tablet
            // the detail panel is updated.
            if (updateSelected) {
                if (nearby.size() > 0) {
                    hasPlaces = true;
                    selectedPlace = nearby.get(0);
                    if (segment == 1 || !selectedPlace.hasBranches()) {
                        selectedBranch = null;
                    } else {
                        selectedBranch = selectedPlace.getBranches().get(0);
                    }

                    if (MainActivity.isTablet) {
                        PlaceDetailFragment fragment = (PlaceDetailFragment)getFragmentManager().findFragmentById(R.id.place_details);
                        if (fragment != null) {
                            if (segment == 1 || !selectedPlace.hasBranches()) {
                                fragment.setPlace(selectedPlace, null);
                            } else {
                                fragment.setPlace(selectedPlace, selectedPlace.getBranches().get(0));
                            }
                        }
                        findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
                    } else {
                        if (selectedPlace != null) {
                            showSelectedMarker();
                        } else {
                            hideSelectedMarker();
                        }
                        bindPlaceRow(selectedPlace, selectedBranch, findViewById(R.id.selected_loc_marker));
                    }
                } else {
                    selectedBranch = null;
                    selectedPlace = null;
                    hasPlaces = false;
                    if (MainActivity.isTablet) {
                        findViewById(R.id.bottom_view).setVisibility(View.GONE);
                    } else {
                        hideSelectedMarker();
                    }
                    // The no-result alert is posted 500 ms later on the current thread's looper,
                    // using dialogActivity as its context; its OK button only closes it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(dialogActivity)
                                    .setMessage(R.string.find_us_no_result_alert)
                                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }, 500);
                }
            } else if (places.size() > 0) {
                hasPlaces = true;
            }
            // The tablet list is refreshed only for a non-empty result, so an empty search leaves
            // the previous list in the side panel.
            if (MainActivity.isTablet && places.size() > 0) {
                PlaceListFragment fragment = (PlaceListFragment)getFragmentManager().findFragmentById(R.id.place_list_fragment);
                if (fragment != null) {
                    fragment.setPlaces(places, segment);
                }
            }
            // Markers are redrawn after the selection is settled, so the selected place gets its
            // selected icon.
            updateMarkers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Jumps the camera to location at zoom 12 without animation. The move ends in an idle event,
     * which starts the delayed search around the new centre.
     */
    private void moveCamera(Location location) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Geocodes inputText on a BackgroundTask and shows the hits only if no newer lookup has
     * started. A fresh 20-byte SecureRandom token, Base64-encoded, is stored in searchToken and
     * passed as the task parameter. The background step returns a two-element list of the hits and
     * that token, so onPostExecute can drop results from a superseded or cleared lookup.
     */
    private void searchAddress(final String inputText) {
        BackgroundTask<String, Void, ArrayList> task = new BackgroundTask<String, Void, ArrayList>(this) {
            @Override
            protected ArrayList doInBackground(String... params) {
                List<Address> result = geocodeAddress(inputText);

                ArrayList combinedResult = new ArrayList();
                combinedResult.add(result);
                combinedResult.add(params[0]);

                return combinedResult;
            }

            @Override
            protected void onPostExecute(ArrayList result) {
                // Element 1 is the token the task started with; element 0 is the list of hits.
                String token = (String)result.get(1);
                if (searchToken != null && searchToken.equalsIgnoreCase(token)) {
                    addressResults = (List<Address>)result.get(0);
                    showAddressResults();
                }
            }
        };

        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        searchToken = Base64.encodeToString(bytes, Base64.DEFAULT);

        task.execute(searchToken);
    }

    /**
     * Asks the Geocoder for at most 9 matches inside the box given by its last four arguments
     * (lower-left latitude and longitude, then upper-right). It keeps hits whose country code is
     * "CA" or absent. An IOException is printed and yields an empty list.
     */
    private List<Address> geocodeAddress(String inputText) {
        Geocoder geocoder = new Geocoder(this, Locale.CANADA);
        List<Address> addressList = new ArrayList<>();
        try {
            List<Address> candidates = geocoder.getFromLocationName(inputText, 9,
                    41.6814, -141.0, 83.1114, -52.62);
            for (Address a : candidates) {
                if (a.getCountryCode() == null || a.getCountryCode().equals("CA")) {
                    addressList.add(a);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addressList;
    }

    /**
     * Cancels any pending timer, then schedules searchAddress 700 ms later on the timer's thread.
     * Empty or whitespace-only text instead clears searchToken, so a lookup still running is
     * discarded, and empties the suggestion list at once.
     */
    private void scheduleSearch() {
        final String inputText = ((EditText)findViewById(R.id.search_location_text)).getText().toString().trim();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (inputText.length() > 0) {
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    searchAddress(inputText);
                }
            }, 700);
        } else {
            searchToken = null;
            addressResults.removeAll(addressResults);
            showAddressResults();
        }
    }

    /**
     * Runs the same search and grid thinning as searchNearby but only passes the result to the
     * list fragment. The selection, hasPlaces and the markers are untouched, yet places is
     * replaced, so markers and list can differ until the next marker search.
     */
    private void searchNearbyList(Location referenceLocation) {
        if (referenceLocation.getLatitude() == 0 && referenceLocation.getLongitude() == 0)
            return;

        List<BranchLocation> districtBranchLocations = new ArrayList<>();
        String filterType = null;
        switch (segment) {
            case 1: filterType = "atm"; break;
            case 2: filterType = "branch"; break;
        }

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        double horizontalRadius = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / 2;
        double verticalRadius = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / 2;
        double radius = Math.max(horizontalRadius, verticalRadius);

        try {
            LocationSearch.SearchParams params = new LocationSearch.SearchParams();
            params.type = filterType;
            params.radiusDegrees = radius;
            params.location = referenceLocation;
            ArrayList<BranchLocation> nearby = LocationSearch.search(params, "distance");

            places.clear();
            if (nearby.size() > 200) {
                // If too many results, limit by grid
                Map<String, BranchLocation> entries = new HashMap<>();
                for (BranchLocation loc : nearby) {
                    String key = gridKey(loc.getLocation(), bounds);
                    if ((selectedPlace != null && loc.getKey().equals(selectedPlace.getKey())) || entries.get(key) == null)
                        entries.put(key, loc);
                }
                places.addAll(entries.values());
            } else {
                places.addAll(nearby);
            }
            updateListFragment();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the suggestion list only when there are results. Each address with coordinates becomes
     * one line, its address lines joined with ", ". An address with no lines has
     * getMaxAddressLineIndex -1, so the loop adds nothing and the line falls back to
     * getAddressLine(0).
     */
    private void showAddressResults() {
        final ListView placeNameList = findViewById(R.id.place_name_list_view);
        if (addressResults == null || addressResults.size() == 0) {
            placeNameList.setVisibility(View.GONE);
        } else {
            placeNameList.setVisibility(View.VISIBLE);
        }

        ArrayList<String> addrs = new ArrayList<>();
        for (Address a : addressResults) {
            if (a.hasLatitude() && a.hasLongitude()) {
                String addrString = "";
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    if (addrString.length() > 0)
                        addrString += ", ";
                    addrString += a.getAddressLine(i);
                }
                if (addrString.length() == 0)
                    addrString = a.getAddressLine(0);
                addrs.add(addrString);
            }
        }
        placeNameList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list, addrs));
    }

    /**
     * Removes the list fragment with a slide animation if it is showing. It then hides the
     * container and clears listVisible, so camera searches stop refreshing the list.
     */
    private void hideListFragment() {
        FragmentManager fragMan = getFragmentManager();
        Fragment listFragment = fragMan.findFragmentById(R.id.place_list_fragment);
        if (listFragment != null && listFragment.isVisible()) {
            FragmentTransaction transaction = fragMan.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            transaction.remove(listFragment);
            transaction.commit();
        }
        findViewById(R.id.place_list_fragment).setVisibility(View.GONE);
        listVisible = false;
    }

    /**
     * Closes the soft keyboard and drops focus from the search field, which also runs the field's
     * focus-loss handler.
     */
    private void hideKeyboard() {
        EditText searchLocationText = findViewById(R.id.search_location_text);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchLocationText.getWindowToken(), 0);
        searchLocationText.clearFocus();
    }

    /**
     * Hides, rather than removes, a visible detail fragment, so showPlaceDetails can show the same
     * instance again. It returns true only when something was hidden, which lets goBack treat the
     * back press as closing the details.
     */
    private boolean hideDetailFragment() {
        FragmentManager fragMan = getFragmentManager();
        Fragment detailFragment = fragMan.findFragmentById(R.id.place_details);

        if (detailFragment != null && detailFragment.isVisible()) {
            FragmentTransaction transaction = fragMan.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            transaction.hide(detailFragment);
            transaction.commit();
            findViewById(R.id.place_details).setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    /**
     * Fallback when location is off or denied. It fits the camera, with 50 px padding, to the
     * bounding box of all branch places found around a fixed reference point, and switches to the
     * branch segment. The 999 and -999 seeds lie outside any valid coordinate, so the first branch
     * sets all four limits; an empty result returns early.
     */
    private void showBranchBounds() {
        Location reference = new Location("network");
        reference.setLatitude(49.2635385);
        reference.setLongitude(-123.1385709);
        LocationSearch.SearchParams params = new LocationSearch.SearchParams();
        params.type = "branch";
        params.location = reference;

        try {
            ArrayList<BranchLocation> branches = LocationSearch.search(params, "distance");
            if (branches.size() == 0)
                return;

            double minLat = 999;
            double maxLat = -999;
            double minLon = 999;
            double maxLon = -999;
            for (BranchLocation b : branches) {
                if (b.getLatitude() < minLat)
                    minLat = b.getLatitude();
                if (b.getLatitude() > maxLat)
                    maxLat = b.getLatitude();
                if (b.getLongitude() < minLon)
                    minLon = b.getLongitude();
                if (b.getLongitude() > maxLon)
                    maxLon = b.getLongitude();
            }

            if (googleMap != null) {
                // googleMap is nulled during showBranches so updateSegment skips its search and
                // only sets segment 2 and restyles the buttons. The search then follows through
                // the idle listener after the camera move.
                GoogleMap tmp = googleMap;
                googleMap = null;
                showBranches(findViewById(R.id.seg_branches));
                googleMap = tmp;
                CameraUpdate cameraUpdate =
                        CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), 50);
                cameraMovingProgrammatically = true;
                googleMap.moveCamera(cameraUpdate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns on the map's my-location layer only when the map is ready and fine or coarse location
     * permission is granted; otherwise it does nothing.
     */
    private void enableMyLocation() {
        if (googleMap != null) {
            // Check if we have permission to get user location
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Passes the current places and segment to the list fragment if one exists.
     */
    private void updateListFragment() {
        PlaceListFragment listFragment = (PlaceListFragment)getFragmentManager().findFragmentById(R.id.place_list_fragment);
        if (listFragment != null) {
            listFragment.setPlaces(places, segment);
        }
    }

    /**
     * Phone only. Dropping ALIGN_PARENT_BOTTOM lets the map end above the selected-place row,
     * which is shown with its divider and list button. hideSelectedMarker reverses this so the map
     * fills to the bottom.
     */
    private void showSelectedMarker() {
        if (!MainActivity.isTablet) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            findViewById(R.id.selected_loc_marker).setVisibility(View.VISIBLE);
            findViewById(R.id.divider_above_view_list_button).setVisibility(View.VISIBLE);
            findViewById(R.id.view_list_button).setVisibility(View.VISIBLE);
        }
    }

    private void hideSelectedMarker() {
        if (!MainActivity.isTablet) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mapView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            findViewById(R.id.selected_loc_marker).setVisibility(View.GONE);
            findViewById(R.id.divider_above_view_list_button).setVisibility(View.GONE);
            findViewById(R.id.view_list_button).setVisibility(View.GONE);
        }
    }

    /**
     * Clears everything drawn on the map and adds one marker per place. The title is the display
     * name, or the first branch's name when the place is shown as a branch. The snippet is the "B"
     * or space prefix plus the key, which markerClickListener relies on. The marker matching
     * selectedPlace's key gets the selected icon and z-index 1 and becomes selectedMarker; with no
     * match, selectedMarker becomes null.
     */
    private void updateMarkers() {
        googleMap.clear();

        Marker selected = null;
        for (BranchLocation place : places) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(place.getLatitude(), place.getLongitude()));

            if (segment == 1 || !place.hasBranches()) {
                marker.title(BranchLocation.displayName(place));
            } else {
                marker.title(place.getBranches().get(0).getName());
            }

            Boolean isSelected = false;
            if (selectedPlace != null) {
                isSelected = place.getKey().equals(selectedPlace.getKey());
            }

            marker.icon(markerIcon(place.hasBranches(), segment, isSelected));
            marker.snippet((place.hasBranches() ? "B" : " ") + place.getKey());
            if (isSelected) {
                marker.zIndex(1);
                selected = googleMap.addMarker(marker);
            } else {
                googleMap.addMarker(marker);
            }
        }

        selectedMarker = selected;
    }

    /**
     * Shows the selected place in the detail panel and does nothing when there is no selection. On
     * a phone the fragment is created and added on first use, then only shown. On a tablet it is
     * already in the layout, so only setPlace is called.
     */
    public void showPlaceDetails() {
        if (selectedPlace != null) {
            findViewById(R.id.place_details).setVisibility(View.VISIBLE);
            FragmentManager fragMan = getFragmentManager();
            FragmentTransaction transaction = fragMan.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);

            PlaceDetailFragment detailFragment = (PlaceDetailFragment)fragMan.findFragmentById(R.id.place_details);
            if (!MainActivity.isTablet) {
                if (detailFragment == null) {
                    detailFragment = new PlaceDetailFragment();
                    transaction.add(R.id.place_details, detailFragment);
                } else {
                    transaction.show(detailFragment);
                }
                transaction.commit();
            }
            detailFragment.setPlace(selectedPlace, selectedBranch);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Runs each time googleApiClient connects: from onStart, or from the reconnect in
     * showCurrentLocation. Without fine or coarse permission it returns at once. Otherwise it
     * takes the fused last location. If there is none, it asks LocationManager for one update on
     * the main looper, preferring the network provider over GPS when each is enabled and
     * permitted.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Request real location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (loc != null) {
            lastKnownLocation = loc;
        } else {
            // Couldn't get last known location from Location Services; try Android own location
            // services
            if (locationManager == null) {
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            }
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            String provider = null;
            if (networkEnabled && ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (gpsEnabled && ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                provider = LocationManager.GPS_PROVIDER;
            }
            if (provider != null) {
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            lastKnownLocation = location;
                            // The single update may arrive after onConnected has returned;
                            // clearing waitingForLocation ensures only the first location for a
                            // request recentres the camera.
                            if (waitingForLocation) {
                                waitingForLocation = false;
                                userLocation = lastKnownLocation;
                                cameraMovingProgrammatically = true;
                                moveCamera(lastKnownLocation);
                            }
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                }, Looper.getMainLooper());
            }
        }

        // Handles a location already available now: the fused one, or one stored earlier. If the
        // single update above is still pending, this clears waitingForLocation first, so that
        // later update only refreshes lastKnownLocation.
        if (lastKnownLocation != null && waitingForLocation) {
            waitingForLocation = false;
            userLocation = lastKnownLocation;
            cameraMovingProgrammatically = true;
            moveCamera(lastKnownLocation);
        }
    }

    /**
     * Makes the given place and branch the selection and shows their details. On a tablet the
     * markers are also redrawn so the selected icon moves to that place.
     */
    public void showPlace(BranchLocation place, Branch branch) {
        selectedPlace = place;
        selectedBranch = branch;
        showPlaceDetails();
        if (MainActivity.isTablet) {
            updateMarkers();
        }
    }

    /**
     * Fills a place row: background, name, operator line, address with distance, type icon and
     * network badges. A null view is ignored. On a tablet the row is tinted when it matches the
     * selection, meaning the same place key and either the same branch id or no branch on both
     * sides.
     */
    public void bindPlaceRow(BranchLocation place, Branch branch, View convertView) {
        View view = convertView;

        if (view == null)
            return;

        if (MainActivity.isTablet && selectedPlace != null && place.getKey().equals(selectedPlace.getKey()) &&
                ((branch != null && selectedBranch != null && branch.getId().equals(selectedBranch.getId())) ||
                        (branch == null && selectedBranch == null))) {
            view.setBackgroundColor(Color.argb(255, 0xec, 0xf0, 0xf1));
        } else {
            view.setBackgroundResource(R.color.white);
        }

        TextView placeNameTextView = view.findViewById(R.id.place_name_textview);
        TextView operatedByTextView = view.findViewById(R.id.operated_by_textview);
        String nameStr, operatedByStr = "";
        // Without a branch the row describes the ATM and adds an operator line using the
        // translated "Operated by" label; with a branch the operator line stays empty.
        if(branch == null) {
            nameStr = BranchLocation.displayName(place);
            operatedByStr = translate("AtmDetails.Operator.Label", "Operated by") + " " + place.getAtm().getName();
        } else {
            nameStr = branch.getName();
        }
        placeNameTextView.setText(nameStr);
        operatedByTextView.setText(operatedByStr);

        // Address
        Address2 address = place.getInstitution();
        TextView addressTextView = view.findViewById(R.id.address_textview);
        // Each null address part is skipped, and the parts are separated by single spaces.
        String addressStr = MapActivity.appendSpace(address.getStreet()) +
                MapActivity.appendSpace(address.getCity()) +
                MapActivity.appendSpace(address.getProvince()) +
                MapActivity.appendSpace(address.getPostalCode());
        // distanceTo returns metres, so 2345 m shows as "(2.3 km)" after the address, separated
        // from it by the address's trailing space. With no user location only the address is
        // shown.
        if (userLocation != null) {
            float distance = userLocation.distanceTo(place.getLocation());
            addressTextView.setText(
                    String.format("%s(%.1f %s)", addressStr, distance / 1000,
                            translate("Results.CallToAction.Distance.Units.Label", "km")));
        } else {
            addressTextView.setText(addressStr);
        }

        ImageView placeTypeImageView = view.findViewById(R.id.place_type_imageview);
        placeTypeImageView.setImageBitmap(branch != null ? MapActivity.this.branchIcon : MapActivity.this.atmIcon);

        // The badge rules compare the network values flagged in Settings2 with the ATM's own
        // networks; using sets means repeated values count once.
        RealmList<Network> flaggedNetworks = Settings2.load().getNetworks();
        Set<String> flaggedNetworkSet = new HashSet<String>();
        for(Network n : flaggedNetworks) {
            flaggedNetworkSet.add(n.getValue());
        }

        boolean showAcuImage = true;
        boolean showDingfreeImage = true;
        boolean showExchangeImage = true;
        // ATM rows. If only ACCU is flagged, the accu and dingfree badges show when the ATM's
        // networks are exactly {ACCU} or {ACCU, EXCH}. If only EXCH is flagged, just the exchange
        // badge shows for {EXCH} or {ACCU, EXCH}. Any other single flag hides all three. With
        // exactly ACCU and EXCH flagged, {ACCU} shows accu and dingfree, {EXCH} shows dingfree and
        // exchange, and anything else shows none. Any other flagged set, including an empty one,
        // shows all three.
        if(branch == null) {
            Set<String> networks = new HashSet<String>();
            for(Network n : place.getAtm().getNetworks()) {
                networks.add(n.getValue());
            }
            if(flaggedNetworkSet.size() == 1) {
                if(flaggedNetworkSet.contains("ACCU")) {
                    if((networks.size() == 1 && networks.contains("ACCU")) ||
                            (networks.size() == 2 && networks.contains("ACCU") &&
                                    networks.contains("EXCH"))) {
                        showAcuImage = true;
                        showDingfreeImage = true;
                    } else {
                        showAcuImage = false;
                        showDingfreeImage = false;
                    }
                    showExchangeImage = false;
                } else if(flaggedNetworkSet.contains("EXCH")) {
                    if((networks.size() == 1 && networks.contains("EXCH")) ||
                            (networks.size() == 2 && networks.contains("ACCU") &&
                                    networks.contains("EXCH"))) {
                        showExchangeImage = true;
                    } else {
                        showExchangeImage = false;
                    }
                    showAcuImage = false;
                    showDingfreeImage = false;
                } else {
                    showAcuImage = false;
                    showDingfreeImage = false;
                    showExchangeImage = false;
                }
            } else {
                if(flaggedNetworkSet.size() == 2 && flaggedNetworkSet.contains("ACCU") &&
                        flaggedNetworkSet.contains("EXCH")) {
                    showAcuImage = false;

                    if(networks.size() == 1) {
                        if(networks.contains("ACCU")) {
                            showAcuImage = true;
                            showDingfreeImage = true;
                            showExchangeImage = false;
                        } else if(networks.contains("EXCH")) {
                            showDingfreeImage = true;
                            showExchangeImage = true;
                        } else {
                            showDingfreeImage = false;
                            showExchangeImage = false;
                        }
                    } else {
                        showDingfreeImage = false;
                        showExchangeImage = false;
                    }
                } else {
                    showAcuImage = true;
                    showDingfreeImage = true;
                    showExchangeImage = true;
                }
            }
        } else {
            // Branch rows ignore the ATM's networks. ACCU alone shows accu and dingfree, EXCH
            // alone shows exchange, both together show all three, and any other flagged set,
            // including an empty one, shows none.
            if(flaggedNetworkSet.size() == 1) {
                if(flaggedNetworkSet.contains("ACCU")) {
                    showAcuImage = true;
                    showDingfreeImage = true;
                    showExchangeImage = false;
                } else if(flaggedNetworkSet.contains("EXCH")) {
                    showAcuImage = false;
                    showDingfreeImage = false;
                    showExchangeImage = true;
                } else {
                    showAcuImage = false;
                    showDingfreeImage = false;
                    showExchangeImage = false;
                }
            } else {
                if(flaggedNetworkSet.size() == 2 && flaggedNetworkSet.contains("ACCU") &&
                        flaggedNetworkSet.contains("EXCH")) {
                    showAcuImage = true;
                    showDingfreeImage = true;
                    showExchangeImage = true;
                } else {
                    showAcuImage = false;
                    showDingfreeImage = false;
                    showExchangeImage = false;
                }
            }
        }

        // Hidden badges use GONE, so they take no space in the row.
        ImageView accuIcon = view.findViewById(R.id.accu);
        accuIcon.setVisibility(showAcuImage ? View.VISIBLE : View.GONE);
        ImageView dingfreeIcon = view.findViewById(R.id.dingfree);
        dingfreeIcon.setVisibility(showDingfreeImage ? View.VISIBLE : View.GONE);
        ImageView exchangeIcon = view.findViewById(R.id.exchange);
        exchangeIcon.setVisibility(showExchangeImage ? View.VISIBLE : View.GONE);
    }

    /**
     * A branch sync stored new places. This runs on the sync's thread, so the search around the
     * camera target, as a segment tap makes it, runs on the UI thread.
     */
    @Override
    public void onStatusChanged(DatabaseStatus status) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (googleMap != null && !isDestroyed()) {
                    searchAroundCamera();
                }
            }
        });
    }

    /**
     * Stores the map and installs the idle and marker listeners. After 500 ms it calls
     * showCurrentLocation with a throwaway view carrying the root_view id. That id makes it only
     * recentre on a restored userLocation; when there is none, the normal location request runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnCameraIdleListener(cameraIdleListener);
        googleMap.setOnMarkerClickListener(markerClickListener);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                View loadingView = new View(MapActivity.this.getApplicationContext());
                loadingView.setId(R.id.root_view);
                showCurrentLocation(loadingView);
            }
        }, 500);
    }

    /**
     * Clearing the text fires afterTextChanged, which empties the suggestions through
     * scheduleSearch unless a tap happened within the last 1.5 s.
     */
    public void clearSearch(View clearSearchButton) {
        EditText searchLocationTextView = findViewById(R.id.search_location_text);
        searchLocationTextView.setText("");
    }

    /**
     * The tapped view's tag is a list whose first element is the place. The destination is
     * formatted with Locale.US so the coordinates always use a dot, e.g. "49.100000,-123.200000".
     * When the dialog's positive action runs, a directions URL is opened in the Google Maps app's
     * activity, but only if the package manager resolves it.
     */
    public void getDirections(View view) {
        List<BranchLocation> itemInfo = (List<BranchLocation>)view.getTag();
        BranchLocation place = itemInfo.get(0);

        final String destination = String.format(Locale.US, "%f,%f", place.getLatitude(), place.getLongitude());
        new ActionDialog(this)
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        String uri = String.format("https://maps.google.com/maps?f=d&daddr=%s", destination);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                        if (mapIntent.resolveActivity(dialogActivity.getPackageManager()) != null) {
                            dialogActivity.startActivity(mapIntent);
                        }
                    }
                })
                .show();
    }

    /**
     * On a phone, a visible detail panel is closed first and the back press ends there. Otherwise
     * "home" is posted on the EventBus and the activity finishes with a slide-out animation.
     */
    public void goBack(View v) {
        if (!MainActivity.isTablet) {
            if (hideDetailFragment())
                return;
        }

        EventBus.getDefault().post("home");
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    /**
     * Order matters here. The layout must be set before any findViewById. The four marker bitmaps
     * are built before the map can add markers. showAll(null) marks the All segment without
     * searching, because the map is not ready yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyOrientation(this);

        setContentView(MainActivity.isTablet ? R.layout.map_activity_tablet : R.layout.map_activity);
        dialogActivity = this;

        MapsInitializer.initialize(getApplicationContext());

        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            googleApiClient = builder.build();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 1080-pixel-wide screen gives 21 cells per axis.
        gridUnit = metrics.widthPixels / 50;

        LayoutInflater inflater = LayoutInflater.from(this);
        int darkBg = scaleColor(MainActivity.brandColor, 0.7f);
        branchIcon = createMarkerIcon(inflater, R.drawable.branch_bg, R.drawable.branch_white, MainActivity.brandColor);
        selectedBranchIcon = createMarkerIcon(inflater, R.drawable.branch_selected_bg, R.drawable.branch_selected_white, darkBg);
        atmIcon = createMarkerIcon(inflater, R.drawable.atm_bg, R.drawable.atm_white, MainActivity.brandColor);
        selectedAtmIcon = createMarkerIcon(inflater, R.drawable.atm_selected_bg, R.drawable.atm_selected_white, darkBg);

        showAll(null);

        ImageView viewListImage = findViewById(R.id.view_list_button_image);
        if (viewListImage != null)
            viewListImage.setColorFilter(MainActivity.brandColor);
        ImageView centerImage = findViewById(R.id.center_map_button);
        centerImage.setColorFilter(MainActivity.brandColor);

        ImageView viewHelpImage = findViewById(R.id.view_help_image);
        if (viewHelpImage != null)
            viewHelpImage.setColorFilter(Color.WHITE);
        ImageView imgRightarrow = findViewById(R.id.right_arrow);
        if (imgRightarrow != null)
            imgRightarrow.setColorFilter(Color.BLACK);

        findViewById(R.id.nav_bar).setBackgroundColor(MainActivity.brandColor);

        final ListView placeNameList = findViewById(R.id.place_name_list_view);
        // Picking a suggestion records the tap time so the text set next does not start a new
        // lookup. It then closes the keyboard and the list, recentres on the address and fills the
        // list around it.
        placeNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lastTapTime = System.currentTimeMillis();

                Address addr = addressResults.get(position);
                EditText searchLocationTextView = findViewById(R.id.search_location_text);
                searchLocationTextView.setText(((TextView)view).getText());
                hideKeyboard();
                placeNameList.setVisibility(View.GONE);

                Location location = new Location("network");
                location.setLatitude(addr.getLatitude());
                location.setLongitude(addr.getLongitude());
                // The picked address becomes userLocation, so row distances are measured from it.
                userLocation = location;

                moveCamera(location);
                cameraMovingProgrammatically = true;
                addressResults = new ArrayList<Address>();
                locationReceived = false;
                searchNearbyList(location);
            }
        });

        // mapView.onCreate must run before getMapAsync; onMapReady arrives later on the main
        // thread. onStatusChanged ignores events until googleMap is set, so registering the status
        // listener now is harmless.
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        DatabaseManager.getInstance().getStatus().addListener(this);

        // Hide the bottom view while the keyboard is shown; drop search focus when it hides
        final View rootView = findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = rootView.getRootView().getHeight();
                // A gap of over 15% of the root height between it and the visible frame's bottom is
                // taken as the keyboard being open; a navigation bar alone is smaller. The tablet
                // bottom view is hidden meanwhile, then shown again only if there are places.
                int keypadHeight = screenHeight - rect.bottom;
                boolean keyboardVisible = (keypadHeight > screenHeight * 0.15);
                if (MainActivity.isTablet) {
                    if (keyboardVisible) {
                        findViewById(R.id.bottom_view).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.bottom_view).setVisibility(hasPlaces ? View.VISIBLE : View.GONE);
                    }
                }
                // Closing the keyboard drops search focus, which runs the focus-loss handler
                // below.
                if (!keyboardVisible) {
                    findViewById(R.id.search_location_text).clearFocus();
                }
            }
        });

        final EditText searchLocationText = findViewById(R.id.search_location_text);
        // Losing focus hides the suggestions. If a location update had arrived, the text is
        // cleared. If suggestions were pending, the camera jumps to the first one as if it had
        // been picked. Gaining focus with text already present restarts the lookup.
        searchLocationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    findViewById(R.id.place_name_list_view).setVisibility(View.GONE);
                    if (locationReceived) {
                        EditText searchLocationTextView = findViewById(R.id.search_location_text);
                        searchLocationTextView.setText("");
                    }
                    if (addressResults.size() > 0) {
                        Location location = new Location("network");
                        location.setLatitude(addressResults.get(0).getLatitude());
                        location.setLongitude(addressResults.get(0).getLongitude());
                        userLocation = location;

                        moveCamera(location);
                        cameraMovingProgrammatically = true;
                        addressResults = new ArrayList<Address>();
                        locationReceived = false;
                    }

                    hideKeyboard();
                    placeNameList.setVisibility(View.GONE);
                } else {
                    final String inputText = ((EditText)findViewById(R.id.search_location_text)).getText().toString().trim();

                    if (inputText.length() > 0) {
                        scheduleSearch();
                    }
                }
            }
        });

        searchLocationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made more than 1.5 s after the last tap schedule a lookup, so text
                // set by a suggestion tap or a current-location request is ignored.
                if (System.currentTimeMillis() - lastTapTime > 1500) {
                    scheduleSearch();
                }
            }
        });

        // On a phone the selected-place row starts hidden, and tapping it opens the detail panel.
        if (!MainActivity.isTablet) {
            hideSelectedMarker();
            findViewById(R.id.selected_loc_marker).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPlaceDetails();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The branch sync's network receiver belongs to the app, not to this screen, so it stays.
        ((MapView)findViewById(R.id.map)).onDestroy();
    }

    /**
     * MapView needs each lifecycle call passed on from the activity; onLowMemory, onPause,
     * onResume, onSaveInstanceState and onDestroy all do so.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ((MapView)findViewById(R.id.map)).onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MapView)findViewById(R.id.map)).onPause();
    }

    /**
     * The permission names decide the outcome, not the request codes. A grant reruns
     * showCurrentLocation with no view, so the full location request runs. A denial falls back to
     * branch bounds. Each location permission in one result is handled in turn.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    showCurrentLocation(null);
                } else {
                    showBranchBounds();
                }
            }
        }
    }

    /**
     * Bundle.getDouble returns 0 for an absent key, so when onSaveInstanceState stored no location
     * the check fails and userLocation stays null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        double lat = savedInstanceState.getDouble("lat");
        double lon = savedInstanceState.getDouble("lon");

        if (lat != 0 && lon != 0) {
            userLocation = new Location("network");
            userLocation.setLatitude(lat);
            userLocation.setLongitude(lon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MapView)findViewById(R.id.map)).onResume();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((MapView)findViewById(R.id.map)).onSaveInstanceState(outState);

        // userLocation is saved only when known; onRestoreInstanceState reads it back.
        if (userLocation != null) {
            outState.putDouble("lat", userLocation.getLatitude());
            outState.putDouble("lon", userLocation.getLongitude());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, and onStop disconnects, so the location lookup repeats
        // each time the activity becomes visible.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * A non-null view means a button tap, which searches at once; code passes null to change only
     * the segment and the button styling.
     */
    public void showATMs(View view) {
        segment = 1;
        updateSegment(R.id.seg_atms, view != null);
    }

    public void showAll(View view) {
        segment = 0;
        updateSegment(R.id.seg_all, view != null);
    }

    public void showBranches(View view) {
        segment = 2;
        updateSegment(R.id.seg_branches, view != null);
    }

    /**
     * With the root_view id, as onMapReady passes, and a known userLocation, it only recentres
     * there after a second. Otherwise it clears the search field and asks for coarse permission if
     * the network provider is on but not permitted, else fine permission if GPS is on but not
     * permitted. With permission in place, it sets waitingForLocation and reconnects the client,
     * so onConnected runs again. With both providers off, it falls back to showBranchBounds.
     */
    public void showCurrentLocation(View view) {
        if(view != null && view.getId() == R.id.root_view && userLocation != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 12);
                    cameraMovingProgrammatically = true;
                    googleMap.moveCamera(cameraUpdate);
                    findViewById(R.id.place_name_list_view).setVisibility(View.GONE);
                }
            }, 1000);
            return;
        }

        lastTapTime = System.currentTimeMillis();

        EditText searchLocationTextView = findViewById(R.id.search_location_text);
        searchLocationTextView.setText("");
        hideKeyboard();
        findViewById(R.id.place_name_list_view).setVisibility(View.GONE);

        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsEnabled || networkEnabled) {
            if (networkEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MapActivity.this,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1027);
            } else if (gpsEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MapActivity.this,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1028);
            } else {
                if (googleApiClient != null) {
                    waitingForLocation = true;
                    googleApiClient.disconnect();
                    googleApiClient.connect();
                    // On the first request only, a search with selection update around the camera
                    // target is also scheduled 2.5 s later on the shared handler, replacing any
                    // pending idle search.
                    if (firstLocationRequest) {
                        firstLocationRequest = false;
                        handler.removeMessages(0);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (googleMap != null) {
                                    LatLng ll = googleMap.getCameraPosition().target;
                                    Location location = new Location("network");
                                    location.setLatitude(ll.latitude);
                                    location.setLongitude(ll.longitude);
                                    searchNearby(location, true);
                                }
                            }
                        }, 2500);
                    }
                }
            }
        } else {
            showBranchBounds();
        }
    }

    public void viewHelp(View view) {
        EventBus.getDefault().post("help");
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Does nothing when there are no places. Otherwise it shows the list fragment, creating it on
     * first use, gives it the current places, and sets listVisible so later camera searches keep
     * the list up to date.
     */
    public void viewList(View view) {
        if (places.size() > 0) {
            FragmentManager fragMan = getFragmentManager();
            FragmentTransaction transaction = fragMan.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);

            PlaceListFragment listFragment = (PlaceListFragment)fragMan.findFragmentById(R.id.place_list_fragment);
            if (listFragment != null) {
                transaction.show(listFragment);
            } else {
                listFragment = new PlaceListFragment();
                transaction.add(R.id.place_list_fragment, listFragment);
            }
            transaction.commit();
            listFragment.setPlaces(places, segment);

            findViewById(R.id.place_list_fragment).setVisibility(View.VISIBLE);
            listVisible = true;
        }
    }

    /**
     * The view's tag holds the place and, optionally, its branch. That place is bound into the
     * selected-place row, and the camera recentres on it without changing zoom, which also starts
     * the idle search there. A view with no tag only closes the detail and list panels.
     */
    public void viewMap(View view) {
        List itemInfo = (List)view.getTag();
        if (itemInfo != null) {
            BranchLocation place = (BranchLocation) itemInfo.get(0);
            bindPlaceRow(place, itemInfo.size() > 1 ? (Branch) itemInfo.get(1) : null, findViewById(R.id.selected_loc_marker));
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(place.getLatitude(), place.getLongitude()));
            googleMap.moveCamera(cameraUpdate);
        }
        hideDetailFragment();
        hideListFragment();
    }
}
