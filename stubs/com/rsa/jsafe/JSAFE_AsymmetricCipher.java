/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * "RSA/PKCS1Block02Pad", RSA with PKCS#1 v1.5 type-2 padding, done by javax.crypto.
 */
package com.rsa.jsafe;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public class JSAFE_AsymmetricCipher extends StandInCipher {

	private JSAFE_AsymmetricCipher(String jdkTransformation) throws JSAFE_UnimplementedException {
		super(jdkTransformation);
	}

	public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		checkDevice(device);
		// Every other transformation throws in this stub, while the JSAFE library itself offers
		// more asymmetric transformations than this one.
		if (!transformation.equals("RSA/PKCS1Block02Pad"))
			throw new JSAFE_UnimplementedException("Unknown transformation " + transformation);
		return new JSAFE_AsymmetricCipher("RSA/ECB/PKCS1Padding");
	}

	public void encryptInit(JSAFE_PublicKey key, SecureRandom random)
			throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key.key, random);
		} catch (InvalidKeyException e) {
			throw new JSAFE_InvalidKeyException(e.getMessage());
		}
		started(Cipher.ENCRYPT_MODE);
	}

	public void decryptInit(JSAFE_PrivateKey key) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
		try {
			cipher.init(Cipher.DECRYPT_MODE, key.key);
		} catch (InvalidKeyException e) {
			throw new JSAFE_InvalidKeyException(e.getMessage());
		}
		started(Cipher.DECRYPT_MODE);
	}

	public int encryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException {
		return update(Cipher.ENCRYPT_MODE, input, offset, length, output, outputOffset);
	}

	public int decryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException {
		return update(Cipher.DECRYPT_MODE, input, offset, length, output, outputOffset);
	}

	public byte[] encryptUpdate(byte[] input, int offset, int length)
			throws JSAFE_InvalidUseException, JSAFE_InputException {
		return update(Cipher.ENCRYPT_MODE, input, offset, length);
	}

	public byte[] decryptUpdate(byte[] input, int offset, int length)
			throws JSAFE_InvalidUseException, JSAFE_InputException {
		return update(Cipher.DECRYPT_MODE, input, offset, length);
	}

	public int encryptFinal(byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.ENCRYPT_MODE, output, outputOffset);
	}

	public int decryptFinal(byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.DECRYPT_MODE, output, outputOffset);
	}

	public byte[] encryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.ENCRYPT_MODE);
	}

	public byte[] decryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.DECRYPT_MODE);
	}

	/** The size of one RSA block, which is the modulus size in bytes. */
	public int getOutputBlockSize() {
		return cipher.getOutputSize(0);
	}
}
