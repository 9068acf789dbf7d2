/*
 * Pairs a key identifier with a version number, and compares and prints that pair.
 */
package encryptionTest;

class KeyRef
{
	public String keyID;
	public short keyVersion;

	public KeyRef(String keyID, short keyVersion)
	{
		this.keyID = keyID;
		this.keyVersion = keyVersion;
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections still compare KeyRef
	 * objects by identity.
	 */
	public boolean equals(String keyID, short keyVersion)
	{
		if ((this.keyVersion == keyVersion) && (this.keyID.equals(keyID)))
		{
			return true;
		}

		return false;
	}

	public String toString()
	{
		return "(" + keyID + ", " + keyVersion + ")";
	}
}
