/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * an RSA private key, read from and written to its PKCS#8 encoding.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

public class JSAFE_PrivateKey {
	final RSAPrivateCrtKey key;

	JSAFE_PrivateKey(RSAPrivateCrtKey key) {
		this.key = key;
	}

	public static JSAFE_PrivateKey getInstance(byte[] data, int offset, String device)
			throws JSAFE_UnimplementedException {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Arrays.copyOfRange(data, offset, data.length));
			return new JSAFE_PrivateKey((RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec));
		} catch (GeneralSecurityException e) {
			throw new JSAFE_UnimplementedException("Not a PKCS#8 RSA private key: " + e.getMessage());
		} catch (ClassCastException e) {
			throw new JSAFE_UnimplementedException("Not an RSA private key with CRT values");
		}
	}

	/**
	 * Index 0 modulus, 1 public exponent, 2 private exponent, 3 and 4 primes, 5 and 6 prime
	 * exponents, 7 CRT coefficient.
	 */
	public byte[][] getKeyData() {
		return new byte[][] { key.getModulus().toByteArray(), key.getPublicExponent().toByteArray(),
				key.getPrivateExponent().toByteArray(), key.getPrimeP().toByteArray(),
				key.getPrimeQ().toByteArray(), key.getPrimeExponentP().toByteArray(),
				key.getPrimeExponentQ().toByteArray(), key.getCrtCoefficient().toByteArray() };
	}

	/** "RSAPrivateKeyBER": index 0 the PKCS#8 encoding. */
	public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
		if (!format.equals("RSAPrivateKeyBER"))
			throw new JSAFE_UnimplementedException("Unknown key format " + format);
		return new byte[][] { key.getEncoded() };
	}
}
