/*
 * Minimal java.security.Key that holds a raw key byte array and an algorithm name, and always
 * reports its format as RAW.
 */
package encryptionTest;

import java.security.Key;

class SecretKeySpec implements Key
{

	public SecretKeySpec(byte[] key, String algorithm)
	{
		this.key = key;
		this.algorithm = algorithm;
	}

	public byte[] getEncoded()
	{
		return key;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public String getFormat()
	{
		return "RAW";
	}
    private byte[] key;
    private String algorithm;
}
