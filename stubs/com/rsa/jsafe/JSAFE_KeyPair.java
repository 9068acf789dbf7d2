/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception):
 * RSA key-pair generation through java.security.KeyPairGenerator.
 */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair {
	private final KeyPairGenerator generator;
	private boolean initialized;
	private KeyPair pair;

	private JSAFE_KeyPair(KeyPairGenerator generator) {
		this.generator = generator;
	}

	public static JSAFE_KeyPair getInstance(String algorithm, String device)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		StandInCipher.checkDevice(device);
		if (!algorithm.equals("RSA"))
			throw new JSAFE_UnimplementedException("Unknown key pair algorithm " + algorithm);
		try {
			return new JSAFE_KeyPair(KeyPairGenerator.getInstance("RSA"));
		} catch (GeneralSecurityException e) {
			throw new JSAFE_UnimplementedException(e.getMessage());
		}
	}

	/**
	 * @param params  the modulus size in bits, then the public exponent
	 */
	public void generateInit(Object algorithmParams, int[] params, SecureRandom random)
			throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException {
		if (params == null || params.length != 2)
			throw new JSAFE_InvalidParameterException("Expected the modulus size and the public exponent");
		try {
			generator.initialize(new RSAKeyGenParameterSpec(params[0], BigInteger.valueOf(params[1])), random);
		} catch (GeneralSecurityException e) {
			throw new JSAFE_InvalidParameterException(e.getMessage());
		}
		initialized = true;
	}

	public void generate() throws JSAFE_InvalidUseException {
		if (!initialized)
			throw new JSAFE_InvalidUseException("generateInit must come before generate");
		pair = generator.generateKeyPair();
	}

	public JSAFE_PublicKey getPublicKey() {
		return new JSAFE_PublicKey((RSAPublicKey) pair.getPublic());
	}

	public JSAFE_PrivateKey getPrivateKey() {
		return new JSAFE_PrivateKey((RSAPrivateCrtKey) pair.getPrivate());
	}
}
