/*
 * Serves as the migration for a preloadable Realm file; it only logs the upgrade and changes no
 * schema.
 */
package com.obbevio.mobileapp.feature.common.realmdb;

import com.obbevio.plugins.urlutil.Logger;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Default Realm database migration class, use this as default value. 
 */

public class DefaultRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Logs the file path with both schema versions, for example from 0 to 1.
        Logger.logDebugTagged("DefaultMigration", String.format("" +
            "Default preloadableRealm DB migration, file %s, from oldVersion %d to newVersion %d ",
            realm.getPath(), oldVersion, newVersion));
    }
}
