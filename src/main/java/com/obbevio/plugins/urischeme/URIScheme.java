package com.obbevio.plugins.urischeme;

import android.content.Intent;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.UrlUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that routes a URL-scheme launch to an in-app destination through MainActivity.
 */
public class URIScheme extends CordovaPlugin {
	
	private MainActivity getMainActivity() {
		// Throws ClassCastException if the hosting activity is not a MainActivity.
		return (MainActivity)this.cordova.getActivity();
	}

	/**
	 * Looks for a launch intent and attempts to navigate based on what URL was provided to Android.
	 * */
	public boolean handleLaunchIntent() {
		//If this app was started via a URI the intent will have a data string.
		Intent startingIntent = ((CordovaActivity)webView.getContext()).getIntent();
		String dataString = startingIntent.getDataString();
		
		//If data string isn't null, then try to act on it.
		if (dataString != null) {
			//Let's be good citizens and clear the intent now that we've read what we need to know.
			startingIntent.setData(null);
			
			//Handle the scheme URL.
			return this.handleUri(dataString);
		}
		
		//Quick return, nothing to do.
		return false;
	}

	public boolean handleUri(String url) {
		//Try to convert to a URI.
		try {
			// java.net.URL rejects protocols it has no handler for, so the scheme is swapped for
			// http only to read the query string.
			URL parsedUrl = new URL("http://" + UrlUtil.stripProtocol(url));
			URI parsedUri = new URI(url);

			String urlPath = "";
			String extraQueryString = "";

			//Do we need to do anything with the scheme url?
			String pathToNavigate = parsedUri.getHost();

			//Always execute an extra path if there are query string parameters provided with the URL.
			if (parsedUrl.getQuery() != null) {
				extraQueryString = "?" + parsedUrl.getQuery();
			}

			//The eTransferReceive scheme URL has a reserved action to check and see if the user is logged in.
			//If they aren't, make sure they are directed to the right URL after login.
			//If they are already logged in, just open up the right place.
			if ("eTransferReceive".equalsIgnoreCase(pathToNavigate)) {
				urlPath = "/OnlineBanking/Transfers/InteracTransfers/Receive" + extraQueryString;
				//Launch to the right URL in server mode and make sure login is called.
				MainActivity mainActivity = this.getMainActivity();
				if (!mainActivity.isLoggedIn()) {
					try {
						JSONObject args = new JSONObject();
						args.put("feature", "ETransferReceive");
						args.put("path", "");
						// Type 2 goes with serverPath and type 1 with path; keep the pair
						// consistent.
						args.put("featurePathType", 2);
						args.put("authenticate", true);
						args.put("serverPath", urlPath);
						mainActivity.executeLogin(args);
					}
					catch (JSONException jsonException) {
						//Treated as handled even if the login arguments could not be built.
					}
					// Login carries the destination. When logged in, control falls through to
					// openServerPath with the same urlPath.
					return true;
				}
			}
			//The fulfillMoneyRequest URL opens the first step of the money request feature.
			//Query string parameters are passed along with the path.
			else if ("fulfillMoneyRequest".equalsIgnoreCase(pathToNavigate)) {
				// Relative feature path with no leading slash, opened through changeToSection
				// rather than a server path.
				urlPath = "fulfillMoneyRequest/step1" + extraQueryString;
				openFeaturePath(urlPath);
				return true;
			}

			//Navigate the user to the server path, or home when there is none.
			this.openServerPath(urlPath);
			// An unknown or absent host leaves urlPath empty, so the user is sent home.
			return true;
		}
		catch (URISyntaxException uriSyntaxException) {
			return false;
		}
		catch (MalformedURLException uriMalformedUrlException) {
			return false;
		}
		
	}

	public void openServerPath(final String serverPath) {
		final MainActivity mainActivity = this.getMainActivity();
		// Navigation is posted to the UI thread, so handleUri returns before it runs.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (serverPath.length() == 0 && serverPath.equalsIgnoreCase("")) {
						mainActivity.changeToHome(null);
					}
					else {
						JSONObject args = new JSONObject();
						args.put("feature", "");
						args.put("path", "");
						args.put("featurePathType", 2);
						args.put("authenticate", true);
						args.put("serverPath", serverPath);
						mainActivity.changeToServer(args);
					}
				}
				catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}

		});
	}
	
	public void openFeaturePath(final String path) {
		final MainActivity mainActivity = this.getMainActivity();
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (path.length() == 0 && path.equalsIgnoreCase("")) {
						mainActivity.changeToHome(null);
					} 
					else {
						JSONObject args = new JSONObject();
						args.put("feature", "");
						args.put("path", path);
						args.put("featurePathType", 1);
						args.put("authenticate", true);
						args.put("serverPath", "");
						mainActivity.changeToSection(args);
					}
				}
				catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}

		});
	}

	@Override
	public boolean execute(String action, JSONArray args,
			 CallbackContext callbackContext) {

		if ("checkIntent".equalsIgnoreCase(action)) {
			EnvironmentData envData = EnvironmentData.getInstance();
			String dataString = ((CordovaActivity)webView.getContext()).getIntent().getDataString();
			if (dataString != null) {
				//Make sure the urls have been set.
				if (!envData.isUrlsReady()) {
					// The first call with data only sets the flag and reports the URL without
					// consuming the intent, so a later call performs the navigation.
					envData.setUrlsReady(true);
					//Grab the url scheme before we navigate to it wrong.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, dataString));
					return true;
				}

				// This clears the intent data, so later checkIntent calls take the no-intent
				// branch.
				boolean isIntentHandled = this.handleLaunchIntent();
				
				//Set the flag back to false so that we don't accidentally handle it again.
				envData.setUrlsReady(false);
				PluginResult pluginResult;
				if (isIntentHandled) {
					pluginResult = new PluginResult(PluginResult.Status.OK, dataString);
				}
				else {
					pluginResult = new PluginResult(PluginResult.Status.ERROR, dataString);
				}
				callbackContext.sendPluginResult(pluginResult);
				return true;
			}

			//Reset the intent ready flag since there is no intent to handle.
			envData.setUrlsReady(false);
			callbackContext.error("App was not started via the URL scheme. Ignoring this error callback is the best approach.");
			return false;
		}
		
		callbackContext.error("This plugin only responds to the checkIntent action.");
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only the launch intent is read; intents that arrive while the app is running are not
		// routed.
		super.onNewIntent(intent);
		
		//A new intent was sent, don't do anything.
	}

}
