/*
 * Holds the settings record, keyed by name, with its description and lists of networks and
 * services, and loads it from the database.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Settings2 extends RealmObject {

	/**
	 * Being the primary key, name is unique, so at most one record can have the name "1".
	 */
	@PrimaryKey
	private String name;

	private String description;

	private RealmList<Network> networks;

	private RealmList<BranchService> services;


	/**
	 * Returns the record whose name is "1", or null if none exists. The Realm opened here is not
	 * closed, and the returned object is read through it.
	 */
	public static Settings2 load() {
		Realm realm = DatabaseManager.getInstance().getRealm();

		return realm.where( Settings2.class )
				.equalTo( "name", "1" )
				.findFirst();
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setNetworks( RealmList<Network> networks ) {
		this.networks = networks;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public void setServices( RealmList<BranchService> services ) {
		this.services = services;
	}

	public RealmList<Network> getNetworks() {
		return networks;
	}

	public RealmList<BranchService> getServices() {
		return services;
	}
}
