/*
 * Starts an Android KeyGenParameterSpec builder for a keystore alias and purpose bit flags.
 */
package security.keygen;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecs {
	public static KeyGenParameterSpec.Builder newBuilder(String keyStoreAlias, int purposes) {
		return new KeyGenParameterSpec.Builder(keyStoreAlias, purposes);
	}
}
