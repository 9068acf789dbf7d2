package encryptionTest;

import java.security.GeneralSecurityException;

/** Symmetric key operations were unable to proceed due to bad padding.<BR>
    NOTE: this exception does <b>not</b> indicate that the plaintext
    was bad, but merely that the ciphertext being decrypted had an
    invalid padding block and thus could not be decrypted. */
public class BadPaddingException extends GeneralSecurityException
{
    /** Constructs a bad padding exception. */
    public BadPaddingException() { }

    /** Constructs a bad padding exception, including a descriptive message. */
    public BadPaddingException( String s )
    { super( s ); }
}
