/*
 * Drives one device camera through a numbered life-cycle, from opening it on a background thread,
 * through preview creation and the start of the preview, to capture and release. Each step is
 * started by an integer message that arrives as a local broadcast and is dispatched in the
 * receiver; the result is reported with Utils.broadcastMsgToMiSnap codes. Focus, torch and capture
 * mode are driven by EventBus events and by Runnables posted to a main-looper handler, and each
 * autofocus completion arrives in onAutoFocus. Camera capabilities are detected once per camera id
 * and cached through CameraInfoCacher. The static cameraState gates each step, so calls that
 * arrive out of order are ignored or reported as a state error.
 */
package com.lanlazo.misnap.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlazo.misnap.analyzer.MiSnapAnalyzerResult;
import com.lanlazo.misnap.events.AutoFocusOnceEvent;
import com.lanlazo.misnap.events.OnAutoFocusedOnceEvent;
import com.lanlazo.misnap.events.OnCaptureModeChangedEvent;
import com.lanlazo.misnap.events.OnCapturedFrameEvent;
import com.lanlazo.misnap.events.OnTorchStateEvent;
import com.lanlazo.misnap.events.ScaledPreviewSizeStickyEvent;
import com.lanlazo.misnap.events.TorchStateEvent;
import com.lanlazo.misnap.mibi.MibiBuilder;
import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.storage.CameraInfoCacher;
import com.lanlazo.misnap.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CameraController implements Camera.AutoFocusCallback
{
    // Camera life-cycle state: 0 off, 1 opened, 2 creating views, 5 views created, 3 running, 4 previewing
    static int cameraState;
    static boolean torchLocked; // True once the torch state is locked by the user or by a locked torch mode
    /**
     * Counts consecutive well-framed frames that fail the same brightness check. It is shared by
     * the too-bright and too-dark cases and is reset to 0 when a request is sent or when a frame
     * passes.
     */
    private int badFrameCount;

    /**
     * True while an autoFocus call is outstanding. autoFocusTask will not start a second one until
     * onAutoFocus, release, an orientation change or a capture-mode switch clears it.
     */
    boolean            focusing;
    /**
     * When set, the next autofocus completion moves frame delivery from the preview listener to
     * the capture listener instead of restoring the previous focus mode.
     */
    boolean            captureRequested;
    /**
     * Set by an AutoFocusOnceEvent and cleared in onAutoFocus once the result has been published,
     * so overlapping requests produce a single reply.
     */
    boolean            autoFocusOnceRequested;
    /**
     * The focus mode last written to the camera. setFocusMode compares against it to skip
     * redundant parameter writes, so it starts as infinity to match the constructor's assumption.
     */
    String             focusMode;
    /**
     * Saved by autoFocusTask just before it forces auto mode, and restored in onAutoFocus when no
     * capture is pending.
     */
    String             previousFocusMode;

    /**
     * Bound to the main looper by initialize. The focus Runnables, refocus delays and
     * capture-listener switch all run through it, and release clears all of its pending work.
     */
    Handler handler;

    private OrientationEventListener orientationListener;
    private int       lastOrientation;
    /**
     * Once a frame is captured, orientation changes no longer trigger a restart.
     */
    private boolean   frameCaptured;    //Set to true if a frame has been captured

    /**
     * Set from another thread through requestRestart and checked once openCamera has finished, so
     * a stop that arrives while the camera is still opening is applied afterwards.
     */
    protected AtomicBoolean stopRequested;

    /**
     * Wraps the application context so that the controller does not hold on to the caller's
     * context. The JSON configures CameraParamMgr, and initialize then registers both the
     * broadcast receiver and the EventBus subscriber.
     */
    public CameraController(Context myContext, CameraHolder cameraHolder, JSONObject json)
    {
        this.captureRequested = false;
        this.focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        context = myContext.getApplicationContext();
        params = new CameraParamMgr(json);
        cameraStarter = new CameraStarter();
        caps = new CameraCapabilities(context);
        this.cameraHolder = cameraHolder;

        initialize();
    }

    /**
     * Java runs field initializers before the constructor body, regardless of where they appear in
     * the source, so these null defaults never overwrite the values the constructor assigns.
     */
    Context context = null;
    CameraHolder cameraHolder = null;
    CameraInstance camera = null;

    /**
     * Focus support flags come from detectFocusModes, either from the per-camera cache or from a
     * fresh query, and decide which mode applyFocusMode picks.
     */
    boolean autoFocusSupported;
    boolean videoFocusSupported;
    boolean pictureFocusSupported;
    boolean fixedFocusSupported;
    boolean infinityFocusSupported;

    /**
     * Read from the camera holder in openCamera. Most later methods dereference it, so they assume
     * that the camera opened successfully.
     */
    CameraConfig cameraConfig;

    CameraParamMgr params = null;
    CameraPreview preview = null;

    boolean highResSupported;
    boolean lowResSupported;
    boolean hasTorch;
    CameraStarter cameraStarter;
    CameraCapabilities caps;

    /**
     * Atomic because cleanup may clear it on a different thread from the one that delivers
     * broadcasts. The receiver ignores messages once it is false.
     */
    private AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    /**
     * Translates integer message ids into life-cycle calls. The normal order is 20000 open, 20001
     * create the preview, 20009 mark running, 20003 start the preview and 20004 preview started;
     * 20012 restarts the camera and 20006 or 20008 release it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops broadcasts that are still queued after cleanup has unregistered the receiver.
            if(receiverRegistered.get() == false)
            {
                return;
            }

            if ((context != null) && (intent != null))
            {
                int msgID = 0;
                int captureMode = -1;

                String receivedAction = intent.getAction();

                // Only camera-manager broadcasts carry a parameter. A UI-fragment broadcast leaves
                // captureMode at -1, and an unknown action leaves msgID at 0, which falls through
                // to the default case.
                if (receivedAction.equals("CAMERA__MANAGER_BROADCASTER"))
                {
                    msgID = intent.getIntExtra("CAM_BROADCAST_MESSAGE_ID", 0);
                    captureMode = intent.getIntExtra("CAM_BROADCAST_MESSAGE_PARAM1", -1);
                }
                else
                {
                    if (receivedAction.equals("UI_FRAGMENT_BROADCASTER"))
                    {
                        msgID = intent.getIntExtra("UI_FRAGMENT_BROADCAST_MESSAGE_ID", 0);
                    }
                }

                switch (msgID)
                {
                    case 20000:
                        startCamera();
                        break;
                    case 20001:
                        createPreview();
                        break;
                    case 20003:
                        startPreview();
                        break;
                    case 20004:
                        onPreviewStarted();
                        break;
                    case 20006:
                        release();
                        break;
                    case 20008:
                        onCameraStop();
                        break;
                    case 20009:
                        onTorchOn();
                        break;
                    case 20011:
                        requestCapture();
                        break;
                    case 20012:
                        restartCamera();
                        break;
                    case 20013:
                        onTorchOnRequest();
                        break;
                    case 20014:
                        onTorchOffRequest();
                        break;
                    case 20015:
                        onRefocusRequested();
                        break;
                    case 20016:
                        onCaptureModeChanged(captureMode);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Listens for both broadcast actions. The registered flag is set only after registration
     * succeeds, so the receiver and cleanup both see a consistent value.
     */
    void registerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CAMERA__MANAGER_BROADCASTER");
        intentFilter.addAction("UI_FRAGMENT_BROADCASTER");

        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);

        receiverRegistered.set(true);
    }

    /**
     * Opening the camera can block, so it runs on a throwaway HandlerThread rather than on the
     * caller's thread. The state stays 0 until openCamera sets it to 1.
     */
    private void startCamera()
    {
        if (cameraState == 0)
        {
            HandlerThread thread = new HandlerThread("CameraInitializer");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    openCamera();
                    // quitSafely lets the thread finish this task and then end, so each start
                    // leaves no looper behind.
                    thread.quitSafely();
                }
            });
        }
    }

    /**
     * Capture is completed in onAutoFocus: the flag makes the next focus result switch the frame
     * listener to capture instead of restoring the focus mode.
     */
    private void requestCapture()
    {
        captureRequested = true;
        if(handler != null)
        {
            handler.post(autoFocusTask);
        }
    }

    /**
     * Moves a freshly created preview (state 5) to running (3) and reports the torch state. If the
     * preview is already running (state 4), the same message restarts it instead.
     */
    private void onTorchOn()
    {
        if (cameraState == 5)
        {
            cameraState = 3;

            // Notify MiSnap that the camera is running
            Utils.broadcastMsgToMiSnap(context, 50003);

            // Publish the current torch state
            EventBus.getDefault().post(new OnTorchStateEvent("GET", isTorchOn() ? 1 : 0));
        }

        else if (cameraState == 4)
        {
            restartCamera();
        }
    }

    /**
     * From the running state, configures the camera, attaches the preview as the frame listener
     * and starts it, then moves to state 4. On failure the state stays at 3 and an error code is
     * broadcast.
     */
    private void startPreview()
    {
        if (cameraState == 3)
        {
            try
            {
                cameraStarter.start(context, cameraHolder, cameraHolder.getCameraId());
                cameraHolder.setPreviewFrameListener(preview);
                cameraHolder.startPreview();

                cameraState = 4;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_STARTING_CAMERA");
            }
        }
    }

    /**
     * State 3 simply starts the preview. State 4 reconfigures the camera in place, and only on
     * platform levels below Ice Cream Sandwich is the preview detached and started again
     * explicitly.
     */
    private void restartCamera()
    {
        if (cameraState == 3)
        {
            startPreview();
        }
        else if (cameraState == 4)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                cameraHolder.detachPreview();
            }
            // Dropping to 3 first means that, if start throws, the state reflects a camera that is
            // not previewing, and a later restart takes the startPreview path.
            cameraState = 3;

            try
            {
                cameraStarter.start(context, cameraHolder, cameraHolder.getCameraId());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    cameraHolder.setPreviewFrameListener(preview);
                    cameraHolder.startPreview();
                }

                cameraState = 4;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_STARTING_CAMERA");
            }
        }
    }

    /**
     * Runs once the preview is delivering frames: it reports this, posts one immediate autofocus
     * and then sets up the recurring focus schedule that params selects.
     */
    private void onPreviewStarted()
    {
        if (cameraState == 4)
        {
            Utils.broadcastMsgToMiSnap(context, 50002);

            if(handler != null)
            {
                handler.post(autoFocusTask);
            }

            triggerFocusByMode();
        }
    }

    /**
     * Synchronized because it can be reached from the broadcast receiver, from openCamera on the
     * initializer thread and from cleanup. Listeners and queued handler work go first so that
     * nothing touches the camera once it is closed.
     */
    private synchronized void release()
    {
        try
        {
            disableOrientationListener();
            EventBus.getDefault().removeStickyEvent(ScaledPreviewSizeStickyEvent.class);
            EventBus.getDefault().unregister(this);

            if(handler != null)
            {
                // Passing null removes every pending Runnable, including the autofocus, refocus
                // and capture-listener tasks.
                handler.removeCallbacksAndMessages(null);
            }

            if (preview != null)
            {
                preview.release();
                focusing = false;
                preview = null;
            }


            // Stops the preview and drops the frame listener before close, so no frame callback
            // arrives for a closed camera.
            if (cameraHolder.isOpen())
            {
                cameraHolder.stopPreview();
                cameraHolder.detachPreview();
                cameraHolder.setPreviewFrameListener(null);
                cameraHolder.close();
            }

        }
        catch (Exception e)
        {
            // Errors while releasing are ignored
        }
        // Reset even when a step above throws, so a new start message can always begin from 0.
        cameraState = 0;
    }

    /**
     * Used by focus mode 3: after the configured delay it asks for a refocus, which starts the
     * 1500 ms autofocus cycle.
     */
    Runnable focusRetryTask = new Runnable()
    {
        @Override
        public void run()
        {
            onRefocusRequested();
        }
    };

    /**
     * Starts a single autofocus pass, and both immediate and delayed posts end up here. The
     * focusing flag keeps passes from overlapping, and removeCallbacks drops duplicate queued
     * copies.
     */
    Runnable autoFocusTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (!focusing && cameraHolder.isOpen() && handler != null)
                {
                    handler.removeCallbacks(autoFocusTask);
                    // Saved before the mode is forced to auto, so that onAutoFocus can put back
                    // continuous or fixed focus afterwards.
                    previousFocusMode = focusMode;
                    applyFocusMode(1);
                    // Set before the call so that a re-entrant post is ignored. If autoFocus
                    // throws, the catch clears it again so focus is not stuck.
                    focusing = true;
                    cameraHolder.autoFocus(CameraController.this);
                    MibiBuilder.getInstance().addEvent("TF");
                }
            }
            catch (Exception e)
            {
                focusing = false;
            }
        }
    };

    /**
     * Interval for repeating autofocus, set by scheduleFocus (1500 ms or 4000 ms in this class).
     * While it is positive, every completion re-posts autoFocusTask, so focus repeats at that
     * interval.
     */
    int refocusDelay;

    /**
     * Completion callback for cameraHolder.autoFocus. It clears the busy flag, then either hands
     * frames over to capture or restores the saved focus mode, then reschedules focus and answers
     * a pending one-shot request.
     */
    @Override
    public void onAutoFocus(boolean focused, Camera camera)
    {
        focusing = false;

        if (captureRequested)
        {
            // Clear the preview frame listener once we have a good focus on the document
            int previewStartTaskDelay = 0;
            // The delay is 0 for the front camera, 100 ms for the rear camera, and 600 ms on
            // Android M and later, before the capture listener is installed.
            if (params.getUseFrontCamera() == 0)
            {
                previewStartTaskDelay = 100;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    previewStartTaskDelay = 600; //ms
                }
            }
            // Detaching the preview listener first means that no preview frames are processed
            // during the delay before previewStartTask attaches the capture listener.
            cameraHolder.setPreviewFrameListener(null);

            if(handler != null)
            {
                handler.postDelayed(previewStartTask, previewStartTaskDelay);
            }
        }
        else
        {
            // Restores the mode that was in effect before autoFocusTask forced auto. setFocusMode
            // skips the write if the mode is unchanged.
            setFocusMode(previousFocusMode);
        }

        // Refocus logic
        if (refocusDelay > 0)
        {
            // removeCallbacks first so that at most one delayed pass is queued.
            if (handler != null)
            {
                handler.removeCallbacks(autoFocusTask);
                handler.postDelayed(autoFocusTask, refocusDelay);
            }
        }

        if (autoFocusOnceRequested)
        {
            EventBus.getDefault().post(new OnAutoFocusedOnceEvent(focused));
            autoFocusOnceRequested = false;
        }

    }

    /**
     * Runs after the onAutoFocus delay and routes frames from the preview to the capture listener.
     * Errors are swallowed so that a released camera does not crash the handler.
     */
    Runnable previewStartTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                cameraHolder.setCaptureFrameListener(preview);
            }
            catch (Exception e)
            {

            }
        }
    };

    /**
     * True when the configuration demands autofocus but auto, continuous-video and
     * continuous-picture focus are all unsupported. openCamera then switches to photo mode.
     */
    private boolean isFocusUsable()
    {
        return (cameraConfig.requiresAutoFocus()
                && !autoFocusSupported
                && !videoFocusSupported
                && !pictureFocusSupported);
    }

    /**
     * Stores mode 1 in params and then runs the full setCaptureMode path, which logs the event,
     * reconfigures the preview and posts the change.
     */
    private void switchToPhotoMode()
    {
        params.setCaptureMode(1);
        setCaptureMode(1);
    }

    /**
     * Mode 1 is logged as "SS" and any other value as "SA". The change is stored in params,
     * applied to the preview and then announced with OnCaptureModeChangedEvent.
     */
    public void setCaptureMode(int mode)
    {
        if (mode == 1)
        {
            MibiBuilder.getInstance().addEvent("SS");
        }
        else
        {
            MibiBuilder.getInstance().addEvent("SA");
        }
        params.setCaptureMode(mode);
        onCaptureModeChanged(mode);
        EventBus.getDefault().post(new OnCaptureModeChangedEvent(mode));
    }

    /**
     * Only a real change restarts the preview: mode 1 while the preview is in video mode stops
     * capture, and mode 2 while it is not starts capture. Any other combination, or a missing
     * preview, does nothing.
     */
    public void onCaptureModeChanged(int mode)
    {
        boolean update = false;
        if (preview != null && preview.paramMgr != null)
        {
            if (mode == 1 && preview.paramMgr.isCurrentModeVideo())
            {
                preview.stopCapture();
                update = true;
            }
            else if (mode == 2 && !preview.paramMgr.isCurrentModeVideo())
            {
                preview.startCapture();
                update = true;
            }
            // The preview is stopped around the focus changes so that the new focus schedule and
            // mode apply to a preview restarted from scratch.
            if (update)
            {
                focusing = false;
                cameraHolder.stopPreview();
                triggerFocusByMode();
                applyFocusMode(params.getmFocusMode());
                cameraHolder.startPreview();
            }
        }
    }

    /**
     * Mode 1 asks for plain auto focus only. Any other mode prefers continuous picture, then
     * continuous video, then auto. Example: a camera with only auto and infinity gets auto for
     * every mode.
     */
    public void applyFocusMode(int mode)
    {
        try
        {
            String newFocusMode = "";
            if (mode == 1)
            {
                if (autoFocusSupported)
                {
                    newFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                }
            }
            else if (pictureFocusSupported)
            {
                newFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            }
            else if (videoFocusSupported)
            {
                newFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            else if (autoFocusSupported)
            {
                newFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }

            // Fall back to a fixed focus mode when autofocus is not required
            if (newFocusMode.isEmpty() && !cameraConfig.requiresAutoFocus())
            {
                // Fixed modes are used only when the configuration does not require autofocus,
                // with infinity preferred over fixed.
                if (infinityFocusSupported)
                {
                    newFocusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
                }
                else if (fixedFocusSupported)
                {
                    newFocusMode = Camera.Parameters.FOCUS_MODE_FIXED;
                }
            }

            // When no mode fits, the camera keeps whatever focus mode it already has.
            if (newFocusMode.isEmpty())
            {
                return;
            }

            setFocusMode(newFocusMode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new listener, and disableOrientationListener turns it off and drops it
     * during release.
     */
    void startOrientationListener(Context context)
    {
        orientationListener = new OrientationEventListener(context,
                SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                handleOrientation(orientation);
            }
        };
        orientationListener.enable();
    }

    /**
     * The degrees argument is not used. The coarse orientation comes from
     * Utils.getDeviceOrientation, and only a change in that value acts, so small tilts within the
     * same orientation are ignored.
     */
    private void handleOrientation(int orientationInDegrees)
    {
        if(context != null)
        {
            if (frameCaptured == false)
            {
                int newOrientation = Utils.getDeviceOrientation(context);
                if (newOrientation != lastOrientation)
                {
                    lastOrientation = newOrientation;

                    if (handler != null)
                    {
                        handler.removeCallbacks(autoFocusTask);
                    }
                    // Any autofocus in progress or pending is abandoned, because the camera is
                    // about to be restarted for the new orientation.
                    focusing = false;

                    // Record the new device orientation
                    switch (newOrientation)
                    {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            MibiBuilder.getInstance().addEvent("RL");
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            MibiBuilder.getInstance().addEvent("PU");
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            MibiBuilder.getInstance().addEvent("RR");
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            MibiBuilder.getInstance().addEvent("PD");
                            break;

                        default:
                            break;
                    }

                    // Orientation changed: ask the camera manager to restart the camera
                    Utils.sendMsgToCameraMgr(context, 20012);
                }
            }
        }
    }

    /**
     * Safe to call more than once, because the field is nulled after disabling.
     */
    private void disableOrientationListener()
    {
        if (orientationListener != null)
        {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Called from the constructor. It resets per-session flags and puts the shared state back to
     * 0, so a new controller always starts from the off state.
     */
    public void initialize()
    {
        handler = new Handler(Looper.getMainLooper());
        registerReceiver();
        frameCaptured = false;
        stopRequested = new AtomicBoolean(false);
        // The EventBus subscription is removed again in release, so the torch, analyzer and
        // autofocus events only arrive between initialize and release.
        EventBus.getDefault().register(this);
        badFrameCount = 0;

        cameraState = 0;
    }

    /**
     * Ignored until the preview exists and the camera supports autofocus. Otherwise it starts the
     * 1500 ms autofocus cycle.
     */
    public void onRefocusRequested()
    {
        if (autoFocusSupported && preview != null)
        {
            scheduleAutoFocus();
            MibiBuilder.getInstance().addEvent("SM");
        }
    }

    /**
     * Brightness-driven requests apply only in torch mode 1 and only while the torch is unlocked.
     * An explicit SET event locks it, after which these requests are ignored.
     */
    public void onTorchOnRequest()
    {
        if (params.getTorchMode() == 1
                && !isTorchOn() && !torchLocked)
        {
            setTorch(true, false);
        }
    }

    public void onTorchOffRequest()
    {
        if (params.getTorchMode() == 1
                && isTorchOn() && !torchLocked)
        {
            setTorch(false, false);
        }
    }

    /**
     * Forces auto focus and sets a 1500 ms repeat, then posts an immediate pass.
     */
    public void scheduleAutoFocus()
    {
        applyFocusMode(1);
        int focusDelayMS = 1500;
        scheduleFocus(focusDelayMS);
    }

    /**
     * Sets the repeat interval that onAutoFocus uses and posts an immediate focus pass.
     */
    public void scheduleFocus(int delayMS)
    {
        refocusDelay = delayMS;
        if(handler != null)
        {
            handler.post(autoFocusTask);
        }
    }

    /**
     * Reads the flash mode from the camera parameters and treats a missing camera or any exception
     * as off. Each call also records an "FT" or "FF" event.
     */
    public boolean isTorchOn()
    {
        boolean isOn = false;
        try
        {
            CameraInstance c = getCamera();
            if (c != null)
            {
                String mode = c.getFlashMode();
                isOn = mode.equals(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        catch (Exception e)
        {
            isOn = false;
        }
        logTorchState(isOn);
        return isOn;
    }

    private void logTorchState(boolean isOn)
    {
        String torchStateEventCode;
        if (isOn)
        {
            torchStateEventCode = "FT";
        }
        else
        {
            torchStateEventCode = "FF";
        }
        MibiBuilder.getInstance().addEvent(torchStateEventCode);
    }

    /**
     * Stop and release share one path. The broadcast receiver stays registered, so the camera can
     * be started again.
     */
    public void onCameraStop()
    {
        release();
    }

    /**
     * Runs on the CameraInitializer thread. If the camera fails to open, an error is broadcast and
     * the state stays 0.
     */
    public void openCamera()
    {
        try
        {
            cameraHolder.open();

            // We now have a handle to the physical camera object and can retrieve properties of it
            cameraConfig = cameraHolder.getConfig();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_STARTING_CAMERA");
            return;
        }

        // Capabilities must be detected before isFocusUsable and the size checks read them, and
        // either check may switch the controller to photo mode.
        detectFocusModes();

        if (isFocusUsable())
        {
            // Camera has no auto focus, switch to photo mode.
            switchToPhotoMode();
        }
        detectResolutions();
        detectTorch();

        // The state becomes 1 only after detection succeeds, and createPreview requires exactly
        // this state.
        cameraState = 1;

        Utils.broadcastMsgToMiSnap(context, 50000);

        // A stop requested while the camera was opening is applied now, and the flag is cleared so
        // that the next start is not cancelled.
        if (stopRequested.get())
        {
            release();
            stopRequested.set(false);
        }
        else
        {
            startOrientationListener(context);
        }
    }

    /**
     * Creating the preview is allowed only in state 1. While the view is being built the state is
     * 2, it becomes 5 on success and goes back to 1 on failure so that creation can be retried.
     */
    protected void createPreview()
    {
        if (cameraState == 1)
        {
            try
            {
                cameraState = 2;
                preview = new CameraPreview(context, this, params);
                cameraState = 5;

                Utils.broadcastMsgToMiSnap(context, 50001);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                cameraState = 1;
                Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_CREATING_CAMERA_VIEW");
            }
        }
        else
        {
            // Any state other than 1 is reported as an SDK state error.
            Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_SDK_STATE_ERROR");
        }
    }

    public void refreshPreviewSize()
    {
        sendPreviewSize();
    }

    private void sendPreviewSize()
    {
        PreviewSize previewSize = calculatePreviewSize();

        if (previewSize != null)
        {
            EventBus.getDefault().postSticky(new ScaledPreviewSizeStickyEvent(previewSize.getWidth(), previewSize.getHeight()));
            if (preview != null)
            {
                preview.setPreviewSize(previewSize);
            }
        }
    }

    /**
     * Fits the camera preview to the screen. If the two aspect ratios differ by more than the
     * configured tolerance, the preview is scaled to fit inside the screen; otherwise it fills the
     * screen.
     */
    private PreviewSize calculatePreviewSize()
    {
        CameraInstance camera = getCamera();
        if (camera == null)
        {
            return null;
        }

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        int previewX = camera.getPreviewSize().getWidth();
        int previewY = camera.getPreviewSize().getHeight();
        // The preview dimensions are ordered so the short side is the width (portrait). Only a
        // landscape basic orientation swaps them so the long side is the width.
        int previewWidth = (previewX < previewY) ? previewX : previewY;
        int previewHeight = (previewX < previewY) ? previewY : previewX;

        // Example: a portrait screen of 1080x1920 with a 1600x1200 preview gives a width of 1200
        // and a height of 1600. In landscape the long side of the preview becomes the width.
        int deviceOrientation = Utils.getDeviceBasicOrientation(context);
        if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            previewWidth = (previewX > previewY) ? previewX : previewY;
            previewHeight = (previewX > previewY) ? previewY : previewX;
        }

        // Example continued: the screen ratio is 0.5625 and the camera ratio is 0.75, a difference
        // of 0.1875.
        double deviceAspectRatio = (double) screenWidth / (double) screenHeight;
        double cameraAspectRatio = (double) previewWidth / (double) previewHeight;

        PreviewSize previewSize;
        // If 0.1875 exceeds the tolerance, scale = min(1080/1200, 1920/1600) = 0.9, which gives
        // 1080x1440. A 1280x720 preview has the same 0.5625 ratio and takes the full 1080x1920.
        if (Math.abs(cameraAspectRatio - deviceAspectRatio) > cameraConfig.getAspectRatioTolerance())
        {
            double scaleFactor = Math.min((double) screenWidth / (double) previewWidth,
                                            (double) screenHeight / (double) previewHeight);
            previewSize = new PreviewSize((int) (previewWidth * scaleFactor),
                                            (int) (previewHeight * scaleFactor));
        }
        else
        {
            previewSize = new PreviewSize(screenWidth, screenHeight);
        }

        return previewSize;
    }

    /**
     * Stores the first preview size chosen for a camera id and never overwrites it afterwards.
     */
    public void cachePreviewSize(PreviewSize previewSize)
    {
        CameraInfoCacher manager = new CameraInfoCacher(context, cameraConfig.getCameraId());
        if (!manager.isPreviewSizeCalculated())
        {
            manager.setPreviewWidth(previewSize.getWidth());
            manager.setPreviewHeight(previewSize.getHeight());
            manager.setPreviewSizeCalculated(true);
        }
    }

    /**
     * Example: three consecutive well-framed frames that fail MAX_BRIGHTNESS count 1 and 2,
     * returning each time, then reach 3, send 20014 (torch off request) and reset the count.
     * Repeated MIN_BRIGHTNESS failures send 20013 (torch on request) in the same way.
     */
    @Subscribe
    public void onEvent(MiSnapAnalyzerResult result)
    {
        // Count consecutive too bright / too dark frames of a well framed document
        if (result.getCheckPassed(MiSnapAnalyzerResult.FrameChecks.FOUR_CORNER_CONFIDENCE) &&
                result.getCheckPassed(MiSnapAnalyzerResult.FrameChecks.MIN_PADDING) &&
                result.getCheckPassed(MiSnapAnalyzerResult.FrameChecks.HORIZONTAL_MINFILL))
        {
            if (!result.getCheckPassed(MiSnapAnalyzerResult.FrameChecks.MAX_BRIGHTNESS))
            {
                badFrameCount++;
                if (badFrameCount >= 3)
                {
                    Utils.sendMsgToCameraMgr(context, 20014);
                }
                else
                {
                    // Returning here keeps the count instead of resetting it, so the failures can
                    // build up across frames.
                    return;
                }
            } else if (!result.getCheckPassed(MiSnapAnalyzerResult.FrameChecks.MIN_BRIGHTNESS))
            {
                badFrameCount++;
                if (badFrameCount >= 3)
                {
                    Utils.sendMsgToCameraMgr(context, 20013);
                }
                else
                {
                    return;
                }
            }
            // Reached after a request is sent or when both brightness checks pass, so counting
            // starts over.
            badFrameCount = 0;

        }
        else
        {
            // A frame that is not well framed breaks the run of bad frames.
            badFrameCount = 0;
        }
    }

    /**
     * Writes the torch setting only when a camera is available and a torch was detected.
     * Exceptions are printed and otherwise ignored.
     */
    public void applyTorchMode(boolean turnOn, CameraInstance c)
    {
        try
        {
            if (c != null && hasTorch)
            {
                // turn on/off torch
                String flashMode = turnOn? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;

                // Before the torch is switched off, an extra "flash-value" parameter is written: 1
                // for one device model and 2 for every other model.
                if (!turnOn)
                {
                    if (Build.MODEL.contains("Behold II"))
                    {
                        c.setParameter("flash-value", 1);
                    }
                    else
                    {
                        c.setParameter("flash-value", 2);
                    }
                }

                // The flash mode and the extra parameter take effect only when applyParameters
                // pushes them to the camera.
                c.setFlashMode(flashMode);

                cameraHolder.applyParameters(c);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * "GET" reports the current state without changing it. "SET" applies the requested state and
     * locks the torch against brightness-driven changes.
     */
    @Subscribe
    public void onEvent(TorchStateEvent event)
    {
        if (event.function.equals("GET"))
        {
            //  -1 == Torch not supported on this device
            //   0 == Torch is off
            //   1 == Torch is on
            int isOn = 0;
            if (context != null)
            {
                isOn = !hasTorch? -1 : (isTorchOn()? 1 : 0);
            }
            EventBus.getDefault().post(new OnTorchStateEvent(event.function, isOn));
        }
        else if (event.function.equals("SET"))
        {
            setTorch(event.newState, true);
        }
    }

    /**
     * At most one one-shot request is pending at a time. onAutoFocus answers it with
     * OnAutoFocusedOnceEvent.
     */
    @Subscribe
    public void onEvent(AutoFocusOnceEvent event)
    {
        if (!autoFocusOnceRequested)
        {
            autoFocusOnceRequested = true;
            if (handler != null)
            {
                handler.post(autoFocusTask);
            }
        }
    }

    /**
     * Stops orientation-triggered restarts once a frame has been captured.
     */
    @Subscribe
    public void onEvent(OnCapturedFrameEvent event)
    {
        frameCaptured = true;
    }

    /**
     * The override flag locks the torch for later brightness requests, and torchLocked is only
     * cleared again by setTorchMode in mode 1. A result event with 1, 0 or -1 is always posted.
     */
    public void setTorch(boolean turnOn, boolean overrideTorchLockedState)
    {
        if (overrideTorchLockedState)
        {
            torchLocked = true;
        }

        if (hasTorch)
        {
            boolean wasOn = isTorchOn();
            boolean torchStateHasChanged = (wasOn != turnOn);
            if (torchStateHasChanged)
            {
                // Because the state changed, !wasOn equals turnOn. Example: if the torch was off
                // and turnOn is true, applyTorchMode(true) runs. The state is read back afterwards
                // so that the event reports what the camera actually did.
                applyTorchMode(!wasOn, getCamera());

                boolean isOn = isTorchOn();
                logTorchState(isOn);
                EventBus.getDefault().post(new OnTorchStateEvent("SET", isOn ? 1 : 0));
            }
            else
            {
                // Torch already in the state that was requested.
                logTorchState(turnOn);
                EventBus.getDefault().post(new OnTorchStateEvent("SET", turnOn ? 1 : 0));
            }
        }
        else
        {
            // Torch not supported on this device.
            logTorchState(false);
            EventBus.getDefault().post(new OnTorchStateEvent("SET", -1));
        }
    }

    /**
     * A null holder is skipped but still returns true. Failures are rethrown wrapped in Exception.
     */
    public boolean setPreviewDisplay(SurfaceHolder surfaceHolder) throws Exception
    {
        try
        {
            if (surfaceHolder != null)
            {
                cameraHolder.setPreviewDisplay(surfaceHolder);
            }
            return true;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }

    }

    /**
     * Returns false without touching the camera when the mode is already current or when no open
     * camera is available. The cached focusMode changes only when the write happens.
     */
    public boolean setFocusMode(String newFocusMode)
    {
        if(focusMode.equals(newFocusMode))
        {
            return false;
        }

        CameraInstance c = getCamera();
        if (c != null && cameraHolder.isOpen())
        {
            focusMode = newFocusMode;
            c.setFocusMode(newFocusMode);
            cameraHolder.applyParameters(c);

            return true;
        }

        return false;
    }

    /**
     * Sets JPEG for pictures and NV21 for preview frames, with JPEG quality taken from params. It
     * returns true even when no camera is available and rethrows any failure wrapped.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean configureImageFormat() throws Exception
    {
        try
        {
            CameraInstance c = getCamera();
            if (c != null)
            {
                c.setPictureFormat(android.graphics.ImageFormat.JPEG);
                c.setPreviewFormat(android.graphics.ImageFormat.NV21);
                c.setJpegQuality(params.getmImageQuality());

                cameraHolder.applyParameters(c);
            }

            return true;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Mode 2 forces the torch on and mode 0 forces it off, both locked. Mode 1 also starts with
     * the torch on but leaves it unlocked so that brightness requests can toggle it. Other values
     * and torchless cameras are left unchanged.
     */
    public boolean setTorchMode() throws Exception
    {
        try
        {
            if (hasTorch)
            {
                CameraInstance c;

                switch (params.getTorchMode())
                {
                    case 2: // locked on
                        MibiBuilder.getInstance().addEvent("FT");
                        torchLocked = true;
                        c = getCamera();
                        applyTorchMode(true, c);
                        break;
                    case 0: // locked off
                        MibiBuilder.getInstance().addEvent("FF");
                        torchLocked = true;
                        c = getCamera();
                        applyTorchMode(false, c);
                        break;
                    case 1: // auto
                        MibiBuilder.getInstance().addEvent("FO");
                        torchLocked = false;
                        c = getCamera();
                        applyTorchMode(true, c);
                        break;
                }
            }

            return  true;
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Torch support is queried once per camera id and then read from CameraInfoCacher on later
     * opens.
     */
    public void detectTorch()
    {
        if (cameraHolder.isOpen())
        {
            if (context != null)
            {
                CameraInfoCacher manager = new CameraInfoCacher(context, cameraConfig.getCameraId());
                if (manager.isTorchCalculated())
                {
                    hasTorch = manager.hasTorch();
                }
                else
                {
                    hasTorch = caps.supportsTorch(cameraHolder.getCameraInstance());
                    manager.setHasTorch(hasTorch);
                    manager.setTorchCalculated(true);
                }
            }
        }
    }

    /**
     * Checks the configured high and low preview sizes once per camera id and caches the result.
     * If neither size is supported, the controller switches to photo mode.
     */
    public void detectResolutions()
    {
        if (cameraHolder.isOpen())
        {
            if (context != null)
            {
                CameraInfoCacher manager = new CameraInfoCacher(context, cameraConfig.getCameraId());
                if (manager.isResolutionCalculated())
                {
                    highResSupported = manager.isHighResSupported();
                    lowResSupported = manager.isLowResSupported();
                }
                else
                {
                    highResSupported = caps.supportsSize(cameraHolder.getCameraInstance(), cameraConfig.getHighResPreviewSize());
                    lowResSupported = caps.supportsSize(cameraHolder.getCameraInstance(), cameraConfig.getLowResPreviewSize());
                    manager.setHighResSupported(highResSupported);
                    manager.setLowResSupported(lowResSupported);
                    manager.setResolutionCalculated(true);
                }

                if(highResSupported == false && lowResSupported == false)
                {
                    switchToPhotoMode();
                }
            }
        }
    }

    /**
     * Reads five focus-mode flags from the cache, or queries them and stores all five before
     * marking them as calculated, so a partial set is never cached.
     */
    public void detectFocusModes()
    {
        if (cameraHolder.isOpen())
        {
            if (context != null)
            {
                CameraInfoCacher manager = new CameraInfoCacher(context, cameraConfig.getCameraId());
                if (manager.isFocusCalculated())
                {
                    autoFocusSupported = manager.isAutoFocusSupported();
                    videoFocusSupported = manager.isVideoFocusSupported();
                    pictureFocusSupported = manager.isPictureFocusSupported();
                    infinityFocusSupported = manager.isInfinityFocusSupported();
                    fixedFocusSupported = manager.isFixedFocusSupported();
                }
                else
                {
                    CameraCapabilities.FocusModes modes = caps.focusModes(cameraHolder.getCameraInstance(), cameraConfig.getCameraId());
                    autoFocusSupported = modes.isAutoFocus();
                    videoFocusSupported = modes.isContinuousVideo();
                    pictureFocusSupported = modes.isContinuousPicture();
                    infinityFocusSupported = modes.isInfinity();
                    fixedFocusSupported = modes.isFixedFocus();

                    manager.setAutoFocusSupported(autoFocusSupported);
                    manager.setVideoFocusSupported(videoFocusSupported);
                    manager.setPictureFocusSupported(pictureFocusSupported);
                    manager.setInfinityFocusSupported(infinityFocusSupported);
                    manager.setFixedFocusSupported(fixedFocusSupported);
                    manager.setFocusCalculated(true);
                }
            }
        }
    }

    /**
     * Chooses and applies the preview and picture sizes. A fixed-size configuration tries the
     * high-resolution size first (if supported), then the low-resolution one. Otherwise
     * cameraStarter picks the best size for the requested minimum width and height.
     */
    public void takePicture(int minResWidth, int minResHeight) throws Exception
    {
        boolean success;
        try
        {
            CameraInstance c = getCamera();
            if (c != null)
            {
                if (cameraConfig.usesFixedPreviewSizes())
                {
                    if (highResSupported)
                    {
                        success = applySizes(cameraConfig.getHighResPreviewSize());
                    }
                    else
                    {
                        success = false;
                    }

                    // The low-resolution size is tried when high resolution is unsupported or when
                    // no picture size matched it.
                    if (!success)
                    {
                        success = applySizes(cameraConfig.getLowResPreviewSize());
                    }
                } else {

                    PreviewSize bestSelectedSize = cameraStarter.selectSize(minResWidth,
                                                                            minResHeight,
                                                                            params, cameraHolder,
                                                                            c.getSupportedPreviewSizes(),
                                                                            highResSupported, lowResSupported,
                                                                            cameraConfig);


                    success = applySizes(bestSelectedSize);
                }
            }
            else
            {
                // With no camera, both the configuring error here and the not-sufficient error
                // below are broadcast.
                success = false;
                Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_CONFIGURING_CAMERA");
            }
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }

        // On success the scaled preview size is published as a sticky event and passed to the
        // preview.
        if (success)
        {
            sendPreviewSize();
        }
        else
        {
            Utils.broadcastMsgToMiSnap(context, 50011, "RESULT_ERROR_CAMERA_NOT_SUFFICIENT");
        }
    }

    /**
     * Sets the preview size (or switches to photo mode when none was chosen), then picks a picture
     * size within the maximum image dimension and aspect tolerance. It returns false only when no
     * camera is available or no picture size fits.
     */
    private boolean applySizes(PreviewSize selected)
    {
        CameraInstance camera = getCamera();
        if (camera == null)
        {
            return false;
        }

        if (selected != null)
        {
            camera.setPreviewSize(selected.getWidth(), selected.getHeight());

            cachePreviewSize(selected);
        }
        else
        {
            switchToPhotoMode();
        }

        PreviewSize selectedPicture = cameraStarter.selectPictureSize(camera.getSupportedPictureSizes(),
                                                                        selected,
                                                                        params.getImageDimensionMax(),
                                                                        cameraConfig.getAspectRatioTolerance());
        if (selectedPicture == null)
        {
            return false;
        }

        camera.setPictureSize(selectedPicture.getWidth(), selectedPicture.getHeight());
        // The chosen picture size is written to preferences as well as to the camera parameters.
        Utils.savePictureSizeInPrefFile(context, selectedPicture.getWidth(), selectedPicture.getHeight());
        cameraHolder.applyParameters(camera);

        return true;
    }

    /**
     * Restarts the camera configuration when the id that cameraStarter resolves no longer matches
     * the open camera instance. Without an instance it does nothing.
     */
    void reconfigureIfChanged()
    {
        CameraInstance currentCamera = cameraHolder.getCameraInstance();
        if (currentCamera == null)
        {
            return;
        }

        if (cameraStarter.resolveCameraId(context, cameraHolder.getCameraId()) != currentCamera.getCameraId())
        {
            cameraStarter.start(context, cameraHolder, cameraHolder.getCameraId());
        }
    }

    /**
     * The instance is fetched on first use while the camera is open and cached in the field after
     * that. An exception clears the cache and returns null.
     */
    public CameraInstance getCamera()
    {
        try
        {
            if(camera == null)
            {
                if(cameraHolder.isOpen())
                {
                    camera = cameraHolder.getCameraInstance();
                }
            }

        }
        catch (Exception e)
        {
            camera = null;
            return null;
        }

        return camera;
    }

    /**
     * The preview is returned as its SurfaceView type. It is null before createPreview and after
     * release.
     */
    public SurfaceView getSurfaceView()
    {
        return preview;
    }

    public CameraPreview getPreviewView()
    {
        return preview;
    }

    public boolean isFocusing()
    {
        return focusing;
    }

    public boolean isCaptureRequested()
    {
        return captureRequested;
    }

    /**
     * Method is thread safe
     */
    public void requestRestart()
    {
        // Only raises the flag. openCamera checks it when it finishes and then releases the
        // camera.
        stopRequested.set(true);
    }

    /**
     * Unregisters the broadcast receiver before releasing, so no queued life-cycle message can
     * reopen the camera afterwards.
     */
    public void cleanup()
    {
        if (messageReceiver != null && receiverRegistered.get())
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
            receiverRegistered.set(false);
        }
        release();
    }

    /**
     * Sets up the focus schedule for the focus mode in params. Mode 1 refocuses every 1500 ms,
     * mode 3 refocuses once after the configured delay, and mode 4 refocuses every 4000 ms without
     * first forcing auto. Other modes and cameras without autofocus get no schedule.
     */
    public void triggerFocusByMode()
    {
        if (autoFocusSupported && preview != null && handler != null)
        {
            if (params.getmFocusMode() == 1)
            {
                scheduleAutoFocus();
            }
            else if (params.getmFocusMode() == 3)
            {
                // Only the latest forced-focus retry stays queued.
                handler.removeCallbacks(focusRetryTask);
                handler.postDelayed(focusRetryTask, params.getmMiSnapForcedFocusDelay());
            }
            else if (params.getmFocusMode() == 4)
            {
                // autoFocusTask forces auto mode on every pass, so each 4000 ms cycle still
                // focuses in auto mode.
                int focusDelay = 4000;
                scheduleFocus(focusDelay);
            }
        }
    }
}
