/*
 * Bridges a Cordova web page to a native cheque capture screen and to the upload of the captured
 * cheque images. execute dispatches the JavaScript actions: checking for a camera, clearing stored
 * images, opening the capture activity, returning thumbnails and submitting the deposit. Captured
 * images and thumbnails live in the shared ImageHolder singleton. After the capture activity
 * returns, onActivityResult sends that side's thumbnail through the callback context saved by the
 * latest execute call. Submitting runs background upload tasks for both sides on a Cordova pool
 * thread, blocks on their results and makes one more attempt for sides that did not succeed. It
 * then reports success, or an error object carrying the status and environment URLs, while
 * frontStatus and backStatus carry each side's outcome between these steps.
 */
package com.obbevio.plugins.camerahandler;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.feature.deposit.model.CaptureStatus;
import com.obbevio.plugins.feature.deposit.model.ChequeImageCaptureSide;
import com.obbevio.plugins.feature.deposit.model.ImageHolder;
import com.obbevio.plugins.feature.deposit.ui.DepositCaptureActivity;
import com.obbevio.plugins.urlutil.CameraSupport;
import com.obbevio.plugins.urlutil.CookieHttpClient;
import com.obbevio.plugins.urlutil.Logger;
import com.obbevio.plugins.urlutil.UrlUtil;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraHandlerPlugin extends CordovaPlugin {
    /**
     * Cheque upload wait time in second.
     */
    private static final int CHEQUE_UPLOAD_WAIT_IN_SECONDS = 45;
    /**
     * Prepended to each base64 thumbnail so the web page receives a JPEG data URI it can use
     * directly as an image source.
     */
    private static String imagePrefix = "data:image/jpeg;base64,";
    /**
     * Holds the context from the most recent execute call; updateThumbnail replies through it
     * because onActivityResult has no context of its own.
     */
    private CallbackContext callbackContext;
    /**
     * Upload outcomes per side, set by waitForUploads and uploadSide and read by submitDeposit to
     * decide retries. Reset to NotStarted whenever images are cleared.
     */
    private CaptureStatus frontStatus = CaptureStatus.NotStarted;
    private CaptureStatus backStatus = CaptureStatus.NotStarted;

    /**
     * uploads an image.
     *
     * @param imageData
     *            image data
     * @param fieldName
     *            upload field name
     * @param fileName
     *            file name
     * @return the upload response
     */
    private String uploadImage(final byte[] imageData, final String fieldName, final String fileName) {
        // The upload URL and the test-environment flag both come from the shared environment
        // singleton, so they follow whichever environment is configured at call time.
        final EnvironmentData environmentData = EnvironmentData.getInstance();
        final boolean isTestEnv = environmentData.isTestEnvironment();
        final String chequeUploadUrl = UrlUtil.getChequeUploadUrl(environmentData);
        Logger.logDebugTagged(getClass().getSimpleName(), "Uploading Image to: " + chequeUploadUrl);

        // Returns the raw response text; UploadTask.upload classifies it, and a null return is
        // treated as NoSuccessReply.
        return CookieHttpClient.uploadData(chequeUploadUrl, imageData, fieldName, fileName, isTestEnv);
    }

    private void showCaptureActivity(final int side) {
        Logger.logDebug("CameraHandlerPlugin.show(options)... ");

        // start image capture activity
        final Intent intent = new Intent(cordova.getActivity(), DepositCaptureActivity.class);
        // The side value travels to the activity and is expected back in the result intent under
        // the same key, which onActivityResult reads to pick the thumbnail.
        intent.putExtra(DepositCaptureActivity.EXTRA_IMAGE_SIDE, side);
        // Request code 2 is the value onActivityResult checks before updating a thumbnail.
        cordova.startActivityForResult(this, intent, 2);
    }

    private void updateThumbnail(final ChequeImageCaptureSide side) {
        Logger.logDebugTagged(getClass().getSimpleName(), "Updating webview thumbnail......");

        // The reply array is [side value, message, data URI], in that order.
        final JSONArray args = new JSONArray();
        args.put(side.getValue());
        args.put(String.format("imageCaptured on side: %d", side.getValue()));

        String b64Thumbnail = null;
        final ImageHolder holder = ImageHolder.getInstance();
        switch (side) {
        case ChequeImageCaptureSideFront:
            b64Thumbnail = holder.getFrontThumbnail();
            break;
        case ChequeImageCaptureSideBack:
            b64Thumbnail = holder.getBackThumbnail();
            break;
        default:
            break;
        }
        // For a side other than front or back the thumbnail stays null, so Java string
        // concatenation yields the prefix followed by the text null.
        args.put(imagePrefix + b64Thumbnail);
        // Uses the stored context rather than a parameter, so the reply goes to whichever
        // JavaScript call last reached execute.
        getCallbackContext().success(args);
    }

    private void sendThumbnails(final CallbackContext callbackContext, final int cleanUpImages) {
        final ImageHolder holder = ImageHolder.getInstance();
        final String frontThumbnail = holder.getFrontThumbnail();
        final String backThumbnail = holder.getBackThumbnail();

        // If either side has no thumbnail yet, the callback gets no reply at all and nothing is
        // cleaned up.
        if (frontThumbnail != null && backThumbnail != null) {
            final JSONArray args = new JSONArray();
            args.put(imagePrefix + frontThumbnail);
            args.put(imagePrefix + backThumbnail);
            callbackContext.success(args);

            // Images are cleared only after the reply is sent, and only when the page passes
            // exactly 1.
            if (1 == cleanUpImages) {
                cleanUpImages();
            }
        }
    }

    private void handleUploadError(final CallbackContext callback, final CaptureStatus uploadStatus) {
        Logger.logDebugTagged(getClass().getSimpleName(), "Inside handleUploadError()");

        // A JSON failure is only logged, so the error callback still fires with whatever fields
        // were added before the exception.
        JSONObject responseJson = new JSONObject();
        final EnvironmentData environmentData = EnvironmentData.getInstance();

        try {
            responseJson.put("uploadStatus", uploadStatus.toString());
            responseJson.put("cuBaseUrl", environmentData.getCuBaseUrl());
            responseJson.put("redirectUrl", environmentData.getRedirectUrl());

        } catch (JSONException e) {
            Logger.logErrorWithThrowable(getClass().getSimpleName(), "Got json exception. ", e);
        }

        callback.error(responseJson);
    }

    private AsyncTask<ChequeImageCaptureSide, Void, CaptureStatus> startUpload(final ChequeImageCaptureSide side) {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        return new UploadTask().execute(side);
    }

    private void cleanUpImages() {
        Logger.logDebugTagged(getClass().getSimpleName(), "Cleaning up images......");
        final ImageHolder holder = ImageHolder.getInstance();
        // Clears stored image data and thumbnails, so later thumbnail or upload requests see
        // nothing until the sides are captured again.
        if (holder != null) {
            holder.clear();
        }
    }

    /**
     * submits the deposit.
     *
     */
    private void submitDeposit(final CallbackContext callback) {
        Logger.logDebugTagged(getClass().getSimpleName(), "js file should show jqm spinner...");
        // check the upload results off the UI thread, since the waits can take minutes.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Starts fresh uploads of both sides and blocks this pool thread until both
                // results arrive or the per-side timeout passes.
                waitForUploads();

                // handle different upload state of both sides
                // either side Unauthorized
                if (frontStatus.equals(CaptureStatus.Unauthorized) || backStatus.equals(CaptureStatus.Unauthorized)) {
                    handleUploadError(callback, CaptureStatus.Unauthorized);
                    return;
                }

                // Sides that did not succeed get one more attempt. For example, front Success and
                // back Fail re-uploads only the back; if that returns Success, both flags match
                // and the deposit is posted, otherwise the Fail error is sent.
                switch (frontStatus) {
                case Success:
                    if (!backStatus.equals(CaptureStatus.Success)) {
                        uploadSide(ChequeImageCaptureSide.ChequeImageCaptureSideBack);
                    }
                    // both sides success case and all other conditions go to the following if
                    break;
                case Fail:
                    if (backStatus.equals(CaptureStatus.Success)) {
                        uploadSide(ChequeImageCaptureSide.ChequeImageCaptureSideFront);
                    } else {
                        // With neither side successful, both sides are uploaded again through a
                        // full second round rather than one side at a time.
                        waitForUploads();
                    }
                    break;
                case NoSuccessReply:
                    if (backStatus.equals(CaptureStatus.Success)) {
                        uploadSide(ChequeImageCaptureSide.ChequeImageCaptureSideFront);
                    } else {
                        waitForUploads();
                    }
                    break;
                case NotStarted:
                    if (backStatus.equals(CaptureStatus.Success)) {
                        uploadSide(ChequeImageCaptureSide.ChequeImageCaptureSideFront);
                    } else {
                        waitForUploads();
                    }
                    break;
                case Unauthorized:
                    handleUploadError(callback, CaptureStatus.Unauthorized);
                    return;
                default:
                    break;
                }
                // Only the state left after the retry matters; any status other than Success on
                // either side, including NotStarted after a timeout, produces the Fail error.
                if (frontStatus.equals(CaptureStatus.Success) && backStatus.equals(CaptureStatus.Success)) {
                    // post deposit if both sides uploaded
                    postDepositForm(callback);
                } else {
                    handleUploadError(callback, CaptureStatus.Fail);
                }
            }
        });
    }

    private void waitForUploads() {
        final AsyncTask<ChequeImageCaptureSide, Void, CaptureStatus> frontTask = startUpload(
                ChequeImageCaptureSide.ChequeImageCaptureSideFront);
        final AsyncTask<ChequeImageCaptureSide, Void, CaptureStatus> backTask = startUpload(
                ChequeImageCaptureSide.ChequeImageCaptureSideBack);

        try {
            // Runs after both tasks have started and before their results are read. If a get
            // throws, for example on timeout, that side and any side not yet read keep NotStarted.
            resetStatuses();
            // Each side may wait up to 45 seconds, so one round can block for up to 90 seconds.
            frontStatus = frontTask.get(CHEQUE_UPLOAD_WAIT_IN_SECONDS, TimeUnit.SECONDS);
            backStatus = backTask.get(CHEQUE_UPLOAD_WAIT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (final Exception e) {
            Logger.logErrorWithThrowable(getClass().getSimpleName(), "Fail to get cheque image upload status.", e);
        }
    }

    private void uploadSide(final ChequeImageCaptureSide side) {
        final AsyncTask<ChequeImageCaptureSide, Void, CaptureStatus> task = startUpload(side);
        try {
            if (ChequeImageCaptureSide.ChequeImageCaptureSideFront.equals(side)) {
                // Only the retried side's status is overwritten; the other side keeps its earlier
                // result.
                frontStatus = task.get(CHEQUE_UPLOAD_WAIT_IN_SECONDS, TimeUnit.SECONDS);
            } else {
                backStatus = task.get(CHEQUE_UPLOAD_WAIT_IN_SECONDS, TimeUnit.SECONDS);
            }
        } catch (final Exception e) {
            Logger.logErrorWithThrowable(getClass().getSimpleName(),
                    "Fail to get cheque image upload status for side." + side, e);
        }
    }

    private void postDepositForm(CallbackContext callback) {
        Logger.logDebugTagged(getClass().getSimpleName(), "Start to post the deposit form.");
        // Completing the call with no payload tells the page that both sides uploaded.
        callback.success();
    }

    /**
     * resets status for both sides.
     *
     */
    private synchronized void resetStatuses() {
        frontStatus = CaptureStatus.NotStarted;
        backStatus = CaptureStatus.NotStarted;
    }

    public synchronized CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public synchronized void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Logger.logDebugTagged("CameraHandlerPlugin", "CameraHandler called with action: " + action + ", args: " + args);

        // save the callbackContext for later use
        setCallbackContext(callbackContext);

        // show cheque capture page
        if ("showDepositPage".equalsIgnoreCase(action)) {
            // Starting a deposit always discards earlier images and statuses before the camera
            // check.
            cleanUpImages();
            resetStatuses();

            // check the camera support
            if (CameraSupport.hasCamera(cordova.getActivity())) {
                // The page receives the string Yes on success or No as an error, depending on
                // whether a camera is present.
                callbackContext.success("Yes");
            } else {
                callbackContext.error("No");
            }
            return true;
        }

        // clean up previous cheque images
        if ("cleanUpChequeImages".equalsIgnoreCase(action)) {
            // No reply is sent on this callback; the call is simply reported as handled.
            cleanUpImages();
            resetStatuses();
            return true;
        }

        // start the capture UI
        if ("show".equalsIgnoreCase(action)) {
            Logger.logDebugTagged("CameraHandlerPlugin", "CameraHandler called with action: show: " + args);
            // Expects the first argument to be an object with an integer chequeImageSide; a
            // missing key throws JSONException out of execute.
            final int side = args.getJSONObject(0).getInt("chequeImageSide");
            // call show on UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.logDebugTagged("CameraHandlerPlugin", "showCamera(" + side + ")");
                    showCaptureActivity(side);
                }
            });
            return true;
        }

        // submit deposit
        if ("submitDeposit".equalsIgnoreCase(action)) {
            submitDeposit(callbackContext);
            return true;
        }

        // send the cheque thumbnails
        if ("loadChequeThumbnails".equalsIgnoreCase(action)) {
            // The cleanUpImages value is passed as an int flag that sendThumbnails compares with
            // 1.
            sendThumbnails(callbackContext, args.getJSONObject(0).getInt("cleanUpImages"));
            return true;
        }

        // Returning false tells Cordova the action is not recognised.
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Logger.logDebugTagged(getClass().getSimpleName(), "Inside onActivityResult()");

        Logger.logDebugTagged(getClass().getSimpleName(),
                String.format("CameraHandler get request code: %d, resultCode: %d", requestCode, resultCode));

        super.onActivityResult(requestCode, resultCode, intent);

        if (intent != null) {
            // get the returned action
            if (intent.hasExtra("returnFromAction")) {
                // Read only for logging; the value does not change what happens next.
                final String actionName = intent.getExtras().getString("returnFromAction");
                Logger.logDebugTagged(getClass().getSimpleName(), "CameraHandler get returned action: " + actionName);
            }
            // Stays -1 when the result intent carries no side extra, and that value is then passed
            // to fromValue.
            int activeSide = -1;
            if (intent.hasExtra(DepositCaptureActivity.EXTRA_IMAGE_SIDE)) {
                activeSide = intent.getExtras().getInt(DepositCaptureActivity.EXTRA_IMAGE_SIDE);
                Logger.logDebugTagged(getClass().getSimpleName(), "Captured side: " + activeSide);
            }
            // A cancelled or failed capture, or any other request code, sends nothing to the page.
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                Logger.logDebugTagged(getClass().getSimpleName(), "CameraHandler got ImageCaptureActivity RESULT_OK.");
                updateThumbnail(ChequeImageCaptureSide.fromValue(activeSide));
            }
        }
    }

    /**
     * Runs one side's upload in the background and returns its status. Callers read the result
     * through get, so the UI-thread hooks below have nothing to do.
     */
    private class UploadTask extends AsyncTask<ChequeImageCaptureSide, Void, CaptureStatus> {
        /**
         * uploads the cheque front or back side image.
         *
         * @param side
         *            side
         * @return upload status
         */
        private CaptureStatus upload(final ChequeImageCaptureSide side) {
            Logger.logDebugTagged(getClass().getSimpleName(),
                    "In SubmitDepositTask, doInBackground(), " + "uploading side: " + side);
            String uploadResponse = null;

            // Reads image bytes from the shared holder, so the upload uses whatever was captured
            // when the task runs.
            final ImageHolder imageHolder = ImageHolder.getInstance();
            if (ChequeImageCaptureSide.ChequeImageCaptureSideFront.equals(side)) {
                Logger.logDebugTagged(getClass().getSimpleName(), "Uploading front side.");
                uploadResponse = uploadImage(imageHolder.getFrontImageData(), "rdcChequeFront", "rdcFrontSide.jpg");
            } else if (ChequeImageCaptureSide.ChequeImageCaptureSideBack.equals(side)) {
                Logger.logDebugTagged(getClass().getSimpleName(), "Uploading back side.");
                uploadResponse = uploadImage(imageHolder.getBackImageData(), "rdcChequeBack", "rdcBackSide.jpg");
            } else {
                Logger.logErrorTagged(getClass().getSimpleName(), "Unknown cheque side to upload: " + side);
                return CaptureStatus.Fail;
            }

            Logger.logDebugTagged(getClass().getSimpleName(), "Upload response: " + uploadResponse);
            // The response is matched by substring and case. Because unauthorized is checked
            // before success, a response containing both words counts as Unauthorized.
            if (uploadResponse == null) {
                return CaptureStatus.NoSuccessReply;
            } else if (uploadResponse.indexOf("unauthorized") >= 0) {
                return CaptureStatus.Unauthorized;
            } else if (uploadResponse.indexOf("success") >= 0) {
                return CaptureStatus.Success;
            } else {
                Logger.logErrorTagged(getClass().getSimpleName(), "Unknow upload response: " + uploadResponse);
                return CaptureStatus.Fail;
            }
        }

        @Override
        protected CaptureStatus doInBackground(final ChequeImageCaptureSide... sides) {
            // Only the first side passed to execute is uploaded; callers always pass exactly one.
            return upload(sides[0]);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(final CaptureStatus result) {
            showResult(result);
        }

        protected void reportProgress(final Void... values) {

        }

        protected void showResult(final CaptureStatus result) {

        }
    }
}
