/*
 * Carries an int code and a text reason, both final.
 */
package com.lanlazo.misnap.events;

public class ShutdownEvent {
    public final int code;
    public final String reason;

    public ShutdownEvent(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
