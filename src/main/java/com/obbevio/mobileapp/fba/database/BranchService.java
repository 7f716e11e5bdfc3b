package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.obbevio.mobileapp.fba.util.JsonUtil;

import org.json.JSONArray;

/**
 * A branch service.
 *
 */
public class BranchService extends RealmObject {
    private String code;

    /**
     * Read in an array of BranchService entries from JSON.
     *
     * @param arr JSON array to convert.
     * @return RealmList of the JSONArray of BranchService entries
     */
    public static RealmList<BranchService> fromJsonArray(final JSONArray arr) {
        // A null array gives an empty list. Null entries are skipped and order is kept.
        final RealmList<BranchService> list = new RealmList<>();
        if (arr != null) {
            final int len = arr.length();
            for (int i = 0; i < len; i++) {
                final String v = JsonUtil.getStringAt(arr, i);
                if (v != null) {
                    final BranchService service = new BranchService();
                    service.setCode(v);
                    list.add(service);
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
