/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * a block cipher with an IV, "AES/CBC/PKCS5Padding" among them, done by javax.crypto.
 */
package com.rsa.jsafe;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SymmetricCipher extends StandInCipher {
	private final String algorithm;
	private byte[] iv;

	private JSAFE_SymmetricCipher(String transformation) throws JSAFE_UnimplementedException {
		super(transformation);
		algorithm = transformation.split("/")[0];
	}

	public static JSAFE_SymmetricCipher getInstance(String transformation, String device)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		checkDevice(device);
		return new JSAFE_SymmetricCipher(transformation);
	}

	public void setIV(byte[] data, int offset, int length) throws JSAFE_IVException {
		if (length != cipher.getBlockSize())
			throw new JSAFE_IVException("The IV must be " + cipher.getBlockSize() + " bytes long");
		iv = Arrays.copyOfRange(data, offset, offset + length);
	}

	public JSAFE_SecretKey getBlankKey() {
		return new JSAFE_SecretKey();
	}

	public void encryptInit(JSAFE_SecretKey key)
			throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
		init(Cipher.ENCRYPT_MODE, key);
	}

	public void decryptInit(JSAFE_SecretKey key)
			throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
		init(Cipher.DECRYPT_MODE, key);
	}

	private void init(int mode, JSAFE_SecretKey key)
			throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
		if (iv == null)
			throw new JSAFE_InvalidUseException("setIV must come before the cipher is initialized");
		if (key.data == null)
			throw new JSAFE_InvalidKeyException("The secret key holds no data");
		try {
			cipher.init(mode, new SecretKeySpec(key.data, algorithm), new IvParameterSpec(iv));
		} catch (InvalidKeyException e) {
			throw new JSAFE_InvalidKeyException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new JSAFE_IVException(e.getMessage());
		}
		started(mode);
	}

	public int encryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_IVException {
		return update(Cipher.ENCRYPT_MODE, input, offset, length, output, outputOffset);
	}

	public int decryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_IVException {
		return update(Cipher.DECRYPT_MODE, input, offset, length, output, outputOffset);
	}

	public byte[] encryptUpdate(byte[] input, int offset, int length)
			throws JSAFE_InvalidUseException, JSAFE_IVException {
		return update(Cipher.ENCRYPT_MODE, input, offset, length);
	}

	public byte[] decryptUpdate(byte[] input, int offset, int length)
			throws JSAFE_InvalidUseException, JSAFE_IVException {
		return update(Cipher.DECRYPT_MODE, input, offset, length);
	}

	public int encryptFinal(byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_IVException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.ENCRYPT_MODE, output, outputOffset);
	}

	public int decryptFinal(byte[] output, int outputOffset)
			throws JSAFE_InvalidUseException, JSAFE_IVException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.DECRYPT_MODE, output, outputOffset);
	}

	public byte[] encryptFinal()
			throws JSAFE_InvalidUseException, JSAFE_IVException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.ENCRYPT_MODE);
	}

	public byte[] decryptFinal()
			throws JSAFE_InvalidUseException, JSAFE_IVException, JSAFE_InputException, JSAFE_PaddingException {
		return doFinal(Cipher.DECRYPT_MODE);
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}
}
