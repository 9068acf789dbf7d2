/*
 * Wraps a JSAFE RSA private key as a standard RSAPrivateCrtKey, built either from PKCS#8 bytes in
 * a KeySpec or from a key the JSAFE key-pair generator produced. Both constructors keep encoded
 * bytes for getEncoded and copy the raw key components into keyData, which the CRT getters read by
 * fixed index.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

class JSafePrivateKey implements RSAPrivateCrtKey
{
	/**
	 * Public so JSafeAsymmetricCipher can pass the JSAFE key straight to decryptInit.
	 */
	public JSAFE_PrivateKey key;
	/**
	 * The getters read these in order: 0 modulus, 1 public exponent, 2 private exponent, 3 and 4
	 * the primes, 5 and 6 their exponents, 7 CRT coefficient.
	 */
	private byte[][] keyData;
	private byte[] encodedKey;

	public JSafePrivateKey(KeySpec keySpec) throws InvalidKeySpecException
	{
		PKCS8EncodedKeySpec spec;

		try
		{
			// Only PKCS8EncodedKeySpec is accepted; any other spec fails the cast and becomes
			// InvalidKeySpecException.
			spec = (PKCS8EncodedKeySpec)keySpec;
		}
		catch (ClassCastException e)
		{
			throw new InvalidKeySpecException(e.getMessage());
		}

		encodedKey = spec.getEncoded();

		try
		{
			key = JSAFE_PrivateKey.getInstance(encodedKey, 0, "Java");
		}
		catch (JSAFE_UnimplementedException e)
		{
			throw new InvalidKeySpecException(e.getMessage());
		}

		keyData = key.getKeyData();
	}

	public JSafePrivateKey(JSAFE_PrivateKey key) throws InvalidKeyException
	{
		this.key = key;

		try
		{
			// This local array hides the field, and only its first entry, the BER encoding, is
			// kept; the field itself is filled from the no-argument getKeyData below.
			byte[][] keyData = key.getKeyData("RSAPrivateKeyBER");

			encodedKey = keyData[0];
		}
		catch (JSAFE_UnimplementedException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}

		keyData = key.getKeyData();
	}

	public byte[] getEncoded()
	{
		return encodedKey;
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public BigInteger getModulus()
	{
		// Signum 1 reads the bytes as an unsigned magnitude, so a single leading byte 0x80 gives
		// 128 rather than -128.
		return new BigInteger(1, keyData[0]);
	}

	public BigInteger getPublicExponent()
	{
		return new BigInteger(1, keyData[1]);
	}

	public BigInteger getPrivateExponent()
	{
		return new BigInteger(1, keyData[2]);
	}

	public BigInteger getPrimeP()
	{
		return new BigInteger(1, keyData[3]);
	}

	public BigInteger getPrimeQ()
	{
		return new BigInteger(1, keyData[4]);
	}

	public BigInteger getPrimeExponentP()
	{
		return new BigInteger(1, keyData[5]);
	}

	public BigInteger getPrimeExponentQ()
	{
		return new BigInteger(1, keyData[6]);
	}

	public BigInteger getCrtCoefficient()
	{
		return new BigInteger(1, keyData[7]);
	}
}
