/*
 * Gives JavaScript in a WebView a transitionStart call that asks the owning MainActivity to start
 * a transition tagged with source "backup"; a JSON failure is only logged.
 */
package com.obbevio.mobileapp;

import android.webkit.JavascriptInterface;

import com.obbevio.plugins.urlutil.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityBridge
{
  MainActivity activity;

  MainActivityBridge(MainActivity activity)
  {
    this.activity = activity;
  }

  @JavascriptInterface
  public void transitionStart() {
    JSONObject json = new JSONObject();
    try {
      json.put("source", "backup");
      this.activity.startTransition(json);
    } catch (JSONException e) {
      Logger.logErrorMessage("JSON Error");
    }
  }
}
