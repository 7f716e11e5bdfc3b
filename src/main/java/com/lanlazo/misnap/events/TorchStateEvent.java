/*
 * The fields are public and not final, so senders fill them in after construction; newState starts
 * false.
 */
package com.lanlazo.misnap.events;

/**
 * Asks the camera for its torch state ("GET") or to switch it ("SET" with newState).
 */
public class TorchStateEvent {
    public String function;
    public boolean newState;
}
