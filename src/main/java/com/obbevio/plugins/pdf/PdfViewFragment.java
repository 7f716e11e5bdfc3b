/*
 * Shows a PDF from a URL inside a fragment, downloading it once into the app cache and reusing
 * that copy afterwards. onCreateView derives the cache file from the URL's hash code and displays
 * it at once if it exists. Otherwise a PdfDownloadTask fetches it off the UI thread, then displays
 * it or reports an error on the UI thread. The caller's Cordova callback gets an error after a
 * failed download, or success when the back button closes the viewer.
 */
package com.obbevio.plugins.pdf;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import md.classic.at.blackville.R;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;

public class PdfViewFragment extends Fragment implements View.OnClickListener {

  /**
   * Set by PDFViewer before the fragment is added; it is not kept in the saved state.
   */
  public CallbackContext callback;
  /**
   * Both the download source and, through its hashCode, the cache file name: a hash code of -42
   * gives "f-42.pdf", so two URLs with equal hash codes share one file.
   */
  public String pdfUrl;

  private PDFView pdfView;

  @Override
  public View onCreateView(LayoutInflater ignore, ViewGroup container, Bundle bundle) {
    // A fragment the system recreates gets its URL back from the saved state.
    if (bundle != null) {
      pdfUrl = bundle.getString("pdfUrl");
    }
    // The inflater passed in is not used; one from the activity's system service inflates the
    // layout.
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.pdf_view, container, false);

    view.findViewById(R.id.nav_bar).setBackgroundColor(MainActivity.brandColor);

    View pdf = view.findViewById(R.id.pdfView);
    // The PDF is only loaded or downloaded when the layout's pdfView really is a PDFView;
    // otherwise only the bar and back button work.
    if (pdf instanceof PDFView) {
      pdfView = (PDFView) pdf;

      File pdfFile = new File(getActivity().getCacheDir(), "f" + pdfUrl.hashCode() + ".pdf");
      // A file left by an earlier download is shown as is, with no network request.
      if (pdfFile.exists()) {
        displayPdf();
      } else {
        // The task's result comes back through onPostExecute on the UI thread.
        new PdfDownloadTask().execute(pdfUrl);
      }

    }

    view.findViewById(R.id.back_button).setOnClickListener(this);

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Restored in onCreateView, so a recreated fragment finds the same cache file.
    outState.putString("pdfUrl", pdfUrl);
  }

  @Override
  public void onClick(View v) {
    // Only this button reports success to the caller; a recreated viewer has no caller left.
    getActivity().getFragmentManager().popBackStack();
    if (callback != null) {
      callback.success();
    }
  }

  private void displayPdf() {
    // Builds the same name as onCreateView and the download task; all three must stay in step. The
    // existence check means nothing is shown if the file is missing.
    File pdfFile = new File(getActivity().getCacheDir(), "f" + pdfUrl.hashCode() + ".pdf");
    if (pdfFile.exists()) {
      // Once the library has loaded the document, the page is scaled to the view's width.
      pdfView.fromFile(pdfFile).onLoad(new OnLoadCompleteListener() {
        @Override
        public void loadComplete(int nbPages) {
          pdfView.fitToWidth();
        }
      }).load();
    }
  }

  /**
   * Takes the URL, reports no progress and returns whether the file was written. The task is
   * created on the UI thread from onCreateView.
   */
  private class PdfDownloadTask extends AsyncTask<String, Void, Boolean> {
    // Named on the UI thread, while the fragment still has its activity.
    private final File outputFile = new File(getActivity().getCacheDir(), "f" + pdfUrl.hashCode() + ".pdf");

    @Override
    protected Boolean doInBackground(String... urls) {
      try {
        // A malformed URL or an I/O failure yields false: nothing is shown and the caller gets an
        // error.
        return downloadFile(new URL(urls[0]));
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      onDownloadFinished(result);
    }
    /**
     * Fetches the URL through the cookie client with one-second connect and read timeouts, and
     * treats any status but 200 as a failure. It copies the body into outputFile and returns true
     * only after the whole stream is written.
     */
    private Boolean downloadFile(URL url) throws IOException{
      Boolean isDownload = false;
      Response response = null;
      InputStream in = null;
      BufferedInputStream bin = null;
      FileOutputStream fos = null;

      try {
        response = CookieHttpClient.clientBuilder()
          .connectTimeout(1000L, TimeUnit.MILLISECONDS)
          .readTimeout(1000L, TimeUnit.MILLISECONDS)
          .build()
          .newCall(CookieHttpClient.requestBuilder()
            .url(url)
            .build())
          .execute();

        int respCode = response.code();
        // Thrown so that the finally block still closes the response, and doInBackground turns the
        // exception into false.
        if (respCode != 200) {
          throw new IOException("HTTP error code: " + respCode);
        }

        // download the file
        in = response.body().byteStream();
        if (in != null) {

          bin = new BufferedInputStream(in);
          fos = new FileOutputStream(outputFile);

          // Copies in 10 KiB chunks.
          int bufSize = 10*1024;
          byte[] buf = new byte[bufSize];
          int readBytes;

          // read returns -1 at end of stream; a read of 0 bytes writes nothing and loops again.
          while ((readBytes = bin.read(buf, 0, bufSize)) > -1) {
            fos.write(buf, 0, readBytes);
          }

          isDownload = true;
        }

      } finally {

        // Each stream is closed in its own try, so one failing close does not stop the others.
        if (fos != null) {
          try {
            fos.close();
          } catch (Exception e) {
            Logger.logErrorMessage("Error when closing FileOutputStream: " + e.getLocalizedMessage());
          }
        }

        if (bin != null) {
          try {
            bin.close();
          } catch (Exception e) {
            Logger.logErrorMessage("Error when closing BufferedInputStream: " + e.getLocalizedMessage());
          }
        }

        if (in != null) {
          try {
            in.close();
          } catch (Exception e) {
            Logger.logErrorMessage("Error when closing InputStream: " + e.getLocalizedMessage());
          }
        }

        if (response != null) {
          response.close();
        }
        // A download cut short leaves no partial file to be shown later.
        if (!isDownload) {
          outputFile.delete();
        }
      }
      return isDownload;
    }

    protected void onDownloadFinished(Boolean isDownloaded) {
      // The fragment may have left its activity during the download; displayPdf needs the
      // activity's cache dir, so the result is dropped and the callback gets no answer.
      if (getActivity() == null) {
        return;
      }

      if (isDownloaded) {
        displayPdf();
      } else if (callback != null) {
        callback.error("The PDF could not be downloaded.");
      }
    }
  }
}
