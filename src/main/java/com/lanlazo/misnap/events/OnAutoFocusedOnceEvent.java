/*
 * Carries one boolean outcome, fixed at construction.
 */
package com.lanlazo.misnap.events;

public class OnAutoFocusedOnceEvent {
    public final boolean focused;

    public OnAutoFocusedOnceEvent(boolean focused) {
        this.focused = focused;
    }
}
