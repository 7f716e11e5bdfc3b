// Stand-in for Facebook Conceal's Crypto, done in Java instead of the device-only native library.
// Cipher text layout (this stand-in's own): version byte 1, key-length byte, 12-byte IV, then
// AES-GCM cipher text with its 16-byte tag; the two header bytes and the entity are the AAD.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private final KeyChain keyChain;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    public InputStream getCipherInputStream(InputStream cipherStream, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        DataInputStream in = new DataInputStream(cipherStream);
        byte version = in.readByte();
        byte keyLength = in.readByte();
        if (version != 1 || keyLength != config.keyLength) {
            throw new IOException("Unexpected cipher text header");
        }
        byte[] iv = new byte[12];
        in.readFully(iv);
        // Reads the whole cipher text into memory and checks the tag before returning, so a bad
        // tag fails here. The library's stream decrypts as it is read and checks the tag at the
        // end.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            rest.write(buffer, 0, n);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(new byte[] {version, keyLength});
            cipher.updateAAD(entity.getBytes());
            return new ByteArrayInputStream(cipher.doFinal(rest.toByteArray()));
        } catch (javax.crypto.AEADBadTagException e) {
            throw new IOException("Cipher text does not match its entity or key", e);
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
