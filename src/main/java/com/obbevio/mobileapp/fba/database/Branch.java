/*
 * Maps one branch JSON object onto a Realm object, delegating each nested array or object to the
 * matching type's own factory. fromJson is the only place that fills every field. The resulting
 * graph (services, regions, address, phones, hours) is owned by this Branch once it is saved.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONObject;

public class Branch extends RealmObject {

	private String id;

	private String name;

	private String branch;

	private String transit;

	private RealmList<BranchService> services;

	private RealmList<Category> regions;

	private Address2 address;

	private RealmList<Phone> phones;

	private RealmList<HoursGroup> hours;


	/**
	 * Only "name" gets a fallback; id, branch and transit are stored exactly as JsonUtil.getString
	 * returns them.
	 */
	public static Branch fromJson(JSONObject json) {

		Branch branch = new Branch();
		branch.setId( JsonUtil.getString( json, "id" ) );

		String name = JsonUtil.getString( json, "name" );
		// A missing name becomes the empty string, so getName never returns null for objects built
		// here.
		branch.setName( name == null ? "" : name );

		branch.setBranch( JsonUtil.getString( json, "branch" ) );
		branch.setTransit( JsonUtil.getString( json, "transit" ) );

		// Each fromJsonArray call builds its list from a possibly absent array, and the list
		// factories shown in this code return an empty list for a null array rather than null.
		branch.setServices( BranchService.fromJsonArray( JsonUtil.getJsonArray( json, "services" ) ) );
		branch.setRegions( Category.fromJsonArray( JsonUtil.getJsonArray( json, "regions" ) ) );
		// Address2.fromJson receives whatever JsonUtil.getJsonObject returns for "address",
		// including a missing object.
		branch.setAddress( Address2.fromJson( JsonUtil.getJsonObject( json, "address" ) ) );
		branch.setPhones( Phone.fromJsonArray( JsonUtil.getJsonArray( json, "phones" ) ) );
		branch.setHours( HoursGroup.fromJsonArray( JsonUtil.getJsonArray( json, "hours" ) ) );

		return branch;
	}

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public void setAddress( Address2 address ) {
		this.address = address;
	}

	public void setServices( RealmList<BranchService> services ) {
		this.services = services;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setRegions( RealmList<Category> regions ) {
		this.regions = regions;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch( String branch ) {
		this.branch = branch;
	}

	public void setPhones( RealmList<Phone> phones ) {
		this.phones = phones;
	}

	public String getTransit() {
		return transit;
	}

	public void setTransit( String transit ) {
		this.transit = transit;
	}

	public void setHours( RealmList<HoursGroup> hours ) {
		this.hours = hours;
	}

	public RealmList<BranchService> getServices() {
		return services;
	}

	public RealmList<Category> getRegions() {
		return regions;
	}

	public Address2 getAddress() {
		return address;
	}

	public RealmList<Phone> getPhones() {
		return phones;
	}

	public RealmList<HoursGroup> getHours() {
		return hours;
	}

}
