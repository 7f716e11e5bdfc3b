/*
 * Hosts two Cordova webviews in one activity: a primary one, and a secondary one that also shows
 * error pages. Window options come from config preferences before the base onCreate runs, and
 * createViews and init are overridden so this class builds no view of its own. Lifecycle, intent,
 * configuration and menu callbacks go to each of the two webviews that is non-null, primary first.
 * A load error either loads the configured error page into the secondary webview or shows a dialog
 * that closes the activity.
 */
package com.obbevio.mobileapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.obbevio.plugins.urlutil.Logger;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;

public class MdiCordovaActivity extends CordovaActivity {

	public static String TAG = "MdiApp: MdiCordovaActivity";

	// primary webview
	protected CordovaWebView primaryWebView;

	// secondary webview, also used to show error pages
	protected CordovaWebView secondaryWebView;

	/**
	 * Left empty, so this class adds no content view; neither webview field is assigned in this
	 * class.
	 */
	@Override
	protected void createViews() {
	}

	/**
	 * The dialog is built on the UI thread, so callers on other threads can use this method. Its
	 * button dismisses the dialog and finishes the activity when exit is true. If building or
	 * showing the dialog throws, the activity is finished whatever exit says.
	 */
	@Override
	public void displayError(final String title, final String message, final String button, final boolean exit) {
		final MdiCordovaActivity activity = this;

		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder dlg = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					dlg.setMessage(message);
					dlg.setTitle(title);
					dlg.setCancelable(false);
					dlg.setPositiveButton(button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (exit) {
								activity.finish();
							}
						}
					});
					dlg.show();
				} catch (Exception e) {
					finish();
				}
			}
		});
	}

	@Override
	protected void init() {
		// Replaces the base init without calling it. The only setup here sends the volume keys to
		// the music stream when DefaultVolumeStream is "media", compared case-insensitively, so
		// "Media" also matches.
		if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	@Override
	protected CordovaWebView makeWebView() {
		return new CordovaWebViewImpl(makeWebViewEngine());
	}

	@Override
	protected CordovaWebViewEngine makeWebViewEngine() {
		// The engine type is chosen by CordovaWebViewImpl from the loaded preferences.
		return CordovaWebViewImpl.createEngine(this, preferences);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Either plugin manager may be null, so each is checked before it gets the new
		// configuration.
		if (this.primaryWebView != null) {
			PluginManager pm = this.primaryWebView.getPluginManager();
			if (pm != null) {
				pm.onConfigurationChanged(newConfig);
			}
		}
		if (this.secondaryWebView != null) {
			PluginManager pm = this.secondaryWebView.getPluginManager();
			if ( pm != null ){
				pm.onConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.i(TAG, "Apache Cordova native platform version 6.1.2 is starting");
		LOG.d(TAG, "MdiCordovaActivity.onCreate()");

		// Must run before the window setup below, since every preference read there comes from
		// config.xml.
		loadConfig(); //Load values from config.xml

		// Hide the Title Bar or Screen if desired
		if (!preferences.getBoolean("ShowTitle", false)) {
			// Android requires requestFeature before any content is added, so this comes before
			// super.onCreate.
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		// There are three cases. SetFullscreen true gives fullscreen whatever Fullscreen says.
		// Otherwise Fullscreen false forces non-fullscreen, and Fullscreen true gives fullscreen.
		if (preferences.getBoolean("SetFullscreen", false)) {	// Check for deprecated tag
			Logger.logDebugTagged(TAG, "The SetFullscreen configuration is deprecated in favor of Fullscreen, and will be removed in a future version.");
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (!preferences.getBoolean ("Fullscreen", false)) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState stored through cordovaInterface.
			this.cordovaInterface.restoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		if (this.primaryWebView != null) {
			this.primaryWebView.getPluginManager().postMessage("onCreateOptionsMenu", menu);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.getPluginManager().postMessage("onCreateOptionsMenu", menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		LOG.d(TAG, "MdiCordovaActivity.onDestroy()");
		// The base onDestroy runs first, then each webview is torn down.
		super.onDestroy();

		if (this.primaryWebView != null) {
			this.primaryWebView.handleDestroy();
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.handleDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (this.primaryWebView != null) {
			this.primaryWebView.onNewIntent(intent);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.onNewIntent(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (this.primaryWebView != null) {
			this.primaryWebView.getPluginManager().postMessage("onOptionsItemSelected", item);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.getPluginManager().postMessage("onOptionsItemSelected", item);
		}
		// Always reports the item as handled, whether or not a plugin acted on the posted message.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LOG.d(TAG, "Paused the activity.");

		if (this.primaryWebView != null) {
			this.primaryWebView.handlePause(this.keepRunning);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.handlePause(this.keepRunning);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (this.primaryWebView != null) {
			this.primaryWebView.getPluginManager().postMessage("onPrepareOptionsMenu", menu);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.getPluginManager().postMessage("onPrepareOptionsMenu", menu);
		}
		return true;
	}

	@Override
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
		// A null errorUrl means no error page is configured, which sends control to the dialog
		// branch.
		final String errorUrl = preferences.getString("errorUrl", null);
		// A host-lookup failure makes the dialog branch below show nothing.
		final boolean showError = errorCode != WebViewClient.ERROR_HOST_LOOKUP;

		Runnable runnable = null;
		// When the error page is itself the failing URL, it is not reloaded. This stops a broken
		// error page from being loaded again and again.
		if(errorUrl != null && !failingUrl.equals(errorUrl) && secondaryWebView != null) {
			runnable = new Runnable() {
				public void run() {
					if(secondaryWebView != null) {
						secondaryWebView.showWebPage(errorUrl, false, true, null);
						secondaryWebView.getView().setVisibility(View.VISIBLE);
					}
				}
			};
		} else {
			runnable = new Runnable() {
				public void run() {
					if(showError && secondaryWebView != null) {
						secondaryWebView.getView().setVisibility(View.GONE);
						// showError is always true when this line runs, so closing the dialog
						// always finishes the activity. With a null secondaryWebView nothing is
						// shown at all.
						displayError("Application Error", description + " (" + failingUrl + ")", "OK", showError);
					}
				}
			};
		}
		// Both branches change views, so the chosen work is posted to the UI thread.
		this.runOnUiThread(runnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.d(TAG, "Resumed the activity.");

		this.getWindow().getDecorView().requestFocus();

		if (this.primaryWebView != null) {
			this.getWindow().getDecorView().requestFocus();
			this.primaryWebView.handleResume(this.keepRunning);
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.handleResume(this.keepRunning);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Cordova's state goes into outState before the base class saves the rest.
		this.cordovaInterface.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LOG.d(TAG, "Started the activity.");

		if (this.primaryWebView != null) {
			this.primaryWebView.handleStart();
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.handleStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LOG.d(TAG, "Stopped the activity.");

		if (this.primaryWebView != null) {
			this.primaryWebView.handleStop();
		}
		if (this.secondaryWebView != null) {
			this.secondaryWebView.handleStop();
		}
	}


}
