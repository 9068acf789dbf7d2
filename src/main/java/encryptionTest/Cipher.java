/*
 * Defines an abstract cipher whose static factory picks a concrete subclass from an exact
 * transformation string. Its abstract methods leave initialization, update, finishing and size
 * queries to those subclasses. The direction is chosen by passing one of the two int mode
 * constants to init.
 */
package encryptionTest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class Cipher {

    /** Constant specifying that we wish to encrypt data. */
    public static final int ENCRYPT_MODE = 0;

    /** Constant specifying that we wish to decrypt data. */
    public static final int DECRYPT_MODE = 1;

    // The provider argument is ignored; the transformation alone selects the implementation.
    public static Cipher getInstance( String transformation, String provider )
      throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        // Names are compared with equals, so case and spelling must match exactly.
        // "RSA/ECB/PKCS#1" is mapped to a JSafeAsymmetricCipher built with the different name
        // "RSA/PKCS1Block02Pad".
        if (transformation.equals( "RSA/ECB/PKCS#1" )) {
            return new JSafeAsymmetricCipher( "RSA/PKCS1Block02Pad" );
        } else if (transformation.equals( "AES/CBC/PKCS#7" )) {
            // The PKCS#7 request is passed on under the name "AES/CBC/PKCS5Padding".
            return new JSafeSymmetricCipher( "AES/CBC/PKCS5Padding" );
        } else {
            // Any other transformation, including one that differs only in case, fails here.
            // NoSuchPaddingException is declared but never thrown by this method.
            throw new NoSuchAlgorithmException( "Unknown algorithm "+transformation );
        }
    }

    /**
     * The init overloads differ only in whether a random source, algorithm parameters or a
     * provider name is supplied along with the mode and key.
     */
    public abstract void init( int opmode, Key key, SecureRandom random )
      throws InvalidKeyException;

    public abstract void init( int opmode, Key key )
      throws InvalidKeyException;

    public abstract void init( int opmode, Key key, AlgorithmParameterSpec params,
                               String provider )
      throws InvalidKeyException, InvalidAlgorithmParameterException;

    public abstract void init( int opmode, Key key, AlgorithmParameterSpec params )
      throws InvalidKeyException, InvalidAlgorithmParameterException;

    public abstract int update( byte[] input, int inputOffset, int inputLen, byte[] ouput )
      throws ShortBufferException;

    public abstract int update( byte[] input, int inputOffset, int inputLen, byte[] output,
                                int outputOffset )
      throws ShortBufferException;

    public abstract int doFinal( byte[] ouput, int outputOffset )
      throws IllegalBlockSizeException, BadPaddingException, ShortBufferException;

    public abstract byte[] doFinal( byte[] input )
      throws IllegalBlockSizeException, BadPaddingException;

    public abstract int getOutputSize( int inputLen );

    public abstract int getBlockSize();
}
