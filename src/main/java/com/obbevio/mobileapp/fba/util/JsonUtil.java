/*
 * Null-tolerant readers for org.json objects and arrays. Each keyed or indexed accessor returns
 * null, or 0 for getInt, when the container or key is null or the value is JSON null, and
 * otherwise defers to the matching opt lookup, which gives a fallback instead of throwing on a
 * wrong type. parseJson turns text into a JSONObject and returns null on empty input or a parse
 * failure, after logging it.
 */
package com.obbevio.mobileapp.fba.util;

import com.obbevio.plugins.urlutil.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

  public static Double getDouble(JSONObject obj, String key) {
    if (obj == null || key == null) {
      return null;
    } else if (obj.isNull(key)) {
      return null;
    } else {
      // A value that cannot be read as a number, such as the string "abc", yields 0.0 here rather
      // than null; the string "3.5" yields 3.5.
      return Double.valueOf(obj.optDouble(key, 0D));
    }
  }

  public static JSONObject parseJson(String json) {
    JSONObject obj = null;
    if (json != null && json.length() > 0) {
      try {
        obj = new JSONObject(json);
      } catch (Exception ex) {
        Logger.logErrorWithThrowable("MdiApp: c1.JsonUtil", Logger.getCallerMethodName(), ex);
      }
    }
    return obj;
  }

  public static JSONObject getJsonObjectAt(JSONArray array, int i) {
    // An index at or past the end gives null instead of failing, e.g. i = 3 on a three-element
    // array.
    if (array == null || array.length() <= i || array.isNull(i)) {
      return null;
    } else {
      return array.optJSONObject(i);
    }
  }

  public static String[] toStringArray(JSONArray jsonArr) {
    // A null array gives an empty result array, not null; JSON null elements become null entries.
    int size = jsonArr == null ? 0 : jsonArr.length();
    String[] strs = new String[size];
    for (int i = 0; i < size; ++i) {
      strs[i] = getStringAt(jsonArr, i);
    }
    return strs;
  }

  public static int getInt(JSONObject obj, String key) {
    if (obj == null || key == null) {
      return 0;
    } else if (obj.isNull(key)) {
      return 0;
    } else {
      // A fractional number is cut to its integer part, so 3.9 reads as 3, and a non-numeric value
      // reads as 0.
      return obj.optInt(key, 0);
    }
  }

  public static String getStringAt(JSONArray array, int i) {
    if (array == null || array.length() <= i || array.isNull(i)) {
      return null;
    } else {
        // Non-string elements come back as their text, so the number 5 becomes "5".
        return array.optString(i);
    }
  }

  public static JSONArray getJsonArray(JSONObject obj, String key) {
    if (obj == null || key == null) {
      return null;
    } else if (obj.isNull(key)) {
      return null;
    } else {
      // A value that exists but is not an array, such as a string, gives null.
      return obj.optJSONArray(key);
    }
  }

  public static JSONObject getJsonObject(JSONObject obj, String key) {
    if (obj == null || key == null) {
      return null;
    } else if (obj.isNull(key)) {
      return null;
    } else {
      return obj.optJSONObject(key);

    }
  }

  public static String getString(JSONObject obj, String key) {
    if (obj == null || key == null) {
      return null;
    } else if (obj.isNull(key)) {
      return null;
    } else {
      // Numbers and booleans are returned as text, e.g. true becomes "true".
      return obj.optString(key);
    }
  }

}
