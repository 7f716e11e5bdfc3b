package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbInfo;
import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbManager;

public class SyncIntentService extends JobIntentService {

    /**
     * Result codes sent to the caller's receiver: started first, then either succeeded or failed.
     */
    public int statusStarted = 1;
    public int statusSucceeded = 2;
    public int statusFailed = -1;

    public static void startSync(Context context, Intent intent) {
        // The job id 1001 must stay the same for all work enqueued to this service.
        enqueueWork(context, SyncIntentService.class, 1001, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        //Result receiver passed in by the caller.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        //Action, to update the data based on what's requested.
        String action = intent.getAction();

        Bundle bundle = new Bundle();

        // Other actions are ignored, and the receiver gets nothing. The intent must carry a
        // "receiver" extra, which is used without a null check.
        if ("DBSync".equalsIgnoreCase(action)) {
            receiver.send(statusStarted, Bundle.EMPTY);
            try {
                // Here we got a database manager to get information about the realm database to copy / sync.
                PreloadableDbInfo dbInfo = PreloadableDbInfo.PRELOADABLE_AppSettings_DB;

                PreloadableDbManager dbManager = PreloadableDbManager.
                    getInstance(this.getApplicationContext(), dbInfo);

                // The realm synchronizer performs synchronization job from the database manager
                RealmSynchronizer synchronizer = DefaultRealmSynchronizer
                    .getInstance(this.getApplicationContext());

                // Only this one database is synced, whichever database an endpoint belongs to.
                synchronizer.synchronize(dbManager.getDbInfo(), dbManager.getRealm(), receiver);

                bundle.putString("result", "DB synchronization succeeded");
                receiver.send(statusSucceeded, bundle);
            } catch (Exception e) {
                // Any exception becomes a failed result carrying the exception text under
                // EXTRA_TEXT; the caller never receives the exception itself.
                bundle.putString(Intent.EXTRA_TEXT, e.toString());
                bundle.putString("result", "DB synchronization failed");
                receiver.send(statusFailed, bundle);
            }
        }
    }
}
