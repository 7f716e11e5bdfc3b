package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

/**
 * A category code.
 *
 */
public class Category extends RealmObject {
    private String code;

    /**
     * Read in an array of Category entries from JSON.
     *
     * @param arr JSON array to convert
     * @return RealmList of the JSONArray of category entries
     */
    public static RealmList<Category> fromJsonArray(final JSONArray arr) {
        // A null array gives an empty list. Null entries are skipped and order is kept.
        final RealmList<Category> list = new RealmList<>();
        if (arr != null) {
            final int len = arr.length();
            for (int i = 0; i < len; i++) {
                final String v = JsonUtil.getStringAt(arr, i);
                if (v != null) {
                    final Category category = new Category();
                    category.setCode(v);
                    list.add(category);
                }
            }
        }
        return list;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(final String code) {
        this.code = code;
    }
}
