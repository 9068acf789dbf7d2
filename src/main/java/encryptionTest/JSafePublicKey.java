/*
 * Wraps a JSAFE RSA public key as a standard RSAPublicKey, built either from X.509 bytes in a
 * KeySpec or from a generated JSAFE key. The encoded bytes back getEncoded, and keyData, with the
 * modulus at index 0 and the public exponent at index 1, backs the two getters.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

class JSafePublicKey implements RSAPublicKey
{
	public JSAFE_PublicKey key;
	private byte[][] keyData;
	private byte[] encodedKey;

	public JSafePublicKey(KeySpec keySpec) throws InvalidKeySpecException
	{
		X509EncodedKeySpec spec;

		try
		{
			// Only X509EncodedKeySpec is accepted; any other spec fails the cast and becomes
			// InvalidKeySpecException.
			spec = (X509EncodedKeySpec)keySpec;
		}
		catch (ClassCastException e)
		{
			throw new InvalidKeySpecException(e.getMessage());
		}

		encodedKey = spec.getEncoded();

		try
		{
			key = JSAFE_PublicKey.getInstance(encodedKey, 0, "Java");
		}
		catch (JSAFE_UnimplementedException e)
		{
			throw new InvalidKeySpecException(e.getMessage());
		}

		keyData = key.getKeyData();
	}

	public JSafePublicKey(JSAFE_PublicKey key) throws InvalidKeyException
	{
		this.key = key;
		
		try
		{
			// This local array hides the field; its first entry becomes the encoded form.
			byte[][] keyData = key.getKeyData("RSAPublicKeyBER");
			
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
		// Returns the stored array itself, so any change a caller makes shows up in later calls.
		return encodedKey;
	}

	public String getFormat()
	{
		return "X.509";
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public BigInteger getModulus()
	{
		return new BigInteger(1, keyData[0]);
	}

	public BigInteger getPublicExponent()
	{
		return new BigInteger(1, keyData[1]);
	}
}
