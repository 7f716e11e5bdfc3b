/*
 * Singleton that serves brand-specific strings and settings from JSON assets under
 * www/settings/<brand>/, loading each lazily into static fields on first lookup. init must run
 * before getInstance returns an instance; it clears cached localized strings and settings so they
 * reload. getString looks in the language-specific file first and then the base strings.json,
 * while getSetting reads the brand's settings.json and falls back to the easysavings file. Static
 * helpers also copy an asset to a file or check that one exists.
 */
package com.obbevio.mobileapp.feature.common.resource;

import android.content.Context;
import android.text.TextUtils;

import com.obbevio.mobileapp.fba.util.JsonUtil;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class ResourceManager {

  private static final String TAG = "Res";

  /**
   * Needed to open assets when the lazy loaders run.
   */
  private final Context context;

  private static JSONObject localizedStrings = null;

  /**
   * init does not clear this, so after a re-init the old base strings remain until
   * loadLocalizedStrings runs again.
   */
  private static JSONObject strings = null;

  private static JSONObject settings = null;

  private static ResourceManager instance;

  private ResourceManager(Context context) {
    this.context = context;
  }

  public static ResourceManager getInstance() {
    return instance;
  }

  public static void init(Context context) {
    // Clearing the caches makes the next getString or getSetting reload files for the new context
    // and current language.
    instance = null;
    localizedStrings = null;
    settings = null;
    instance = new ResourceManager(context);
  }


  /**
   * Open, read and write errors propagate to the caller, while failures on closing either stream
   * are only logged.
   */
  public static void copyAsset(Context context , String asset, File outputFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = context.getAssets().open(asset);
      out = new FileOutputStream(outputFile);
      byte[] buffer = new byte[10 * 1024];
      int nread = 0;
      // read returns -1 at end of stream, which ends the loop; data moves in 10 KB chunks.
      while ((nread = in.read(buffer)) > 0) {
        out.write(buffer, 0, nread);
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch(Exception ex) {
          Logger.logErrorWithThrowable(TAG, "copyAsset: close " + asset, ex);
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch(Exception ex) {
          Logger.logErrorWithThrowable(TAG, "copyAsset: close " + outputFile, ex);
        }
      }
    }
  }


  /**
   * Gives true only when the asset opens and then closes without error; an open failure is logged
   * and yields false.
   */
  public static boolean isAssetExists(Context context, String asset) {
    boolean result = false;
    InputStream in = null;
    try {
      in = context.getAssets().open(asset);
      result = true;
    } catch (IOException ex) {
      Logger.logErrorWithThrowable(TAG, "isAssetExists failed: " + asset, ex);
    } finally {
       if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          Logger.logErrorWithThrowable(TAG, "Fail to close asset: " + asset, ex);
          result = false;
        }
      }
    }
    return result;
  }

  public static String getLanguageCode() {
    // Gives codes such as "en" or "de", which choose the strings_<code>.json file.
    return Locale.getDefault().getLanguage().toLowerCase();
  }

  private static byte[] readAsset(Context context, String file) {
    byte[] buffer = null;
    InputStream is = null;
    try {
      is = context.getAssets().open(file);
       // The whole asset is read in one call sized by available(); if fewer bytes arrive, the
       // result is null rather than partial data.
       int size = is.available();
       buffer = new byte[size];
       int count = is.read(buffer);
       if (count != size) {
         buffer = null;
         Logger.logErrorTagged(TAG, "readAsset: read wrong size: " + count);
       }
    } catch (Exception e) {
      Logger.logErrorTagged(TAG, "readAsset failed: " + file);
      buffer = null;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch(Exception ex) {
          Logger.logErrorWithThrowable(TAG, "readAsset: close " + file, ex);
        }
      }
    }
    return buffer;
  }

  private JSONObject loadStringsFile(String fileName) {
    JSONObject json = null;
    try {
      byte[] buffer = readAsset(context, fileName);
      if (buffer != null) {
        // Bytes are decoded as UTF-8; invalid JSON makes parseJson return null after logging.
        json = JsonUtil.parseJson(new String(buffer, "UTF-8"));
      } else {
        Logger.logErrorMessage("Missing strings.json");
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return json;
  }

  private void loadLocalizedStrings() {
    long clock = System.currentTimeMillis();
    try {
        String languageCode = getLanguageCode();
        EnvironmentData env = EnvironmentData.getInstance();

        // For English or an empty code no localized file is loaded, so localizedStrings stays null
        // and getString calls this method again on each lookup, rereading strings.json.
        if (!TextUtils.isEmpty(languageCode) && !"en".equalsIgnoreCase(languageCode)) {
        try {
            // For language "de" this is www/settings/<brand>/strings_de.json.
            String filePath = "www/settings/" + env.getBrand() + "/strings_" + languageCode + ".json";
            Logger.logInfoTagged(TAG, "Loading file " + filePath);
            localizedStrings = loadStringsFile(filePath);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
      }
      try {
          String filePath = "www/settings/" + env.getBrand() + "/strings.json";
          Logger.logInfoTagged(TAG, "Loading file " + filePath);
        strings = loadStringsFile(filePath);
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    } catch(Exception ex) {
      Logger.logErrorWithThrowable(TAG, "load", ex);
    }
    // Logs the time spent since clock was taken.
    Logger.logDebugTimed(TAG, "LOCALIZE", clock);
  }

  private void loadSettings() {
    long clock = System.currentTimeMillis();

    try {
      // loadSettingsFile catches its own errors, so a missing or unparseable brand file is seen
      // by settings staying null, and falls back below.
      loadSettingsFile("www/settings/" + EnvironmentData.getInstance().getBrand() + "/settings.json");
      // loadSettingsFile catches its own errors, so a missing or unparseable file only shows up as
      // settings still being null.
      if (settings == null) {
        throw new IllegalStateException("No settings for the brand");
      }
    } catch(Exception ex) {
        Logger.logInfoTagged(TAG, "Filed to load settings: " + ex.getMessage());
        ex.printStackTrace();
      // Fall back to the default brand's settings.
      loadSettingsFile("www/settings/easysavings/settings.json");
    }

    Logger.logDebugTimed(TAG, "SETTINGS", clock);
  }

  private void loadSettingsFile(String fileName) {
    try {
        Logger.logInfoTagged(TAG, "Loading file " + fileName);
        byte[] buffer = readAsset(context, fileName);
        if (buffer != null) {
            // Invalid JSON sets settings to null, while a missing asset leaves the previous value
            // unchanged.
            settings = JsonUtil.parseJson(new String(buffer, "UTF-8"));
        } else {
            Logger.logErrorMessage("Missing settings.json");
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }

  /**
   * Returns null when neither the localized nor the base strings contain the key.
   */
  public String getString(String key) {
    if (localizedStrings == null) {
      loadLocalizedStrings();
    }
    String s = JsonUtil.getString(localizedStrings, key);
    if (s == null && strings != null) {
      s = JsonUtil.getString(strings, key);
    }
    return s;
  }

  /**
   * path is used as one top-level key, so "FBA.Brand.Colour.Primary" must appear verbatim in
   * settings.json and is not followed as nested objects.
   */
  public String getSetting(String path) {
      Logger.logInfoTagged(TAG, "getting setting string: " + path);
    if (settings == null) {
      loadSettings();
    }
    // If both the brand and fallback files fail, null is returned, and the next call tries loading
    // again.
    if (settings == null) {
      return null;
    } else {
      return JsonUtil.getString(settings, path);
    }
  }
}
