/*
 * Generates RSA key pairs through JSAFE and wraps them in the java.security KeyPair type. Callers
 * get an instance, call initialize with a key size and random source, and then call genKeyPair.
 * The JSAFE_KeyPair field carries the setup from initialize to generate.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

class KeyPairGenerator
{
	JSAFE_KeyPair keyPair;

	private KeyPairGenerator() throws NoSuchAlgorithmException
	{
		try
		{
			keyPair = JSAFE_KeyPair.getInstance("RSA", "Java");
		}
		catch (JSAFE_UnimplementedException e)
		{
			throw new NoSuchAlgorithmException(e.getMessage());
		}
		catch (JSAFE_InvalidParameterException e)
		{
			throw new InvalidParameterException(e.getMessage());
		}
	}

	public static KeyPairGenerator getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		// Algorithm and provider are ignored; the generator built here is always RSA.
		return new KeyPairGenerator();
	}

	public final void initialize(int keySize, SecureRandom random)
	{
		try
		{
			// Passes the key size together with 65537, the common RSA public exponent, and the
			// caller's random source.
			keyPair.generateInit(null, new int[] { keySize, 65537 }, random);
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InvalidParameterException e)
		{
			throw new InvalidParameterException(e.getMessage());
		}
	}

	public final KeyPair genKeyPair()
	{
		try
		{
			// Each call runs generate again on the same JSAFE object and wraps whatever public and
			// private keys it then holds.
			keyPair.generate();
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}

		try
		{
			JSafePublicKey pubKey = new JSafePublicKey(keyPair.getPublicKey());
			JSafePrivateKey pvtKey = new JSafePrivateKey(keyPair.getPrivateKey());

			return new KeyPair(pubKey, pvtKey);
		}
		catch (InvalidKeyException e)
		{
			// The wrapper constructors throw InvalidKeyException only when JSAFE cannot give the
			// BER encoding; that checked failure becomes unchecked here, so genKeyPair declares no
			// exceptions.
			throw new RuntimeException(e.getMessage());
		}
	}
}
