/*
 * Application subclass that sets up process-wide state at startup: native library loading, a
 * version check that decides whether the quick view token needs a refresh, debug logging, and the
 * shared deposit and settings managers. The static instance is assigned only at the end of
 * onCreate, so getInstance returns null before that.
 */
package com.obbevio.mobileapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbevio.mobileapp.fba.database.DatabaseManager;
import com.obbevio.plugins.feature.deposit.model.ImageHolder;
import com.obbevio.plugins.urlutil.DeviceInfo;
import com.obbevio.plugins.urlutil.LazySingleton;
import com.obbevio.plugins.urlutil.Logger;
import com.facebook.soloader.SoLoader;

import io.realm.exceptions.RealmMigrationNeededException;

public class MdiAndroidApplication
  extends Application
{
  private static MdiAndroidApplication instance;
  private LazySingleton settingsManager;
  private ImageHolder depositManager;
  private Activity currentActivity;

  private void initQuickViewVersion()
  {
    Context context = getApplicationContext();
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE);
    String previousAppVersion = sharedPreferences.getString("quickViewAppVersion", "");
    String currentAppVersion = "";
    try
    {
      currentAppVersion = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (Exception e)
    {
      Logger.logWarning("Can't get app version");
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // The flag is cleared only when a stored version exists and equals the current one; a first
    // run, an unreadable version or an upgrade all land in the else branch.
    if ((!previousAppVersion.isEmpty()) && (!currentAppVersion.isEmpty()) && (currentAppVersion.equals(previousAppVersion)))
    {
      editor.putBoolean("quickViewTokeRefreshRequired", false);
    }
    else
    {
      editor.putString("quickViewAppVersion", currentAppVersion);
      editor.putBoolean("quickViewTokeRefreshRequired", true);
      // A version change also marks the cookie migration, kept in a separate preferences file, as
      // not done.
      SharedPreferences migratePrefs = context.getSharedPreferences("com.obbevio.mobileapp.migrate", Context.MODE_PRIVATE);
      migratePrefs.edit().putBoolean("mobile_app_cookie_migration_complete", false).commit();
    }
    editor.commit();
  }

  private void initManagers()
  {
    this.depositManager = ImageHolder.getInstance();
    this.settingsManager = LazySingleton.getInstance();
  }

  public void initDatabase()
  {
    // Failures are printed and swallowed, so callers get no sign whether the database was
    // initialised.
    try
    {
      DatabaseManager.init(this);
    }
    catch (RealmMigrationNeededException e) {
      e.printStackTrace();

      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setCurrentActivity(Activity activity)
  {
    // Goes through getInstance, so this must not run before onCreate has set the instance.
    getInstance().currentActivity = activity;
  }

  public static MdiAndroidApplication getInstance()
  {
    return instance;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    SoLoader.init(this, false);

    initQuickViewVersion();

    // Debug logging is switched on only when the device info reports debug enabled; otherwise the
    // logger keeps its current level.
    if (DeviceInfo.isDebugEnabled(getApplicationContext())) {
      Logger.setLogLevel(Log.DEBUG);
    }
    Logger.logInfoTagged("MdiApp: MdiAndroidApplication", "Android application onCreate().");

    initManagers();

    instance = this;
  }
}
