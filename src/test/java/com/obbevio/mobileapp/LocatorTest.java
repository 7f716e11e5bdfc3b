/*
 * Robolectric tests of the branch and ATM locator: centring on the device's location, segment
 * filters, marker selection and the details page, directions confirmation, the list view, refused
 * location permission, address search, thinning of dense data, the empty-area alert, and back and
 * help navigation. NamedPlaces shadows Geocoder so address search can find one place. openTheMap
 * starts a fresh process, waits until the three places are indexed and the start dialog is up,
 * then opens the map through the page bridge with a faked last known location. Markers are
 * identified by their snippets, and the static helpers are shared with LocatorSyncTest.
 */
package com.obbevio.mobileapp;

import static com.obbevio.testsupport.Calls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obbevio.mobileapp.fba.database.LocationSearch;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import md.classic.at.blackville.R;

/**
 * Registers NamedPlaces for every test in this class, so each Geocoder created by the activity
 * uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocatorTest.NamedPlaces.class)
public class LocatorTest {

    /** A geocoder that knows one place, Burnaby; Robolectric's has no names. */
    @Implements(Geocoder.class)
    public static class NamedPlaces {
        /**
         * Replaces only the bounded overload of getFromLocationName; the count and the bounding
         * box are ignored. Any name that starts with "burnaby" in any case yields one address, and
         * every other name yields an empty list, never null. Locale.ROOT keeps the lowercasing
         * independent of the default locale.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowLat, double lowLon, double upLat, double upLon) {
            List<Address> found = new ArrayList<>();
            if (name.toLowerCase(Locale.ROOT).startsWith("burnaby")) {
                Address burnaby = new Address(Locale.CANADA);
                burnaby.setAddressLine(0, "Burnaby, BC");
                burnaby.setCountryCode("CA");
                burnaby.setLatitude(49.30);
                burnaby.setLongitude(-123.05);
                found.add(burnaby);
            }
            return found;
        }
    }

    /**
     * Both fields are set afresh by openTheMap before each test.
     */
    private MainActivity main;
    private MapActivity map;

    @Before
    public void openTheMap() throws Exception {
        AppState.newProcess();
        Server.get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three indexed places are the ATM and the two branches whose markers the tests below
        // expect.
        Server.waitFor(() -> LocationSearch.indexByKey().size() == 3);
        // The start's upgrade grace message comes first, so it cannot come after a dialog watched here.
        Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        map = openMap(main);
    }

    /** Opens the locator from the page, as FBAMap does, with the device at 49.28, -123.09. */
    static MapActivity openMap(MainActivity main) throws Exception {
        // Grants both location permissions up front and enables the network provider, so the
        // activity can read the faked last known location below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(49.28);
        here.setLongitude(-123.09);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // Calls the FBAMap bridge method with one empty options object, as page script would, and
        // requires the call to report that it returned.
        assertTrue(exec(main.primaryWebView, "FBAMap", "showDefaultRegion", "[{}]").returned);
        // Robolectric records the started intent but does not launch it, so the map activity is
        // built from that intent, keeping its extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        // Advances the main looper's clock by three seconds so delayed work posted while the map
        // sets up has run before the caller asserts.
        idle(3000);
        return map;
    }

    /**
     * idleFor moves the fake clock forward and runs every main-looper task that falls due in that
     * time.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private GoogleMap googleMap() throws Exception {
        return googleMap(map);
    }

    static GoogleMap googleMap(MapActivity map) throws Exception {
        // Reads the activity's private googleMap field by reflection; it holds whatever the
        // activity stored there, null until it has set one.
        Field f = MapActivity.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(map);
    }

    private TreeSet<String> markers() throws Exception {
        return markers(map);
    }

    /**
     * Collects snippets into a TreeSet so the printed order is sorted and stable; two markers with
     * the same snippet count only once.
     */
    static TreeSet<String> markers(MapActivity map) throws Exception {
        TreeSet<String> snippets = new TreeSet<>();
        for (Marker m : googleMap(map).getMarkers()) {
            snippets.add(m.getSnippet());
        }
        return snippets;
    }

    /**
     * Returns the first marker with an exactly equal snippet, or fails the test when none has it.
     */
    private Marker marker(String snippet) throws Exception {
        for (Marker m : googleMap().getMarkers()) {
            if (m.getSnippet().equals(snippet)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + snippet);
    }

    /**
     * Assumes the view with that id is a TextView; anything else throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapCentresOnTheLastLocationAndSegmentsFilterTheMarkers() throws Exception {
        // The camera target must match the faked location 49.28, -123.09 to within 1e-9.
        LatLng target = googleMap().getCameraPosition().target;
        assertEquals(49.28, target.latitude, 1e-9);
        assertEquals(-123.09, target.longitude, 1e-9);
        assertEquals("[ atm::ATM-200, Bbranch::12, Bbranch::13]", markers().toString());

        // The ATM segment drops Bbranch::13 and keeps two snippets; the branch segment then drops
        // the ATM-only snippet.
        map.findViewById(R.id.seg_atms).performClick();
        idle(100);
        assertEquals("[ atm::ATM-200, Bbranch::12]", markers().toString());
        map.findViewById(R.id.seg_branches).performClick();
        idle(100);
        assertEquals("[Bbranch::12, Bbranch::13]", markers().toString());
    }

    @Test
    public void markerTapBindsTheRowAndItsDetailsShowAddressHoursAndPhones() throws Exception {
        // Tapping a marker shows the selected row and binds that place's name; tapping another
        // rebinds the same row.
        googleMap().clickMarker(marker("Bbranch::13"));
        View row = map.findViewById(R.id.selected_loc_marker);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("East Branch", text(row, R.id.place_name_textview));

        googleMap().clickMarker(marker("Bbranch::12"));
        assertEquals("Downtown Branch", text(row, R.id.place_name_textview));
        // The selected marker is raised to z-index 1, so it draws above the others.
        assertEquals(1f, marker("Bbranch::12").getZIndex(), 0);
        // Tapping the row loads the place's details into web_view as HTML data, which is read back
        // through the shadow.
        row.performClick();
        idle(100);
        String html = shadowOf((WebView) map.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("100 Main St"));
        assertTrue(html, html.contains("604-555-0100"));
        assertTrue(html, html.contains("Branch Hours"));
        assertTrue(html, html.contains("Safety deposit boxes"));
    }

    @Test
    public void directionsAskFirstThenStartTheMapsApp() throws Exception {
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        // Registers an activity that handles https VIEW intents, so the directions intent has
        // something to resolve to.
        shadowOf(map.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        shadowOf(map.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), view);

        googleMap().clickMarker(marker("Bbranch::12"));
        map.findViewById(R.id.selected_loc_marker).performClick();
        idle(100);
        map.findViewById(R.id.get_directions_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Nothing has started before the dialog is confirmed; only the positive button launches
        // the maps intent.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent maps = shadowOf(map).getNextStartedActivity();
        // Coordinates from a marker are written with six decimals (49.2827 becomes 49.282700),
        // while the bridge path below keeps them as the page gave them.
        assertEquals("https://maps.google.com/maps?f=d&daddr=49.282700,-123.120700", maps.getDataString());

        // The same directions flow driven by page script goes through the main activity, so the
        // started intent is read from main, not from the map.
        exec(main.primaryWebView, "FBANavigation", "openDirectionsToCoords", "[{\"location\":{\"lat\":49.25,\"lon\":-123.1}}]");
        idle(10);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("https://maps.google.com/maps?f=d&daddr=49.25,-123.1", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void listShowsARowPerBranchAndAtm() throws Exception {
        map.findViewById(R.id.view_list_button).performClick();
        idle(100);
        ListView list = map.findViewById(R.id.place_list_view);
        // With both segments on, each branch and each ATM gets its own row, four against three
        // markers; the ATM segment alone leaves two rows, matching its two markers.
        assertEquals(4, list.getAdapter().getCount());
        map.findViewById(R.id.seg_atms).performClick();
        idle(100);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void refusedLocationWithTheListOpenKeepsTheMapForTheNextSegment() throws Exception {
        map.findViewById(R.id.view_list_button).performClick();
        idle(100);
        // Simulates refusing location permission (request code 1) while the list is open; the map
        // must survive so the next segment change can still filter.
        map.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        idle(100);
        assertTrue(googleMap() != null);
        map.findViewById(R.id.seg_atms).performClick();
        idle(100);
        assertEquals(2, ((ListView) map.findViewById(R.id.place_list_view)).getAdapter().getCount());
    }

    @Test
    public void addressSearchMovesTheMapToTheChosenPlace() throws Exception {
        Thread.sleep(1600); // typing right after the map centred itself starts no search
        ((EditText) map.findViewById(R.id.search_location_text)).setText("Burnaby");
        ListView suggestions = map.findViewById(R.id.place_name_list_view);
        // Suggestions come back asynchronously, so this waits until the list is visible and holds
        // exactly the one address NamedPlaces returns.
        Server.waitFor(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter() != null
                && suggestions.getAdapter().getCount() == 1);
        // Choosing the suggestion moves the camera to the shadow's coordinates, 49.30, -123.05.
        shadowOf(suggestions).performItemClick(0);
        LatLng target = googleMap().getCameraPosition().target;
        assertEquals(49.30, target.latitude, 1e-9);
        assertEquals(-123.05, target.longitude, 1e-9);
    }

    @Test
    public void overTwoHundredPlacesAreThinnedToOnePerGridCell() throws Exception {
        Path file = Server.data().resolve("atm_branch.json");
        String original = new String(Files.readAllBytes(file));
        // Builds 250 one-branch places on a 25 by 10 grid: latitude 49.26 + (i % 25) * 0.002,
        // longitude -123.11 + (i / 25) * 0.004; for example i = 26 gives 49.262, -123.106. Every
        // place has id i and a street named after i.
        StringBuilder many = new StringBuilder("{\"creditUnion\":{\"instId\":\"CU001\"},\"results\":[");
        for (int i = 0; i < 250; i++) {
            many.append(i == 0 ? "" : ",").append("{\"location\":{\"lat\":").append(49.26 + (i % 25) * 0.002)
                    .append(",\"lon\":").append(-123.11 + (i / 25) * 0.004).append("},\"branches\":[{\"id\":\"").append(i)
                    .append("\",\"name\":\"B").append(i).append("\",\"address\":{\"street\":\"").append(i).append(" Main\"}}]}");
        }
        Files.write(file, many.append("]}").toString().getBytes());
        try {
            // The test relies on clearing the stored last update and ETag so the next sync fetches
            // the rewritten file rather than treating its copy as current.
            com.obbevio.mobileapp.fba.database.DatabaseManager.getInstance().getStatus().setLastUpdate(0);
            com.obbevio.mobileapp.fba.database.DatabaseManager.getInstance().getStatus().setLastEtag(null);
            AppState.syncBranches();
            // The original file is written back once all 250 places are indexed, so the big data
            // set lasts only for this sync.
            Server.waitFor(() -> LocationSearch.indexByKey().size() == 250);
        } finally {
            Files.write(file, original.getBytes());
        }
        // Zoom 12 centred at 49.285, -123.09 covers the grid; the idle lets the markers be redrawn
        // for the new view.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.285, -123.09), 12));
        idle(1500);
        int shown = googleMap().getMarkers().size();
        // Some markers must show, yet fewer than 100 of the 250 places, proving the dense set was
        // thinned.
        assertTrue("thinned: " + shown, shown > 0 && shown < 100);
    }

    @Test
    public void anEmptyAreaShowsTheNoResultAlert() throws Exception {
        // 60.0, -100.0 is far from every synced place, so the view holds nothing and the no-result
        // alert appears.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.0, -100.0), 12));
        idle(1500);
        assertEquals(map.getString(R.string.find_us_no_result_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backGoesHomeAndHelpOpensTheHelpSection() throws Exception {
        // Loading a server page first makes the secondary webview visible, so going back has a
        // state to undo.
        main.loadUrlWithHeaders("http://127.0.0.1:18080/brand/at_713/OnlineBanking/Accounts");
        Server.waitFor(() -> main.secondaryWebView.getView().getVisibility() == View.VISIBLE);
        map.goBack(null);
        assertTrue(map.isFinishing());
        assertEquals(View.GONE, main.secondaryWebView.getView().getVisibility());
        assertEquals(View.VISIBLE, main.primaryWebView.getView().getVisibility());

        // Help loads the bundled start page with the help fragment in the primary webview.
        map.viewHelp(null);
        assertEquals("file:///android_asset/www/index.html#help", shadowOf((WebView) main.primaryWebView.getView()).getLastLoadedUrl());
    }
}
