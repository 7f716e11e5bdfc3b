/*
 * Replays stored frames from an asset folder in place of a live camera, building on FrameSource.
 * startReplay schedules a task that repeats itself: it hands the current frame data to the frame
 * listener, draws the current bitmap to the surface, then calls advanceFrame. advanceFrame looks
 * up the next numbered file in the folder and posts a ShutdownEvent once none is found.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Canvas;

import com.lanlazo.misnap.events.ShutdownEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Supplies stored frames from the app assets folder. Expects files named frame_### ending
 * in yuv or jpg, with ### zero-filled up to 3 places (001-999).
 */
public class ReplayCamera extends FrameSource {
    protected String assetFolder;
    protected int frameCount;
    protected int frameIndex;

    public ReplayCamera(Context context,
                        String assetFolder,
                        int width,
                        int height,
                        boolean flipImage,
                        int rotationInDegrees) {
        super(context, assetFolder, width, height, flipImage, rotationInDegrees);
        this.assetFolder = assetFolder;
        frameIndex = 1;
    }

    /**
     * Formats the index as three digits, so 7 looks for names starting with frame_007, and returns
     * the first asset with that prefix and the expected ending. It returns null on no match or on
     * an IOException. frameCount is set to the number of entries in the folder, whatever their
     * names.
     */
    private String findFrameFile(int findIndex, String expectedTail) {
        String frameFile = null;
        String frameNumber = String.format("%03d",findIndex);

        try {
            String[] files = context.getAssets().list(assetFolder);
            frameCount = files.length;
            for (String file : files) {
                if (file.startsWith("frame_"+frameNumber) && file.endsWith(expectedTail)) {
                    frameFile = assetFolder + "/" + file;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return frameFile;
    }

    @Override
    public void startReplay() {
        if (!running) {
            return;
        }

        if (frameListener == null) {
            return;
        }

        // Spreads the folder over about ten seconds: 20 entries give 10000 / 20 = 500 ms per
        // frame. While no lookup has set frameCount yet, 500 ms is used.
        final int FRAME_DURATION_MS = frameCount > 0 ? 1000 * 10 / frameCount : 500;

        Runnable task = new Runnable() {
            public void run() {
                // The task reposts itself only while both the listener and the surface holder are
                // set, so clearing either one ends the loop.
                if (frameListener != null && surfaceHolder != null) {
                    frameListener.onPreviewFrame(frameData);
                    Canvas canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(frameBitmap, 0, 0, null);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    advanceFrame();
                    handler.postDelayed(this, FRAME_DURATION_MS);
                }
            }
        };

        handler.postDelayed(task, FRAME_DURATION_MS);
    }

    @Override
    protected boolean advanceFrame() {
        // Format code 101 selects .yuv files and any other code selects .jpg. frameIndex starts at
        // 1 and moves on with every call, even when no file matched.
        String frameType = imageFormat == 101 ? "yuv" : "jpg";
        frameFile = findFrameFile(frameIndex++, frameType);
        if (frameFile == null) {
            ShutdownEvent msgEvent = new ShutdownEvent(5, "RESULT_ERROR_REPLAY_FINISHED");
            EventBus.getDefault().post(msgEvent);
        }
        return super.advanceFrame();
    }
}
