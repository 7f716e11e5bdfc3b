/*
 * Checks that a locator map opened while the first branch sync is still pending shows no markers
 * and the no-result alert, then fills in once that sync ends, and later drops a place that a newer
 * sync no longer returns. The test stalls the first sync by holding the monitor of the server's
 * private request log, found by reflection. It reuses LocatorTest's openMap and markers helpers.
 * The shared branch data file is rewritten for the second sync and written back in a finally
 * block, so later tests see the original data.
 */
package com.obbevio.mobileapp;

import static com.obbevio.mobileapp.LocatorTest.markers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obbevio.mobileapp.fba.database.DatabaseManager;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import md.classic.at.blackville.R;

@RunWith(RobolectricTestRunner.class)
public class LocatorSyncTest {

    /**
     * Rethrows any failure as an AssertionError, so a reflection problem fails the test and the
     * helper needs no throws clause, which lets it sit inside the wait conditions below.
     */
    private static String markersOf(MapActivity map) {
        try {
            return markers(map).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theOpenLocatorShowsThePlacesOfEachSyncThatEnds() throws Exception {
        AppState.newProcess();
        // Reads the private field named "log" from whatever class Server.get() returns; its value
        // is the object locked below.
        Field log = Server.get().getClass().getDeclaredField("log");
        log.setAccessible(true);
        MapActivity map;
        // The server answers nothing while its request log is held: the first sync is still running.
        synchronized (log.get(Server.get())) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            map = LocatorTest.openMap(main);
            // An empty TreeSet prints as "[]", so no place is on the map yet.
            assertEquals("[]", markersOf(map));
            AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(map.getString(R.string.find_us_no_result_alert), shadowOf(none).getMessage().toString());
        }
        // This wait runs only after the synchronized block has released the log, letting the
        // stalled sync finish; the leading space in " atm::ATM-200" sorts it before the "B"
        // snippets in the TreeSet.
        Server.waitFor(() -> markersOf(map).equals("[ atm::ATM-200, Bbranch::12, Bbranch::13]"));

        // A week later the next sync brings new data without the East Branch.
        Path file = Server.data().resolve("atm_branch.json");
        String data = new String(Files.readAllBytes(file));
        JSONObject fewer = new JSONObject(data);
        // Drops the third entry (index 2) of "results"; the expected markers below assume that
        // entry is Bbranch::13.
        fewer.getJSONArray("results").remove(2);
        try {
            Files.write(file, fewer.toString().getBytes());
            // 8 * 24 * 60 * 60 * 1000L is 691,200,000 ms, eight days, so the stored last update
            // looks older than a week when the next sync runs.
            DatabaseManager.getInstance().getStatus().setLastUpdate(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
            AppState.syncBranches();
            Server.waitFor(() -> markersOf(map).equals("[ atm::ATM-200, Bbranch::12]"));
        } finally {
            // Runs even when the wait fails, so the shared data file always gets its original
            // bytes back.
            Files.write(file, data.getBytes());
        }
    }
}
