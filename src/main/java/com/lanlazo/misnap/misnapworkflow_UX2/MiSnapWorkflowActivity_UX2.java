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
import com.lanlazo.misnap.utils.Utils;
import com.obbevio.mobileapp.session.PermissionUtil;

import org.json.JSONException;
import org.json.JSONObject;

import md.classic.at.blackville.R;

/**
 * Captures one side of a cheque: opens the camera through CameraController, shows its preview with
 * a capture button, and returns the next preview frame as a JPEG ("com.lanlazo.misnap.PICTURE",
 * result code "SuccessVideo"). A camera error, a refused permission or back returns RESULT_CANCELED.
 */
public class MiSnapWorkflowActivity_UX2 extends Activity implements FrameHandler {

    static final int JPEG_QUALITY = 80;
    static final int JPEG_MAX_DIMENSION = 1600;

    private CameraController controller;
    private volatile boolean captureNext;

    private final BroadcastReceiver cameraMessages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        if (PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            PermissionUtil.requestPermission(this, new String[] {Manifest.permission.CAMERA}, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            cancel();
        }
    }

    private void startCamera() {
        try {
            controller = new CameraController(this, new CameraHolder(this, 0),
                    new JSONObject(getIntent().getStringExtra("misnap.lanlazo.com.JobSettings")));
        } catch (JSONException | NullPointerException e) {
            cancel();
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(cameraMessages, new IntentFilter(Utils.MISNAP_BROADCASTER));
        Utils.sendMsgToCameraMgr(this, 20000);
    }

    private void showPreview() {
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
        controller.getPreviewView().addFrameHandler(this);
    }

    @Override
    public void handlePreviewFrame(byte[] frame, int width, int height, int previewRotation, int deviceOrientation, int cameraRotationDegrees) {
        if (captureNext) {
            captureNext = false;
            final byte[] jpeg = ImageUtils.processYuv(frame, width, height, JPEG_QUALITY, JPEG_MAX_DIMENSION, previewRotation);
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent()
                        .putExtra("com.lanlazo.misnap.ResultCode", "SuccessVideo")
                        .putExtra("com.lanlazo.misnap.PICTURE", jpeg));
                finish();
            });
        }
    }

    @Override
    public void handleManuallyCapturedFrame(byte[] frame, int width, int height, int deviceOrientation, int cameraRotationDegrees) {
        captureNext = true;
        handlePreviewFrame(frame, width, height, cameraRotationDegrees, deviceOrientation, cameraRotationDegrees);
    }

    @Override
    public void onBackPressed() {
        cancel();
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
        }
        super.finish();
    }
}
