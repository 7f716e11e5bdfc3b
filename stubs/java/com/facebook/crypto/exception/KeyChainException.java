// Stand-in for Facebook Conceal's KeyChainException.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
