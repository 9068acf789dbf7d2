package encryptionTest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Representation of a public key.
 */
public class AWPublicKey {

    /** Unique identifier for this key. */
    public String keyID;

    /** Identifier of owning user. */
    public String userID;

    /** Version number of key. */
    public short keyVersion;

    /** Time at which key was created (milliseconds since epoch). */
    public long creationTime;

    /** Public RSA key. */
    public RSAPublicKey publicKey;

    /** Length of key in bytes.  Defined in terms of the public key. */
    public int blockSize;

    /** Raw bytes of key. */
    public byte[] bytes;


    /** Size of standard header fields in public key files. */
    private static final int HEADER_SIZE = 32;


    /**
     * Public key records are always big-endian, unlike private keys. The length field must equal
     * the array length exactly, so no padding is allowed.
     */
    public AWPublicKey( byte[] awPublicKeyBytes )
      throws InvalidKeyException,NoSuchAlgorithmException,NoSuchProviderException
    {
        if (awPublicKeyBytes.length < HEADER_SIZE) {
            throw new InvalidKeyException( "Autoweb public key is too short" );
        }

        // The length is a signed short, so records of 32768 bytes or more can never match it and
        // are rejected.
        short length = EncryptionUtil.big_endian_to_short( awPublicKeyBytes, 0 );
        if (length != awPublicKeyBytes.length) {
            throw new InvalidKeyException( "Autoweb public key has incorrect length field" );
        }

        short vers = EncryptionUtil.big_endian_to_short( awPublicKeyBytes, 2 );
        if (vers != 1) {
            throw new InvalidKeyException( "Autoweb public key has unknown version number" );
        }

        int cookie = EncryptionUtil.big_endian_to_int( awPublicKeyBytes, 4 );
        if (cookie != 0xdeadbabe) {
            throw new InvalidKeyException( "Autoweb public key has incorrect cookie" );
        }

        short softvers = EncryptionUtil.big_endian_to_short( awPublicKeyBytes, 8 );
        if (softvers != 1) {
            throw new InvalidKeyException( "Autoweb public key has unknown software version number" );
        }

        keyVersion = EncryptionUtil.big_endian_to_short( awPublicKeyBytes, 10 );

        int time = EncryptionUtil.big_endian_to_int( awPublicKeyBytes, 12 );
        // Unsigned seconds are converted to milliseconds, as for private keys.
        creationTime = ((long) time & 0xffffffffL) * 1000L;

        // Compute key ID
        keyID = EncryptionUtil.get_key_id( awPublicKeyBytes, 16 );

        // Everything after the 32-byte header is parsed as an X.509 SubjectPublicKeyInfo.
        byte[] pubKeyBytes = new byte[awPublicKeyBytes.length - HEADER_SIZE];
        System.arraycopy( awPublicKeyBytes, HEADER_SIZE, pubKeyBytes, 0, pubKeyBytes.length );

        KeyFactory rsaFactory = KeyFactory.getInstance( "RSA", "CryptixCrypto" );
        X509EncodedKeySpec spec = new X509EncodedKeySpec( pubKeyBytes );
        try {
            publicKey = (RSAPublicKey) rsaFactory.generatePublic( spec );
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException( "Invalid Autoweb public key: " + e.getMessage() );
        }

        // The modulus bit length is rounded up to whole bytes, so 2048 bits gives 256 bytes.
        blockSize = (publicKey.getModulus().bitLength() + 7) / 8;

        bytes = awPublicKeyBytes.clone();

        // Compute user ID
        userID = new String( bytes, 16, 16 ).trim();
    }
}
