package com.obbevio.plugins.appprefs;

import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin provides the ability to get and set environment configuration settings
 * held by the native side. initEnvConfig returns these keys:
 *    isHandleOpenUrl - is open url handling ready
 *    isOpenUrlLocal - is the open url processed locally
 *    isSchemeTest - scheme test flag
 *    isTestEnv - is this a test environment
 *    isPaymentsEnabled - indicates whether payments features are enabled
 *    isSupportsFrench - indicates whether user can select french
 *    apiBase - the API base
 *    appBaseName - the app base name
 *    appBaseUrl - the front-end base url
 *    appLastUrlStr - the last url
 *    appName - the app name
 *    brand - the brand
 *    brandStr - the brand as a string
 *    cuBaseApp - the app piece of the base
 *    cuBaseHost - the host for the backend base
 *    cuBaseName - the base name
 *    cuBasePrefix - the prefix of the base name
 *    cuBaseUrl - the base URL
 *    mdContentUrl - the URL for fetching content
 *    mdiDomain - the MDI domain
 *    name - the name
 *    proto - the protocol
 *    redirectUrl - the redirect URL
 *    serverHomeUrl - the server home URL
 *    serverType - the server type
 *    target - the target
 *    testUrl - the test URL
 *    uploadChequePath - the cheque upload path
 *
 *
 *
 *    setHandleOpenURLFalse :  don't handle open url
 *    setHandleOpenURLTrue :  allow open url handling
 *
 */

public class AppPrefs  extends CordovaPlugin {

    /**
     * Unknown actions return false, which Cordova reports as an invalid action. The two
     * setHandleOpenURL actions return true without sending any callback result.
     */
    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

	EnvironmentData env = EnvironmentData.getInstance();
	Logger.logDebugTagged("AppPrefs","    PRE isPaymentsEnabled: " + env.isPaymentsEnabled());
	    if ("setHandleOpenURLFalse".equals(action)) {
                env.setUrlsReady(false);
       } else if ("setHandleOpenURLTrue".equals(action))	{
                env.setUrlsReady(true);
	} else if ("initEnvConfig".equals(action)) {
                Logger.logDebugTagged("AppPrefs", "[Native Plugin] AppPrefs.initEnvConfig() ");

		// reset the ready flags before reading the configuration
		env.setUrlsReady(false);
		env.setReady(false);
		
                JSONObject app_prefs = new JSONObject();              
                //cuBase config updates
	app_prefs.put("isHandleOpenUrl", env.isUrlsReady());
		app_prefs.put("isOpenUrlLocal", env.isReady());
		app_prefs.put("isSchemeTest", env.isLaunchToTransfer());
		app_prefs.put("isTestEnv", env.isTestEnvironment());
		app_prefs.put("isPaymentsEnabled", env.isPaymentsEnabled());
		app_prefs.put("isSupportsFrench", env.isSupportsFrench());
                app_prefs.put("apiBase", env.getApiBase());
                // appBaseName and cuBaseName are both filled from getBaseName.
                app_prefs.put("appBaseName", env.getBaseName());
	// appBaseUrl is filled from getTokenValue, and cuBaseApp below from getAppToken. Keep these
	// key names in step with the JavaScript side that reads them.
	app_prefs.put("appBaseUrl", env.getTokenValue());
	app_prefs.put("appLastUrlStr", env.getLastUrl());
	app_prefs.put("appName", env.getAppName());
                app_prefs.put("brand", env.getBrand());
	app_prefs.put("brandStr", env.getBrandStr());
	app_prefs.put("cuBaseApp", env.getAppToken());
	app_prefs.put("cuBaseHost", env.getBaseHost());
	app_prefs.put("cuBaseName", env.getBaseName());
	app_prefs.put("cuBasePrefix", env.getBasePrefix());
	app_prefs.put("cuBaseUrl", env.getCuBaseUrl());
	app_prefs.put("mdContentUrl", env.getMdContentRoot());
	app_prefs.put("mdiDomain", env.getMdiDomain());
	app_prefs.put("name", env.getName());
                app_prefs.put("proto", env.getProto());
	app_prefs.put("redirectUrl", env.getRedirectUrl());
	app_prefs.put("proto", env.getProto());
                app_prefs.put("serverHomeUrl", env.getServerHomeUrl());
	app_prefs.put("serverType", env.getServerType());
	app_prefs.put("target", env.getTargetUrl());
	app_prefs.put("testUrl", env.getAppTestUrl());
	app_prefs.put("uploadChequePath", env.getUploadChequePath());

                // org.json getString returns a boolean entry as "true" or "false", so these lines
                // do not throw for the flag keys. A getter that returns null makes put drop that
                // key, and getString on a missing key throws JSONException out of execute.
                Logger.logDebugTagged("AppPrefs", "[Native Plugin] init AppPrefs as: ");
                Logger.logDebugTagged("AppPrefs", "    appName: " + app_prefs.getString("appName"));
                Logger.logDebugTagged("AppPrefs", "    apiBase: " + app_prefs.getString("apiBase"));
                Logger.logDebugTagged("AppPrefs", "    testUrl: " + app_prefs.getString("testUrl"));
                Logger.logDebugTagged("AppPrefs", "    isTestEnv: " + app_prefs.getString("isTestEnv"));
                Logger.logDebugTagged("AppPrefs", "    isPaymentsEnabled: " + app_prefs.getString("isPaymentsEnabled"));
                Logger.logDebugTagged("AppPrefs", "    mdContentUrl: " + app_prefs.getString("mdContentUrl"));
                Logger.logDebugTagged("AppPrefs", "    appBaseUrl: " + app_prefs.getString("appBaseUrl"));
                Logger.logDebugTagged("AppPrefs", "    name: " + app_prefs.getString("name"));

                Logger.logDebugTagged("AppPrefs", "    isSchemeTest: " + app_prefs.getString("isSchemeTest"));
                Logger.logDebugTagged("AppPrefs", "    isHandleOpenUrl: " + app_prefs.getString("isHandleOpenUrl"));
                Logger.logDebugTagged("AppPrefs", "    isOpenUrlLocal: " + app_prefs.getString("isOpenUrlLocal"));
                Logger.logDebugTagged("AppPrefs", "    cuBaseUrl: " + app_prefs.getString("cuBaseUrl"));
                Logger.logDebugTagged("AppPrefs", "    redirectUrl: " + app_prefs.getString("redirectUrl"));
                Logger.logDebugTagged("AppPrefs", "    target: " + app_prefs.getString("target"));
                Logger.logDebugTagged("AppPrefs", "    appLastUrlStr: " + app_prefs.getString("appLastUrlStr"));
                Logger.logDebugTagged("AppPrefs", "");

                Logger.logDebugTagged("AppPrefs", "[Native Plugin] AppPrefs json: " + app_prefs);
                // The whole object is sent back as a single OK result.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, app_prefs);
                callbackContext.sendPluginResult(pluginResult);
	} else
                return false;

            return true;
    }
}
