/*
 * Holds a phone number and its info text for a Branch, parsed from JSON objects that must carry
 * both.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phone extends RealmObject {

	private String number;

	private String info;

	/**
	 * Both "num" and "info" are required; if either is missing the whole entry is dropped by
	 * returning null.
	 */
	public static Phone fromJson(JSONObject json) {
		String number = JsonUtil.getString( json, "num" );
		String info = JsonUtil.getString( json, "info" );

		if ( number == null || info == null ) {
			return null; // Mandatory field
		}

		Phone phone = new Phone();
		phone.setNumber( number );
		phone.setInfo( info );
		return phone;
	}

	/**
	 * Entries that Phone.fromJson rejects are left out, so the list may be shorter than the array;
	 * a null array gives an empty list.
	 */
	public static RealmList<Phone> fromJsonArray(JSONArray jsonArray) {
		RealmList<Phone> list = new RealmList<>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				Phone phone = Phone.fromJson( JsonUtil.getJsonObjectAt( jsonArray, i ) );
				if ( phone != null ) {
					list.add( phone );
				}
			}
		}
		return list;
	}


	public String getNumber() {
		return number;
	}

	public void setNumber( String number ) {
		this.number = number;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo( String info ) {
		this.info = info;
	}
}
