/*
 * Subclass of IOException, so a cancel can be thrown and caught alongside ordinary I/O failures.
 */
package encryptionTest;

import java.io.IOException;

public class UserCanceledException extends IOException
{

	public UserCanceledException()
	{
		super();
	}

}
