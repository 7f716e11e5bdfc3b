/*
 * Lists the states a capture can end in, each tied to a fixed integer code.
 */
package com.obbevio.plugins.feature.deposit.model;

public enum CaptureStatus {

    NotStarted(0),
    Success(1),
    Fail(2),
    NoSuccessReply(3),
    Unauthorized(4);

    private int code;

    CaptureStatus(int code) {
        this.code = code;
    }
}
