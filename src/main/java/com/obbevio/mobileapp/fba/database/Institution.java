/*
 * Maps one institution JSON object onto a Realm object with its ids, name, address, languages,
 * networks and flags. A top-level "hours" string is folded into the flags list rather than kept in
 * its own field.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONObject;

public class Institution extends RealmObject {

	private String name;

	private String institutionId;

	private RealmList<InstitutionId> ids;

	private Address2 address;

	private RealmList<Language> languages;

	private RealmList<Network> networks;

	private RealmList<Flag> flags;

	/**
	 * Only the name gets a fallback; the other fields are stored as their factories return them.
	 */
	public static Institution fromJson(JSONObject json) {
		Institution institution = new Institution();
		institution.setIds( InstitutionId.fromJsonArray( JsonUtil.getJsonArray( json, "ids" ) ) );

		// The name comes from the key "inst", and a missing value becomes the empty string.
		String name = JsonUtil.getString( json, "inst" );
		institution.setName( name == null ? "" : name );

		institution.setInstitutionId( JsonUtil.getString( json, "instId" ) );
		institution.setAddress( Address2.fromJson( JsonUtil.getJsonObject( json, "address" ) ) );
		institution.setLanguages( Language.fromJsonArray( JsonUtil.getJsonArray( json, "langs" ) ) );
		institution.setNetworks( Network.fromJsonArray( JsonUtil.getJsonArray( json, "networks" ) ) );

		// Flags from the array come first, then the "hours" string is appended as one more Flag;
		// for flags ["a","b"] and hours "x" the list is a, b, x.
		RealmList<Flag> flags = Flag.fromJsonArray( JsonUtil.getJsonArray( json, "flags" ) );

		// Also convert the globalHours into a Flag
		String globalHours = JsonUtil.getString( json, "hours" );
		if ( globalHours != null ) {
			Flag globalHoursFlag = new Flag();
			globalHoursFlag.setValue( globalHours );
			flags.add( globalHoursFlag );
		}

		institution.setFlags( flags );

		return institution;
	}


	public RealmList<InstitutionId> getIds() {
		return ids;
	}

	public void setAddress( Address2 address ) {
		this.address = address;
	}

	public void setIds( RealmList<InstitutionId> ids ) {
		this.ids = ids;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInstitutionId( String institutionId ) {
		this.institutionId = institutionId;
	}

	public void setLanguages( RealmList<Language> languages ) {
		this.languages = languages;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setNetworks( RealmList<Network> networks ) {
		this.networks = networks;
	}

	public Address2 getAddress() {
		return address;
	}

	public void setFlags( RealmList<Flag> flags ) {
		this.flags = flags;
	}

	public RealmList<Language> getLanguages() {
		return languages;
	}

	public RealmList<Network> getNetworks() {
		return networks;
	}

	public RealmList<Flag> getFlags() {
		return flags;
	}
}
