/*
 * Shows the camera preview on a SurfaceView, configures the camera through the controller when the
 * surface changes, and passes each raw preview frame or manually captured frame to every
 * registered FrameHandler. Surface callbacks drive the flow: surfaceChanged configures the camera
 * and then reads the resulting preview size and rotation, which every later dispatch sends along
 * with the frame. The static stopped and frameStarted flags are shared by all instances. The
 * constructor clears both; release and surfaceDestroyed set stopped, after which onPreviewFrame
 * drops every frame.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanlazo.misnap.FrameDispatcher;
import com.lanlazo.misnap.FrameHandler;
import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilizing SurfaceView component, renders the captured data stream and serves all camera events.
 */
public class CameraPreview extends SurfaceView implements Camera.ErrorCallback, SurfaceHolder.Callback, ManualFrameListener, PreviewFrameListener, FrameDispatcher, CaptureFrameListener {

    // control settings
    public static boolean debugEnabled = false;
    //------------------------------------------

    Context context = null;
    Context appContext = null;
    CameraController controller = null;
    /**
     * Static, so setting it from any instance stops preview delivery for all of them; only the
     * constructor sets it back to false.
     */
    static boolean stopped;
    /**
     * Holds 1, and height holds 0, until readPreviewSize copies the camera's values, so frames
     * dispatched before that carry these starting values.
     */
    private int previewWidth = 1;
    private int previewHeight;
    private int previewRotation;
    CameraParamMgr paramMgr;
    private List<FrameHandler> frameHandlers = new ArrayList<>();
    private Handler handler;
    static boolean frameStarted;

    public CameraPreview(final Context context, final CameraController controller, CameraParamMgr paramMgr) {
        super(context);
        this.context = context;
        appContext   = context.getApplicationContext();
        this.controller = controller;
        this.paramMgr = paramMgr;
        frameStarted = false;
        stopped = false;
        getHolder().addCallback(this); // make our surface the call back handler (surfaceCreated() and surfaceChanged())
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        handler = new Handler();

        // Set up to prevent screen shots if needed
        if (paramMgr.getAllowScreenshots() == 0) {
            // Marking the surface secure keeps it out of screenshots. It is applied only when
            // screenshots are disallowed (value 0) and the API level provides setSecure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setSecure(true);
            }
        }
    }

    /**
     * Caches the configured preview width, height and rotation for the dispatch methods. The old
     * values stay if the controller or its camera is null.
     */
    private void readPreviewSize() {
        if (controller != null) {
            final CameraInstance camera = controller.getCamera();
            if (camera != null)  {
                previewWidth = camera.getPreviewSize().getWidth();
                previewHeight = camera.getPreviewSize().getHeight();
                previewRotation = camera.getPreviewRotation();
            }
        }
    }

    private void hidePreview() {
        // Posted to the view's queue so the visibility change runs on the UI thread even when
        // release is called from another thread.
        post(new Runnable() {
            @Override public void run() {
                setVisibility(GONE);
            }
        });
    }

    /**
     * Clears pending handler callbacks and sets the capture mode back to 1.
     */
    public void stopCapture() {
        if (handler != null) {
            // Passing null removes every pending Runnable and message, including queued
            // setPreviewSize layout updates.
            handler.removeCallbacksAndMessages(null);
        }
        paramMgr.setCaptureMode(1);
    }

    /**
     * Configures the camera and attaches it to the preview surface.
     *
     * @param holder surface that shows the preview
     * @param windowWidth width of the display
     * @param windowHeight height of the display
     */
    protected void configureCamera(final SurfaceHolder holder, int windowWidth, int windowHeight)  {
        // Any exception from these steps skips the remaining ones and the 20009 message; the 50011
        // broadcast is sent instead.
        try {
            controller.takePicture(windowWidth, windowHeight);
            controller.applyFocusMode(paramMgr.getmFocusMode());
            controller.configureImageFormat();
            controller.setTorchMode();
            controller.setPreviewDisplay(holder);
        } catch(Exception exc) {
            Utils.broadcastMsgToMiSnap(appContext, 50011, "RESULT_ERROR_CONFIGURING_CAMERA");
            return;
        }
        Utils.sendMsgToCameraMgr(appContext, 20009);
    }

    public void setPreviewSize(final PreviewSize size)  {
        // Returns without doing anything when any dependency is missing, so the surface size stays
        // unchanged.
        if (controller == null || handler == null || size == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                // The buffer size and the view's layout size are set to the same dimensions.
                // Centering applies only under RelativeLayout or FrameLayout params; other layout
                // params just get the width and height.
                getHolder().setFixedSize(size.getWidth(), size.getHeight());
                ViewGroup.LayoutParams lp = getLayoutParams(); // get layout handles to access width and height and rules
                if (lp instanceof RelativeLayout.LayoutParams)
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT);
                else if (lp instanceof FrameLayout.LayoutParams)
                    ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
                lp.width = size.getWidth();
                lp.height = size.getHeight();
                setLayoutParams(lp);
            }
        });
    }

    /**
     * Add a frame handler to the list of frame handlers
     *
     * @param frameHandler to add
     */
    @Override
    public void addFrameHandler(FrameHandler frameHandler) {
        frameHandlers.add(frameHandler);
    }

    @Override
    public void onManualFrame(byte[] frame) {
        // Null frames are ignored. Manual frames skip the stopped, focusing and capture-request
        // checks that preview frames must pass.
        if (frame != null) {
            dispatchManualFrame(frame);
        }
    }

    /**
     * Sets the capture mode to 2.
     */
    public void startCapture() {
        paramMgr.setCaptureMode(2);
    }

    @Override
    public void onPreviewFrame(byte[] frameBytes)  {
        if (stopped) {
            return;
        }
        if (appContext == null || frameBytes == null) {
            return;
        }
        // The first frame only reports that frames have started arriving.
        if (frameStarted == false) {
            frameStarted = true;
            Utils.sendMsgToCameraMgr(appContext, 20004);
        } else {
            // Frames that arrive while the controller is focusing or has a capture requested are
            // dropped, not queued.
            if (controller.isFocusing() || controller.isCaptureRequested()) {
                // Do nothing.
            } else {
                dispatchPreviewFrame(frameBytes);        // Dispatch newly received raw frames to all frame handlers
            }
        }
    }

    public void release() {
        // stopped is set first so frames arriving during teardown are ignored. Removing the holder
        // callback means later surface events no longer reconfigure the camera.
        stopped = true;
        hidePreview();
        if (handler != null) {handler.removeCallbacksAndMessages(null);}
        getHolder().removeCallback(this);
        // Reset so that the next preview's first frame again triggers the 20004 message.
        frameStarted = false;
    }

    public void dispatchManualFrame(byte[] bytes) {
        for (FrameHandler handler : frameHandlers) {
            // Manual frames use the cached preview size but pass no preview rotation. Device
            // orientation and camera rotation are read again for each handler call.
            handler.handleManuallyCapturedFrame(bytes,
                                                previewWidth,
                                                previewHeight,
                                                Utils.getDeviceOrientation(appContext),
                                                Utils.getCameraRotationDegrees(appContext));
        }
    }

    public void dispatchPreviewFrame(byte[] bytes) {
        // Applies any pending camera changes before handlers see the frame, once per frame rather
        // than once per handler.
        controller.reconfigureIfChanged();
        for (FrameHandler handler : frameHandlers) {
            handler.handlePreviewFrame(bytes,
                                       previewWidth,
                                       previewHeight,
                                       previewRotation,
                                       Utils.getDeviceOrientation(appContext),
                                       Utils.getCameraRotationDegrees(appContext));
        }
    }

    @Override public void onError(int error, Camera camera) {
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Select the preview to be a full screen size and set holder
        int screenWidth  = appContext.getResources().getDisplayMetrics().widthPixels;
        // The display size is used instead of the surface's width and height. readPreviewSize runs
        // afterwards so it reads the preview size the configuration left on the camera, and it
        // runs even when configuration failed.
        int screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        configureCamera(holder, screenWidth, screenHeight);
        readPreviewSize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder callback stays registered, so a recreated surface runs surfaceChanged and
        // configuration again. Frames stay blocked, though, because nothing here sets stopped back
        // to false.
        stopped = true;
        frameStarted = false;
    }
}
