/*
 * Groups DayHours under an optional title, so a Branch can hold several named sets of opening
 * hours.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoursGroup extends RealmObject {

	private String title;

	private RealmList<DayHours> days;

	/**
	 * Always returns a new object; the title is stored as read, and the days list drops entries
	 * without a label.
	 */
	public static HoursGroup fromJson(JSONObject json) {

		HoursGroup hoursGroup = new HoursGroup();
		hoursGroup.setTitle( JsonUtil.getString( json, "title" ) );
		hoursGroup.setDays( DayHours.fromJsonArray( JsonUtil.getJsonArray( json, "days" ) ) );

		return hoursGroup;
	}

	/**
	 * Returns an empty list for a null array; otherwise it has one group per array element, in
	 * array order.
	 */
	public static RealmList<HoursGroup> fromJsonArray(JSONArray jsonArray) {
		RealmList<HoursGroup> list = new RealmList<>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				HoursGroup group = HoursGroup.fromJson( JsonUtil.getJsonObjectAt( jsonArray, i ) );
				if ( group != null ) {
					list.add( group );
				}
			}
		}
		return list;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public void setDays( RealmList<DayHours> days ) {
		this.days = days;
	}

	public RealmList<DayHours> getDays() {
		return days;
	}
}
