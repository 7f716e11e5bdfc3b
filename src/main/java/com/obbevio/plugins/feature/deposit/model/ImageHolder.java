/*
 * Keeps the captured cheque images as process-wide state: one lazily created instance holds the
 * raw bytes and a Base64 thumbnail for each side. The capture activity writes a side's bytes when
 * a shot succeeds and its thumbnail after scaling, and clear drops all four at once. The setters
 * and clear lock on the instance, while the getters return the stored references directly.
 */
package com.obbevio.plugins.feature.deposit.model;

import com.obbevio.plugins.urlutil.Logger;

/**
 * <p>
 * Holder class for storing the images captured by the MiSnap library.
 * </p>
 */

public class ImageHolder {
    private static ImageHolder instance;
    private byte[] frontImageData;
    private byte[] backImageData;
    private String frontThumbnail;
    private String backThumbnail;

    /**
     * The instance is created on the first call, and later calls return the same one.
     */
    public static ImageHolder getInstance() {
        if (instance == null) {
            instance = new ImageHolder();
        }
        return instance;
    }

    private ImageHolder() {

    }

    public synchronized void setFrontThumbnail(String frontThumbnail) {
        this.frontThumbnail = frontThumbnail;
    }

    public synchronized void setFrontImageData(byte[] frontImageData) {
        this.frontImageData = frontImageData;
        // Null is accepted, which is how clear empties a side, and only non-null data has its size
        // logged.
        if (null != frontImageData) {
            Logger.logDebugTagged(this.getClass().getSimpleName(), "frontImageData size: " + frontImageData.length);
        }
    }

    public synchronized void setBackThumbnail(String backThumbnail) {
        this.backThumbnail = backThumbnail;
    }

    public synchronized void setBackImageData(byte[] backImageData) {
        this.backImageData = backImageData;
        if (null != backImageData) {
            Logger.logDebugTagged(this.getClass().getSimpleName(), "backImageData size: " + backImageData.length);
        }
    }

    public byte[] getFrontImageData() {
        return frontImageData;
    }

    public String getFrontThumbnail() {
        return frontThumbnail;
    }

    public byte[] getBackImageData() {
        return backImageData;
    }

    public String getBackThumbnail() {
        return backThumbnail;
    }

    /**
     * Runs all four setters while holding the lock, so no other setter can interleave with the
     * reset.
     */
    public synchronized void clear() {
        setBackImageData(null);
        setBackThumbnail(null);
        setFrontImageData(null);
        setFrontThumbnail(null);
        Logger.logDebugTagged(this.getClass().getSimpleName(), "Imageholder image clean up is done.");
    }
}
