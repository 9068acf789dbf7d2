package encryptionTest;

import java.security.GeneralSecurityException;

/**
 * This exception is thrown when a particular cipher requires
 * that the input length must be multiple of its blocksize.<p>
 */
public class IllegalBlockSizeException extends GeneralSecurityException {

    /**
     * Construct an IllegalBlockSizeException with no detailed message.
     * (A detailed message is a String that describes this particular
     * exception.)
     */
    public IllegalBlockSizeException() {
        // Checked exception. Because it extends GeneralSecurityException, handlers for that type
        // also catch it.
        super();
    }

    /**
     * Construct an IllegalBlockSizeException with the specified
     * detailed message.
     *
     * @param msg the detailed message.
     */
    public IllegalBlockSizeException(String msg) {
        super(msg);
    }
}
