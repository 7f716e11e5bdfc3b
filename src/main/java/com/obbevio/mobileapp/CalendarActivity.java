/*
 * Shows a web page passed in the launching intent's "url" extra inside a JavaScript-enabled
 * WebView, under a brand-coloured nav bar. Alongside that, onCreate starts a background fetch of
 * the home page setup JSON for the app's major version. If an entry has feature "MakeAppointment",
 * the first such entry's iconLabel is put into the title view. Leaving by the hardware key or the
 * back button closes the activity with a left-to-right slide, the reverse of the right-to-left
 * slide played on resume.
 */
package com.obbevio.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevio.mobileapp.session.BackgroundTask;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.urlutil.CookieHttpClient;

import java.util.HashMap;

import md.classic.at.blackville.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends Activity {
    private WebView webView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.applyOrientation(this);

        setContentView(R.layout.calendar);

        ((ImageView) findViewById(R.id.back_button)).setColorFilter(Color.WHITE);
        findViewById(R.id.nav_bar).setBackgroundColor(MainActivity.brandColor);

        webView = findViewById(R.id.my_webview);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());

        titleView = findViewById(R.id.title);

        // Load the URL
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // Without a url extra the WebView stays empty, but the title lookup below still runs.
        if (url != null) {
            webView.loadUrl(url);
        }

        BackgroundTask<String, Integer, String> task = new BackgroundTask<String, Integer, String>(this) {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");

                String result = CookieHttpClient.fetchUrl(params[0], headers, true);

                if (result != null) {
                    JSONArray tabs;

                    // A missing key or a non-object entry throws JSONException, which ends the
                    // scan and falls through to the empty result.
                    try {
                        tabs = new JSONArray(result);

                        for (int x = 0; x < tabs.length(); x++) {
                            JSONObject tab = (JSONObject) tabs.get(x);

                            if (tab.get("feature").equals("MakeAppointment")) {
                                return (String) tab.get("iconLabel");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return "";
            }

            @Override
            protected void onPostExecute(String title) {
                // An empty result leaves whatever title the layout already shows.
                if (titleView != null && title != null && title.length() > 0) {
                    titleView.setText(title);
                }
            }
        };

        String appVersion;

        // If the version can't be read, onCreate returns here and the title task is never
        // executed.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return;
        }

        if (appVersion != null) {
            // Only the major version is sent: "4.2.1" becomes "4", and a version without a dot is
            // sent whole.
            int idx = appVersion.indexOf('.');
            if (idx != -1) {
                appVersion = appVersion.substring(0, idx);
            }

            String titleUrl = EnvironmentData.getInstance().getApiBase() + "/rest/public/mobileapp/homePageSetup?appVersion=" + appVersion;
            task.execute(titleUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        // Finishing first and then overriding the transition makes the exit slide the reverse of
        // the entry animation set in onResume.
        finish();

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void goBack(View view) {
        finish();

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
