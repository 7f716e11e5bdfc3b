// Stand-in for androidx.security.crypto's MasterKeys (the real one keeps the key in the device's
// Android Keystore): names the master key the EncryptedSharedPreferences stand-in keeps.
package androidx.security.crypto;

public final class MasterKeys {
    public static final String AES256_GCM_SPEC = "AES256_GCM";
    static final String MASTER_KEY_ALIAS = "_androidx_security_master_key_";

    /**
     * Ignores keySpec and creates no key, where the library generates an Android Keystore key for
     * the spec.
     */
    public static String getOrCreate(String keySpec) {
        return MASTER_KEY_ALIAS;
    }
}
