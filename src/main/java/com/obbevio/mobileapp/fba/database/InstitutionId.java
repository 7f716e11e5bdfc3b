/*
 * Wraps each id string of an institution as a Realm object, since the list holds Realm objects
 * rather than plain strings.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

public class InstitutionId extends RealmObject {

	private String value;

	/**
	 * Keeps array order and skips null entries; a null array yields an empty list, e.g. ["1",
	 * null, "2"] gives two items.
	 */
	public static RealmList<InstitutionId> fromJsonArray(JSONArray jsonArray) {
		RealmList<InstitutionId> list = new RealmList<InstitutionId>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				String id = JsonUtil.getStringAt( jsonArray, i );
				if ( id != null ) {
					InstitutionId institutionId = new InstitutionId();
					institutionId.setValue( id );
					list.add( institutionId );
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
