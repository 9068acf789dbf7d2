/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * an RSA public key, read from and written to its X.509 encoding.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class JSAFE_PublicKey {
	final RSAPublicKey key;

	JSAFE_PublicKey(RSAPublicKey key) {
		this.key = key;
	}

	public static JSAFE_PublicKey getInstance(byte[] data, int offset, String device)
			throws JSAFE_UnimplementedException {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Arrays.copyOfRange(data, offset, data.length));
			return new JSAFE_PublicKey((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec));
		} catch (GeneralSecurityException e) {
			throw new JSAFE_UnimplementedException("Not an X.509 RSA public key: " + e.getMessage());
		}
	}

	/** Index 0 the modulus, 1 the public exponent. */
	public byte[][] getKeyData() {
		return new byte[][] { key.getModulus().toByteArray(), key.getPublicExponent().toByteArray() };
	}

	/** "RSAPublicKeyBER": index 0 the X.509 encoding. */
	public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
		if (!format.equals("RSAPublicKeyBER"))
			throw new JSAFE_UnimplementedException("Unknown key format " + format);
		return new byte[][] { key.getEncoded() };
	}
}
