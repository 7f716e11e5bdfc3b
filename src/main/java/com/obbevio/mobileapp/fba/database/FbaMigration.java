package com.obbevio.mobileapp.fba.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import com.obbevio.plugins.urlutil.Logger;

public class FbaMigration implements RealmMigration {

	/**
	 * Realm calls this when the stored schema version is older than the configured version.
	 */
	@Override
	public void migrate( DynamicRealm realm, long oldVersion, long newVersion ) {

		Logger.logDebugTagged( "Migration", String.format( "FindBranchATM Realm DB migration, file %s, from oldVersion %d to newVersion %d ", realm.f(), oldVersion, newVersion ) );

		RealmSchema schema = realm.k();

		// This block runs only for an upgrade from version 0 or below. Changes for later versions
		// belong in their own blocks after it, so upgrades apply in order.
		if ( oldVersion <= 0 ) {
			schema.a( InstitutionId.class.getSimpleName() ).a( "name", true );
			schema.a( Settings2.class.getSimpleName() ).a( "uid", true );
			schema.a( Flag.class.getSimpleName() ).a( "name", true );
			schema.a( Language.class.getSimpleName() ).a( "name", true );
			schema.a( Network.class.getSimpleName() ).a( "name", true );
			schema.a( BranchLocation.class.getSimpleName() ).a( "uid", true );
			schema.a( Category.class.getSimpleName() ).a( "name", true );
			schema.a( BranchService.class.getSimpleName() ).a( "name", true );
		}

		Logger.logDebugTagged( "Migration", "End of FBA realm db migration." );

	}
}
