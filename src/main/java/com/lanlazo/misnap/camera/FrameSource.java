/*
 * Keeps its state in protected fields that advanceFrame reads on each call. frameFile, imageFormat
 * and frameListener are not set by anything here, so they must be set before advanceFrame produces
 * frames.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanlazo.imaging.ImageConverter;
import com.lanlazo.imaging.ImageLoader;
import com.lanlazo.imaging.ImageUtils;

/**
 * A source of frames from files instead of a camera: each step loads frameFile (a YUV or JPEG
 * asset) and hands it to the frame listener.
 */
public class FrameSource {
    protected final Context context;
    protected boolean running;
    protected PreviewFrameListener frameListener;
    protected SurfaceHolder surfaceHolder;
    protected byte[] frameData;
    protected Bitmap frameBitmap;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected int imageFormat;
    protected String frameFile;

    public FrameSource(Context context, String assetFolder, int width, int height, boolean flipImage, int rotationInDegrees) {
        this.context = context;
    }

    public void startReplay() {
        running = true;
    }

    /**
     * Returns false and changes nothing when frameFile is null or the asset cannot be read.
     * Otherwise frameData is replaced (and frameBitmap too, for formats other than 101), and true
     * is returned even when no listener receives the frame.
     */
    protected boolean advanceFrame() {
        if (frameFile == null) {
            return false;
        }
        byte[] bytes = ImageLoader.readAsset(context, frameFile);
        if (bytes == null) {
            return false;
        }
        if (imageFormat == 101) {
            frameData = bytes;
        } else {
            frameBitmap = ImageUtils.decodeBytes(bytes);
            frameData = ImageConverter.bitmapToYuv(frameBitmap);
        }
        if (frameListener != null) {
            frameListener.onPreviewFrame(frameData);
        }
        return true;
    }
}
