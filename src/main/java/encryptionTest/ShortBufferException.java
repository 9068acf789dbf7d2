/*
 * Checked security exception, since it extends GeneralSecurityException, with an optional message
 * and nothing more.
 */
package encryptionTest;

import java.security.GeneralSecurityException;

public class ShortBufferException extends GeneralSecurityException
{

	public ShortBufferException()
	{
		super();
	}

	public ShortBufferException(String msg)
	{
		super(msg);
	}
}
