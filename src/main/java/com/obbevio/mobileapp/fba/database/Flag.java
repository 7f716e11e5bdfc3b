/*
 * Wraps a single string flag as a Realm object so lists of flags can be stored on an Institution.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

public class Flag extends RealmObject {

	private String value;


	/**
	 * Turns an array of strings into Flag objects, skipping null entries; a null array gives an
	 * empty list.
	 */
	public static RealmList<Flag> fromJsonArray(JSONArray jsonArray) {
		RealmList<Flag> list = new RealmList<Flag>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				String flag = JsonUtil.getStringAt( jsonArray, i );
				if ( flag != null ) {
					Flag f = new Flag();
					f.setValue( flag );
					list.add( f );
				}
			}
		}
		return list;
	}


	public String getValue() {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
