package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entry defining opening and closing hours.
 *
 */
public class OpeningHours extends RealmObject {
    private String open;
    private String close;

    /**
     * Read in a single entry from JSON.
     *
     * @param obj JSON object to convert.
     * @return the OpeningHours entry from JSON
     */
    public static OpeningHours fromJson(final JSONObject obj) {
        // Both "o" and "c" are required. The strings are stored unparsed, and null is returned if
        // either is missing.
        final String open = JsonUtil.getString(obj, "o");
        final String close = JsonUtil.getString(obj, "c");
        if (open == null || close == null) {
            return null;
        }

        final OpeningHours hours = new OpeningHours();
        hours.setOpen(open);
        hours.setClose(close);

        return hours;
    }

    /**
     * Read in an array of OpeningHours entries from JSON.
     *
     * @param arr JSON array to convert
     * @return RealmList of JSONArray of OpeningHours entries
     */
    public static RealmList<OpeningHours> fromJsonArray(final JSONArray arr) {
        // A null array gives an empty list. Entries that fromJson rejects are skipped and order is
        // kept.
        final RealmList<OpeningHours> list = new RealmList<>();
        if (arr != null) {
            final int len = arr.length();
            for (int i = 0; i < len; i++) {
                final OpeningHours hours = OpeningHours.fromJson(JsonUtil.getJsonObjectAt(arr, i));
                if (hours != null) {
                    list.add(hours);
                }
            }
        }
        return list;
    }

    public String getOpen() {
        return this.open;
    }

    public void setOpen(final String open) {
        this.open = open;
    }

    public String getClose() {
        return this.close;
    }

    public void setClose(final String close) {
        this.close = close;
    }
}
