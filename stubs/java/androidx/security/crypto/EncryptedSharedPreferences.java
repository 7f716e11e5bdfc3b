// Stand-in for androidx.security.crypto's EncryptedSharedPreferences (the real one needs the device
// keystore and Tink). String values are stored AES-GCM encrypted, Base64, in the named preferences
// file; the key is random, kept in a preferences file of its own under the master key alias.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedSharedPreferences implements SharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private final SharedPreferences store;
    private final byte[] key;

    private EncryptedSharedPreferences(SharedPreferences store, byte[] key) {
        this.store = store;
        this.key = key;
    }

    /**
     * Both schemes are ignored here. Entry names are stored in plain text, where the library
     * encrypts them with AES-SIV. The value key sits in Base64 in an ordinary preferences file
     * named by the alias, where the library wraps its keyset with an Android Keystore key.
     */
    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme) throws GeneralSecurityException {
        SharedPreferences keys = context.getSharedPreferences(masterKeyAlias, Context.MODE_PRIVATE);
        String stored = keys.getString(fileName, null);
        byte[] key;
        if (stored == null) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            keys.edit().putString(fileName, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), key);
    }

    private String encrypt(String name, String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt value", e);
        }
    }

    private String decrypt(String name, String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not decrypt value", e);
        }
    }

    @Override
    public String getString(String name, String defValue) {
        String stored = store.getString(name, null);
        return stored == null ? defValue : decrypt(name, stored);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, String> out = new HashMap<>();
        for (String name : store.getAll().keySet()) {
            out.put(name, getString(name, null));
        }
        return out;
    }

    /**
     * Only strings are kept in this stub. Every other getter and putter throws
     * UnsupportedOperationException, where the library also stores ints, longs, floats, booleans
     * and string sets.
     */
    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        throw new UnsupportedOperationException("The stand-in keeps strings only");
    }

    @Override
    public int getInt(String name, int defValue) {
        throw new UnsupportedOperationException("The stand-in keeps strings only");
    }

    @Override
    public long getLong(String name, long defValue) {
        throw new UnsupportedOperationException("The stand-in keeps strings only");
    }

    @Override
    public float getFloat(String name, float defValue) {
        throw new UnsupportedOperationException("The stand-in keeps strings only");
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        throw new UnsupportedOperationException("The stand-in keeps strings only");
    }

    @Override
    public boolean contains(String name) {
        return store.contains(name);
    }

    @Override
    public Editor edit() {
        final Editor editor = store.edit();
        return new Editor() {
            @Override
            public Editor putString(String name, String value) {
                if (value == null) {
                    editor.remove(name);
                } else {
                    editor.putString(name, encrypt(name, value));
                }
                return this;
            }

            @Override
            public Editor putStringSet(String name, Set<String> values) {
                throw new UnsupportedOperationException("The stand-in keeps strings only");
            }

            @Override
            public Editor putInt(String name, int value) {
                throw new UnsupportedOperationException("The stand-in keeps strings only");
            }

            @Override
            public Editor putLong(String name, long value) {
                throw new UnsupportedOperationException("The stand-in keeps strings only");
            }

            @Override
            public Editor putFloat(String name, float value) {
                throw new UnsupportedOperationException("The stand-in keeps strings only");
            }

            @Override
            public Editor putBoolean(String name, boolean value) {
                throw new UnsupportedOperationException("The stand-in keeps strings only");
            }

            @Override
            public Editor remove(String name) {
                editor.remove(name);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
