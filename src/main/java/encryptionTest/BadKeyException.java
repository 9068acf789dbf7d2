package encryptionTest;

import java.security.GeneralSecurityException;

/** Public-key RSA operations were unable to proceed due to a problem with
  * the supplied keypair. */
public class BadKeyException extends GeneralSecurityException
{
    /** Constructs a bad key exception. */
    public BadKeyException() { }

    /** Constructs a bad key exception, including a descriptive message. */
    public BadKeyException( String s )
    { super( s ); }
}
