/*
 * Runs the MiSnap workflow for one cheque side and reports back to the activity that started it.
 * onCreate reads the side from the intent and launches MiSnap at once. onActivityResult stores the
 * returned JPEG bytes in ImageHolder and starts ThumbnailTask, which builds a small Base64 JPEG on
 * a background thread and then finishes with RESULT_OK. A cancel from MiSnap, or the back key,
 * finishes with RESULT_CANCELED, and both results carry the side.
 */
package com.obbevio.plugins.feature.deposit.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanlazo.imaging.ImageUtils;
import com.obbevio.plugins.urlutil.Logger;
import com.obbevio.plugins.feature.deposit.model.ChequeImageCaptureSide;
import com.obbevio.plugins.feature.deposit.model.ImageHolder;
import com.lanlazo.misnap.analyzer.MiSnapAnalyzerResult;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import java.util.List;

import md.classic.at.blackville.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that captures a cheque side with MiSnap and stores the image and its thumbnail.
 */
public class DepositCaptureActivity extends Activity
{
    private String returnAction;
    /**
     * This static field is set to 1 in every onCreate and is sent to MiSnap only for the front
     * side.
     */
    private static int geoConfig;
    /**
     * Holds the ChequeImageCaptureSide value from the intent, which decides the document type
     * requested and the ImageHolder slots written.
     */
    private int imageSide;
    public static final String EXTRA_IMAGE_SIDE = DepositCaptureActivity.class.getName() + ".EXTRA_IMAGE_SIDE";
    private Button useButton;
    private Button retakeButton;
    private ImageView chequeImageView;
    private Bitmap capturedBitmap;
    /**
     * Time of the last accepted launch, which starts at 0, so the first launch always passes the
     * guard.
     */
    private long lastPressTime;


    /**
     * Tells the caller the image was accepted, and EXTRA_IMAGE_SIDE tells it which ImageHolder
     * slots were filled.
     */
    private void returnResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnFromAction", "Use");
        resultIntent.putExtra(EXTRA_IMAGE_SIDE, imageSide);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * A call made less than 1000 ms after the last accepted launch is logged and dropped. Because
     * onCreate launches right away, a retake tapped within a second of opening does nothing.
     */
    private void launchCapture(String documentType)
    {
        // If multiple clicks happen in less than 1 second
        if ((System.currentTimeMillis() - lastPressTime) < 1000) {
            Log.e("UxStateMachine", "Double-press detected");
            return;
        }
        else {
            lastPressTime = System.currentTimeMillis();
        }

        JSONObject jsonobjectMiSnapSettings = new JSONObject();
        // If a put fails, the settings filled in so far are still sent to MiSnap.
        try {

            // Type of document MiSnap is asked to process.
            jsonobjectMiSnapSettings.put("MiSnapDocumentType", documentType);

            // Geo configuration ID, only passed for the front side.
            if (documentType.equals("CheckFront")) {
                jsonobjectMiSnapSettings.put("config.geo", geoConfig);
            }

            // Allow screenshots to be analyzed.
            jsonobjectMiSnapSettings.put("MiSnapAllowScreenshots", 1);

            // Warn the user about glare on the document.
            jsonobjectMiSnapSettings.put("MiSnapTrackGlare", 1);

            // The focus mode for use on the first shot.
            // 0=HYBRID  3=SNAPSHOT_ONLY
            jsonobjectMiSnapSettings.put("MiSnapFocusMode", 3);

            // Automatic torch/flash.
            // 1=ON  0=OFF
            jsonobjectMiSnapSettings.put("MiSnapTorchMode", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(DepositCaptureActivity.this, MiSnapWorkflowActivity_UX2.class);
        // The settings travel as a JSON string extra, and request code 3 is the code
        // onActivityResult checks for.
        intent.putExtra("misnap.lanlazo.com.JobSettings", jsonobjectMiSnapSettings.toString());
        startActivityForResult(intent, 3);
    }

    /**
     * Reports the abort together with the side, so the caller knows which capture was dropped.
     */
    private void returnCanceled()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnFromAction", "GoToMainWebView");
        resultIntent.putExtra(EXTRA_IMAGE_SIDE, imageSide);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Runs the same thumbnail step as onUseClick, but it is reached right after a successful
     * capture, so no button is disabled first.
     */
    private void uploadImage()
    {
        Logger.logDebugTagged(this.getClass().getSimpleName(), "Inside onUseClick()");

        returnAction = "Use";

        // Generate the thumbnail.
        ThumbnailTask task = new ThumbnailTask(capturedBitmap);
        task.execute();
    }

    /**
     * Turns both buttons back on after a failed thumbnail, which undoes the disable in onUseClick.
     */
    private void enableButtons()
    {
        useButton.setEnabled(true);
        retakeButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only results for request code 3, the MiSnap launch, are handled. A RESULT_OK with no
        // intent, or with a code string that is neither success value, leaves the activity open on
        // the preview layout.
        if (3 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (resultIntent != null) {
                    Bundle intentBundle = resultIntent.getExtras();
                    String resultCodeString = intentBundle.getString("com.lanlazo.misnap.ResultCode");

                    if (resultCodeString.equals("SuccessVideo") || resultCodeString.equals("SuccessStillCamera")) {
                        byte[] imageData = resultIntent.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                        ImageHolder imageHolder = ImageHolder.getInstance();

                        // The raw JPEG bytes go to the holder unchanged; the decoded bitmap is
                        // kept only to build the thumbnail.
                        // A missing or undecodable picture leaves it null, and the thumbnail fails.
                        capturedBitmap = imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        if (capturedBitmap != null) {
                            ImageUtils.rotateBitmap(capturedBitmap, 90);
                        }

                        if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideFront.getValue()) {
                            imageHolder.setFrontImageData(imageData);
                        }
                        else {
                            imageHolder.setBackImageData(imageData);
                        }

                        // Starts the thumbnail step, which finishes the activity on success, and
                        // the warning toast below is still shown while it runs.
                        uploadImage();

                        // Only the wrong-document warning gets its own line, and any other warning
                        // shows just the heading.
                        List<String> warnings = intentBundle.getStringArrayList("MiSnapResultWarnings");
                        if (warnings != null && !warnings.isEmpty()) // This should now be null if there were no warnings.
                        {
                            String toastString = "WARNINGS:";
                            if (warnings.contains(MiSnapAnalyzerResult.FrameChecks.WRONG_DOCUMENT.name())) {
                                toastString += "\nWrong document detected";
                            }

                            Toast.makeText(DepositCaptureActivity.this, toastString, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (Activity.RESULT_CANCELED == resultCode) {
                Toast.makeText(DepositCaptureActivity.this, "Operation canceled!!!", Toast.LENGTH_SHORT).show();
                returnCanceled();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // A back press reports a cancel together with the side, set before the activity finishes.
        returnCanceled();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);

        // Geo configuration ID passed to MiSnap for the front side.
        geoConfig = 1;

        // Get the side type
        Intent intent = getIntent();

        // Without extras there is no side to capture, so the activity closes and the caller
        // receives RESULT_CANCELED with no data.
        if (intent.getExtras() == null) {
            Logger.logDebugTagged(this.getClass().getSimpleName(), "Don't have any intent extra.");
            finish();
            return;
        }

        // getInt returns 0 when the key is missing, and 0 is the front side's value, so a bundle
        // without the side captures the front.
        imageSide = intent.getExtras().getInt(EXTRA_IMAGE_SIDE);

        // Start the capture for the requested side right away
        if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideFront.getValue()) {
            launchCapture("CheckFront");
        }
        else if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideBack.getValue()) {
            launchCapture("CheckBack");
        }

        // The views are looked up after the launch, and they are only used once the capture result
        // comes back.
        useButton = findViewById(R.id.useButton);
        retakeButton = findViewById(R.id.retakeButton);
        chequeImageView = findViewById(R.id.cheque_image_view);
    }

    /**
     * Starts a fresh capture for the same side, and its result overwrites that side's data in
     * ImageHolder.
     */
    public void onRetakeClick(View view)
    {
        Logger.logDebugTagged(this.getClass().getSimpleName(), "Inside onRetakeClick()");

        if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideFront.getValue()) {
            launchCapture("CheckFront");
        }
        else if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideBack.getValue()) {
            launchCapture("CheckBack");
        }
    }

    /**
     * Disables only the tapped button, and enableButtons turns both back on if the thumbnail
     * fails.
     */
    public void onUseClick(View view)
    {
        Logger.logDebugTagged(this.getClass().getSimpleName(), "Inside onUseClick()");

        // Disable the clicked button
        view.setEnabled(false);

        returnAction = "Use";

        // Generate the thumbnail.
        ThumbnailTask task = new ThumbnailTask(capturedBitmap);
        task.execute();
    }

    /**
     * Builds the thumbnail off the UI thread and reports back on it, because onPostExecute runs on
     * the UI thread, where finishing the activity and showing a toast are allowed.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Boolean>
    {
        private Bitmap bitmap;
        private ProgressDialog progressDialog = null;

        public ThumbnailTask(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            return generateThumbnail();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            onUploadResult(result);
        }

        /**
         * Scales the picture to 100 by 42 pixels whatever its proportions, compresses it at JPEG
         * quality 30 and Base64-encodes the bytes, and with Base64.DEFAULT the string contains
         * line breaks. The string goes to the thumbnail slot of the current side.
         */
        protected Boolean generateThumbnail(Void... nothing)
        {
            int thumbnailWidth = 100;
            int thumbnailHeight = 42;
            int thumbnailCompressQuality = 30;
            // A capture that returned no picture, or one that does not decode, has no thumbnail.
            if (bitmap == null) {
                return false;
            }

            Bitmap thumbnailbitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);
            byte[] thumbnailNB = ImageUtils.compressJpeg(thumbnailbitmap, thumbnailCompressQuality);
            String thumbnailStr = Base64.encodeToString(thumbnailNB, Base64.DEFAULT);

            ImageHolder imageHolder = ImageHolder.getInstance();

            if (imageSide == ChequeImageCaptureSide.ChequeImageCaptureSideFront.getValue()) {
                imageHolder.setFrontThumbnail(thumbnailStr);
            }
            else {
                imageHolder.setBackThumbnail(thumbnailStr);
            }

            Logger.logDebugTagged(this.getClass().getSimpleName(), "Put image thumbnail data to holder successfully.");

            return true;
        }

        /**
         * Success finishes with RESULT_OK. Failure shows a centred toast and leaves the activity
         * open with both buttons enabled, so the user can retake.
         */
        protected void onUploadResult(Boolean success)
        {
            if (success) {
                returnResult();
            }
            else {
                String failUseImageMsg = getResources().getString(R.string.fail_to_use_image_msg);
                Toast toast = Toast.makeText(getApplicationContext(), failUseImageMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                enableButtons();
                Logger.logDebugTagged(this.getClass().getSimpleName(), "Fail to use this cheque iamge.");
            }
        }
    }
}
