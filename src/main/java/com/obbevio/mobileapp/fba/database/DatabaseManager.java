/*
 * Owns the app's Realm database as a process-wide singleton: init builds it once, preloads a
 * bundled database file on first run, opens it once so the schema migration runs, and then starts
 * listening for connectivity changes. Other code reaches the database through
 * getInstance().getRealm(), and the sync state through getStatus(). The BranchSynchronizer is both
 * the broadcast receiver and the object that starts a sync right after registration.
 */
package com.obbevio.mobileapp.fba.database;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.fba.database.module.FbaModule;
import com.obbevio.plugins.urlutil.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class DatabaseManager {

	/**
	 * Stays null until init runs, so getInstance returns null before then.
	 */
	private static DatabaseManager instance;

	private final Context context;

	private final DatabaseStatus status;

	/**
	 * Package-private, so other classes in this package can reach the receiver directly.
	 */
	BranchSynchronizer connectivityReceiver;

	private RealmConfiguration realmConfiguration;

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Only the first call takes effect; later calls keep the first Context and do not re-register
	 * the receiver.
	 */
	public static void init( Context context ) {
		if ( DatabaseManager.instance != null ) {
			return; // Already initialized
		}
		DatabaseManager.instance = new DatabaseManager( context );
		DatabaseManager.instance.startNetworkMonitoring();
	}

	private DatabaseManager( Context context ) {
		this.context = context;
		this.status = new DatabaseStatus( context );

		// Setup the network connectivity receiver
		connectivityReceiver = new BranchSynchronizer();

		// Setup realm DB - Preload DB template file if needed

		String dbName = "database.realm";

		// Bumping schemaVersion requires a matching step in FbaMigration, which upgrades files
		// whose stored version is 0 or lower.
		this.realmConfiguration = new RealmConfiguration.Builder( this.context )
				.name( dbName )
				.modules( new FbaModule() )
				.schemaVersion( 1 )
				.migration( new FbaMigration() )
				.build();

		long start = System.currentTimeMillis();
		File database = new File( this.realmConfiguration.getPath() );
		// On first run a bundled asset is copied into place, the language-specific file being
		// tried first and "database.realm" used if that copy throws.
		if ( !database.exists() ) {

			Logger.logDebugTagged( "MdiApp: DatabaseManager", "Database did not exist: path: " + this.realmConfiguration.getPath() );
			try {
				String language = ResourceManager.getLanguageCode();

				// Fall back to the default database file if there is none for this language
				try {
					ResourceManager.copyAsset( context, "database_" + language + ".realm", database );
				} catch ( Exception e ) {
					ResourceManager.copyAsset( context, "database.realm", database );
				}

				// The last-update time is stamped only when a copy succeeded; if both copies fail
				// the error is logged and Realm later creates an empty file.
				getStatus().setLastUpdate( System.currentTimeMillis() );
			} catch ( Exception e ) {
				Logger.logErrorWithThrowable( "MdiApp: DatabaseManager", Logger.getCallerMethodName(), e );
			}

		} else {
			Logger.logDebugTagged( "MdiApp: DatabaseManager", "Database already existed: path: " + this.realmConfiguration.getPath() );
		}

		Logger.logDebugTimed( "MdiApp: DatabaseManager", "PRELOAD", start );


		start = System.currentTimeMillis();
		Realm realm = null;

		// Opening the Realm once here forces the migration to run during init rather than on first
		// use.
		try {
			realm = Realm.getInstance( this.realmConfiguration );
			Logger.logDebugTagged( "MdiApp: DatabaseManager", "Database: got instance successfully" );

		} catch ( Throwable t ) {
			Logger.logErrorWithThrowable( this.getClass().getSimpleName(), Logger.getCallerMethodName(), t );
			Logger.logDebugTagged( "MdiApp: DatabaseManager", "Database setup error: " + t.getMessage() );

			// If the database cannot be opened, delete it and start fresh.
			Realm.deleteRealm( this.realmConfiguration );
			Logger.logDebugTagged( "MdiApp: DatabaseManager", "Database DELETED! " );

		} finally {
			if ( realm != null ) {
				// The instance opened here is only for the open-and-migrate check and is closed in
				// every path.
				realm.close();
			}
		}

		Logger.logDebugTimed( "MdiApp: DatabaseManager", "MIGRATE", start );

	}

	private void startNetworkMonitoring() {

		registerConnectivityReceiver();

		// A sync runs immediately after registering, so one happens at init even if connectivity
		// never changes.
		connectivityReceiver.sync();

	}

	private void registerConnectivityReceiver() {
		// Register listener for network connectivity changes (wifi, mobile data, offline)
		IntentFilter filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );

		// new Handler() binds to the calling thread's Looper, so init must run on a thread that
		// has one, and broadcasts are delivered there; only senders holding ACCESS_NETWORK_STATE
		// reach the receiver.
		context.registerReceiver( connectivityReceiver, filter, android.Manifest.permission.ACCESS_NETWORK_STATE, new Handler() );
	}


	public Context getContext() {
		return this.context;
	}

	public DatabaseStatus getStatus() {
		return status;
	}

	public Realm getRealm() {
		// Each call opens a new Realm instance that the caller must close.
		return Realm.getInstance( this.realmConfiguration );
	}


	/**
	 * Deletes all stored branch locations and resets the database status.
	 */
	public void clearData() {
		// Only BranchLocation rows are deleted; other stored types stay, and the status prefs are
		// cleared after the commit.
		Realm realm = getRealm();
		realm.beginTransaction();
		realm.delete( BranchLocation.class );
		realm.commitTransaction();
		realm.close();
		getStatus().clear();
	}


	public void unregisterNetworkReceiver() {
		try {
			// Any exception from unregistering is swallowed, so calling this twice is harmless.
			this.context.unregisterReceiver( connectivityReceiver );
		} catch ( Exception e ) {
			// Ignore, already unregistered
		}
	}

}
