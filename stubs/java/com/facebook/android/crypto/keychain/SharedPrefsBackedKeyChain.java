// Stand-in for Facebook Conceal's SharedPrefsBackedKeyChain: a random key kept in SharedPreferences,
// made on first use.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain implements KeyChain {
    static final String PREFS = "crypto";
    static final String CIPHER_KEY = "cipher_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public synchronized byte[] getCipherKey() {
        String stored = prefs.getString(CIPHER_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.DEFAULT);
        }
        byte[] key = new byte[config.keyLength];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.DEFAULT)).commit();
        return key;
    }

    @Override
    public synchronized void destroyKeys() {
        prefs.edit().remove(CIPHER_KEY).commit();
    }
}
