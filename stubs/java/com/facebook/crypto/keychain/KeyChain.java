// Stand-in for Facebook Conceal's KeyChain.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Lacks getMacKey and getNewIV, which the library's interface also declares.
 */
public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    void destroyKeys();
}
