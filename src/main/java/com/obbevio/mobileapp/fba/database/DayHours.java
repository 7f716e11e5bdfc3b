/*
 * Stores one day's opening hours: a label, a weekday number, an optional calendar date and a list
 * of time ranges. HoursGroup builds its days through fromJsonArray, which drops entries that
 * fromJson rejects.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DayHours extends RealmObject {

	private String label;

	private int dayOfWeek;

	private Date date;

	private RealmList<OpeningHours> hours;

	/**
	 * "dayOfWeek" is read before the label check, but the object is discarded whenever "label" is
	 * missing.
	 */
	public static DayHours fromJson(JSONObject json) {
		String label = JsonUtil.getString( json, "label" );
		int dayOfWeek = JsonUtil.getInt( json, "dayOfWeek" );
		if ( label == null ) {
			return null; // Mandatory field
		}

		DayHours dayHours = new DayHours();
		dayHours.setLabel( label );
		dayHours.setDayOfWeek( dayOfWeek );
		dayHours.setHours( OpeningHours.fromJsonArray( JsonUtil.getJsonArray( json, "hours" ) ) );

		// The date is optional: a missing or non-"yyyy-MM-dd" string leaves it null, and the parse
		// ignores the error. SimpleDateFormat uses the device's default time zone, so the stored
		// Date is midnight local time.
		String dateString = JsonUtil.getString( json, "date" );
		if ( dateString != null ) {
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
			try {
				dayHours.setDate( dateFormat.parse( dateString ) );
			} catch ( ParseException ignored ) {
			}
		}

		return dayHours;
	}

	/**
	 * Returns an empty list for a null array; items without a label are skipped, so the result can
	 * be shorter than the input.
	 */
	public static RealmList<DayHours> fromJsonArray(JSONArray jsonArray) {
		RealmList<DayHours> list = new RealmList<>();
		if ( jsonArray != null ) {
			int count = jsonArray.length();
			for ( int i = 0; i < count; i++ ) {
				DayHours item = DayHours.fromJson( JsonUtil.getJsonObjectAt( jsonArray, i ) );
				if ( item != null ) {
					list.add( item );
				}
			}
		}
		return list;
	}


	public String getLabel() {
		return label;
	}

	public void setDayOfWeek( int dayOfWeek ) {
		this.dayOfWeek = dayOfWeek;
	}

	public void setHours( RealmList<OpeningHours> hours ) {
		this.hours = hours;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public void setDate( Date date ) {
		this.date = date;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public Date getDate() {
		return date;
	}

	public RealmList<OpeningHours> getHours() {
		return hours;
	}

}
