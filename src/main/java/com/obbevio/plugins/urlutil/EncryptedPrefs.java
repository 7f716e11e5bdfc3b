/*
 * Reads and writes strings in an EncryptedSharedPreferences file whose keys are encrypted with
 * AES-256-SIV and whose values with AES-256-GCM, under a master key kept in the Android Keystore.
 * Each getString or putString call reopens the store through getEncryptedPrefs, creating the
 * master key on first use. Any key or crypto failure reaches the caller as IOException or
 * GeneralSecurityException.
 */
package com.obbevio.plugins.urlutil;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptedPrefs {

    private static String encryptedPrefsName = "com.obbevio.mobileapp.encryptedprefs";


    private static SharedPreferences getEncryptedPrefs(Context context) throws IOException, GeneralSecurityException {
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(encryptedPrefsName, masterKeyAlias, context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public static String getString(Context context, String key, String defValue) throws IOException, GeneralSecurityException {

        return getEncryptedPrefs(context).getString(key, defValue);
    }



    public static void putString(Context context, String key, String value) throws IOException, GeneralSecurityException {

        getEncryptedPrefs(context).edit().putString(key, value).commit();
    }

}
