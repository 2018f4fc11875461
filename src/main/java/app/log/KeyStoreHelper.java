/*
 * Decrypts a string with a crypto helper built over the Android keystore and returns the empty
 * string whenever no plaintext comes back.
 */
package app.log;

import android.util.Log;

import java.security.KeyStore;

import app.crypto.KeyStoreCrypto;
import app.crypto.KeyStoreCryptoFactory;

public abstract  class KeyStoreHelper {

	/**
	 * AndroidKeyStoreを用いて文字列を復号して取り出します。
	 * 
	 * @param encrypted 暗号化された文字列
	 * @return 復号した文字列。取得できない場合は空文字
	 */
	static public String getSecureValue(final String encrypted) {
		String dec = null;
		KeyStoreCrypto crypto = getKeyStoreCrypto();
		if (crypto != null) {
			dec = crypto.decrypt(encrypted);
		}

		return StringUtils.emptyIfNull(dec);
	}	
	
	static private KeyStore openKeyStore() {
		KeyStore k = null;
		try {
			k = KeyStore.getInstance("AndroidKeyStore");
			// Loading with a null parameter initialises the platform keystore; if only this step
			// fails, the unloaded instance is still returned.
			k.load(null);
		} catch (Exception e) {
			LogBuilder.error().withPriority(Log.VERBOSE)
			.withException("KeyStore Exception", e).log();
		}
		return k;
	}
	
	static private KeyStoreCrypto getKeyStoreCrypto() {
		KeyStore ks = openKeyStore();
		
		KeyStoreCrypto c = KeyStoreCryptoFactory.create(ks);
		return c;
	}	

}
