/*
 * Static helpers that build and trim URL strings for the app's web content. They read the cheque
 * upload URL from EnvironmentData, cut a URL at the app token and extract protocol, host and port.
 * They also append a query parameter, insert a /lang/en or /lang/fr segment after the host and
 * drop the scheme. All of them work on plain strings without encoding and keep no state.
 */
package com.obbevio.plugins.urlutil;

import com.obbevio.plugins.commonplugin.EnvironmentData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to append extra params to existing parameters in url
 */
public class UrlUtil {

    /**
     * Returns cheque upload URL
     * @param data
     * @return
     */
    public static String getChequeUploadUrl(EnvironmentData data) {
        String scsChequeUploadUrl = data.getChequeUploadUrl();
        Logger.logDebugTagged(UrlUtil.class.getSimpleName(), "Cheque upload url is :"+scsChequeUploadUrl);
        return scsChequeUploadUrl;
    }


    /**
     * Removes the app (e.g. 'v2') from the url. A url like this:
     *      {base}/v2/#wb4.html
     * gets a url like this returned to it:
     *      {base}/
     * >>> THIS IGNORES ANY EXTRA STRING (E.g. '#wb4.html)
     * @param data
     * @param url url to be manipulated
     * @return
     */
    public static String removeAppFromUrl(EnvironmentData data, String url) {
        String app_value = data.getTokenValue();
        String urlTrimmed = url;
        Logger.logDebugTagged("UrlUtil", "removing app from url: "+url);
        int firstIndex = url.indexOf(app_value);
        Logger.logDebugTagged("UrlUtil", "url index: "+firstIndex);
        if (firstIndex > -1) {
            urlTrimmed = url.substring(0, firstIndex);
        }

        return urlTrimmed;
    }

    /**
     * Strips out the base (protocol, host and any port) from a specific url.
     * Returns null if the url cannot be parsed.
     * @param url
     * @return
     */
    public static String getBaseUrl(String url) {
        URL interfaceUrl = null;
        try {
            interfaceUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.logDebugWithThrowable(UrlUtil.class.getSimpleName(), "Error in parsing the cu base url.", e);
            return null;
        }
        String serviceBaseUrl=interfaceUrl.getProtocol()+"://"+interfaceUrl.getHost()
                + (interfaceUrl.getPort() == -1 ? "" : ":" + interfaceUrl.getPort());

        return serviceBaseUrl;
    }

    /**
     * Appends the parameter to the existing parameter list
     * @param url
     * @param key
     * @param value
     * @return
     */
    public static String appendQueryParam(String url, String key, String value) {
        String urlToReturn = url;

        // Any "?" decides the separator, so "a?x=1" with key k and value v gives "a?x=1&k=v"; key
        // and value are not URL-encoded.
        if (url.contains("?")) {
            urlToReturn = urlToReturn + "&";
        } else {
			urlToReturn = urlToReturn + "?";
		}

        urlToReturn = urlToReturn + key + "=" + value;

        return urlToReturn;
    }

    /**
     * Takes a cordova URL, like this:
     *   {base}/v2/#wb4.html
     * and inserts the language path after the base, like this:
     *   {base}/lang/fr/v2/#wb4.html
     * @param data
     * @param url
     * @return
     */
    public static String addLangToUrl(EnvironmentData data, String url) {
        String lang = "en";
        // French is used only when the environment allows it and the device locale language is
        // "fr"; every other case uses "en".
        if (data.isFrenchSupported() && Locale.getDefault().getLanguage().equals("fr")) {
            lang = "fr";
        }
        Pattern p = Pattern.compile("(https?://[^/]+)(.*)");
        Matcher m = p.matcher(url);
        if (m.matches()) {
            url = m.group(1) + "/lang/" + lang + m.group(2);
        } else {
            Logger.logErrorTagged("UrlUtil", "addLangToUrl: not in a complete URL format. failed. Likey there was not base url defined.");
        }

        return url;
    }

    public static String stripProtocol(String str) {
        String result = str;
        int protocolLastCharIndex = str.indexOf("://");
        if (protocolLastCharIndex > -1) {
            result = str.substring(protocolLastCharIndex + 3, str.length());
        }
        return result;
    }
}
