/*
 * Lazily builds one process-wide Conceal Crypto object, backed by a 256-bit key kept in
 * SharedPreferences. It uses that object to decrypt Base64 payloads into UTF-8 strings.
 * getInstance must be called first with a Context. decrypt Base64-decodes the message, wraps it in
 * a cipher stream bound to the entity id, reads the stream fully and decodes the plaintext bytes.
 * clearKeys asks the keychain to destroy its stored keys.
 */
package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoManager {

    /**
     * CryptoManager Singleton
     */
    private static CryptoManager instance = null;
    /**
     * KeyChain Object
     */
    private KeyChain keyChain = null;

    /**
     * Crypto Object
     */
    private Crypto crypto = null;

    /**
     * Constructor
     */
    private CryptoManager(Context context) {
        keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

    }

    /**
     * Get the instance of CryptoManager
     *
     * @return - CryptoManager
     */
    public static CryptoManager getInstance(Context context) {
        // Only the first caller's context reaches the keychain; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new CryptoManager(context);
        }
        return instance;
    }


    /**
     * Decrypt the Base64 encoded string
     *
     * @param id entity name used for decryption
     * @param msg Base64 encoded encrypted content
     * @return the decrypted UTF-8 string
     */
    public String decrypt(String id, String msg) throws CryptoInitializationException, KeyChainException, IOException {

        InputStream is = null;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        String content = null;
        try {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // among the declared exceptions.
            bis = new ByteArrayInputStream(Base64.decode(msg, Base64.DEFAULT));
            is = crypto.getCipherInputStream(bis, Entity.create(id));


            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reads 1024 bytes at a time until the cipher stream returns -1, collecting the whole
            // plaintext in memory.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            content = new String(bos.toByteArray(), "UTF-8");
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // others. Close errors are logged, not thrown, so an exception from the body still
            // propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logErrorMessage("Error when closing InputStream: " + e.getLocalizedMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Logger.logErrorMessage("Error when closing ByteArrayInputStream: " + e.getLocalizedMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Logger.logErrorMessage("Error when closing ByteArrayOutputStream: " + e.getLocalizedMessage());
                }
            }
        }
        // Reached only after a full read, so content is never null here.
        return content;
    }

    /**
     * clear keys
     */
    public void clearKeys() {
        // The constructor always sets keyChain, so this only guards the field's default.
        if (keyChain != null) {
            keyChain.destroyKeys();
        }
    }
}
