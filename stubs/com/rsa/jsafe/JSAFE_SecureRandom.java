/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * the "MD5Random" generator is the JDK's own SecureRandom.
 */
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom {

	private JSAFE_SecureRandom() {
	}

	public static JSAFE_SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
		if (!algorithm.equals("MD5Random") || !"Java".equals(device))
			throw new NoSuchAlgorithmException(algorithm + " on " + device);
		return new JSAFE_SecureRandom();
	}
}
