/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * a message digest, "MD5" among them, through java.security.MessageDigest.
 */
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JSAFE_MessageDigest {
	private final MessageDigest digest;
	private boolean initialized;

	private JSAFE_MessageDigest(MessageDigest digest) {
		this.digest = digest;
	}

	public static JSAFE_MessageDigest getInstance(String algorithm, String device)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		StandInCipher.checkDevice(device);
		try {
			return new JSAFE_MessageDigest(MessageDigest.getInstance(algorithm));
		} catch (NoSuchAlgorithmException e) {
			throw new JSAFE_UnimplementedException(e.getMessage());
		}
	}

	public void digestInit() {
		digest.reset();
		initialized = true;
	}

	public void digestUpdate(byte[] data, int offset, int length) throws JSAFE_InvalidUseException {
		if (!initialized)
			throw new JSAFE_InvalidUseException("digestInit must come before digestUpdate");
		digest.update(data, offset, length);
	}

	public byte[] digestFinal() throws JSAFE_InvalidUseException {
		if (!initialized)
			throw new JSAFE_InvalidUseException("digestInit must come before digestFinal");
		initialized = false;
		return digest.digest();
	}
}
