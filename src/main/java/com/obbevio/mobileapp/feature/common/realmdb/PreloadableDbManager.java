package com.obbevio.mobileapp.feature.common.realmdb;

import android.content.Context;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsEntity;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.module.PreloadableModule;
import com.obbevio.plugins.urlutil.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Preloadable database manager to manage a list of preloadable Database
 */

public class PreloadableDbManager {

    /**
     * One cached manager per database info; an entry is added only after its initialize has run.
     */
    private static Map<PreloadableDbInfo, PreloadableDbManager> instances = new HashMap<>();
    private final Context context;
    private PreloadableDbInfo dbInfo;
    private RealmConfiguration realmConfiguration;
    private long lastCopyTime;

    /**
     * Constructor of the database manager, all the configuration of database is here.
     *
     * @param context context of the application.
     * @param dbInfo PreloadbleDbInfo instance, contains information about a preloadable Database.
     */
    private PreloadableDbManager(Context context, PreloadableDbInfo dbInfo) {
        this.context = context;
        this.dbInfo = dbInfo;
        // Everything in this configuration comes from dbInfo, so raising the schema version in
        // PreloadableDbInfo is what makes its migration run on the next open.
        realmConfiguration = new RealmConfiguration.Builder(context).
            name(dbInfo.getFileName()).
            modules(new PreloadableModule()).
            schemaVersion(dbInfo.getVersion()).
            migration(dbInfo.getMigration()).build();
    }

    /**
     * Static factory method of creating instance of PrealoadableDbManager.
     * One instance is created and cached per database info.
     *
     * @param context context of the application.
     * @param dbInfo PreloadbleDbInfo instance, contains information about a preloadable Database.
     * @return preloadable db manager instance.
     */
    public static PreloadableDbManager getInstance(Context context, PreloadableDbInfo dbInfo) {

        // Copy and migration run only on the first request for a dbInfo; later calls return the
        // cached manager and ignore the context passed in.
        if (instances.get(dbInfo) == null) {
            PreloadableDbManager newInstance = new PreloadableDbManager(context, dbInfo);
            newInstance.initialize();
            instances.put(dbInfo, newInstance);
        }
        return instances.get(dbInfo);
    }

    /**
     * Fetch JSON data for specific apiName from database
     *
     * @param context current context
     * @param apiName corresponding apiName of entity
     * @return JSON data formated string
     */
    public static String fetchApiData(Context context, String apiName) {

        ApiEndpoint endpointPath = ApiEndpoint.fromApiName(apiName);

        if (endpointPath == null) {
            throw new IllegalArgumentException(
                "Can't find matching endPoint for apiName: " + apiName);
        }

        PreloadableDbInfo dbInfo = PreloadableDbInfo.findByEndpoint(endpointPath);

        PreloadableDbManager dbManager = PreloadableDbManager.getInstance(context, dbInfo);

        Realm realm = dbManager.getRealm();

        AppSettingsEntity appSettingsEntity = realm.where(AppSettingsEntity.class).equalTo("apiName", apiName).findFirst();

        // Returns null both when no row matches apiName and when the matching row holds no JSON.
        String jsonData = appSettingsEntity == null ? null : appSettingsEntity.getJsonData();
        realm.close();
        return jsonData;
    }

    /**
     * Do the copy database if there is no existing database and startup database migration.
     */
    private void initialize() {
        // The copy must come first, so that the open in migrateDatabase works on the bundled data
        // rather than on an absent file.
        copyDbIfAbsent();
        migrateDatabase();
    }

    /**
     * Startup database migration, open an instance to check whether the database is valid,
     * if not, delete the database file.
     */
    private void migrateDatabase() {
        long startTime = System.currentTimeMillis();
        Realm realm = null;
        //Perform database migrations to get an instance to the latest schema
        try {
            realm = Realm.getInstance(realmConfiguration);
            Logger.logDebugTagged("MdiApp: PreloadableDBManager", "Got realm DB instance "
                + this.dbInfo.getFileName() + " from " + realmConfiguration.getPath()
                + " successfully.");
        } catch (Exception e) {
            // Any failure to open counts as a damaged file. copyDbIfAbsent runs only from
            // initialize, so a file removed here is not copied again while this manager stays
            // cached.
            Logger.logError("MdiApp: PreloadableDBManager", e);
            //the db file might be corrupt, delete it
            Realm.deleteRealm(this.realmConfiguration);
            Logger.logDebugTagged("MdiApp: PreloadableDBManager",
                "Database + " + this.dbInfo.getFileName() + " is deleted from "
                    + realmConfiguration.getPath());
        } finally { //release
            // The instance is opened only to run the migration, so it is closed before returning.
            if (realm != null) {
                realm.close();
            }
        }
        Logger.logDebugTimed("MdiApp: PreloadableDBManager", "Finished migration, time used:", startTime);
    }

    /**
     * Copy database file from the asset folder if it is absent under the path of the realm
     * configuration.
     */
    private void copyDbIfAbsent() {
        long startTime = System.currentTimeMillis();
        String dbPath = this.realmConfiguration.getPath();
        Logger.logDebugTagged("MdiApp: PreloadableDBManager", "Checking database path: " + dbPath);
        File realmFile = new File(dbPath);
        String assetFileName = "database/" + this.dbInfo.getFileName();
        // Copies only when no file exists at the path and the asset database/<fileName> is
        // bundled; an existing file, even one from an older release, is never overwritten.
        if (!realmFile.exists() && ResourceManager.isAssetExists(this.context, assetFileName)) {
            Logger.logDebugTagged("MdiApp: PreloadableDBManager",
                "Database did not exist in realm configuration path: " + dbPath);
            try {
                // Write the default realm in to the database file.
                ResourceManager.copyAsset(this.context, assetFileName, realmFile);
                // lastCopyTime is set only after a successful copy and stays 0 otherwise.
                setLastCopyTime(System.currentTimeMillis());
                Logger.logDebugTimed("MdiApp: PreloadableDBManager", "Finished copy DB, timeUsed:", startTime);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("MdiApp: PreloadableDBManager",
                    "Fail to copy realm DB from asset folder, DB path: " + assetFileName, e);
            }
        } else {
            Logger.logDebugTagged("MdiApp: PreloadableDBManager",
                "Database already existed in realm configuration path: " + dbPath);
        }
        Logger.logDebugTagged("MdiApp: PreloadableDBManager", "End of copyDBIfExist()");
    }

    /**
     * Get a realm database instance.
     *
     * @return a database instance.
     */
    public Realm getRealm() {
        return Realm.getInstance(this.realmConfiguration);
    }

    /**
     * Set the last copy time.
     *
     * @param lastCopyTime time of the last database copy in milliseconds.
     */
    public void setLastCopyTime(long lastCopyTime) {
        this.lastCopyTime = lastCopyTime;
    }

    /**
     * Get the db info of the database
     *
     * @return information of the database.
     */
    public PreloadableDbInfo getDbInfo() {
        return dbInfo;
    }
}
