/*
 * Holds one postal address, built from a JSON object and stored as an embedded Realm object by
 * Branch and Institution.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONObject;

public class Address2 extends RealmObject {

	private String street;
	private String city;
	private String province;
	private String postalCode;

	/**
	 * Reads the keys "street", "city", "prov" and "pcode", in that order, and stores whatever
	 * JsonUtil.getString returns for each without a null check or default, so absent keys come
	 * through as-is.
	 */
	public static Address2 fromJson(JSONObject json) {
		Address2 address2  = new Address2();
		address2.setStreet( JsonUtil.getString( json, "street" ) );
		address2.setCity( JsonUtil.getString( json, "city" ) );
		address2.setProvince( JsonUtil.getString( json, "prov" ) );
		address2.setPostalCode( JsonUtil.getString( json, "pcode" ) );
		return address2;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet( String street ) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity( String city ) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince( String province ) {
		this.province = province;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode( String postalCode ) {
		this.postalCode = postalCode;
	}


}
