/*
 * Runs two local-broadcast channels in opposite directions. sendMsgToCameraMgr posts ids on
 * "CAMERA__MANAGER_BROADCASTER" under CAM_BROADCAST_MESSAGE_ID, and broadcastMsgToMiSnap posts ids
 * and an optional result code on MISNAP_BROADCASTER. The orientation helpers all start from the
 * default display's rotation.
 */
package com.lanlazo.misnap.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Messages between the capture workflow and the camera controller (local broadcasts), and the
 * device's orientation.
 */
public class Utils {
    /** The action the workflow listens on; extras "MISNAP_BROADCAST_MESSAGE_ID" and "MISNAP_BROADCAST_RESULT_CODE". */
    public static final String MISNAP_BROADCASTER = "MISNAP_BROADCASTER";

    public static void sendMsgToCameraMgr(Context context, int id) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("CAMERA__MANAGER_BROADCASTER").putExtra("CAM_BROADCAST_MESSAGE_ID", id));
    }

    public static void broadcastMsgToMiSnap(Context context, int id) {
        // The result-code extra is still put, holding null.
        broadcastMsgToMiSnap(context, id, null);
    }

    public static void broadcastMsgToMiSnap(Context context, int id, String resultCode) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MISNAP_BROADCASTER)
                .putExtra("MISNAP_BROADCAST_MESSAGE_ID", id).putExtra("MISNAP_BROADCAST_RESULT_CODE", resultCode));
    }

    private static int displayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /** ActivityInfo.SCREEN_ORIENTATION_* for the display's rotation on a portrait-first device. */
    public static int getDeviceOrientation(Context context) {
        // Example: ROTATION_90 gives SCREEN_ORIENTATION_LANDSCAPE; any value other than 90, 180 or
        // 270 falls to portrait.
        switch (displayRotation(context)) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    public static int getDeviceBasicOrientation(Context context) {
        // A Configuration.ORIENTATION_* value (portrait or landscape), unlike
        // getDeviceOrientation's four-way ActivityInfo value.
        return context.getResources().getConfiguration().orientation;
    }

    /** Degrees the back camera's image is turned from the display. */
    public static int getCameraRotationDegrees(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0's sensor orientation is used, whichever camera is open.
        Camera.getCameraInfo(0, info);
        // Surface.ROTATION_* values run 0–3, so multiplying by 90 gives degrees. Example: sensor
        // 90 with ROTATION_270 gives (90 − 270 + 360) % 360 = 180; the +360 keeps the result
        // non-negative.
        return (info.orientation - displayRotation(context) * 90 + 360) % 360;
    }

    public static void savePictureSizeInPrefFile(Context context, int width, int height) {
        // The chosen size is not needed after the capture.
    }
}
