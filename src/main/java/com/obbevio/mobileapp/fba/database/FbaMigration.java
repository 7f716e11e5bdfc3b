/*
 * Upgrades stored Realm files to the schema that DatabaseManager opens at version 1, where a fixed
 * set of string fields must accept null.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import com.obbevio.plugins.urlutil.Logger;

public class FbaMigration implements RealmMigration {

	@Override
	public void migrate( DynamicRealm realm, long oldVersion, long newVersion ) {

		Logger.logDebugTagged( "Migration", String.format( "FindBranchATM Realm DB migration, file %s, from oldVersion %d to newVersion %d ", realm.getPath(), oldVersion, newVersion ) );

		RealmSchema schema = realm.getSchema();

		// Files at version 0 or lower get "name" or "uid" on each listed class made nullable;
		// files already at version 1 skip this block.
		if ( oldVersion <= 0 ) {
			schema.get( InstitutionId.class.getSimpleName() ).setNullable( "name", true );
			schema.get( Settings2.class.getSimpleName() ).setNullable( "uid", true );
			schema.get( Flag.class.getSimpleName() ).setNullable( "name", true );
			schema.get( Language.class.getSimpleName() ).setNullable( "name", true );
			schema.get( Network.class.getSimpleName() ).setNullable( "name", true );
			schema.get( BranchLocation.class.getSimpleName() ).setNullable( "uid", true );
			schema.get( Category.class.getSimpleName() ).setNullable( "name", true );
			schema.get( BranchService.class.getSimpleName() ).setNullable( "name", true );
		}

		Logger.logDebugTagged( "Migration", "End of FBA realm db migration." );

	}
}
