/*
 * Collects static helpers for one key and encryption scheme: it registers the Cryptix provider,
 * hands out RSA and AES cipher objects and an RSA signature object by fixed transformation names,
 * and generates RSA key pairs wrapped in a 32-byte big-endian header. The byte-order and key-ID
 * helpers read and write that header's fields, so generateNewKeyPair and any parser of the header
 * rely on the same offsets. initProvider should run before the cipher factories, which ask for
 * PROVIDER_NAME explicitly.
 */
package encryptionTest;

import cryptix.jce.provider.CryptixCrypto;

import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Useful constants and functions for encryption handling
 *
 */
public class EncryptionUtil {

	// The name of the security provider
	//
	public static final String PROVIDER_NAME = "CryptixCrypto";

    /**
     * The algorithm parameters to use when creating RSA ciphers
     */
    public static final String RSA_CIPHER_NAME = "RSA/ECB/PKCS#1";

   /**
    * The algorithm parameters to use when creating AES ciphers
    */
   public static final String AES_CIPHER_NAME = "AES/CBC/PKCS#7";

   public static final String RSA_SIGNATURE_NAME = "MD5withRSA";

   public static final boolean EXPORT = false;

	public static final short MAX_SYMMETRIC_KEY_SIZE = 32;
	public static final short MAX_RSA_ENCRYPT_KEY_SIZE = 128;
	public static final short MAX_RSA_DECRYPT_KEY_SIZE = 128;
	public static final short MAX_RSA_SIGN_KEY_SIZE = 128;
	public static final short MAX_RSA_VERIFY_KEY_SIZE = 256;
	
	/**
	 * Security.addProvider returns -1 and adds nothing if a provider of the same name is already
	 * installed, so repeated calls leave one registration.
	 */
	static public void initProvider() {
		Security.addProvider(new CryptixCrypto());
	}

	static public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return Cipher.getInstance(RSA_CIPHER_NAME, PROVIDER_NAME);
	}

	static public Cipher getAESCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return Cipher.getInstance(AES_CIPHER_NAME, PROVIDER_NAME);
	}

	/**
	 * Unlike the cipher factories, no provider is named, so the first installed provider offering
	 * RSA_SIGNATURE_NAME is used, and NoSuchProviderException cannot actually arise here.
	 */
	static public Signature getRSASignature() throws NoSuchAlgorithmException, NoSuchProviderException {
		return Signature.getInstance(RSA_SIGNATURE_NAME);
	}

	static public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException {
		return new SecureRandom();
	}

	/**
	 * The empty default survives only when reading the property throws; if user.name is unset the
	 * method returns null.
	 */
	static public String getUserName() {
		String userName = "";
		try {
			userName = System.getProperty("user.name");
		} catch (Exception e) {
		}
		return userName;
	}

	static public String getHostName() {
		String hostName = "";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch (Exception e) {
		}
		return hostName;
	}

	static public String getMacAddress() {
		MacAddress objMac = new MacAddress();
		String macAddress = objMac.getMacAddress();
		if (macAddress == null) {
			return "";
		}
		return macAddress;
	}

	/**
	 * message mirrors the one-argument constructor's string and stays null with the no-argument
	 * one; the subclasses below supply default texts, so callers can catch this base for either a
	 * bad file or a bad password.
	 */
	public static class BadFileOrPasswordException extends Exception {
        public String message;
        public String param;
        public BadFileOrPasswordException() {
        }
        public BadFileOrPasswordException(String s) {
            super(s);
            message = s;
        }
    }
        
    public static class BadFileException extends BadFileOrPasswordException {
        public BadFileException() {
            this(gettext_noop("That file is not a key file."));
        }
        public BadFileException(String s) {
            super(s);
        }
    }

    public static class BadPasswordException extends BadFileOrPasswordException {
        public BadPasswordException() {
            super(gettext_noop("The password is not correct."));
        }
        public BadPasswordException(String s) {
            super(s);
        }
    }

    /**
     * Generates an RSA key pair of size 1024 from the caller's random source, encodes the public
     * key as X.509 and the private key as PKCS#8, and prefixes each with the same 32-byte header.
     * The result has the AWPrivateKey at index 0 and the AWPublicKey at index 1.
     */
    public static Object[] generateNewKeyPair(KeyRef keyRef, SecureRandom random) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException
    {

        byte[] pubKeyBytes = null;
        byte[] pvtKeyBytes = null;

        KeyPairGenerator rsaKeyGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER_NAME);
        KeyFactory rsaFactory = KeyFactory.getInstance("RSA", PROVIDER_NAME);

        rsaKeyGenerator.initialize(1024, random);

        KeyPair keyPair = rsaKeyGenerator.genKeyPair();

        PublicKey pubKey = keyPair.getPublic();
        X509EncodedKeySpec spec1 = (X509EncodedKeySpec) rsaFactory.getKeySpec(pubKey, X509EncodedKeySpec.class);
        pubKeyBytes = spec1.getEncoded();

        PrivateKey pvtKey = keyPair.getPrivate();

        PKCS8EncodedKeySpec spec2 = (PKCS8EncodedKeySpec) rsaFactory.getKeySpec(pvtKey, PKCS8EncodedKeySpec.class);
        pvtKeyBytes = spec2.getEncoded();

        // 32-byte header followed by the encoded key
        byte[] awPvtKeyBytes = new byte[32 + pvtKeyBytes.length];
        // Header layout, all big-endian: bytes 0-1 total length including the header, 2-3 type 1,
        // 4-7 marker, 8-9 the value 1, 10-11 key version, 12-15 seconds since the epoch, 16-31 key
        // ID. The length is cast to short, so it holds only below 32768 bytes.
        short_to_big_endian((short) awPvtKeyBytes.length, awPvtKeyBytes, 0);
        short type = 1;
        short_to_big_endian(type, awPvtKeyBytes, 2);
        int_to_big_endian(0xdeadbabe, awPvtKeyBytes, 4); // Fixed marker value
        short_to_big_endian((short) 1, awPvtKeyBytes, 8);
        short_to_big_endian(keyRef.keyVersion, awPvtKeyBytes, 10); // Key version
        int_to_big_endian((int) (System.currentTimeMillis() / 1000), awPvtKeyBytes, 12); // This is the timestamp of generation
        put_key_id(keyRef.keyID, awPvtKeyBytes, 16); // This is the key ID (zero padded)
        System.arraycopy(pvtKeyBytes, 0, awPvtKeyBytes, 32, pvtKeyBytes.length); // And finally encoded private key

        byte[] awPubKeyBytes = new byte[32 + pubKeyBytes.length];
        short_to_big_endian((short) awPubKeyBytes.length, awPubKeyBytes, 0);
        // Copies bytes 2 to 31 of the finished private header, so both headers share type, marker,
        // version, timestamp and key ID and differ only in their own length; the private header
        // must be complete first.
        System.arraycopy(awPvtKeyBytes, 2, awPubKeyBytes, 2, 32 - 2);
        System.arraycopy(pubKeyBytes, 0, awPubKeyBytes, 32, pubKeyBytes.length); // And finally encoded public key

        AWPrivateKey pvtkey = new AWPrivateKey(awPvtKeyBytes);
        AWPublicKey pbkey = new AWPublicKey(awPubKeyBytes);
        return new Object[]{pvtkey, pbkey};
    }

    public static class AutowebException extends Exception {

        public AutowebException(String s) {
            super(s);
        }
    }

    public static class BadDestKeyDecryptException extends AutowebException {

        public BadDestKeyDecryptException(String s) {
            super(s);
        }
    }

    public static class PrivateKeyNotFoundException extends AutowebException {

        public PrivateKeyNotFoundException(String s) {
            super(s);
        }
    }

    public static class BadAutowebFooterException extends IOException {

        public BadAutowebFooterException(String s) {
            super(s);
        }
    }

    public static class BadSignatureException extends IOException {

        public BadSignatureException(String s) {
            super(s);
        }
    }


   /**
    * Lengths of 32 or more use 32 bytes, 16 to 31 use 16, and shorter lengths are repeated
    * cyclically to fill 16. For keyLength 5, bytes 0-4 are copied, index 5 takes byte 0, index 6
    * byte 1, up to index 15. key must hold keyStart plus the clamped length.
    */
   public static Key create_aes_key(byte[] key, int keyStart, int keyLength) {

      if (keyLength <= 0) {
         throw new IllegalArgumentException("length must be positive");
      }

      if (keyLength >= 32) {
         keyLength = 32;
      } else if (keyLength >= 16) {
         keyLength = 16;
      }

      byte[] aesKey = new byte[keyLength < 32 ? 16 : 32];
      System.arraycopy(key, keyStart, aesKey, 0, keyLength);
      // Short keys are repeated to fill 16 bytes
      for (int i = keyLength; i < 16; ++i)
         aesKey[i] = aesKey[i - keyLength];

	   // Create the key to be used with the given content encryption algorithm
	   return new SecretKeySpec(aesKey, "AES");
   }

   /**
    * Adding 256 turns Java's signed bytes into 0-255 before shifting, so bytes 01 02 03 FF give
    * 0x010203FF; a first byte of 0x80 or more gives a negative int as the multiplication wraps.
    */
   public static int big_endian_to_int(byte[] b, int offset) {
      int x = 0;
      for (int i = 0; i < 4; ++i) {
         int z = b[offset + i];
         if (z < 0) {
            z += 256;
         }
         x = x * 256 + z;
      }
      return x;
   }

   /**
    * The cast after each step keeps the value in short range, so FF FF gives -1.
    */
   public static short big_endian_to_short(byte[] b, int offset) {
      short s = 0;
      for (int i = 0; i < 2; ++i) {
         int z = b[offset + i];
         if (z < 0) {
            z += 256;
         }
         s = (short) (s * 256 + z);
      }
      return s;
   }

   /**
    * Walks from offset+3 down to offset, so bytes 04 03 02 01 give 0x01020304.
    */
   public static int little_endian_to_int(byte[] b, int offset) {
      int x = 0;
      for (int i = 0; i < 4; ++i) {
         int z = b[offset + 3 - i];
         if (z < 0) {
            z += 256;
         }
         x = x * 256 + z;
      }
      return x;
   }

   public static short little_endian_to_short(byte[] b, int offset) {
      short s = 0;
      for (int i = 0; i < 2; ++i) {
         int z = b[offset + 1 - i];
         if (z < 0) {
            z += 256;
         }
         s = (short) (s * 256 + z);
      }
      return s;
   }

   /**
    * Fills from the last byte backwards with the low eight bits, then shifts; 0x01020304 becomes
    * 01 02 03 04.
    */
   public static void int_to_big_endian(int x, byte[] b, int offset) {
      for (int i = 0; i < 4; ++i) {
         b[offset + 3 - i] = (byte) x;
         x >>= 8;
      }
   }

   public static void short_to_big_endian(short s, byte[] b, int offset) {
      for (int i = 0; i < 2; ++i) {
         b[offset + 1 - i] = (byte) s;
         s >>= 8;
      }
   }

   /**
    * Stops at the first zero byte, the padding written by put_key_id, or after 16 bytes, and
    * decodes with the platform default charset.
    */
   public static String get_key_id(byte[] b, int offset, String userid) {
      int i = 0;
      while (i < 16 && b[i + offset] != 0) {
         ++i;
      }
      return new String(b, offset, i);
   }

   public static String get_key_id(byte[] b, int offset) {
      int i = 0;
      while (i < 16 && b[i + offset] != 0) {
         ++i;
      }
      return new String(b, offset, i);
   }

   /**
    * Pads the 16-byte field with zeros so get_key_id finds the end. An ID over 16 bytes is
    * rejected when os.name starts with W and truncated to 16 bytes otherwise.
    */
   public static void put_key_id(String keyID, byte[] b, int offset) {
      byte[] keyIDBytes = keyID.getBytes();
      String osName = System.getProperty("os.name");
      if (osName.startsWith("W") && keyIDBytes.length > 16)
         throw new IllegalArgumentException("Key ID is too long (" + keyID + ")");
      int length = Math.min(keyIDBytes.length, 16);
      System.arraycopy(keyIDBytes, 0, b, offset, length);
      for (int i = length; i < 16; ++i) {
         b[offset + i] = 0;
      }
   }

    private static String gettext_noop(String key) {
        // Placeholder for translation lookup; returns the key unchanged.
        return key;
    }


	/**
	 * This method returns intermideate encryption key according to the plain text.
	 * @param plainText
	 * @return encryptionKey
	 * @throws Exception
	 */
	static public String getEncryptionKey(String plainText, String encKey) throws Exception{
		// For example "abc" gives "ab"+"bc"+"ca" = "abbcca", twice the input length; "a" gives
		// "aa" and an empty input gives an empty string.
		String retStr = "";
		
		// Each character is followed by its successor, wrapping around at the end
		for(int i = 0; i < plainText.length(); i++){
			if(i < plainText.length()-1) retStr += plainText.charAt(i) + "" + plainText.charAt(i+1);
			else retStr += plainText.charAt(i) + "" + plainText.charAt(0);
		}//for
		
		return retStr;
	}//getEncryptionKey()
}
