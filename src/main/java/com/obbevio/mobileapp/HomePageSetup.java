/*
 * Holds one shared home page setup URL and JSON object for the app; getInstance creates the holder
 * on first use and the private constructor prevents other instances. Both values stay null until
 * their setters run.
 */
package com.obbevio.mobileapp;

import org.json.JSONObject;

public class HomePageSetup
{
  private static HomePageSetup instance = null;
  private String url = null;
  private JSONObject setupJson = null;

  public static HomePageSetup getInstance()
  {
    if (instance == null) {
      instance = new HomePageSetup();
    }

    return instance;
  }

  private HomePageSetup() {  } 
  public void setUrl(String url) {
    this.url = url; }

  public void setSetupJson(JSONObject setupJson)
  {
    this.setupJson = setupJson;
  }
  public String getUrl() {
    return this.url; }

  public JSONObject getSetupJson()
  {
    return this.setupJson;
  }
}
