package app.crypto;

import android.util.Log;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;

import app.log.LogBuilder;

public class KeyStoreCryptoFactory {

    static final String KEY_ALIAS = "smartphonebook";

    /**
     * Returns null when the key store could not be opened or holds no key of the app, so that
     * there is nothing to decrypt with.
     */
    public static KeyStoreCrypto create(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }
        try {
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (key instanceof PrivateKey) {
                return new KeyStoreCrypto((PrivateKey) key);
            }
        } catch (Exception e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("KeyStore Exception", e).log();
        }
        return null;
    }
}
