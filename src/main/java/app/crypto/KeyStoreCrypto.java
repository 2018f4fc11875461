package app.crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import app.log.LogBuilder;

/**
 * Decrypts values that were stored encrypted with the app's RSA key pair of the key store.
 */
public class KeyStoreCrypto {

    private final PrivateKey key;

    KeyStoreCrypto(PrivateKey key) {
        this.key = key;
    }

    /**
     * @param encrypted Base64 of the RSA cipher text
     * @return the plain text, or null when it cannot be decrypted
     */
    public String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("Decrypt Exception", e).log();
            return null;
        }
    }
}
