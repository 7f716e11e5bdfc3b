/*
 * Carries a function name and an int torch state, both final.
 */
package com.lanlazo.misnap.events;

public class OnTorchStateEvent {
    public final String function;
    public final int state;

    public OnTorchStateEvent(String function, int state) {
        this.function = function;
        this.state = state;
    }
}
