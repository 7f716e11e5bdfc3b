/*
 * A broadcast receiver that downloads the full ATM and branch list from the API and mirrors it
 * into Realm. sync, under a static lock, clears stored data when the download URL changes and
 * starts a background download only when the last update is more than seven days old, while a
 * static running flag keeps downloads from overlapping. download sends a conditional request using
 * the saved ETag; a 200 response goes to processResponse, which writes the credit union settings
 * and upserts every location in one transaction, then deletes stored locations the response
 * omitted. An I/O failure marks this receiver stale, and onReceive retries sync once the device
 * has an active network.
 */
package com.obbevio.mobileapp.fba.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import io.realm.RealmList;

import com.obbevio.mobileapp.fba.util.JsonUtil;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads data from specified URL and updates the database.
 * To obtain fresh branch data
 */
@SuppressWarnings({"NonJREEmulationClassesInClientCode", "UseOfObsoleteCollectionType", "SystemPropertySetGetExists"})
public class BranchSynchronizer extends BroadcastReceiver{

    private static final String LOG_TAG = "MdiApp: c1.database.Synchronizer";

    EnvironmentData settings = EnvironmentData.getInstance();
    // Built when the receiver is constructed; sync compares it with the last stored download URL.
    private String url = settings.getApiBase() + "/rest/public/atm_branch/search?range=-1";

    // Static so that sync calls on every instance share one lock while checking and setting
    // running.
    private static final Object lock = new Object();

    // Set under the lock before the thread starts and cleared by that thread without the lock;
    // volatile makes the cleared value visible to the next sync.
    private static volatile boolean running;
    // Set after an IOException in download and cleared at the start of sync; onReceive reads it to
    // decide on a retry.
    private boolean stale;

    private void processResponse(Response response) {
        try {
            String body = response.body().string();
            final io.realm.Realm realm = DatabaseManager.getInstance().getRealm();
            try {
                final JSONObject json = new JSONObject(body);

                // Opened only after the body parses as JSON, so a malformed body never starts a
                // transaction.
                realm.beginTransaction();

                final JSONObject creditUnion = JsonUtil.getJsonObject(json, "creditUnion");
                if (creditUnion != null) {
                    final String instId = JsonUtil.getString(creditUnion, "instId");
                    if (instId != null) {
                        final Settings2 st = new Settings2();
                        st.setName("1");  // the table only ever holds this one key
                        st.setDescription(instId);
                        st.setNetworks(Network.fromJsonArray(JsonUtil.getJsonArray(creditUnion, "atmNetworks")));
                        st.setServices(BranchService.fromJsonArray(JsonUtil.getJsonArray(creditUnion, "branchServices")));
                        realm.copyToRealmOrUpdate(st);
                    }
                }

                
                // A missing or empty "results" array skips the block below entirely, so stored
                // locations are kept rather than deleted.
                final JSONArray results = JsonUtil.getJsonArray(json,"results");
                final int count = results == null ? 0 : results.length();
                if (count > 0) {
                    // Snapshot of every stored location by key; each key written below is removed,
                    // and whatever remains is deleted after the loop.
                    Map<String, BranchLocation> old = LocationSearch.indexByKey();
                    for (int i = 0; i < count; i++) {
                        JSONObject r = results.getJSONObject(i);
                        JSONObject location = JsonUtil.getJsonObject(r, "location");
                        // A result without a location is skipped before its key is computed, so a
                        // stored record for it is left in old and deleted.
                        if (location == null) continue;
        
                        final double lat = JsonUtil.getDouble(location, "lat");
                        final double lon = JsonUtil.getDouble(location, "lon");
                        final JSONObject atm = JsonUtil.getJsonObject(r, "atm");

                        String key = null;
                        final JSONArray branches = JsonUtil.getJsonArray(r, "branches");

                        // Joins the non-empty branch ids in array order; ids "12" and "34" give
                        // "branch::12::34", so a reordered array produces a new key and the old
                        // record is deleted.
                        if (branches != null && branches.length() > 0) {
                            int blen = branches.length();
                            for (int j = 0; j < blen; j++) {
                                JSONObject br = branches.getJSONObject(j);
                                String brId = JsonUtil.getString(br, "id");
                                if (!TextUtils.isEmpty(brId)) {
                                    if (key == null) {
                                        key = "branch::";
                                    } else {
                                        key += "::";
                                    }
                                    key += brId;
                                }
                            }
                        }

                        // Only used when no branch supplied an id; ATM ids "a" and "b" give
                        // "atm::a::b".
                        if (key == null && atm != null) {
                                // use ATM ids
                            final String[] ids = JsonUtil.toStringArray(JsonUtil.getJsonArray(atm, "ids"));
                            if (ids.length > 0) {
                                key = "atm::" + TextUtils.join("::", ids);
                            }
                        }

                        if (key == null) continue; // Sanity check.

                        final BranchLocation rec = new BranchLocation();
                        rec.setKey(key);
                        rec.setLatitude(lat);
                        rec.setLongitude(lon);
                        // Setting null explicitly means the upserted record carries no ATM, even
                        // if a stored record with this key had one.
                        if (atm == null) {
                            rec.setAtm(null);
                        } else {
                            rec.setAtm(Institution.fromJson(atm));
                        }
                        final RealmList<Branch> branchList = new RealmList<>();
                        if (branches != null) {
                            int blen = branches.length();
                            for (int j = 0; j < blen; j++) {
                                // Branch entries for which Branch.fromJson returns null are left
                                // out of the list.
                                Branch rb = Branch.fromJson(branches.getJSONObject(j));
                                if (rb != null) {
                                    branchList.add(rb);
                                }
                            }
                        }
                        rec.setBranches(branchList);

                        realm.copyToRealmOrUpdate(rec);
                        // Keeps this record out of the deletion pass below.
                        old.remove(rec.getKey());
                    }

                    // Anything left in the "old" map should be deleted:
                    Collection<BranchLocation> values = old.values();
                    // Deletes run in the same transaction, so they are dropped together with the
                    // upserts if the commit is not reached.
                    if (values.size() > 0) {
                        for (BranchLocation r : values) {
                            r.deleteFromRealm();
                        }
                    }
                }

                realm.commitTransaction();
            } catch (JSONException e) {
                Logger.logErrorWithThrowable(LOG_TAG, Logger.getCallerMethodName(), e);
            } finally {
                // A parse error or a missing coordinate drops the half-written changes.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                // Closed in finally so the Realm instance is released on success and on failure.
                realm.close();
            }

            // Also reached after a JSONException has been logged, so the ETag and timestamp are
            // stored even when no data was committed; a null header leaves download sending no
            // If-None-Match.
            String etag = response.header("ETag");
            DatabaseManager.getInstance().getStatus().setLastEtag(etag);

            // Read by sync for the seven-day check.
            DatabaseManager.getInstance().getStatus().setLastUpdate(System.currentTimeMillis());

            DatabaseManager.getInstance().getStatus().notifyListeners();
        } catch (Exception e) {
            // Catches failures reading the body or opening Realm; if one happens before the status
            // calls, status is left unchanged.
            Logger.logErrorWithThrowable(LOG_TAG, Logger.getCallerMethodName(), e);
        }
    }

    /**
     * Check to see if device is offline or not
     * @param context the activity context
     * @return true if device is offline; false otherwise
     */
    public static boolean isOffline(Context context) {
        // -1 is the value getNetworkType returns when there is no active network.
        return getNetworkType(context) == -1;
    }

    // Returns the ConnectivityManager type of the active network, or -1 when there is none.
    private static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return -1;
        } else {
            return activeNetwork.getType();
        }
    }

    private void download() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        Logger.logDebug("..............................................................");
        Logger.logDebug("          Requesting Branch Location JSON from Server.        ");
        Logger.logDebug("..............................................................");

        Response response = null;
        try {
            final String url = this.url;
            Logger.logInfo("Downloading JSON from: " + url);

            final long downloadStart = System.currentTimeMillis();

            Request.Builder requestBuilder = CookieHttpClient.requestBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }

            //If we have a saved eTag, associate that with this request
            final String lastETag = DatabaseManager.getInstance().getStatus().getLastEtag();
            final boolean hasLastEtag = !TextUtils.isEmpty(lastETag);
            // Lets the server answer 304 when the data has not changed since the saved ETag.
            if (hasLastEtag) {
                requestBuilder.header("If-None-Match", lastETag);
            }

            requestBuilder.header("Connection", "keep-alive");
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            // Synchronous call; sync runs download on its own thread.
            response = CookieHttpClient.newHttpClient().newCall(request).execute();
            final int responseCode = response.code();

            //If etags were set and the response was a 304, use our data as is
            if (responseCode == 304 && hasLastEtag) {
                return;
            }

            // Other status codes are only logged; unlike an IOException they do not mark the
            // receiver stale.
            if (responseCode != 200) {
                Logger.logErrorTagged(CookieHttpClient.class.getSimpleName(), "Failed : HTTP error code : " + responseCode);
                return;
            }

            Logger.logDebugTimed(LOG_TAG, "DOWNLOAD", downloadStart);

            final long updateStart = System.currentTimeMillis();
            processResponse(response);
            Logger.logDebugTimed(LOG_TAG, "UPDATE", updateStart);
        } catch (IOException ex) {
            Logger.logError(CookieHttpClient.class.getSimpleName(), ex);
            // Lets onReceive retry once connectivity returns.
            markStale();
        } finally {
            if (response != null) {
                // Closed here even after processResponse has read the body.
                response.close();
            }
        }
    }

    private void markStale() {
        // Status updating is set to true here and back to false at the start of sync.
        DatabaseManager.getInstance().getStatus().setUpdating(true);

        this.stale = true;
    }

    public void sync() {
        synchronized (lock) {
            // Cleared first, so a sync that returns early because a download is running also drops
            // the pending retry.
            this.stale = false;
            DatabaseManager.getInstance().getStatus().setUpdating(false);
            //If there is already an update running, return
            if (running) {
                return;
            }

            // Clear all old data whenever the download URL changes,
            // and update if the data is older than 7 days.
            if (!url.equals(DatabaseManager.getInstance().getStatus().getLastPlacesDownloadUrl())) {
                // Clearing happens before the new URL is saved, so data from one API base never
                // mixes with another.
                DatabaseManager.getInstance().clearData();
            }
            DatabaseManager.getInstance().getStatus().setLastPlacesDownloadUrl(url);

            // Seven days is 604,800,000 ms; an old timestamp such as 0 always requires an update.
            boolean updateRequired = DatabaseManager.getInstance().getStatus().getLastUpdate() + 7 * 24 * 60 * 60 * 1000L < System.currentTimeMillis();
            if (updateRequired) {
                // Set inside the lock before the thread starts, so a second sync arriving
                // meanwhile returns at the running check.
                running = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            download();
                        } finally {
                            // Cleared in finally so a download that throws does not block later
                            // syncs.
                            running = false;
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a receiver marked stale by a failed download retries, and only while an active
        // network exists.
        if (stale && !isOffline(context)) {
            sync();
        }
    }
}
