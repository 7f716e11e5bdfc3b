/*
 * JavaScript bridge object whose callback method ignores its argument.
 */
package com.obbevio.mobileapp;

public class NoOpJavascriptCallback {
    @android.webkit.JavascriptInterface
    public void callback(String returnUrl) {
    }
}
