/*
 * Cordova plugin that opens a PDF viewer fragment over the activity's layout for the "show" action
 * and pops it again for "close". The callback of a "show" call is handed to the fragment, which
 * answers it later, so execute returns true before any result is sent.
 */
package com.obbevio.plugins.pdf;

import android.app.Fragment;
import android.app.FragmentTransaction;

import md.classic.at.blackville.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PDFViewer extends CordovaPlugin {

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
  }

  @Override
  public boolean execute(String action, JSONArray jsonArgs, CallbackContext callback) throws JSONException {

    if ("show".equals(action)) {
      // Without a URL argument, returning false tells Cordova the call was not handled.
      if (jsonArgs.length() == 0) {
        return false;
      }
      openPdf(jsonArgs.getString(0), callback);
      return true;
    }

    if ("close".equals(action)) {
      cordova.getActivity().getFragmentManager().popBackStack();
      return true;
    }

    return false;
  }

  public void openPdf(String url, CallbackContext callback) {
    // A fragment with the "pdf" tag means a viewer is already open, so a second show is dropped
    // and its callback is never answered.
    Fragment pdf = cordova.getActivity().getFragmentManager().findFragmentByTag("pdf");
    if (pdf != null) return;

    PdfViewFragment viewer = new PdfViewFragment();
    viewer.callback = callback;
    viewer.pdfUrl = url;
    FragmentTransaction transaction = cordova.getActivity().getFragmentManager().beginTransaction();
    transaction.add(R.id.mdiFrameLayout, viewer, "pdf");
    // The back stack entry is what lets "close" and the viewer's back button remove it with
    // popBackStack.
    transaction.addToBackStack("pdf");
    transaction.commit();

  }

}
