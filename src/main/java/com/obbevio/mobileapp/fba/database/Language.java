/*
 * Wraps a language string as a Realm object so an Institution can hold a list of them.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

public class Language extends RealmObject {

	private String value;

	/**
	 * Builds one Language per non-null string in the array, keeping order; a null array yields an
	 * empty list.
	 */
	public static RealmList<Language> fromJsonArray(JSONArray jsonArray) {
		RealmList<Language> list = new RealmList<Language>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				String language = JsonUtil.getStringAt( jsonArray, i );
				if ( language != null ) {
					Language l = new Language();
					l.setValue( language );
					list.add( l );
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
