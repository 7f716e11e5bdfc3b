/*
 * Robolectric tests of the branch and ATM store that MainActivity fills from the test Server at
 * start. They check the keys kept, search by box, type and address, the replacing and deleting of
 * places, rejection of a broken response, and the seven-day download rule across a restart. They
 * also check that the settings sync service stores page data that JavaScript can read. Tests that
 * edit the server's atm_branch.json save the original text in branchData, and the @After method
 * writes it back, so every test reads the same data.
 */
package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.obbevio.mobileapp.fba.database.BranchLocation;
import com.obbevio.mobileapp.fba.database.DatabaseManager;
import com.obbevio.mobileapp.fba.database.LocationSearch;
import com.obbevio.mobileapp.fba.util.LocationUtil;
import com.obbevio.mobileapp.feature.common.realmdb.service.GenericResultReceiver;
import com.obbevio.mobileapp.feature.common.realmdb.service.SyncIntentService;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Server;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    /**
     * The request line exactly as the Server logs it; count() matches by equals, so only requests
     * logged in exactly this form are counted.
     */
    private static final String SEARCH = "GET /rest/public/atm_branch/search";
    /**
     * Holds the original file text; it stays null when a test did not edit the file, so there is
     * nothing to restore.
     */
    private String branchData;

    @Before
    public void newProcess() {
        AppState.newProcess();
    }

    @After
    public void restore() throws Exception {
        if (branchData != null) {
            Files.write(Server.data().resolve("atm_branch.json"), branchData.getBytes());
        }
    }

    private static MainActivity start() {
        // The server is started before the activity, so the sync that starts with MainActivity has
        // something to reach.
        Server.get();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A TreeSet sorts the keys, so toString is stable, for example "[atm::ATM-200, branch::12,
     * branch::13]".
     */
    private static TreeSet<String> keys() {
        return new TreeSet<>(LocationSearch.indexByKey().keySet());
    }

    private static long count(String request) {
        return Server.get().requests().stream().filter(request::equals).count();
    }

    /**
     * Returns place keys in the order of a search sorted by "distance"; the radius is given in
     * degrees.
     */
    private static List<String> search(String type, String address, double lat, double lon, double degrees) throws Exception {
        LocationSearch.SearchParams params = new LocationSearch.SearchParams();
        params.type = type;
        params.address = address;
        params.location = LocationUtil.createLocation(lat, lon, "");
        params.radiusDegrees = degrees;
        List<String> found = new ArrayList<>();
        for (BranchLocation place : LocationSearch.search(params, "distance")) {
            found.add(place.getKey());
        }
        return found;
    }

    private void waitForStore(int size) {
        Server.waitFor(() -> keys().size() == size);
    }

    @Test
    public void startFillsTheBranchDatabaseAndASecondSyncWithTheSameEtagKeepsIt() {
        start();
        waitForStore(3);
        assertEquals("[atm::ATM-200, branch::12, branch::13]", keys().toString());
        assertEquals("CU001", com.obbevio.mobileapp.fba.database.Settings2.load().getDescription());

        long before = count(SEARCH);
        // Setting the last update to 0 makes the stored data look old, so the seven-day rule
        // allows another download.
        DatabaseManager.getInstance().getStatus().setLastUpdate(0);
        BranchLocation kept = LocationSearch.indexByKey().get("branch::12");
        AppState.syncBranches();
        // Waits first for the request and then for the synchronizer to stop. Otherwise the check
        // could run before the response is handled.
        Server.waitFor(() -> count(SEARCH) == before + 1);
        Server.waitFor(() -> !isRunning());
        // Compares with ==, so it passes only if the stored object itself was kept and not
        // replaced by an equal copy.
        assertTrue("304 keeps the stored places", kept == LocationSearch.indexByKey().get("branch::12"));
    }

    @Test
    public void searchFindsPlacesInTheBoxByTypeAndAddress() throws Exception {
        start();
        waitForStore(3);
        // Type atm also returns branch::12, so a branch can match the atm type. Shrinking the box
        // to 0.01 around 49.2827, -123.1207 leaves only branch::12.
        assertEquals(List.of("atm::ATM-200", "branch::12"), search("atm", null, 49.26, -123.11, 0.05));
        assertEquals(List.of("branch::12", "branch::13"), search("branch", null, 49.29, -123.09, 0.05));
        assertEquals(List.of("branch::12"), search("atm", null, 49.2827, -123.1207, 0.01));
        assertEquals("address matches the ATM operator's name", List.of("atm::ATM-200"), search(null, "partner", 49.26, -123.11, 0.1));
        assertEquals("address matches a branch's city, and not() keeps branches only",
                List.of("branch::13"), search("branch", "BURNABY", 49.26, -123.11, 0.1));
        assertEquals("or() between ATM and branch fields", List.of("branch::12"), search(null, "V6B", 49.26, -123.11, 0.1));
    }

    @Test
    public void placesTheServerDropsAreDeletedAndTheRestAreReplaced() throws Exception {
        start();
        waitForStore(3);
        Path file = Server.data().resolve("atm_branch.json");
        branchData = new String(Files.readAllBytes(file));
        // ATM-200 is renamed to ATM-201 and branch 13 loses its id. After the sync, ATM-200 is
        // deleted, ATM-201 is added and the place with the empty id is skipped.
        Files.write(file, branchData.replace("\"ATM-200\"", "\"ATM-201\"").replace("\"id\":\"13\"", "\"id\":\"\"").getBytes());
        DatabaseManager.getInstance().getStatus().setLastUpdate(0);
        AppState.syncBranches();
        // Waits on the new key, which appears only once the changed response has been stored.
        Server.waitFor(() -> keys().contains("atm::ATM-201"));
        assertEquals("a place without branch ids or ATM is skipped", "[atm::ATM-201, branch::12]", keys().toString());
    }

    @Test
    public void aBrokenResponseLeavesTheStoredPlaces() throws Exception {
        start();
        waitForStore(3);
        Path file = Server.data().resolve("atm_branch.json");
        branchData = new String(Files.readAllBytes(file));
        // A null longitude breaks the response. The whole sync is then rejected and the store
        // keeps ATM-200 even though the file now names ATM-201.
        Files.write(file, branchData.replace("\"ATM-200\"", "\"ATM-201\"").replace("\"lon\":-123.0500", "\"lon\":null").getBytes());
        DatabaseManager.getInstance().getStatus().setLastUpdate(0);
        long before = count(SEARCH);
        AppState.syncBranches();
        Server.waitFor(() -> count(SEARCH) == before + 1);
        Server.waitFor(() -> !isRunning());
        assertEquals("[atm::ATM-200, branch::12, branch::13]", keys().toString());
    }

    @Test
    public void storedPlacesAndTheSevenDayRuleSurviveARestart() {
        start();
        waitForStore(3);
        // Waits for the start-up sync to end before the restart, so the time of the last update
        // has been stored.
        Server.waitFor(() -> !isRunning());
        long before = count(SEARCH);
        // Starts over as a new process, so only what was persisted can carry over to the second
        // start.
        AppState.newProcess();
        start();
        assertEquals("no download within 7 days", before, count(SEARCH));
        assertEquals("[atm::ATM-200, branch::12, branch::13]", keys().toString());
    }

    @Test
    public void settingsSyncStoresTheEndpointForPageJavaScript() throws Exception {
        MainActivity activity = start();
        JobScheduler jobs = (JobScheduler) activity.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // MainActivity's start has left the sync job pending under id 1001.
        assertNotNull("MainActivity enqueued the sync", jobs.getPendingJob(1001));

        Object js = shadowOf((WebView) activity.primaryWebView.getView()).getJavascriptInterface("mdiLocal");
        Method read = js.getClass().getMethod("getPreloadableEndPointData", String.class);
        // Before the sync has run, nothing is stored for homePageSetup.
        assertNull(read.invoke(js, "homePageSetup"));

        final List<Integer> results = new ArrayList<>();
        // Results are posted to the main looper, so the delegate only sees them after the idle
        // call below.
        GenericResultReceiver receiver = new GenericResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setDelegate((code, data) -> results.add(code));
        SyncIntentService service = Robolectric.buildService(SyncIntentService.class).create().get();
        // onHandleWork is called directly by reflection, so the work runs on the test thread with
        // action DBSync and the receiver as an extra.
        Method work = SyncIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent().setAction("DBSync").putExtra("receiver", receiver));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver got code 1 and then code 2, in that order.
        assertEquals(List.of(1, 2), results);
        JSONArray tabs = new JSONArray((String) read.invoke(js, "homePageSetup"));
        assertEquals("MakeAppointment", tabs.getJSONObject(2).getString("feature"));
    }

    private static boolean isRunning() {
        try {
            // running is a static field, so it is read with a null instance; a missing field fails
            // the test with IllegalStateException.
            java.lang.reflect.Field f = com.obbevio.mobileapp.fba.database.BranchSynchronizer.class.getDeclaredField("running");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
