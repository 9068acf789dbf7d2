/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * the raw bytes of a symmetric key, handed out blank by JSAFE_SymmetricCipher.getBlankKey.
 */
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey {
	byte[] data;

	JSAFE_SecretKey() {
	}

	public void setSecretKeyData(byte[] keyData, int offset, int length) {
		data = Arrays.copyOfRange(keyData, offset, offset + length);
	}
}
