/*
 * Converts between encoded key specs and this package's JSAFE key wrappers: PKCS#8 specs become
 * JSafePrivateKey objects, X.509 specs become JSafePublicKey objects, and getKeySpec turns such a
 * wrapper back into its encoded spec.
 */
package encryptionTest;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

class KeyFactory
{
	private KeyFactory()
	{
	}

	public static KeyFactory getInstance(String algorithm, String provider)
	{
		// Both arguments are ignored; every call returns a new factory that holds no state.
		return new KeyFactory();
	}

	public final PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		return new JSafePrivateKey(keySpec);
	}

	public final PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		return new JSafePublicKey(keySpec);
	}

	public final KeySpec getKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		String name = keySpec.getName();

		// The class is matched by exact name, so a subclass of either spec type falls through to
		// the error branch.
		if (name.equals("java.security.spec.PKCS8EncodedKeySpec"))
		{
			JSafePrivateKey jkey;

			try
			{
				// A key from any other provider fails this cast and is reported as
				// InvalidKeySpecException.
				jkey = (JSafePrivateKey)key;
			}
			catch (ClassCastException e)
			{
				throw new InvalidKeySpecException(e.getMessage());
			}

			return new PKCS8EncodedKeySpec(jkey.getEncoded());
		}
		else if (name.equals("java.security.spec.X509EncodedKeySpec"))
		{
			JSafePublicKey jkey;

			try
			{
				jkey = (JSafePublicKey)key;
			}
			catch (ClassCastException e)
			{
				throw new InvalidKeySpecException(e.getMessage());
			}

			return new X509EncodedKeySpec(jkey.getEncoded());
		}
		else
		{
			throw new InvalidKeySpecException("Unknown KeySpec type " + name);
		}
	}
}
