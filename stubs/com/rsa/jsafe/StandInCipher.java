/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * the part that JSAFE_SymmetricCipher and JSAFE_AsymmetricCipher share, over a javax.crypto.Cipher.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

abstract class StandInCipher {
	final Cipher cipher;
	private int mode = -1;

	StandInCipher(String jdkTransformation) throws JSAFE_UnimplementedException {
		try {
			cipher = Cipher.getInstance(jdkTransformation);
		} catch (GeneralSecurityException e) {
			throw new JSAFE_UnimplementedException(e.getMessage());
		}
	}

	static void checkDevice(String device) throws JSAFE_InvalidParameterException {
		if (!"Java".equals(device))
			throw new JSAFE_InvalidParameterException("Unknown device " + device);
	}

	void started(int mode) {
		this.mode = mode;
	}

	private void check(int wanted) throws JSAFE_InvalidUseException {
		if (mode != wanted)
			throw new JSAFE_InvalidUseException(mode == -1 ? "Cipher is not initialized"
					: "Cipher was initialized for the other direction");
	}

	int update(int wanted, byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException {
		check(wanted);
		try {
			return cipher.update(input, offset, length, output, outputOffset);
		} catch (ShortBufferException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	byte[] update(int wanted, byte[] input, int offset, int length) throws JSAFE_InvalidUseException {
		check(wanted);
		byte[] result = cipher.update(input, offset, length);
		return result == null ? new byte[0] : result;
	}

	int doFinal(int wanted, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		check(wanted);
		try {
			return cipher.doFinal(output, outputOffset);
		} catch (ShortBufferException e) {
			throw new JSAFE_InputException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new JSAFE_InputException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new JSAFE_PaddingException(e.getMessage());
		}
	}

	byte[] doFinal(int wanted) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		check(wanted);
		try {
			return cipher.doFinal();
		} catch (IllegalBlockSizeException e) {
			throw new JSAFE_InputException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new JSAFE_PaddingException(e.getMessage());
		}
	}

	public int getOutputBufferSize(int inputLength) {
		return cipher.getOutputSize(inputLength);
	}
}
