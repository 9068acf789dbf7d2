package encryptionTest;

import java.security.GeneralSecurityException;

/**
 * The exception that is thrown when a padding mechanism is
 * requested but is not available in the environment.
 */
public
class NoSuchPaddingException extends GeneralSecurityException
{
   /**
    * Constructs a NoSuchPaddingException with no detail
    * message. (A detail message is a String that describes this
    * particular exception.)
    */
   public NoSuchPaddingException() { super(); }

   /**
    * Constructs a NoSuchPaddingException with the specified
    * detail message.  A detail message is a String that describes
    * this particular exception, which may, for example, specify the
    * name of the requested padding mechanism.
    *
    * @param msg the detail message.
    *
    */
   public NoSuchPaddingException(String msg) { super(msg); }

}
