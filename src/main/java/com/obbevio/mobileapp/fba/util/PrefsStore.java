/*
 * Wraps one private SharedPreferences file, named by the caller, with typed getters and setters
 * for long and String values plus a clear of the whole file.
 */
package com.obbevio.mobileapp.fba.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

  private final SharedPreferences preferences;

  public PrefsStore(Context context, String name) {
    // MODE_PRIVATE keeps the file readable only by this app.
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public long getLong(String key, long def) {
    return preferences.getLong(key, def);
  }

  public String getString(String key, String def) {
    return preferences.getString(key, def);
  }

  public void clear() {
    // apply updates the in-memory values at once and writes to disk in the background, so no
    // failure is reported here.
    preferences.edit().clear().apply();
  }

  public void putLong(String key, long value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(key, value);
    editor.apply();
  }

  public void putString(String key, String value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.apply();
  }

}
