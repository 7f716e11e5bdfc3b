/*
 * Asks the server whether this app version must be upgraded, acts on the answer and schedules the
 * next check. doInBackground reduces the JSON status to "exit", a grace-period message, "" for no
 * action, or null when the fetch or parsing fails. onPostExecute shows a blocking exit dialog or a
 * warning, then schedules activity.loadWebviewsAsync after a backoff delay on failure or after 24
 * hours otherwise.
 */
package com.obbevio.mobileapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import md.classic.at.blackville.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.obbevio.mobileapp.session.BackgroundTask;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.DeviceInfo;

public class ForceUpgradeChecker extends BackgroundTask<MainActivity, Integer, String> {

	private MainActivity activity;
	private int retryDelay;

	private void showForceUpgradeExit() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setMessage(R.string.force_upgrade_exit_alert);
		dlg.setTitle(R.string.alert_title_warning);
		dlg.setCancelable(false);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finishAffinity();
			}
		});
		dlg.show();
	}

	private void showMessageDialog(String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setMessage(message);
		dlg.setTitle(R.string.alert_title_warning);
		dlg.setCancelable(false);
		dlg.setPositiveButton("OK", null);
		dlg.show();
	}

	@Override
	protected String doInBackground(MainActivity... args) {
		// Kept in a field because the dialogs and the delayed call in onPostExecute need the
		// activity.
		activity = args[0];

		StringBuffer url = new StringBuffer();
		url.append(EnvironmentData.getInstance().getApiBase());
		url.append("/rest/public/legacyMobileAppUtilities/getForceUpgradeStatus?deviceType=Android&appVersion=");
		url.append(DeviceInfo.getAppVersion(activity));

		if(url.length() > 0) {
			Map<String, String> headers = new HashMap<String,String>();
			headers.put("Accept", "application/json");
			String resp = CookieHttpClient.fetchUrl(url.toString(), headers, true);
			if(resp != null) {
				JSONTokener tokener = new JSONTokener(resp);
				try {
					JSONObject status = (JSONObject)tokener.nextValue();
					// getBoolean throws when the key is missing, which ends in a null result and a
					// retry.
					boolean forceUpgrade = status.getBoolean("forceUpgrade");
					if(forceUpgrade) {
						return "exit";
					} else {
						boolean inGracePeriod = status.getBoolean("inGracePeriod");
						if(inGracePeriod) {
							return status.getString("gracePeriodMessage");
						}
					}
					// Neither forced nor in a grace period, so the empty string means no dialog.
					return "";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		boolean tryAgain = true;

		if(result == null) {
			// Didn't get a result, try again with a reasonable exponential delay
			if(retryDelay == 0)
				retryDelay = 10000;
			else {
				// Delays on repeated failures run 10s, 20s, 40s, then stay capped at 60s.
				retryDelay *= 2;
				if(retryDelay > 60000)
					retryDelay = 60000;
			}
		} else {
			// Got a result, decide what do to
			tryAgain = true;
			// A forced upgrade stops all rescheduling, and OK calls finishAffinity to close the
			// app's task.
			if(result.equalsIgnoreCase("exit")) {
				tryAgain = false;
				showForceUpgradeExit();
			} else {
				if(result.length() > 0) {
					tryAgain = true;
					showMessageDialog(result);
				}
				// Any successful answer resets the backoff, so a later failure starts again at
				// 10s.
				retryDelay = 0;
			}
		}

		// check again after the retry delay, or in 24 hrs after a successful check
		if(tryAgain) {
			// The no-argument Handler posts to the looper of the thread running onPostExecute.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					activity.loadWebviewsAsync();
				}
			}, result == null ? retryDelay : 24*60*60*1000);
		}
	}

}
