package encryptionTest;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Representation of a private key, together with its key ID, user ID,
 * version and creation time.
 *
 * The raw key bytes may be longer than the actual key structure.
 * <B>Callers should always refer to the length field within the raw key
 * data to obtain the actual, unpadded length of the structure.</B>
 */
public class AWPrivateKey {

    /** Unique identifier for this key. */
    public String keyID;

    /** Identifier of owning user. */
    public String userID;

    /** Version number of key. */
    public short keyVersion;

    /** Time at which key was created (milliseconds since epoch). */
    public long creationTime;

    /** Private RSA key. */
    public RSAPrivateCrtKey privateKey;

    /** Length of key in bytes, derived from the modulus. */
    public int blockSize;

    /** Actual logical length of key, not including padding bytes.  Data
     *  in the bytes array may be longer than this length. */
    public short rawLength;

    /** Raw bytes of key. */
    public byte[] bytes;


    /** Size of standard header fields in private key files. */
    private static final int HEADER_SIZE = 32;


    /**
     * Parses a private key record: a 32-byte header followed by a PKCS#8 key. The byte order is
     * detected from the cookie at offset 4, and every header field is then read in that order.
     */
    public AWPrivateKey( byte[] awPrivateKeyBytes )
      throws InvalidKeyException,NoSuchAlgorithmException,NoSuchProviderException
    {
        boolean is_big_endian = false;

        if (awPrivateKeyBytes.length < HEADER_SIZE) {
            throw new InvalidKeyException( "Autoweb private key is too short");
        }

        // If the cookie reads as 0xdeadbabe big-endian, the record is treated as big-endian.
        // Otherwise little-endian is assumed and the cookie is checked again below.
        is_big_endian = (EncryptionUtil.big_endian_to_int( awPrivateKeyBytes, 4 )== 0xdeadbabe);
        int cookie = x_endian_to_int( awPrivateKeyBytes, 4 , is_big_endian );
        if (cookie != 0xdeadbabe) {
            throw new InvalidKeyException( "Autoweb private key has incorrect cookie" );
        }

        // Only the first rawLength bytes are parsed, so trailing padding in the array is ignored.
        // The short is signed, so a value of 32768 or more reads as negative and fails the lower
        // bound.
        rawLength = x_endian_to_short( awPrivateKeyBytes, 0, is_big_endian );
        if (rawLength > awPrivateKeyBytes.length ||
            rawLength < HEADER_SIZE) {
            throw new InvalidKeyException( "Autoweb private key has incorrect length field" );
        }

        short vers = x_endian_to_short( awPrivateKeyBytes, 2, is_big_endian );
        if (vers != 1) {
            throw new InvalidKeyException( "Autoweb private key has unknown version number" );
        }

        short softvers = x_endian_to_short( awPrivateKeyBytes, 8, is_big_endian );
        if (softvers != 1) {
            throw new InvalidKeyException( "Autoweb private key has unknown software version number" );
        }

        keyVersion = x_endian_to_short( awPrivateKeyBytes, 10, is_big_endian );

        int time = x_endian_to_int( awPrivateKeyBytes, 12, is_big_endian );
        // The header holds unsigned seconds. Masking keeps values above 0x7fffffff positive, so
        // 0x80000000 becomes 2147483648 s, or 2147483648000 ms.
        creationTime = ((long) time & 0xffffffffL) * 1000L;

        // Compute key ID
        keyID = EncryptionUtil.get_key_id( awPrivateKeyBytes, 16 );

        // The key structure runs from the end of the header to rawLength, never to the end of the
        // array.
        byte[] pvtKeyBytes = new byte[rawLength - HEADER_SIZE];
        System.arraycopy( awPrivateKeyBytes, HEADER_SIZE, pvtKeyBytes, 0, pvtKeyBytes.length );

        KeyFactory rsaFactory = KeyFactory.getInstance( "RSA", "CryptixCrypto" );
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( pvtKeyBytes );
        try {
            privateKey = (RSAPrivateCrtKey) rsaFactory.generatePrivate( spec );
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException( "Invalid Autoweb private key: " + e.getMessage() );
        }

        // Rounds the modulus bit length up to whole bytes. For example, a 1023-bit modulus gives
        // 128 bytes.
        blockSize = (privateKey.getModulus().bitLength() + 7) / 8;

        // The stored bytes include any padding past rawLength, so callers must use rawLength.
        bytes = awPrivateKeyBytes.clone();

        // Compute user ID
        userID = new String( bytes, 16, 16 ).trim();
    }


    /**
     * Reads the next private key from a decrypted private key stream.
     * Returns null if the stream is already at its end.
     */
    public static AWPrivateKey
        readNewPrivateKey( InputStream decryptedPrivateKeys )
          throws IOException, EncryptionUtil.BadPasswordException,
                 InvalidKeyException,NoSuchAlgorithmException,NoSuchProviderException
    {
        // Reads one header, then uses its length field to read the rest of the record, so
        // consecutive keys can be read from a single stream.
        byte[] header = new byte[HEADER_SIZE];
        int result;

        result = Util.readMaximally( decryptedPrivateKeys, header, 0, header.length );
        // A return of -1 means the stream ended cleanly before this key, which yields null. A
        // partial header is treated as truncation.
        if (result == -1) {
            return null;
        }
        if (result != header.length) {
            throw new EOFException();
        }

        boolean is_big_endian = EncryptionUtil.big_endian_to_int( header, 4 ) == 0xdeadbabe;
        int cookie = x_endian_to_int( header, 4, is_big_endian );
        if (cookie != 0xdeadbabe) {
            // A cookie that matches in neither byte order is taken to mean the stream was
            // decrypted with the wrong password, not that the key is malformed.
            throw new EncryptionUtil.BadPasswordException();
        }

        short rawLength = x_endian_to_short( header, 0, is_big_endian );
        // The length must cover at least the header, or the read below would get a negative count.
        if (rawLength < header.length) {
            throw new InvalidKeyException( "Autoweb private key has incorrect length field" );
        }

        byte[] pvtKeyBytes = new byte[rawLength];
        Util.readFully( decryptedPrivateKeys, pvtKeyBytes, header.length, pvtKeyBytes.length - header.length );
        // The header was already consumed from the stream, so it is copied back in front of the
        // body to rebuild the full record.
        System.arraycopy( header, 0, pvtKeyBytes, 0, header.length );

        return new AWPrivateKey( pvtKeyBytes );
    }


    /** Returns true if this key appears to form a valid RSA keypair. */
    public boolean check() {
        // Recomputes n, d, the two CRT exponents and the coefficient from e, p and q, and requires
        // each to equal the stored value. Any arithmetic failure, such as e having no inverse mod
        // phi, counts as invalid.
        try {
            BigInteger e = privateKey.getPublicExponent();
            BigInteger p = privateKey.getPrimeP();
            BigInteger q = privateKey.getPrimeQ();
            BigInteger n = p.multiply( q );
            if (!n.equals( privateKey.getModulus() )) return false;

            BigInteger p_minus_1 = p.subtract( BigInteger.ONE );
            BigInteger q_minus_1 = q.subtract( BigInteger.ONE );
            BigInteger phi = p_minus_1.multiply( q_minus_1 );
            BigInteger d = e.modInverse( phi );
            if (!d.equals( privateKey.getPrivateExponent() )) return false;
            BigInteger e1 = d.mod( p_minus_1 );
            if (!e1.equals( privateKey.getPrimeExponentP() )) return false;
            BigInteger e2 = d.mod( q_minus_1 );
            if (!e2.equals( privateKey.getPrimeExponentQ() )) return false;
            BigInteger coeff = q.modInverse( p );
            if (!coeff.equals( privateKey.getCrtCoefficient() )) return false;
        } catch (Exception ae) {
            return false;
        }
        return true;
    }


    /**
     * Compares only the modulus and the public exponent, so no private-key operation is performed.
     */
    public boolean matches( AWPublicKey publicKey ) {
        RSAPublicKey pub = publicKey.publicKey;
        RSAPrivateCrtKey pvt = privateKey;
        if (!pub.getModulus().equals( pvt.getModulus() )) {
            return false;
        }
        if (!pub.getPublicExponent().equals( pvt.getPublicExponent() )) {
            return false;
        }
        return true;
    }

    /** Returns keyID/version pair corresponding to this key. */
    public KeyRef getKeyRef()
    { return new KeyRef( keyID, keyVersion ); }

    // Save typing when reading values from a byte array
    private static int x_endian_to_int( byte[] bytes, int offset, boolean want_big_endian )
    { return want_big_endian ? EncryptionUtil.big_endian_to_int( bytes, offset )
                             : EncryptionUtil.little_endian_to_int( bytes, offset ); }
    /**
     * Big-endian when want_big_endian is true, otherwise little-endian.
     */
    private static short x_endian_to_short( byte[] bytes, int offset, boolean want_big_endian )
    { return want_big_endian ? EncryptionUtil.big_endian_to_short( bytes, offset )
                             : EncryptionUtil.little_endian_to_short( bytes, offset ); }
}
