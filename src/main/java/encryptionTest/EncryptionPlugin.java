/*
 * Encrypts uploads and decrypts downloads for an applet plugin, using a signed file layout: a
 * 52-byte header, one record per recipient holding an RSA-encrypted envelope with the AES key and
 * IV, a 4-byte key-size record, an optional forwarded signature, the AES ciphertext, an 8-byte
 * footer and an RSA signature. FileEncryptingOutputStream writes that layout and
 * FileDecryptingInputStream reads it back. Both feed the same header fields, recipient key IDs,
 * forwarded signature and plaintext into the signature, in the same order. The plugin reads keys
 * and options from applet parameters and a private key file, and hands the streams out through
 * getUploadFilter and getDownloadFilter. Those filters use the random source set in init and the
 * public keys, private key and forwarding state loaded by onBeforeTransfers, so those two calls
 * have to come first.
 */
package encryptionTest;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.spec.IvParameterSpec;
import javax.swing.JOptionPane;

public class EncryptionPlugin extends EncryptionApplet.AutowebPlugin {

	private static final boolean EXPORT = false;

	/**
	 * Decrypts and verifies a file written by FileEncryptingOutputStream. The constructor consumes
	 * everything before the ciphertext and sets up the AES cipher. read then decrypts the stream
	 * chunk by chunk while holding back the last signatureLength + 8 bytes, which are the footer
	 * and signature. Those bytes are checked once the underlying stream reports end of data.
	 */
	public static class FileDecryptingInputStream extends FilterInputStream {
		private Cipher aesCipher;
		private Signature signatureVerifier;
		/**
		 * Holds raw bytes from the file. After each refill, its first signatureLength + 8 bytes
		 * are the held-back tail, because the footer and signature can only be told apart from
		 * ciphertext once the stream ends.
		 */
		private byte[] origBuffer = new byte[4096];
		/**
		 * Sized in the constructor to the cipher's output for a full origBuffer plus one block, so
		 * that update and doFinal have room.
		 */
		private byte[] decryptedBuffer;
		private int numOrigBytes;		// unused encrypted bytes are at beginning
		private int numUsedBytes;		// unused decrypted bytes are at ending
		/**
		 * Count of decrypted bytes in decryptedBuffer, starting at numUsedBytes, that have not yet
		 * been handed to the caller.
		 */
		private int numDecryptedBytes;
		/**
		 * Running total of ciphertext bytes passed to the cipher, compared later with the size
		 * field in the footer.
		 */
		private int numEncryptedBytes;
		private int signatureLength;
		/**
		 * Set once doFinal has run; after that the held-back bytes are the footer and signature.
		 */
		private boolean doneFinal;
		/**
		 * Set after the footer and signature were checked, so later reads return -1 without
		 * checking again.
		 */
		private boolean doneVerify;
		/**
		 * The forwarding record read from this file, if any. When it is null, the constructor
		 * clears the forwarding state so the next file is decrypted normally.
		 */
		private byte[] newForwardedSignature;

		// Reads header, decrypts session key based on passed private key
		public FileDecryptingInputStream(InputStream awEncryptedFile, AWPublicKey[] sendersPublicKeys, AWPrivateKey myPrivateKeys,
					ForwardingInfo forwardingInfo, EncryptionApplet applet)
					throws KeyException, NoSuchAlgorithmException, NoSuchProviderException,
						   NoSuchPaddingException, EncryptionUtil.AutowebException, IOException {
			super(awEncryptedFile);
			signatureVerifier = EncryptionUtil.getRSASignature();
			// Every sender key is size-checked up front (at most 256 bytes), so an oversized key
			// is rejected even when the file turns out to be signed by a different one.
			for (int i = 0; i < sendersPublicKeys.length; i++) {
				if (sendersPublicKeys[i].blockSize > MAX_RSA_VERIFY_KEY_SIZE) {
					throw new KeyException("Public key for mailbox " + sendersPublicKeys[i].keyID + " is too large (" +
										   sendersPublicKeys[i].blockSize + " > " + MAX_RSA_VERIFY_KEY_SIZE + ")");
				}
			}

			try {
				// readHeader validates the fixed fields. The signature length plus the 8-byte
				// footer must also fit inside the 4096-byte origBuffer, so values of 4088 and up
				// are rejected below.
				byte[] headerBytes = readHeader(in);
				int extraFieldType = EncryptionUtil.big_endian_to_int(headerBytes, 20);
				int extraFieldLen = EncryptionUtil.big_endian_to_int(headerBytes, 24);
				AWPublicKey myPublicKey = null;
				short srcKeyVers = EncryptionUtil.big_endian_to_short(headerBytes, 32);
				String srcKeyID = EncryptionUtil.get_key_id(headerBytes, 36);
				signatureLength = EncryptionUtil.big_endian_to_int(headerBytes, 28);
				if (signatureLength + 8 >= origBuffer.length)
					throw new EncryptionUtil.AutowebException("Encrypted file signature is too large");

				if (forwardingInfo.forwardedSignature != null &&
					signatureLength != forwardingInfo.forwardedSignature.length)
					throw new EncryptionUtil.AutowebException(
							"Encrypted file signature length doesn't match the forwarded one");

				// Picks the sender key whose ID and version match header bytes 36 and 32. If
				// several match, the last one wins.
				for (int i = 0; i < sendersPublicKeys.length; i++) {
					if (srcKeyID.equals(sendersPublicKeys[i].keyID) && srcKeyVers == sendersPublicKeys[i].keyVersion)
						myPublicKey = sendersPublicKeys[i];
				}

				if (myPublicKey == null)
					throw new EncryptionUtil.AutowebException("Encrypted file has incorrect sender's key ID or key version (" +
						srcKeyID + ", " + srcKeyVers + ")");

				// The signature covers the header timestamp and sender key ID, then each recipient
				// key ID, then the forwarding record, and finally the plaintext. The encrypting
				// stream signs in exactly this order.
				signatureVerifier.initVerify(myPublicKey.publicKey);
				signatureVerifier.update(headerBytes, 16, 4);	// totalCount, extra
				signatureVerifier.update(headerBytes, 36, 16);  // own key id
			
				byte[] encryptedSymmetricKey = null;
				AWPrivateKey myPrivateKey = null;
				// Reads recipient records until readDestHeader returns the 4-byte key-size record,
				// which ends the list. Every record's encrypted key is read, even after a match,
				// so the stream stays positioned and every key ID enters the signature.
				while (true) {
					headerBytes = readDestHeader(in);
					if (headerBytes.length < 24)
						break;

					String receiveruserID = myPrivateKeys.userID;		
					String destKeyID = EncryptionUtil.get_key_id(headerBytes, 8);
					short destKeyVers = EncryptionUtil.big_endian_to_short(headerBytes, 2);
					int destKeyLen = EncryptionUtil.big_endian_to_int(headerBytes, 4);

					signatureVerifier.update(headerBytes, 8, 16);
					byte[] symmKeyBytes = new byte[destKeyLen];
					Util.readFully(in, symmKeyBytes, 0, destKeyLen);
					// When forwarding, the record is picked by the forwarder's key reference,
					// comparing ID and version, instead of by user ID.
					if (forwardingInfo.forwardedByKeyRef != null) {
						// we are forwarding!
						if (forwardingInfo.forwardedByKeyRef.equals(destKeyID, destKeyVers))
							encryptedSymmetricKey = symmKeyBytes;
					} else {
						// In a normal download the recipient is matched by user ID alone, ignoring
						// case and key version. The last matching record is used.
						if (receiveruserID != null && receiveruserID.equalsIgnoreCase(destKeyID)) {
							encryptedSymmetricKey = symmKeyBytes;
							myPrivateKey = myPrivateKeys;
						}
					}
				}

				if (encryptedSymmetricKey == null) {
					if (forwardingInfo.forwardedByKeyRef != null)
						throw new EncryptionUtil.PrivateKeyNotFoundException(
							"Encrypted file doesn't have any destinations equal to the forwarder (" +
							forwardingInfo.forwardedByKeyRef + ")");
					throw new EncryptionUtil.PrivateKeyNotFoundException(
						"Encrypted file doesn't have any destinations in common with your private key file");
				}

				// From here on, the forwarding info names this file's sender. It is kept only if
				// the file carries a forwarding record; see below.
				forwardingInfo.forwardedByKeyRef = new KeyRef(srcKeyID, srcKeyVers);

				// After the loop, headerBytes is the 4-byte key-size record, so offset 2 gives the
				// AES key length in bytes, which readDestHeader checked to be between 1 and 32.
				short symmetricKeySizeInBytes = EncryptionUtil.big_endian_to_short(headerBytes, 2);
				newForwardedSignature = null;
				if (extraFieldType == 2) {		// forwarding record
					// The forwarding record sits between the key-size record and the ciphertext,
					// and it is signed before any plaintext.
					newForwardedSignature = new byte[extraFieldLen];
					Util.readFully(in, newForwardedSignature, 0, extraFieldLen);
					signatureVerifier.update(newForwardedSignature);
				}

				// Preloads the first signatureLength + 8 bytes after the header area, so that read
				// can keep that many bytes back as a possible footer and signature.
				Util.readFully(in, origBuffer, 0, signatureLength + 8);
				numUsedBytes = 0;
				numDecryptedBytes = 0;
				numOrigBytes = signatureLength + 8;

				// myPrivateKey stays null when forwarding, so in that case the IV and key already
				// held in forwardingInfo are used unchanged.
				if (myPrivateKey != null) {
					if (myPrivateKey.blockSize > MAX_RSA_DECRYPT_KEY_SIZE) {
						throw new KeyException("Private key is too large (" + myPrivateKey.blockSize + " > " + 
											   MAX_RSA_DECRYPT_KEY_SIZE + ")");
					}
					
					byte[][] ivAndKey = null;
					try {
						ivAndKey = decryptSymmetricKey(encryptedSymmetricKey, myPrivateKey, symmetricKeySizeInBytes);
					} catch (BadPaddingException e) {
						throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (" + e.getMessage() + ")");
					}
					forwardingInfo.iv = ivAndKey[0];
					forwardingInfo.symmetricKey = ivAndKey[1];
				}

				// Only the first symmetricKeySizeInBytes bytes of the key are used. For example,
				// 16 of a 32-byte envelope key are used when the file was written for a small
				// recipient key.
				Key aesKey = EncryptionUtil.create_aes_key(forwardingInfo.symmetricKey, 0, symmetricKeySizeInBytes);

				aesCipher = EncryptionUtil.getAESCipher();
				aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(forwardingInfo.iv));

				// Without a forwarding record, the forwarding state is cleared. Only files that
				// carry one pass their sender, IV and key on to later decryptions that share this
				// ForwardingInfo.
				if (newForwardedSignature == null) {
					forwardingInfo.forwardedByKeyRef = null;
					forwardingInfo.iv = null;
					forwardingInfo.symmetricKey = null;
				}

				decryptedBuffer = new byte[aesCipher.getOutputSize(origBuffer.length) + aesCipher.getBlockSize()];

				doneFinal = false;
			} catch (SignatureException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			}catch (InvalidAlgorithmParameterException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			}
		}

		/**
		 * Reads the fixed 52-byte header and rejects it unless the cookie, header version 3,
		 * header length 52, encryption type 3, extra type 0 or 2, and a positive signature length
		 * all hold. A non-zero extra length is allowed only with type 2. The raw bytes are
		 * returned so callers can read the remaining fields at their offsets.
		 */
		public static byte[] readHeader(InputStream awEncryptedFile)
								  throws EncryptionUtil.AutowebException, IOException {
			byte[] headerBytes = new byte[52];
			Util.readFully(awEncryptedFile, headerBytes, 0, headerBytes.length);
			int cookie = EncryptionUtil.big_endian_to_int(headerBytes, 0);

			if (cookie != 0xdeadbeef)
				throw new EncryptionUtil.AutowebException("Encrypted file has incorrect cookie");

			int headerVers = EncryptionUtil.big_endian_to_int(headerBytes, 8);
			if (headerVers != 3)
				throw new EncryptionUtil.AutowebException("Encrypted file has incorrect header version");

			int headerLength = EncryptionUtil.big_endian_to_int(headerBytes, 4);
			if (headerLength != headerBytes.length)
				throw new EncryptionUtil.AutowebException("Encrypted file has incorrect header length");

			int encryptionType = EncryptionUtil.big_endian_to_int(headerBytes, 12);
			if (encryptionType != 3)
				throw new EncryptionUtil.AutowebException("Encrypted file has incorrect encryption type");

			int extraFieldType = EncryptionUtil.big_endian_to_int(headerBytes, 20);
			if (extraFieldType != 0 && extraFieldType != 2)
				throw new EncryptionUtil.AutowebException("Encrypted file has unknown type of extra data");
			
			int extraFieldLen = EncryptionUtil.big_endian_to_int(headerBytes, 24);
			if (extraFieldLen < 0 || (extraFieldType == 0 && extraFieldLen != 0))
				throw new EncryptionUtil.AutowebException("Encrypted file has invalid extra field length");

			int signatureLength = EncryptionUtil.big_endian_to_int(headerBytes, 28);
			if (signatureLength <= 0)
				throw new EncryptionUtil.AutowebException("Encrypted file has invalid signature length");


			return headerBytes;
		}

		/**
		 * Reads one record of the recipient list. The key-size cookie gives the 4-byte record that
		 * ends the list, returned as a 4-byte array. The destination cookie gives a full 24-byte
		 * record. Any other value throws. Callers tell the two cases apart by the returned length,
		 * 4 or 24.
		 */
		public static byte[] readDestHeader(InputStream awEncryptedFile) throws EncryptionUtil.AutowebException, IOException {
			byte[] headerBytes = new byte[24];
				
			// Only the first 4 bytes are read at first, because the terminating record is that
			// short. The other 20 are read once the cookie shows a full record.
			Util.readFully(awEncryptedFile, headerBytes, 0, 4);
			short cookie = EncryptionUtil.big_endian_to_short(headerBytes, 0);
			if (cookie == 3338) {		// symmetric key cookie
				short symmetricKeySizeInBytes = EncryptionUtil.big_endian_to_short(headerBytes, 2);

				if (symmetricKeySizeInBytes <= 0 || symmetricKeySizeInBytes > MAX_SYMMETRIC_KEY_SIZE)
					throw new EncryptionUtil.AutowebException("Encrypted file has invalid symmetric key size");

				return new byte[] { headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3] };
			} else if (cookie != 2665) {		// destination key cookie
				throw new EncryptionUtil.AutowebException("Encrypted file has invalid list of session keys");
			}
			
			Util.readFully(awEncryptedFile, headerBytes, 4, 20);

			int destKeyLen = EncryptionUtil.big_endian_to_int(headerBytes, 4);
			if (destKeyLen < 0)
				throw new EncryptionUtil.AutowebException("Encrypted file has invalid dest key length");

			return headerBytes;
		}

		/**
		 * RSA-decrypts a digital envelope and returns { iv, key }. The envelope holds a version
		 * int, a key type int, an IV length int, the IV, a key length int and the key bytes. For a
		 * 16-byte IV and a 32-byte key it is 64 bytes, with the key at offset 32. The envelope key
		 * may be longer than symmetricKeySizeInBytes, in which case only its leading bytes are
		 * returned.
		 */
		public static byte[][] decryptSymmetricKey(byte[] encryptedSymmetricKey, AWPrivateKey privateKey, int symmetricKeySizeInBytes)
				throws EncryptionUtil.AutowebException, NoSuchAlgorithmException, NoSuchProviderException, 
						NoSuchPaddingException, InvalidKeyException, BadPaddingException {
			Cipher rsaCipher = EncryptionUtil.getRSACipher();
			rsaCipher.init(Cipher.DECRYPT_MODE, privateKey.privateKey);
			byte[] decryptedSymmetricKey = new byte[0];

			try {
				decryptedSymmetricKey = rsaCipher.doFinal(encryptedSymmetricKey);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			}
			// At least 16 bytes are needed for the four int fields.
			if (decryptedSymmetricKey.length < 16)
				throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (too small)");
		
			// check version
			int version = EncryptionUtil.big_endian_to_int(decryptedSymmetricKey, 0);

			if (version != 1)
				throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (bad version)");

			int keyType = EncryptionUtil.big_endian_to_int(decryptedSymmetricKey, 4);

			int ivLen = EncryptionUtil.big_endian_to_int(decryptedSymmetricKey, 8);
			if (ivLen < 0)
				throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (bad word size)");

			// Even after subtracting ivLen there must be room for the four ints, so the key-length
			// read at 12 + ivLen stays inside the array.
			if (decryptedSymmetricKey.length - ivLen < 16)
				throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (ivLen too large)");

			byte[] iv = new byte[ivLen];
			System.arraycopy(decryptedSymmetricKey, 12, iv, 0, ivLen);
			int keyLen = EncryptionUtil.big_endian_to_int(decryptedSymmetricKey, 12 + ivLen);
			// The length must account for every byte exactly. With ivLen 16 and keyLen 32, the
			// envelope must be 64 bytes, and keyLen must not be smaller than the size the caller
			// asked for.
			if (keyLen < 0 || decryptedSymmetricKey.length != ivLen + keyLen + 16 || keyLen < symmetricKeySizeInBytes)
				throw new EncryptionUtil.BadDestKeyDecryptException("Not a valid Autoweb digital envelope (bad keyLen)");

			byte[] symmetricKey = new byte[symmetricKeySizeInBytes];
			System.arraycopy(decryptedSymmetricKey, 16 + ivLen, symmetricKey, 0, symmetricKeySizeInBytes);
			return new byte[][] { iv, symmetricKey } ;
		}

		/**
		 * Single-byte read built on the block read. A result of 0 or less is reported as end of
		 * stream, and the byte is masked to 0..255 so that 0xFF is not confused with -1.
		 */
		public int read() throws IOException {
			byte[] b = new byte[1];
			int result = read(b, 0, 1);
			if (result <= 0)
				return -1;
			return b[0] & 0xFF;
		}

		/**
		 * Returns buffered plaintext first. When none is left, it refills origBuffer after the
		 * held-back tail, decrypts all but the last signatureLength + 8 bytes, and loops, because
		 * a chunk can decrypt to zero bytes while the cipher waits for a full block. At end of
		 * input it runs doFinal, and a later pass checks the footer and signature before reporting
		 * -1.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			while (true) {
				if (numDecryptedBytes > 0) {
					int numBytes = Math.min(len, numDecryptedBytes);
					System.arraycopy(decryptedBuffer, numUsedBytes, b, off, numBytes);
					numUsedBytes += numBytes;
					numDecryptedBytes -= numBytes;
					return numBytes;
				}

				// The buffer is empty here, so new decrypted output can start again at offset 0.
				numUsedBytes = 0;
				if (doneVerify)
					return -1;

				// The footer and signature are checked only after doFinal's output has been handed
				// out and added to the verifier. A bad file therefore still yields its plaintext
				// before the exception is thrown.
				if (doneFinal) {
					verifyFooterAndSignature();
					doneVerify = true;
					return -1;
				}

				int numBytes = 0;
				// refill buffer, decrypt, and feed it to the verifier
				try {
					numBytes = in.read(origBuffer, numOrigBytes, origBuffer.length - numOrigBytes);
				} catch (IOException e) {
					throw e;
				}

				if (numBytes > 0) {
					numOrigBytes += numBytes;
					// Counts only the bytes passed to the cipher. For example, with a 128-byte
					// signature, 136 bytes stay behind, so a full 4096-byte buffer adds 3960.
					numEncryptedBytes += numOrigBytes - signatureLength - 8;
					try {
						numDecryptedBytes = aesCipher.update(origBuffer, 0, numOrigBytes - signatureLength - 8, decryptedBuffer, 0);
					} catch (ShortBufferException e) {
						e.printStackTrace();
					}
					// keep the trailing footer and signature bytes for the next round
					for (int i = 0; i < signatureLength + 8; i++)
						origBuffer[i] = origBuffer[numOrigBytes - signatureLength - 8 + i];
					numOrigBytes = signatureLength + 8;
				} else {
					// End of input: the held-back bytes in origBuffer are now the footer and
					// signature, and doFinal releases the cipher's last block.
					try {
						numDecryptedBytes = aesCipher.doFinal(decryptedBuffer, 0);
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					} catch (ShortBufferException e) {
						e.printStackTrace();
					}
					doneFinal = true;
				}

				// Decrypted bytes are fed to the verifier as they are produced. This matches the
				// encrypting stream, which signs the plaintext.
				if (numDecryptedBytes > 0) {
					try {
						signatureVerifier.update(decryptedBuffer, 0, numDecryptedBytes);
					} catch (SignatureException e) {
						throw new IllegalStateException(e.getMessage());	// should never happen
					}
				}
			}
		}

		// checks the footer and the signature that follow the encrypted data
		private void verifyFooterAndSignature() throws IOException {
			// The footer's size has to equal the ciphertext count, so a truncated or lengthened
			// download fails here before the signature is checked.
			int cookie = EncryptionUtil.big_endian_to_int(origBuffer, 0);
			int size = EncryptionUtil.big_endian_to_int(origBuffer, 4);
			if (cookie != 0xdeadbeef || size != numEncryptedBytes)
				throw new EncryptionUtil.BadAutowebFooterException("Encrypted file has incorrect footer");
			// The signature is the signatureLength bytes that follow the 8-byte footer. A
			// SignatureException from verify is treated like a mismatch.
			byte[] signature = new byte[signatureLength];
			System.arraycopy(origBuffer, 8, signature, 0, signatureLength);
			boolean verified;
			try {
				verified = signatureVerifier.verify(signature);
			} catch (SignatureException e) {
				verified = false;
			}
			if (!verified)
				throw new EncryptionUtil.BadSignatureException("Encrypted file signature does not match the sender's key");
		}
	}

	/**
	 * State carried between decryptions of one download: the IV and AES key recovered from a file,
	 * its forwarded signature, and the key reference of its sender. While forwardedByKeyRef is
	 * set, the next file's recipient is matched by that reference, and the stored IV and key are
	 * used instead of decrypting an envelope.
	 */
	public static class ForwardingInfo {
		byte[] iv;
		byte[] symmetricKey;
		byte[] forwardedSignature;
		KeyRef forwardedByKeyRef;
	}

	/**
	 * Encrypts and signs data into the layout FileDecryptingInputStream reads. The constructor
	 * writes everything up to the ciphertext. Written bytes are buffered 4096 at a time, then
	 * signed as plaintext and encrypted by writeOut. close writes the cipher's final block, the
	 * footer and the signature, and it has to be called for the file to be complete.
	 */
	public static final class FileEncryptingOutputStream extends FilterOutputStream {

		private Cipher aesCipher;
		private Signature signer;
		/**
		 * Block length of the sender's RSA key in bytes. The header announces it, and close pads
		 * or trims the signature to exactly this length.
		 */
		private int sigLen;
		private byte[] origBuffer;
		private byte[] encryptedBuffer;
		private int numOrigBytes;
		/**
		 * Total ciphertext bytes written, recorded in the footer.
		 */
		private int totalEncryptedBytes;
		
		public AWPrivateKey staticMyPrivateKey = null;
		public byte [] forwardedSignatureTest = null;
		
		public FileEncryptingOutputStream(OutputStream awEncryptedFile, AWPrivateKey myPrivateKey, AWPublicKey[] destinationPublicKeys,
				SecureRandom random, EncryptionApplet applet)
					throws KeyException, NoSuchAlgorithmException, NoSuchProviderException,
						   NoSuchPaddingException, EncryptionUtil.AutowebException, IOException, 
						   EncryptionApplet.InvalidAppletParamException,
						   IllegalBlockSizeException,  BadPaddingException {
			// Plain encryption with no forwarded session key or signature.
			this(awEncryptedFile, myPrivateKey, destinationPublicKeys, (byte[])null, (short)0, (byte[])null, random, applet);
		}

		// Generates session key and writes header and (public) key info using given public key
		public FileEncryptingOutputStream(OutputStream awEncryptedFile, AWPrivateKey myPrivateKey, AWPublicKey[] destinationPublicKeys,
				byte[] forwardedSessionKey, short bytesInForwardedSessionKey, byte[] forwardedSignature, SecureRandom random,
				EncryptionApplet applet)
					throws KeyException, NoSuchAlgorithmException, NoSuchProviderException,
						   NoSuchPaddingException, EncryptionUtil.AutowebException, IOException, EncryptionApplet.InvalidAppletParamException,
						   IllegalBlockSizeException, BadPaddingException {
			super(awEncryptedFile);
			// At least one recipient is needed, so an empty array is reported as a missing
			// Plugin-PublicKey1 parameter.
			if (destinationPublicKeys.length == 0)
				throw new EncryptionApplet.InvalidAppletParamException("Plugin-PublicKey1", "missing required parameter");
			
			signer = EncryptionUtil.getRSASignature();
			
				// The private key's size fixes the signature length. Keys over 128 bytes are
				// rejected.
				sigLen = myPrivateKey.blockSize;
				if (sigLen > MAX_RSA_SIGN_KEY_SIZE)
					throw new KeyException("Private key is too large (" + sigLen + " > " + MAX_RSA_SIGN_KEY_SIZE + ")");

				signer.initSign(myPrivateKey.privateKey);

			try {
				byte[] headerBytes = new byte[52];
				EncryptionUtil.int_to_big_endian(0xdeadbeef, headerBytes, 0);							// cookie
				EncryptionUtil.int_to_big_endian(headerBytes.length, headerBytes, 4);
				EncryptionUtil.int_to_big_endian(3, headerBytes, 8);									// header version
				EncryptionUtil.int_to_big_endian(3, headerBytes, 12);									// encryption type
				// Seconds since the epoch, cut to an int. This is one of the two signed header
				// fields.
				EncryptionUtil.int_to_big_endian((int)(System.currentTimeMillis() / 1000), headerBytes, 16);	// timestamp
				// A forwarded signature is announced as extra record type 2 with its length, and
				// it is written later, after the key-size record.
				if (forwardedSignature == null) {
					EncryptionUtil.int_to_big_endian(0, headerBytes, 20);						// extra rec type
					EncryptionUtil.int_to_big_endian(0, headerBytes, 24);						// extra rec len
				} else {
					EncryptionUtil.int_to_big_endian(2, headerBytes, 20);						// extra rec type: forwarding
					EncryptionUtil.int_to_big_endian(forwardedSignature.length, headerBytes, 24);  // extra rec len
				}
				EncryptionUtil.int_to_big_endian(sigLen, headerBytes, 28);						// sig len
				EncryptionUtil.short_to_big_endian(myPrivateKey.keyVersion, headerBytes, 32);
				EncryptionUtil.put_key_id(myPrivateKey.userID, headerBytes, 36);
				out.write(headerBytes);
			
				signer.update(headerBytes, 16, 4);								// total
				signer.update(headerBytes, 36, 16);								// Own key ID

				// Generate random symmetric key
				byte[] aesKeyBytes;
				byte[] iv;
				short symmetricKeySizeInBytes;

				// A new file gets a random 32-byte AES key and a 16-byte IV. A forwarded file
				// instead reuses the IV and key recovered from the forwarded envelope with the
				// sender's own private key, so the recipients decrypt with the same session key as
				// the forwarded ciphertext.
				if (forwardedSessionKey == null) {
					symmetricKeySizeInBytes = MAX_SYMMETRIC_KEY_SIZE;
					aesKeyBytes = new byte[symmetricKeySizeInBytes];
					random.nextBytes(aesKeyBytes);
					iv = new byte[16];
					random.nextBytes(iv);
				} else {
					byte[][] ivAndKey = FileDecryptingInputStream.decryptSymmetricKey(forwardedSessionKey, myPrivateKey,
																				bytesInForwardedSessionKey);
					iv = ivAndKey[0];
					aesKeyBytes = ivAndKey[1];
					symmetricKeySizeInBytes = bytesInForwardedSessionKey;
				}

				// Encrypt the symmetric key and write it to file for each destination public key
				for (int i = 0; i < destinationPublicKeys.length; i++) {
					int size = destinationPublicKeys[i].blockSize;

					if (size > MAX_RSA_ENCRYPT_KEY_SIZE)
						throw new KeyException("Public key for mailbox " + destinationPublicKeys[i].keyID + " is too large (" +
											   size + " > " + MAX_RSA_ENCRYPT_KEY_SIZE + ")");

					// A recipient key smaller than 128 bytes drops the session key to 16 bytes.
					// The variable is not reset, so every later envelope carries 16 bytes and the
					// key-size record says 16. Envelopes written earlier still hold 32 bytes,
					// which the reader accepts because it takes only the leading bytes. A
					// forwarded key of another size cannot be shortened, so it is refused.
					if (size < MAX_RSA_ENCRYPT_KEY_SIZE) {
						symmetricKeySizeInBytes = 16;
						if (forwardedSessionKey != null && symmetricKeySizeInBytes != bytesInForwardedSessionKey)
							throw new EncryptionUtil.AutowebException(
									"Public key for mailbox " + destinationPublicKeys[i].keyID +
									" is too small to forward this file to");
					}

					if (size < 64) {
						throw new EncryptionUtil.AutowebException("public key is too small");
					}

					// Layout read by decryptSymmetricKey. For a 16-byte IV and a 32-byte key it is
					// 64 bytes, with the key length int at offset 28 and the key at offset 32.
					byte[] digitalEnvelopeBytes = new byte[16 + iv.length + symmetricKeySizeInBytes];
					EncryptionUtil.int_to_big_endian(1, digitalEnvelopeBytes, 0);		// envelope version
					EncryptionUtil.int_to_big_endian(20, digitalEnvelopeBytes, 4);		// key type
					EncryptionUtil.int_to_big_endian(iv.length, digitalEnvelopeBytes, 8);
					System.arraycopy(iv, 0, digitalEnvelopeBytes, 12, iv.length);
					EncryptionUtil.int_to_big_endian(symmetricKeySizeInBytes, digitalEnvelopeBytes, 12 + iv.length);
					System.arraycopy(aesKeyBytes, 0, digitalEnvelopeBytes, 16 + iv.length, symmetricKeySizeInBytes);

					Cipher rsaCipher = EncryptionUtil.getRSACipher();

					// A fresh RSA cipher for each recipient, initialised with the shared random
					// source.
					rsaCipher.init(Cipher.ENCRYPT_MODE, destinationPublicKeys[i].publicKey, random);

					byte[] encryptedSymmetricKey = null;
					try {
						encryptedSymmetricKey = rsaCipher.doFinal(digitalEnvelopeBytes);
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}

					short keyVers = destinationPublicKeys[i].keyVersion;
					
					// The 24-byte recipient record reuses headerBytes and holds the cookie, key
					// version, encrypted key length, and the 16-byte key ID taken from bytes
					// 16..31 of the public key's data. Only the key ID is signed, matching the
					// decrypting stream.
					EncryptionUtil.short_to_big_endian((short)2665, headerBytes, 0);		// destination key cookie
					EncryptionUtil.short_to_big_endian(keyVers, headerBytes, 2);
					EncryptionUtil.int_to_big_endian(encryptedSymmetricKey.length, headerBytes, 4);
					EncryptionUtil.put_key_id(new String(destinationPublicKeys[i].bytes,16,16), headerBytes, 8);
					signer.update(headerBytes, 8, 16);
					out.write(headerBytes, 0, 24);

					out.write(encryptedSymmetricKey);
				} //for

				// Write out symmetric key cookie
				EncryptionUtil.short_to_big_endian((short)3338, headerBytes, 0);
				// Ends the recipient list and carries the key size used for the AES key below.
				EncryptionUtil.short_to_big_endian(symmetricKeySizeInBytes, headerBytes, 2);
				out.write(headerBytes, 0, 4);

				if (forwardedSignature != null) {
					out.write(forwardedSignature);
					signer.update(forwardedSignature);
				}

				// Only the first symmetricKeySizeInBytes bytes of the generated key become the AES
				// key, for example 16 when a small recipient key was present.
				Key aesKey = EncryptionUtil.create_aes_key(aesKeyBytes, 0, symmetricKeySizeInBytes);
				aesCipher = EncryptionUtil.getAESCipher();
				aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			} catch (SignatureException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			} catch (InvalidAlgorithmParameterException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			}

			// Plaintext buffer of 4096 bytes. encryptedBuffer gets room for a full buffer plus one
			// block.
			origBuffer = new byte[4096];
			numOrigBytes = 0;
			encryptedBuffer = new byte[aesCipher.getOutputSize(origBuffer.length) + aesCipher.getBlockSize()];
		}

		/**
		 * Signs the buffered plaintext, pushes it through the cipher, writes whatever ciphertext
		 * comes out, and then empties the buffer. The cipher may keep a partial block, so fewer
		 * bytes can be written than consumed; the rest comes out in a later update or in doFinal.
		 */
		private void writeOut() throws IOException {
			try {
				signer.update(origBuffer, 0, numOrigBytes);
				int numBytes = 0;
				try {
					numBytes = aesCipher.update(origBuffer, 0, numOrigBytes, encryptedBuffer);
				} catch (ShortBufferException e) {
					e.printStackTrace();
				}

				if (numBytes > 0) {
					totalEncryptedBytes += numBytes;
					out.write(encryptedBuffer, 0, numBytes);
				}

				numOrigBytes = 0;
			} catch (SignatureException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			}
		}

		/**
		 * Drains the plaintext buffer before flushing. Bytes still held inside the cipher are not
		 * written until a later update or close.
		 */
		public void flush() throws IOException {
			writeOut();
			out.flush();
		}

		/**
		 * Every write passes through here, since FilterOutputStream's array writes call write(int)
		 * for each byte. A full buffer is emptied before the new byte is stored.
		 */
		public void write(int b) throws IOException {
			if (numOrigBytes == origBuffer.length)
				writeOut();

			origBuffer[numOrigBytes++] = (byte)b;
		}

		/**
		 * Finishes the file in order: the buffered plaintext, the cipher's final block, the 8-byte
		 * footer with the ciphertext count, and then the signature at exactly sigLen bytes.
		 */
		public void close() throws IOException {
			try {
				writeOut();

				int numBytes = 0;
				try {
					numBytes = aesCipher.doFinal(encryptedBuffer, 0);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (ShortBufferException e) {
					e.printStackTrace();
				}
				totalEncryptedBytes += numBytes;
				out.write(encryptedBuffer, 0, numBytes);
				
				byte[] signature = signer.sign();
				int signature_offset = 0;
				// sign can return a length other than sigLen. With sigLen 128, a 129-byte result
				// loses its first byte, and a 127-byte result is copied to offset 1 after one zero
				// byte.
				if (signature.length > sigLen) {
					signature_offset = signature.length - sigLen; //discarding first bytes which shouldn't be there
				}
				int proper_offset = 0;
				if (signature.length < sigLen) {
					proper_offset = sigLen - signature.length; // this many bytes should be zero bytes before actual signature
				}
				byte[] proper_signature = new byte[sigLen];
				System.arraycopy (signature,
							 signature_offset,
							 proper_signature,
							 proper_offset,
							 proper_signature.length - proper_offset);
					
				// new signature with length of sigLen, preceded by necessary no. of zero bytes
				
				byte[] footerBytes = new byte[8];
				EncryptionUtil.int_to_big_endian(0xdeadbeef, footerBytes, 0);		// footer cookie
				EncryptionUtil.int_to_big_endian(totalEncryptedBytes, footerBytes, 4);
				out.write(footerBytes);
				out.write(proper_signature);
				
				// Clearing out means the finally block receives null after a normal close, and the
				// still-open stream when an earlier step threw.
				out.close();
				out = null;
			} catch (SignatureException e) {
				throw new IllegalStateException(e.getMessage());	// should never happen
			} finally {
				Util.forceClose(out);
			}
		}
	}

	public EncryptionPlugin() {
		// make sure that initialization that can fail happens in init where it can be checked
	}

	/**
	 * Sets up the crypto provider and the random source. Both streams and getRandomSeed use
	 * random, so init has to run before them.
	 */
	public final void init(EncryptionApplet applet) throws Exception {
		super.init(applet);

		EncryptionUtil.initProvider();

		random = EncryptionUtil.getSecureRandom();
	}

	/**
	 * Prepares a batch of transfers. It reads nested plugin preferences, then loads the public
	 * keys, then sets up either key generation (upload) or fresh forwarding state (download).
	 * Finally it either opens the key dialog or loads the private key.
	 */
	public final void onBeforeTransfers(Component parent, boolean upload, String buttonPressed, ParameterSpecBean bean)
			throws Exception {
		String extraPreferences = applet.getStringParameter("Plugin-ExtraPreferences");
		if (extraPreferences != null) {
			try {
				StringBuffer prefs = new StringBuffer(extraPreferences);
				// Only the entry named pluginPrefs is expanded. Its value is itself a preference
				// list, from which PrivateKeyFile and Random are taken, and the outer scan stops
				// after it. A malformed list surfaces as an invalid Plugin-ExtraPreferences
				// parameter.
				while (prefs.length() > 0) {
					String[] nameValue = EncryptionApplet.getNextPreference(prefs);
					if (nameValue[0].equals("pluginPrefs")) {
						prefs = new StringBuffer(nameValue[1]);
						while (prefs.length() > 0) {
							nameValue = EncryptionApplet.getNextPreference(prefs);
							if (nameValue[0].equals("PrivateKeyFile"))
								extraPrivateKeyFile = new File(nameValue[1]);
							else if (nameValue[0].equals("Random") && random != null)
								random.setSeed(nameValue[1].getBytes());
						}
						break;
					}
				}
			} catch (IllegalArgumentException e) {
				throw new EncryptionApplet.InvalidAppletParamException("Plugin-ExtraPreferences", "Invalid list");
			}
		}
		
		publicKeys = readPublicKeys();

		// Uploads read key-generation settings. Downloads get a new ForwardingInfo, so forwarding
		// state starts empty for each batch.
		if (upload) {
			keyRegistrationURL = applet.getURLParameter("Plugin-RegisterURL");
			defaultKeyFileName = applet.getStringParameter("Plugin-DefaultKeyFileName");
			if (defaultKeyFileName == null)
				defaultKeyFileName = " ";
			// Key IDs to generate are read from Plugin-GenerateKeyID1, 2, ... until one is
			// missing. A missing version defaults to 1.
			Vector list = new Vector(2);
			for (int i = 0; true; i++) {
				String keyID = applet.getStringParameter("Plugin-GenerateKeyID" + (i + 1));
				if (keyID == null)
					break;
				Short tmpKeyVersion = getShortParameter("Plugin-GenerateKeyVersion" + (i + 1), 0);
				short keyVersion = tmpKeyVersion == null ? (short)1 : tmpKeyVersion;
				list.add(new KeyRef(keyID, keyVersion));
			}
			toGenerate = (KeyRef[])list.toArray(new KeyRef[list.size()]);
			if (toGenerate.length > 0 && keyRegistrationURL == null)
				throw new EncryptionApplet.InvalidAppletParamException("Plugin-RegisterURL",
						"This parameter is required when a Plugin-GenerateKeyID parameter is present.");
		} else {
			// download
			this.myForwardingInfo = new ForwardingInfo();
		}

		// Backup, restore and registerkeys open the key registration dialog. Any other button
		// loads the private key, which throws if none can be found.
		if (buttonPressed.equals("backup") ||
		    buttonPressed.equals("restore")) {
			registerKeys(parent, buttonPressed, bean);
		} else if (buttonPressed.equals("registerkeys")) {
			registerKeys(parent, buttonPressed, bean);
		} else {
			getMyPrivateKeys(parent, upload);		// make sure private key file is created
		}
	}

	/**
	 * Returns null when the parameter is absent. minValue is passed on to getLongParameter, and
	 * the result must fit in a short, so 40000 is rejected.
	 */
	private Short getShortParameter(String name, int minValue) throws EncryptionApplet.InvalidAppletParamException {
		Long l = applet.getLongParameter(name, minValue);
		if (l == null)
			return null;
		if (l > Short.MAX_VALUE)
			throw new EncryptionApplet.InvalidAppletParamException(name, "number too large");
		return new Short((short)l.longValue());
	}

	/**
	 * Accepts key IDs of 1 to 15 characters. An absent parameter gives null.
	 */
	private String getKeyIDParameter(String name) throws EncryptionApplet.InvalidAppletParamException {
		String keyID = applet.getStringParameter(name);
		if (keyID == null)
			return null;
		if ((keyID.length() >= 16) || keyID.length() == 0)
			throw new EncryptionApplet.InvalidAppletParamException(name, "invalid key ID");
		return keyID;
	}

	/**
	 * transNum -1 means no transaction: the names carry no suffix, and Plugin-MailboxID is tried
	 * as a fallback. Otherwise the 1-based number is appended, so transaction 0 reads
	 * Plugin-PrivateKeyID11 and Plugin-PrivateKeyVersion1.
	 */
	private KeyRef readSenderKeyRef(int transNum) throws EncryptionApplet.InvalidAppletParamException {
		String suffix = (transNum == -1 ? "" : Integer.toString(transNum + 1));
		String name = "Plugin-PrivateKeyID1" + suffix;
		String keyID = getKeyIDParameter(name);
		if (keyID == null && transNum == -1) {
			keyID = getKeyIDParameter("Plugin-MailboxID");		// fall back to the mailbox ID when no transaction is given
		}
		if (keyID == null)
			throw new EncryptionApplet.InvalidAppletParamException(name, "missing required parameter");
		name = "Plugin-PrivateKeyVersion" + suffix;
		Short tmpKeyVersion = getShortParameter(name, 0);
		if (tmpKeyVersion == null)
			throw new EncryptionApplet.InvalidAppletParamException(name, "missing required parameter");
		short keyVersion = tmpKeyVersion;
		return new KeyRef(keyID, keyVersion);
	}

	/**
	 * Reads ID and version pairs numbered from 1 until an ID is missing; for transaction 0 the
	 * names are Plugin-PublicKeyID1-1, Plugin-PublicKeyID1-2 and so on. Each listed key must be
	 * among the loaded public keys. When none is listed, every loaded public key becomes a
	 * recipient.
	 */
	private KeyRef[] readRecipientKeyRefs(int transNum) throws EncryptionApplet.InvalidAppletParamException {
		String suffix = (transNum == -1 ? "" : Integer.toString(transNum + 1) + "-");
		Vector list = new Vector(2);
		for (int i = 0; true; i++) {
			String name = "Plugin-PublicKeyID" + suffix + (i + 1);
			String keyID = getKeyIDParameter(name);
			if (keyID == null)
				break;
			name = "Plugin-PublicKeyVersion" + suffix + (i + 1);
			Short tmpKeyVersion = getShortParameter(name, 0);
			if (tmpKeyVersion == null)
				throw new EncryptionApplet.InvalidAppletParamException(name, "missing required parameter");
			short keyVersion = tmpKeyVersion;
			KeyRef keyRef = new KeyRef(keyID, keyVersion);
			if (findPublicKey(keyRef) == null)
				throw new EncryptionApplet.InvalidAppletParamException(name, "Public key not found");
			list.add(keyRef);
		}
		if (list.size() == 0) {
			for(int i = 0; i < publicKeys.length; i++) {
				list.add(new KeyRef(publicKeys[i].keyID, publicKeys[i].keyVersion));
			}
		}
		return (KeyRef[])list.toArray(new KeyRef[list.size()]);
	}

	private AWPrivateKey findPrivateKey () throws Exception {
		
		
		byte [] iv = new byte[16];
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		String userID = applet.getStringParameter("UserID");
		String macAddress = EncryptionUtil.getMacAddress();		
		String privateKeyFileName =  applet.getUserHomeDirectory() + "NgpPrivate" + userID + ".key";
		File privateKeyFile = new File(privateKeyFileName );
		FileInputStream privateKeyInputFile = new FileInputStream (privateKeyFile);
		ObjectInputStream privateKeyObjectInput = new ObjectInputStream(privateKeyInputFile);		
		Key key = EncryptionUtil.create_aes_key(macAddress.getBytes(), 0, macAddress.length());
		Cipher aesMacDecryptCipher = EncryptionUtil.getAESCipher();
		aesMacDecryptCipher.init(Cipher.DECRYPT_MODE, key, ivspec);
		byte[] macEncryptedArray = ((byte[]) (privateKeyObjectInput.readObject()));			
		byte[] macDecryptedArray = aesMacDecryptCipher.doFinal(macEncryptedArray);		
		Key userIDKey = EncryptionUtil.create_aes_key(userID.getBytes(), 0, userID.length());
		Cipher aesUserIDDecryptCipher = EncryptionUtil.getAESCipher();
		aesUserIDDecryptCipher.init(Cipher.DECRYPT_MODE, userIDKey, ivspec);
		byte[] userIdDecryptArray = aesUserIDDecryptCipher.doFinal(macDecryptedArray);
		
		return new AWPrivateKey(userIdDecryptArray);
	}
	
	/**
	 * Linear search of the loaded public keys by ID and version. Returns null if none match, and
	 * the last match if several do.
	 */
	private AWPublicKey findPublicKey (KeyRef keyRef) {
		AWPublicKey publicKey = null;
		for (int i = 0; i < publicKeys.length; i++) {
			if (keyRef.equals(publicKeys[i].keyID, publicKeys[i].keyVersion))
				publicKey = publicKeys[i];
		}
		return publicKey;
	}

	// returns a stream that reads encrypted info via given stream
	public final InputStream getDownloadFilter(InputStream in, int transNum, int fileNum, EncryptionApplet applet) throws Exception {
		// Mixes the current time into the random source before each transfer.
		random.setSeed(System.currentTimeMillis());
		
		// The shared myForwardingInfo lets a file with a forwarding record pass its sender, IV and
		// key to the next file of the batch.
		return new FileDecryptingInputStream(in, publicKeys, myPrivateKeys, myForwardingInfo, applet);
	}

	// decrypts the community private key passed as an applet parameter, if any
	private AWPrivateKey readCommunityPrivateKey() throws Exception {
		// Returns null when CommunityPrivateKey is absent. Otherwise the hex data is AES-decrypted
		// with a key derived from the VNID parameter and parsed as a private key.
		byte[] data = applet.getHexParameter("CommunityPrivateKey");
		String vnid = applet.getParameter("VNID");
		byte[] iv = new byte[16];
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		if (data == null)
			return null;
		String encKeyStr = EncryptionUtil.getEncryptionKey(vnid, vnid);
		Key key = EncryptionUtil.create_aes_key(encKeyStr.getBytes(), 0, encKeyStr.length());
		Cipher aesEncKeyDecryptCipher = EncryptionUtil.getAESCipher();
		aesEncKeyDecryptCipher.init(Cipher.DECRYPT_MODE, key, ivspec);
		byte[] encKeyDecryptedArray = aesEncKeyDecryptCipher.doFinal(data);
		return new AWPrivateKey(encKeyDecryptedArray);
	}

	// returns a stream that writes encrypted info via given stream
	public final OutputStream getUploadFilter(OutputStream out, int transNum, int fileNum, EncryptionApplet applet)
					 throws Exception {
		// Builds the encrypting stream from the recipients named in the applet parameters, the
		// sender's private key, and the optional forwarded session key and signature for this
		// file.
		random.setSeed(System.currentTimeMillis());

		KeyRef[] recipientKeyRefs = readRecipientKeyRefs(transNum);	//list of boxes who are the recipients
		AWPrivateKey privateKey = readPrivateKeys(); // read my private key
		
		if (privateKey == null)
			throw new EncryptionUtil.PrivateKeyNotFoundException("Private key file does not contain key ");
		
		
		Vector list = new Vector(2);						
		for (int i = 0; i < recipientKeyRefs.length; i++)
			list.add(findPublicKey(recipientKeyRefs[i]));

		// Per-file parameter suffix: transaction 1, file 0 gives 2-1, and with no transaction,
		// file 0 gives 1.
		String suffix = (transNum == -1 ? "" : Integer.toString(transNum + 1) + "-") + (fileNum + 1);
		byte[] sessionKey = applet.getHexParameter("Plugin-ForwardedSessionKey" + suffix);
		String name = "Plugin-BytesInForwardedSessionKey" + suffix;
		// The byte count is required only when a forwarded session key is given; otherwise 0 is
		// passed along.
		Short tmpBytesInSessionKey = getShortParameter(name, 4);
		short bytesInSessionKey = 0;
		if (sessionKey != null) {
			if (tmpBytesInSessionKey == null)
				throw new EncryptionApplet.InvalidAppletParamException(name, "missing required parameter");
			bytesInSessionKey = tmpBytesInSessionKey;
		}
		
		byte[] signature = applet.getHexParameter("Plugin-ForwardedSignature" + suffix);

		return new FileEncryptingOutputStream(out, privateKey, (AWPublicKey[])list.toArray(new AWPublicKey[list.size()]), sessionKey, bytesInSessionKey,
										signature, random, applet);
	}

	/**
	 * Checks whether a partly written temp file fits this upload. It requires the same sender key,
	 * the expected number of recipients each drawn from the expected list, and a footer whose size
	 * agrees with the data length computed from the file size. Any failure, including an I/O
	 * error, returns false.
	 */
	public final boolean canResumeUpload(File tempFile, int transNum, int fileNum) throws Exception {
		KeyRef senderKeyRef = readSenderKeyRef(transNum);
		KeyRef[] recipientKeyRefs = readRecipientKeyRefs(transNum);

		FileInputStream in = null;
		long dataLen = tempFile.length();
		try {
			in = new FileInputStream(tempFile);
			byte[] headerBytes = FileDecryptingInputStream.readHeader(in);
			// dataLen ends up as the ciphertext length: the file length minus the header, extra
			// field, footer and signature, recipient records with their keys, and the 4-byte
			// key-size record. For example, a 2000-byte file with a 128-byte signature, one
			// recipient with a 128-byte key and no extra field gives 2000-52-0-136-24-128-4 =
			// 1656.
			dataLen -= headerBytes.length;		// 52

			int extraFieldLen = EncryptionUtil.big_endian_to_int(headerBytes, 24);
			dataLen -= extraFieldLen;

			short srcKeyVers = EncryptionUtil.big_endian_to_short(headerBytes, 32);
			String srcKeyID = EncryptionUtil.get_key_id(headerBytes, 36);
			if (!senderKeyRef.equals(srcKeyID, srcKeyVers))
				throw new Exception("1a");

			int signatureLength = EncryptionUtil.big_endian_to_int(headerBytes, 28);
			dataLen -= signatureLength + 8;		// trailer

			int countDests = 0;
			while (true) {
				headerBytes = FileDecryptingInputStream.readDestHeader(in);
				// Subtracted before the end check, so the 4-byte key-size record is counted as
				// well.
				dataLen -= headerBytes.length;
				if (headerBytes.length < 24)
					break;
				String destKeyID = EncryptionUtil.get_key_id(headerBytes, 8);
				short destKeyVers = EncryptionUtil.big_endian_to_short(headerBytes, 2);
				int destKeyLen = EncryptionUtil.big_endian_to_int(headerBytes, 4);
				dataLen -= destKeyLen;

				if (in.skip(destKeyLen) != destKeyLen)
					throw new Exception("1b");

				boolean foundKey = false;
				for (int i = 0; i < recipientKeyRefs.length; i++) {
					if (recipientKeyRefs[i].equals(destKeyID, destKeyVers))
						foundKey = true;
				}
				if (!foundKey)
					throw new Exception("1c");

				countDests++;
			}
			// The recipient count must equal the expected list's length, and none of the
			// subtracted lengths may have driven the data length negative.
			if (extraFieldLen < 0 || dataLen < 0 || countDests != recipientKeyRefs.length)
				throw new Exception("1d");

			// Skips over the forwarded signature and the ciphertext to reach the footer.
			in.skip(extraFieldLen + dataLen);

			headerBytes = new byte[8];
			Util.readFully(in, headerBytes, 0, headerBytes.length);
			int cookie = EncryptionUtil.big_endian_to_int(headerBytes, 0);
			int size = EncryptionUtil.big_endian_to_int(headerBytes, 4);
			if (cookie != 0xdeadbeef || size != (int)dataLen)		// footer cookie and data size
				throw new Exception("1e");
			in.close();

			return true;
		} catch (Exception e) {
			Util.forceClose(in);
			return false;
		}
	}

	/**
	 * Returns its argument unchanged; it wraps strings that are already translated.
	 */
	private static String gettext_noop(String key) {
		return key;
	}

	// returns a String[] or null
	public final String[] getErrorMessage(Exception e) {
		String message1;
		String message2 = "" + e;

		// The first entry is a translated message chosen by exception type, and the second is the
		// exception's own text. Types not handled here give null.
		if (e instanceof KeyException)
			message1 = gettext_noop(Messages.getString("encryption.key.was.invalid"));
		else if (e instanceof NoSuchAlgorithmException)
			message1 = gettext_noop(Messages.getString("required.encryption.algorithm.not.supported"));
		else if (e instanceof NoSuchPaddingException)
			message1 = gettext_noop(Messages.getString("required.encryption.algorithm.not.supported"));
		else if(e instanceof EncryptionUtil.BadDestKeyDecryptException)
		{
			message1 = gettext_noop(Messages.getString("decryption.failed.check.recipient.key"));
		}
		else if (e instanceof EncryptionUtil.PrivateKeyNotFoundException)
			message1 = gettext_noop(Messages.getString("private.key.file.does.not.exist.go.for.key.registration"));
		else if (e instanceof EncryptionUtil.BadAutowebFooterException)
			message1 = gettext_noop(Messages.getString("download.file.appears.to.be.incomplete"));
		else if (e instanceof EncryptionUtil.BadSignatureException)
			message1 = gettext_noop(Messages.getString("verification.failed.check.sender.key"));
		else if (e instanceof EncryptionUtil.BadFileOrPasswordException)
			message1 = ((EncryptionUtil.BadFileOrPasswordException)e).message;
		else
			return null;

		return new String[] { message1, message2 };
	}

	/**
	 * Checks forwarding-only items first, then zipped items, then plain encryption, passing the
	 * file name to substitute.
	 */
	public final String getUploadCaption(UploadItem item, String inputFile) {
		if (item.pluginOnly)
			return EncryptionApplet.substitute(Messages.getString("forwarding.file"), inputFile);

		if (item.useZip)
			return EncryptionApplet.substitute(Messages.getString("zipping.and.encrypting.file"), inputFile);

		return EncryptionApplet.substitute(Messages.getString("encrypting.file"), inputFile);
	}

	public final String getDownloadCaption(DownloadItem item, String inputFile) {
		if (item.pluginOnly)
			return Messages.getString("decrypting.forwarded.info");

		if (item.useZip)
			return EncryptionApplet.substitute(Messages.getString("decrypting.and.unzipping.file"), inputFile);

		return EncryptionApplet.substitute(Messages.getString("decrypting.file"), inputFile);
	}

	/**
	 * Produces the list that setPreferences reads back: the private key file path and a fresh
	 * 64-character seed from the random source.
	 */
	public final String getPreferences() throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer();
		if (privateKeyFile != null)
			EncryptionApplet.addPreference(result, "PrivateKeyFile", privateKeyFile.getPath());

		if (random != null)
			EncryptionApplet.addPreference(result, "Random", getRandomSeed());

		return result.toString();
	}

	/**
	 * Unrecognised names are skipped. A Random value is mixed into the random source as bytes.
	 */
	public final void setPreferences(String prefList) throws UnsupportedEncodingException {
		StringBuffer prefs = new StringBuffer(prefList);
		while (prefs.length() > 0) {
			String[] nameValue = EncryptionApplet.getNextPreference(prefs);
			if (nameValue[0].equals("PrivateKeyFile"))
				privateKeyFile = new File(nameValue[1]);
			else if (nameValue[0].equals("Random") && random != null)
				random.setSeed(nameValue[1].getBytes());
		}
	}

	/**
	 * Shows the file name with its forwarding origin, read from Plugin-ForwardedFrom plus the
	 * per-file suffix. Without that parameter, a generic message is used.
	 */
	public final Object[] getUploadConfirmationRow (UploadItem item) throws EncryptionApplet.InvalidAppletParamException {
		String suffix = (item.transNum == -1 ? "" : Integer.toString(item.transNum + 1) + "-") + (item.fileNum + 1);
		String forwardedFrom = applet.getStringParameter("Plugin-ForwardedFrom" + suffix);
		String location;
		if (forwardedFrom == null)
			location = Messages.getString("forwarded.fom.another.transaction");
		else
			location = EncryptionApplet.substitute(Messages.getString("forwarded.from.transaction"), forwardedFrom);
		return new Object[] { item.file.getName(), location };
	}

	/**
	 * Every character is printable ASCII: nextInt(95) gives 0..94, so the codes run from 32 to
	 * 126.
	 */
	private String getRandomSeed() {
		byte[] seed = new byte[64];
		for (int i = 0; i < seed.length; i++)
			seed[i] = (byte)(random.nextInt(95) + 32);
		return new String(seed);
	}

	/**
	 * Reads Plugin-PublicKey1, 2, ... until one is missing. The unnumbered Plugin-PublicKey is
	 * read only when no numbered one exists.
	 */
	public AWPublicKey[] readPublicKeys() throws NoSuchAlgorithmException, NoSuchProviderException, KeyException,
			EncryptionApplet.InvalidAppletParamException {
		Vector list = new Vector(2);
		for (int index = 0; true; index++) {
			String name = "Plugin-PublicKey" + (index + 1);
			byte[] data = applet.getHexParameter(name);
			if (data == null)
				break;
			list.add(new AWPublicKey(data));
		}
		if (list.size() == 0) {
			// fall back to the unnumbered parameter
			byte[] data = applet.getHexParameter("Plugin-PublicKey");
			if (data != null)
				list.add(new AWPublicKey(data));
		}
		return (AWPublicKey[])list.toArray(new AWPublicKey[list.size()]);
	}

	/**
	 * Loads the private key once and keeps it for later calls. Throws when neither a community key
	 * nor the key file yields one.
	 */
	public void getMyPrivateKeys(Component parent, boolean upload) throws Exception {
		if (myPrivateKeys != null)
			return;
		if (myPrivateKeys == null)
			myPrivateKeys = readPrivateKeys();
		if (myPrivateKeys == null)
			throw new EncryptionUtil.PrivateKeyNotFoundException("Private Key File Does Not Exist");
	}

	// reads the community key if given, otherwise the user's private key file
	public AWPrivateKey readPrivateKeys() throws Exception {
		// The community key from the applet parameters takes precedence over the user's key file.
		AWPrivateKey privatekey = readCommunityPrivateKey();
		if (privatekey == null) {
			Cipher aesEncKeyDecryptCipher = null;
			byte[] userIdDecryptArray = null;
			byte[] iv = new byte[16];
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			String userID = applet.getStringParameter("UserID");
			File privateKeyFile = new File(applet.getUserHomeDirectory(), "NgpPrivate" + userID + ".key");
			// A missing key file gives null, which both getMyPrivateKeys and getUploadFilter
			// report as a missing private key.
			if (!privateKeyFile.exists())
				return null;
			FileInputStream privateKeyInputFile = new FileInputStream(privateKeyFile);
			// the file starts with the user ID, followed by the encrypted key
			byte[] useridByte = new byte[userID.toUpperCase(Locale.ENGLISH).getBytes().length];
			privateKeyInputFile.read(useridByte, 0, useridByte.length);
			String userIDFromFile = new String(useridByte);
			String upperUserID = userID.toUpperCase(Locale.ENGLISH);
			String upperUserIDFromFile = userIDFromFile.toUpperCase(Locale.ENGLISH);
			byte[] keyByte = new byte[(int)privateKeyFile.length() - useridByte.length];
			// A file written for another user ID is not decrypted: an error dialog is shown and
			// null is returned.
			if (!upperUserIDFromFile.equals(upperUserID)) {
				privateKeyInputFile.close();
				JOptionPane.showMessageDialog(null, Messages.getString("user.id.changed"), "", JOptionPane.ERROR_MESSAGE);
			} else {
				privateKeyInputFile.read(keyByte, 0, keyByte.length);
				privateKeyInputFile.close();
				String encKeyStr = null;
				Key key = null;
				byte[] encKeyDecryptedArray = null;
				// Two AES layers are removed. The outer one is tried with a key built from
				// getMacAddress's text, and the inner one uses the upper-case user ID read from
				// the file.
				try {
					encKeyStr = EncryptionUtil.getMacAddress();
					key = EncryptionUtil.create_aes_key(encKeyStr.getBytes(), 0, encKeyStr.length());
					aesEncKeyDecryptCipher = EncryptionUtil.getAESCipher();
					aesEncKeyDecryptCipher.init(Cipher.DECRYPT_MODE, key, ivspec);
					encKeyDecryptedArray = aesEncKeyDecryptCipher.doFinal(keyByte);
				} catch (Exception e) {
					// fall back to a key derived from the user ID
					encKeyStr = EncryptionUtil.getEncryptionKey(userID, userID);
					key = EncryptionUtil.create_aes_key(encKeyStr.getBytes(), 0, encKeyStr.length());
					aesEncKeyDecryptCipher = EncryptionUtil.getAESCipher();
					aesEncKeyDecryptCipher.init(Cipher.DECRYPT_MODE, key, ivspec);
					encKeyDecryptedArray = aesEncKeyDecryptCipher.doFinal(keyByte);
				}
				// The key comes from the upper-case user ID text, so letter case in the stored ID
				// does not change the key.
				Key userIDKey = EncryptionUtil.create_aes_key(upperUserIDFromFile.getBytes(), 0, userID.length());
				Cipher aesUserIDDecryptCipher = EncryptionUtil.getAESCipher();
				aesUserIDDecryptCipher.init(Cipher.DECRYPT_MODE, userIDKey, ivspec);
				userIdDecryptArray = aesUserIDDecryptCipher.doFinal(encKeyDecryptedArray);
				privatekey = new AWPrivateKey(userIdDecryptArray);
			}
		}
		return privatekey;
	}

	// parses the given text itself as hex data
	public byte[] getHexParameter(String name) throws EncryptionApplet.InvalidAppletParamException {
		String p = name;
		if (p == null)
			return null;
		// Two hex digits per byte, so an odd length cannot be parsed. For example, "0aff" gives
		// the bytes 0x0A and 0xFF.
		if (p.length() % 2 != 0)
			throw new EncryptionApplet.InvalidAppletParamException(name, "Length not even");
		byte[] data = new byte[p.length() / 2];
		try {
			for (int i = 0; i < p.length(); i += 2)
				data[i / 2] = (byte)Integer.parseInt(p.substring(i, i + 2), 16);
			return data;
		} catch (Exception e) {
			throw new EncryptionApplet.InvalidAppletParamException(name, "Invalid hex data: " + e.getMessage());
		}
	}

	/**
	 * Opens the key registration dialog with the current settings and, after show returns, takes
	 * the private key file it reports.
	 */
	private void registerKeys(Component parent, String buttonPressed, ParameterSpecBean bean) throws Exception {
		KeyRegDialog dialog = new KeyRegDialog(applet, parent, keyRegistrationURL, random, privateKeyFile, extraPrivateKeyFile,
				defaultKeyFileName, toGenerate, publicKeys, buttonPressed, bean);
		dialog.show();
		privateKeyFile = dialog.getPrivateKeyFile();
	}

	/**
	 * Created in init and shared by both streams and the preference methods.
	 */
	private SecureRandom random;
	/**
	 * Loaded once by getMyPrivateKeys and passed to every decrypting stream.
	 */
	private AWPrivateKey myPrivateKeys;
	/**
	 * Filled by onBeforeTransfers from the Plugin-PublicKey parameters. Serves as the sender keys
	 * when decrypting and as the pool recipients are chosen from when encrypting.
	 */
	public AWPublicKey[] publicKeys;
	private File privateKeyFile;
	private File extraPrivateKeyFile;
	private URL keyRegistrationURL;
	/**
	 * Set only for downloads, and shared by the decrypting streams of one batch.
	 */
	private ForwardingInfo myForwardingInfo;
	private KeyRef[] toGenerate;
	private String defaultKeyFileName;

	/**
	 * Longest AES key allowed in a key-size record, and the size generated for new files.
	 */
	private static final short MAX_SYMMETRIC_KEY_SIZE         = 32;				// in bytes
	/**
	 * RSA limits are block lengths in bytes, 128 for a 1024-bit key. Verification allows keys up
	 * to 256 bytes.
	 */
	private static final short MAX_RSA_ENCRYPT_KEY_SIZE       = 1024 / 8;
	private static final short MAX_RSA_DECRYPT_KEY_SIZE       = 1024 / 8;
	private static final short MAX_RSA_SIGN_KEY_SIZE          = 1024 / 8;
	private static final short MAX_RSA_VERIFY_KEY_SIZE        = 2048 / 8;
		
}
