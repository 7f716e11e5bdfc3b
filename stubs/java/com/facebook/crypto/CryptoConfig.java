// Stand-in for Facebook Conceal's CryptoConfig (the native library is device-only).
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_256(32);

    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
