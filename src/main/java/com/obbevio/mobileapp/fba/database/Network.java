/*
 * Wraps a network name string as a Realm object, used in the lists held by Institution and
 * Settings2.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

public class Network extends RealmObject {

	private String value;

	/**
	 * Builds one Network per non-null string in the array, keeping order; a null array yields an
	 * empty list.
	 */
	public static RealmList<Network> fromJsonArray(JSONArray jsonArray) {
		RealmList<Network> list = new RealmList<Network>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				String network = JsonUtil.getStringAt( jsonArray, i );
				if ( network != null ) {
					Network n = new Network();
					n.setValue( network );
					list.add( n );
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
