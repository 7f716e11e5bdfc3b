/*
 * Carries no data; posting it is the whole signal.
 */
package com.lanlazo.misnap.events;

public class OnCapturedFrameEvent {
}
