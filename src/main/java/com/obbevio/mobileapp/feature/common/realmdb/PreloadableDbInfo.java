/*
 * Lists each preloadable Realm database with its file name, schema version, migration and the
 * endpoints whose data it stores. The database manager builds its Realm configuration from these
 * values, and the synchronizer walks the endpoint list to download and save data.
 */
package com.obbevio.mobileapp.feature.common.realmdb;

import io.realm.RealmMigration;

import java.util.Arrays;
import java.util.List;

/**
 * Preloadable realm database / table configuration info.
 */
public enum PreloadableDbInfo {
    // All the preloadable realm database information should be added here.
    PRELOADABLE_AppSettings_DB("Preloadable_AppSettings.realm", 1,
        new DefaultRealmMigration(),
        Arrays.asList(ApiEndpoint.HomePageSetup));

    private String fileName;
    private long version;
    private RealmMigration migration;
    private List<ApiEndpoint> endpoints;

    PreloadableDbInfo(String fileName, long version, RealmMigration migration,
        List<ApiEndpoint> endpoints) {
        this.fileName = fileName;
        this.version = version;
        this.migration = migration;
        this.endpoints = endpoints;
    }

    /**
     * Checks constants in declaration order and returns the first whose list contains the
     * endpoint, or null when no database holds it.
     */
    public static PreloadableDbInfo findByEndpoint(ApiEndpoint endpoint) {
        for (PreloadableDbInfo db : PreloadableDbInfo.values()) {
            if (db.getEndpoints().contains(endpoint)) {
                return db;
            }
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public long getVersion() {
        return version;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public List<ApiEndpoint> getEndpoints() {
        return endpoints;
    }

    @Override
    public String toString() {
        // Gives text such as "realDBInfo: Preloadable_AppSettings.realm, ver: 1".
        return "realDBInfo: " + fileName + ", ver: " + version;
    }
}
