/*
 * Checked exception whose message explains why a report could not be built.
 */
package com.lanlazo.misnap.mibi;

public class MibiException extends Exception {
    public MibiException(String reason) {
        super(reason);
    }
}
