/*
 * Names the two cheque sides and maps each one to the integer passed between activities as the
 * image side extra.
 */
package com.obbevio.plugins.feature.deposit.model;

public enum ChequeImageCaptureSide {
    ChequeImageCaptureSideFront(0),
    ChequeImageCaptureSideBack(1);

    private final int value;

    ChequeImageCaptureSide(int value) {
        this.value = value;
    }

    /**
     * Searches the sides in order: 0 gives front, 1 gives back, and any other value throws
     * IllegalArgumentException carrying that value.
     */
    public static ChequeImageCaptureSide fromValue(int value) {
        for (ChequeImageCaptureSide testValue : ChequeImageCaptureSide.values()) {
            if (testValue.value == value) {
                return testValue;
            }
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    public int getValue() {
        return value;
    }
}
