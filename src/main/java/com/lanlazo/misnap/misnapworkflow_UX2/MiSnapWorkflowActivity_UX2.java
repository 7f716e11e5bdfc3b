/*
 * Runs the capture as a message exchange over local broadcasts. startCamera asks the camera
 * manager to start (20000), and cameraMessages answers each step: it asks for the next one (20001,
 * 20003), builds the screen on 50001 and cancels on 50011. Once the preview view exists, the
 * activity registers itself as a FrameHandler. The button only sets captureNext, and the next
 * preview frame to arrive is encoded, tagged with the report and returned. Every ending path in
 * the code goes through finish, which unregisters the receiver and cleans up the controller.
 */
package com.lanlazo.misnap.misnapworkflow_UX2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlazo.imaging.ImageUtils;
import com.lanlazo.misnap.FrameHandler;
import com.lanlazo.misnap.camera.CameraController;
import com.lanlazo.misnap.camera.CameraHolder;
import com.lanlazo.misnap.mibi.MibiBuilder;
import com.lanlazo.misnap.mibi.MibiException;
import com.lanlazo.misnap.utils.Utils;
import com.obbevio.mobileapp.session.PermissionUtil;

import org.json.JSONException;
import org.json.JSONObject;

import md.classic.at.blackville.R;

/**
 * Captures one side of a cheque: opens the camera through CameraController, shows its preview with
 * a capture button, and returns the next preview frame as a JPEG ("com.lanlazo.misnap.PICTURE",
 * result code "SuccessVideo"), with the capture's MIBI report as its EXIF ImageDescription. A camera
 * error, a refused permission, back or leaving the screen returns RESULT_CANCELED.
 */
public class MiSnapWorkflowActivity_UX2 extends Activity implements FrameHandler {

    static final int JPEG_QUALITY = 80;
    /**
     * Passed with JPEG_QUALITY to ImageUtils.processYuv as its maximum-dimension argument.
     */
    static final int JPEG_MAX_DIMENSION = 1600;
    /** The capture SDK version that the MIBI report names. */
    static final String MISNAP_VERSION = "1.0";

    private JSONObject jobSettings;

    private CameraController controller;
    /**
     * Set on the UI thread by the button and read by whichever thread delivers frames; volatile
     * makes the write visible there.
     */
    private volatile boolean captureNext;

    private final BroadcastReceiver cameraMessages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message without the id extra reads as 0 and falls to default, as does any other
            // id.
            switch (intent.getIntExtra("MISNAP_BROADCAST_MESSAGE_ID", 0)) {
                case 50000: // camera open
                    Utils.sendMsgToCameraMgr(context, 20001);
                    break;
                case 50001: // preview view made
                    showPreview();
                    break;
                case 50003: // preview surface ready
                    Utils.sendMsgToCameraMgr(context, 20003);
                    break;
                case 50011: // error
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the permission, the answer to the request arrives in onRequestPermissionsResult,
        // which then starts the camera or cancels.
        if (PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            PermissionUtil.requestPermission(this, new String[] {Manifest.permission.CAMERA}, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and arrays are not read; the permission is checked afresh.
        if (PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            cancel();
        }
    }

    private void startCamera() {
        // Reset at every start, before the settings are parsed, so each capture's report is built
        // after a reset.
        MibiBuilder.getInstance().resetTimeline();
        try {
            jobSettings = new JSONObject(getIntent().getStringExtra("misnap.lanlazo.com.JobSettings"));
            // Camera id 0 is always requested here.
            controller = new CameraController(this, new CameraHolder(this, 0), jobSettings);
        } catch (JSONException | NullPointerException e) {
            // Reached when the settings are not a JSON object, or on a NullPointerException from
            // parsing or from building the controller. The screen then ends before the receiver is
            // registered or the camera manager is asked to start.
            cancel();
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(cameraMessages, new IntentFilter(Utils.MISNAP_BROADCASTER));
        Utils.sendMsgToCameraMgr(this, 20000);
    }

    private void showPreview() {
        // Built only once the controller's preview view exists: the camera surface fills the
        // screen and the button sits on top at bottom centre.
        FrameLayout screen = new FrameLayout(this);
        screen.addView(controller.getSurfaceView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button capture = new Button(this);
        capture.setId(R.id.capture_button);
        capture.setText(R.string.capture);
        capture.setOnClickListener(v -> captureNext = true);
        screen.addView(capture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(screen);
        // Registered after setContentView, so frames reach this activity only once the surface is
        // on screen.
        controller.getPreviewView().addFrameHandler(this);
    }

    @Override
    public void handlePreviewFrame(byte[] frame, int width, int height, int previewRotation, int deviceOrientation, int cameraRotationDegrees) {
        if (captureNext) {
            // Cleared before encoding, so the frames that follow are ignored while this one is
            // processed. Encoding runs on the delivering thread, and only setResult and finish
            // move to the UI thread.
            captureNext = false;
            final byte[] jpeg = withReport(ImageUtils.processYuv(frame, width, height, JPEG_QUALITY, JPEG_MAX_DIMENSION, previewRotation));
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent()
                        .putExtra("com.lanlazo.misnap.ResultCode", "SuccessVideo")
                        .putExtra("com.lanlazo.misnap.PICTURE", jpeg));
                finish();
            });
        }
    }

    /**
     * The JPEG with this capture's MIBI report embedded; as it is when the report lacks a required
     * field. Every picture is taken with the capture button, so none is an autocapture.
     */
    private byte[] withReport(byte[] jpeg) {
        try {
            // A missing MiSnapDocumentType gives null to setDocument, since optString's default
            // here is null.
            String report = MibiBuilder.getInstance().setMiSnapVersion(MISNAP_VERSION)
                    .setDocument(jobSettings.optString("MiSnapDocumentType", null))
                    .setAutocapture("false")
                    .toJsonString();
            return new ImageUtils().embedMetadata(jpeg, report);
        } catch (JSONException | MibiException e) {
            return jpeg;
        }
    }

    @Override
    public void handleManuallyCapturedFrame(byte[] frame, int width, int height, int deviceOrientation, int cameraRotationDegrees) {
        // Setting captureNext first makes handlePreviewFrame encode this frame.
        // cameraRotationDegrees is passed in its previewRotation slot, so the JPEG is turned by
        // the camera's rotation.
        captureNext = true;
        handlePreviewFrame(frame, width, height, cameraRotationDegrees, deviceOrientation, cameraRotationDegrees);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /** Leaving the screen cancels the capture as back does. */
    @Override
    protected void onStop() {
        super.onStop();
        // A finish after a result or cancel also leads to onStop; the isFinishing check keeps that
        // from overwriting the result with RESULT_CANCELED.
        if (!isFinishing()) {
            cancel();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The camera is let go as soon as the result is set. */
    @Override
    public void finish() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cameraMessages);
        if (controller != null) {
            controller.cleanup();
            // Nulled so a second finish skips cleanup.
            controller = null;
        }
        super.finish();
    }
}
