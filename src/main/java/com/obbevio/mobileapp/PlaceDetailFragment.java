/*
 * Renders the details of one map location, either a branch or the location's ATM, as generated
 * HTML in a WebView. setPlace stores the location and optional branch, tags the phone-layout map
 * and directions buttons with them, and builds the page from escaped header, row and link helpers
 * with localised labels. onCreateView replays setPlace if the data arrived before the view
 * existed. The page calls back into the fragment, registered as the JavaScript object "delegate",
 * to get directions or show a phone number, and both callbacks open an ActionDialog on the UI
 * thread.
 */
package com.obbevio.mobileapp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.fba.database.Address2;
import com.obbevio.mobileapp.fba.database.Branch;
import com.obbevio.mobileapp.fba.database.BranchLocation;
import com.obbevio.mobileapp.fba.database.BranchService;
import com.obbevio.mobileapp.fba.database.DayHours;
import com.obbevio.mobileapp.fba.database.Flag;
import com.obbevio.mobileapp.fba.database.HoursGroup;
import com.obbevio.mobileapp.fba.database.Institution;
import com.obbevio.mobileapp.fba.database.Language;
import com.obbevio.mobileapp.fba.database.OpeningHours;
import com.obbevio.mobileapp.fba.database.Phone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import md.classic.at.blackville.R;

public class PlaceDetailFragment
  extends Fragment
{
  /**
   * Shared markup around each section title; header escapes only the title placed between them.
   */
  private static String headerPrefix = "<div style='background-color:#cccccc;padding:5'><b>";
  private static String headerSuffix = "</b></div>";
  private WebView webView;
  private View mapButton;
  private View directionsButton;
  private BranchLocation place = null;
  private Branch branch = null;

  /**
   * Converts a 24-hour hour to a two-digit 12-hour string with a three-character suffix: 15 gives
   * "03 pm", 12 gives "12 pm", 9 gives "09 am". formatTime depends on the suffix always being
   * three characters long.
   */
  private String formatHour(int hour)
  {
    String suffix = hour >= 12 ? " pm" : " am";
    if (hour > 12) {
      hour -= 12;
    }
    return (hour <= 9 ? "0" + String.valueOf(hour) : String.valueOf(hour)) + suffix;
  }

  private String header(String title)
  {
    return headerPrefix + Html.escapeHtml(title) + headerSuffix;
  }

  private String row(String label, String value)
  {
    String out = "<div style='padding:5'>" + Html.escapeHtml(label);
    out = out + "<span style='float:right'>";
    out = out + Html.escapeHtml(value);
    out = out + "</span></div>";
    return out;
  }

  /**
   * Builds one row whose label is escaped but whose action and icon are inserted as raw markup; a
   * non-empty action becomes an onclick script and colours the label with the brand colour, while
   * an empty action gives a plain text row.
   */
  private String linkRow(String icon, String label, String action)
  {
    String out = action.length() > 0 ? "<div style='padding:5' onclick=\"" + action + "\"" : "<div style='padding:5'";
    out = out + ">";
    if (icon != null) {
      out = out + icon;
    }
    if (action.length() > 0) {
      out = out + "<font color='" + MainActivity.brandColourHex + "'>";
    }
    out = out + Html.escapeHtml(label);
    if (action.length() > 0) {
      out = out + "</font>";
    }
    out = out + "</div>";
    return out;
  }

  private String textRow(String text)
  {
    return linkRow(null, text, "");
  }

  /**
   * Initialises the resource manager on first use if needed, and returns the default when the key
   * has no translation.
   */
  private String localizedString(String key, String def)
  {
    ResourceManager localizationManager = ResourceManager.getInstance();
    if (localizationManager == null)
    {
      ResourceManager.init(getActivity().getApplicationContext());
      localizationManager = ResourceManager.getInstance();
    }
    String result = localizationManager.getString(key);
    return result == null ? def : result;
  }

  /**
   * Times pass through untouched on devices set to 24-hour format. Otherwise "13:30" becomes
   * formatHour(13) = "01 pm", which is split before its last three characters to give "01" + ":30"
   * + " pm" = "01:30 pm". A time with no colon, such as "9", becomes "09 am".
   */
  private String formatTime(String time)
  {
    if (DateFormat.is24HourFormat(getActivity())) {
      return time;
    }

    int idx = time.indexOf(":");
    if (idx == -1)
    {
      return formatHour(Integer.parseInt(time));
    }

    String fullTime = formatHour(Integer.parseInt(time.substring(0, idx)));
    return fullTime.substring(0, fullTime.length() - 3) + time.substring(idx) + fullTime.substring(fullTime.length() - 3);
  }

  /**
   * The values are kept even when the view doesn't exist yet, so onCreateView can call this again
   * once the WebView is ready.
   */
  public void setPlace(BranchLocation value, Branch branch) {
    this.place = value;
    this.branch = branch;
    if (this.webView == null) {
      return;
    }

    if (this.mapButton != null)
    {
      // Each button is tagged with a list holding the location, followed by the branch when one is
      // given.
      ArrayList data = new ArrayList();
      data.add(value);
      if (branch != null) {
        data.add(branch);
      }
      this.mapButton.setTag(data);
    }

    if (this.directionsButton != null)
    {
      ArrayList data = new ArrayList();
      data.add(value);
      if (branch != null) {
        data.add(branch);
      }
      this.directionsButton.setTag(data);
    }

    Address2 location = value.getInstitution();
    String title = branch != null ? branch.getName() : BranchLocation.displayName(value);
    String content = "<html><body style='font-family:Arial;font-size:14px'>";
    content = content + "<div style='font-size:30px'>";

    // Locations with branches use the branch name or the location's display name as title; others
    // get the localised free ATM label.
    content = content + (value.hasBranches() ? Html.escapeHtml(title) : localizedString("Results.DingFreeATM.Name", "ding free ATM"));
    content = content + "</div>";
    // With no branch, the page describes the location's ATM, which is named as operator here and
    // supplies the services and languages sections below.
    if (branch == null) {
      content = content + "<p style='font-size:12px;padding:5'>" + Html.escapeHtml(localizedString("Results.OperatedBy.text", "Operated by") + " " + value.getAtm().getName()) + "</p>";
    }

    content = content + header(localizedString("BranchDetails.Address.Label", "Address"));
    content = content + textRow(location.getStreet());
    content = content + textRow(location.getCity() + ", " + location.getProvince() + ", " + location

      .getPostalCode());
    if (branch != null)
    {
      String branchNumber = branch.getBranch();
      content = content + textRow("Branch Number " + (branchNumber == null ? "" : branchNumber));

      String transitNumber = branch.getTransit();
      content = content + textRow("Transit Number " + (transitNumber == null ? "" : transitNumber));
    }

    // Tablets hide the bottom buttons in onCreateView, so the directions action is offered here as
    // a link row calling delegate.getDirections() instead.
    if (MainActivity.isTablet) {
      content = content + linkRow("<img src='file:///android_asset/direction_button.png' style='width:16px;height:16px'/>", localizedString("BranchAtmDetails.Directions.Label", "Get directions"), "delegate.getDirections()");
    }

    if (branch != null)
    {
      if (branch.getPhones().size() > 0)
      {
        content = content + header(localizedString("BranchDetails.Contact.Label", "Contact Information"));
        for (Phone phone : branch.getPhones()) {
          content = content + textRow(phone.getInfo());
          content = content + linkRow(null, phone.getNumber(), "delegate.makePhoneCall('" + phone.getNumber() + "')");
        }
      }

      if (branch.getHours().size() > 0) {
        for (HoursGroup hoursGroup : branch.getHours()) {
          if (hoursGroup.getDays().size() == 0) {
            continue;
          }
          content = content + header(hoursGroup.getTitle());
          // Each day shows only its first opening interval, or the localised Closed label when it
          // has none; dated days add the month name and day number to the label.
          for (DayHours day : hoursGroup.getDays()) {
            String time = localizedString("BranchDetails.Hours.Closed.Label", "Closed");
            for (OpeningHours hours : day.getHours())
            {
              time = formatTime(hours.getOpen()) + " - " + formatTime(hours.getClose());
              break;
            }
            String label = day.getDate() != null ? day.getLabel() + " - " + new SimpleDateFormat("MMMM d").format(day.getDate()) : day.getLabel();
            content = content + row(label, time);
          }
        }
      }
      if (branch.getServices().size() > 0)
      {
        content = content + header(localizedString("BranchDetails.Services.Label", "Services"));
        for (BranchService service : branch.getServices()) {
          content = content + textRow(service.getCode());
        }
      }
    }
    else {
      Institution atm = value.getAtm();

      if (atm.getFlags().size() > 0)
      {
        content = content + header(localizedString("BranchDetails.Services.Label", "Services"));
        for (Flag flag : atm.getFlags()) {
          String flagValue = flag.getValue();
          // Flag values starting with "H" are looked up under the hours keys and all others under
          // the services keys, with the raw value as the fallback text.
          content = content + textRow(localizedString(flagValue.startsWith("H") ? "AtmDetails.hours." + flagValue + ".Label" : "AtmDetails.services." + flagValue + ".Label", flagValue));
        }

      }

      if (atm.getLanguages().size() > 0)
      {
        content = content + header(localizedString("AtmDetails.Languages.Label", "Languages"));
        for (Language language : atm.getLanguages()) {
          content = content + textRow(localizedString("AtmDetails.langs." + language.getValue() + ".Label", language.getValue()));
        }
      }
    }
    content = content + "</body></html>";

    // Loading about:blank first clears the previous page before the new HTML is loaded with the
    // asset folder as base URL.
    this.webView.loadUrl("about:blank");
    this.webView.loadDataWithBaseURL("file:///android_asset", content, "text/html", null, null);
  }

  /**
   * JavaScript interface methods run off the main thread, so the dialog is posted to the UI
   * thread.
   */
  @JavascriptInterface
  public void getDirections()
  {
    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        new ActionDialog(PlaceDetailFragment.this.getActivity()).setPositiveAction(new Runnable()
        {
          @Override
          public void run() {
            // Coordinates always use '.' as decimal separator, whatever the device locale
            String daddr = String.format(Locale.US, "%f,%f", PlaceDetailFragment.this.place.getLatitude(), PlaceDetailFragment.this.place.getLongitude());
            String url = String.format("https://maps.google.com/maps?f=d&daddr=%s", daddr);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            // The intent targets the maps app's activity directly; when nothing resolves it, the
            // tap does nothing.
            if (intent.resolveActivity(PlaceDetailFragment.this.getActivity().getPackageManager()) != null)
              PlaceDetailFragment.this.getActivity().startActivity(intent);
          }
        })
        .show();
      }
    });
  }

  /**
   * The number comes from the onclick string built for each phone row, and the dialog shows it
   * prefixed with "tel:".
   */
  @JavascriptInterface
  public void makePhoneCall(final String number)
  {
    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new ActionDialog(PlaceDetailFragment.this.getActivity()).setMessage("tel:" + number)
        .show();
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The passed inflater is replaced by one fetched from the activity's system services.
    inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View vw = inflater.inflate(R.layout.place_details, container, false);
    this.webView = vw.findViewById(R.id.web_view);

    this.webView.getSettings().setJavaScriptEnabled(true);
    // The name "delegate" must match the object used in the onclick scripts that linkRow builds.
    this.webView.addJavascriptInterface(this, "delegate");

    // On tablets the map and directions button fields stay null, so setPlace skips tagging them.
    if (MainActivity.isTablet) {
      vw.findViewById(R.id.nav_bar).setVisibility(View.GONE);
      vw.findViewById(R.id.bottom_two_buttons).setVisibility(View.GONE);
    }
    else {
      this.mapButton = vw.findViewById(R.id.view_map_button);
      this.directionsButton = vw.findViewById(R.id.get_directions_button);

      vw.findViewById(R.id.nav_bar).setBackgroundColor(MainActivity.brandColor);
      ((ImageView)vw.findViewById(R.id.back_button)).setColorFilter(getResources().getColor(R.color.White));
      ((ImageView)vw.findViewById(R.id.view_map_button_image)).setColorFilter(MainActivity.brandColor);
      ((ImageView)vw.findViewById(R.id.get_directions_button_image)).setColorFilter(MainActivity.brandColor);
    }

    // Replays data that setPlace received before the view was created.
    if (this.place != null) {
      setPlace(this.place, this.branch);
    }
    return vw;
  }
}
