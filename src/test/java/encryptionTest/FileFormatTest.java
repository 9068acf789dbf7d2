/*
 * Checks the encrypted file format as a round trip: keys come from
 * EncryptionUtil.generateNewKeyPair, FileEncryptingOutputStream writes from a sender to
 * recipients, and FileDecryptingInputStream reads back for one recipient against the sender's
 * public key. Beyond the round trip, it expects a refusal for a flipped data byte, a wrong sender
 * key or ID, a reader who is not a recipient and a damaged envelope. Further tests cover a
 * recipient key under 1024 bits and a non-ASCII key ID. The alice and bob pairs are made once when
 * the class loads and are shared by all tests.
 */
package encryptionTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.junit.Test;

/**
 * The encrypted file format: FileEncryptingOutputStream writes what FileDecryptingInputStream
 * reads back, and a changed byte or a wrong sender's key is refused.
 */
public class FileFormatTest {
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Static initialisers cannot throw checked exceptions, so newKeyPair wraps any failure in an
	 * IllegalStateException.
	 */
	private static final Object[] alice = newKeyPair("alice");
	private static final Object[] bob = newKeyPair("bob");

	private static Object[] newKeyPair(String userID) {
		try {
			return EncryptionUtil.generateNewKeyPair(new KeyRef(userID, (short) 1), random);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A key pair of the given RSA size in the plug-in's key format, made outside the plug-in. */
	private static Object[] newKeyPair(String userID, int bits) throws Exception {
		// A pair made by the plug-in provides the first 32 bytes of each key, and the RSA key of
		// the requested size replaces the rest.
		Object[] pair = newKeyPair(userID);
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits);
		java.security.KeyPair keys = generator.generateKeyPair();
		return new Object[] { new AWPrivateKey(withKey(((AWPrivateKey) pair[0]).bytes, keys.getPrivate().getEncoded())),
				new AWPublicKey(withKey(((AWPublicKey) pair[1]).bytes, keys.getPublic().getEncoded())) };
	}

	private static byte[] withKey(byte[] header, byte[] encodedKey) {
		// The encoded key follows a copied 32-byte header, and the total length is then written as
		// a big-endian short over the first two bytes.
		byte[] result = new byte[32 + encodedKey.length];
		System.arraycopy(header, 0, result, 0, 32);
		EncryptionUtil.short_to_big_endian((short) result.length, result, 0);
		System.arraycopy(encodedKey, 0, result, 32, encodedKey.length);
		return result;
	}

	private static byte[] encrypt(Object[] sender, AWPublicKey[] recipients, byte[] data) throws Exception {
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		OutputStream out = new EncryptionPlugin.FileEncryptingOutputStream(encrypted, (AWPrivateKey) sender[0], recipients,
				random, null);
		out.write(data);
		// The bytes are taken only after close, so everything the stream writes when closing is
		// included.
		out.close();
		return encrypted.toByteArray();
	}

	private static byte[] decrypt(byte[] encrypted, AWPublicKey sendersKey, Object[] recipient) throws Exception {
		InputStream in = new EncryptionPlugin.FileDecryptingInputStream(new ByteArrayInputStream(encrypted),
				new AWPublicKey[] { sendersKey }, (AWPrivateKey) recipient[0], new EncryptionPlugin.ForwardingInfo(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		// Reads in 1000-byte chunks until end of stream, so errors may surface at any read rather
		// than only at open.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		// Seeded with the length, so the same length always gives the same bytes.
		new Random(length).nextBytes(data);
		return data;
	}

	@Test
	public void eachRecipientReadsBackWhatWasWritten() throws Exception {
		byte[] data = data(100000);
		// alice lists herself as a recipient, so the file is readable by both keys.
		byte[] encrypted = encrypt(alice, new AWPublicKey[] { (AWPublicKey) alice[1], (AWPublicKey) bob[1] }, data);

		assertArrayEquals(data, decrypt(encrypted, (AWPublicKey) alice[1], bob));
		assertArrayEquals(data, decrypt(encrypted, (AWPublicKey) alice[1], alice));
	}

	@Test
	public void aChangedByteIsRefused() throws Exception {
		byte[] encrypted = encrypt(alice, new AWPublicKey[] { (AWPublicKey) bob[1] }, data(10000));
		// Flips the lowest bit of the middle byte, well inside the encrypted data.
		encrypted[encrypted.length / 2] ^= 1;
		try {
			decrypt(encrypted, (AWPublicKey) alice[1], bob);
			fail("a changed byte was accepted");
		} catch (EncryptionUtil.BadSignatureException e) {
		}
	}

	@Test
	public void anotherSendersKeyIsRefused() throws Exception {
		byte[] encrypted = encrypt(alice, new AWPublicKey[] { (AWPublicKey) bob[1] }, data(10000));
		// A fresh pair with the same ID "alice" keeps the ID but changes the key, so only the
		// signature check can refuse it.
		AWPublicKey otherAlice = (AWPublicKey) newKeyPair("alice")[1];
		try {
			decrypt(encrypted, otherAlice, bob);
			fail("a file signed by another key was accepted");
		} catch (EncryptionUtil.BadSignatureException e) {
		}
		try {
			// bob's key carries another ID, which is expected to be refused with an
			// AutowebException.
			decrypt(encrypted, (AWPublicKey) bob[1], bob);
			fail("a file from another sender ID was accepted");
		} catch (EncryptionUtil.AutowebException e) {
		}
	}

	@Test
	public void aFileForOthersIsNotReadAndABadEnvelopeIsNamed() throws Exception {
		byte[] encrypted = encrypt(alice, new AWPublicKey[] { (AWPublicKey) bob[1] }, data(100));
		try {
			// alice signed the file but is not among its recipients, so no envelope matches her
			// private key.
			decrypt(encrypted, (AWPublicKey) alice[1], alice);
			fail("alice read a file sent to bob only");
		} catch (EncryptionUtil.PrivateKeyNotFoundException e) {
		}
		encrypted[52 + 24 + 10] ^= 1;		// inside bob's encrypted session key
		try {
			decrypt(encrypted, (AWPublicKey) alice[1], bob);
			fail("a broken envelope was accepted");
		} catch (EncryptionUtil.BadDestKeyDecryptException e) {
		}
	}

	@Test
	public void aRecipientKeyUnder1024BitsStillGetsA16ByteSessionKey() throws Exception {
		Object[] carol = newKeyPair("carol", 768);
		byte[] data = data(1000);
		byte[] encrypted = encrypt(alice, new AWPublicKey[] { (AWPublicKey) bob[1], (AWPublicKey) carol[1] }, data);

		// The offset assumes bob's 1024-bit key and carol's 768-bit key, in that order.
		int cookie = 52 + 24 + 128 + 24 + 96;		// after bob's and carol's envelopes
		assertEquals(3338, EncryptionUtil.big_endian_to_short(encrypted, cookie));
		// The short after 3338 is expected to be 16, the session key length the test's name asks
		// for despite carol's smaller key.
		assertEquals(16, EncryptionUtil.big_endian_to_short(encrypted, cookie + 2));
		assertArrayEquals(data, decrypt(encrypted, (AWPublicKey) alice[1], carol));
		assertArrayEquals(data, decrypt(encrypted, (AWPublicKey) alice[1], bob));
	}

	@Test
	public void aKeyIDKeepsAllItsBytes() throws Exception {
		// Uses a non-ASCII character to check that the key ID keeps every character on both keys.
		Object[] joerg = newKeyPair("j\u00f6rg");
		assertEquals("j\u00f6rg", ((AWPublicKey) joerg[1]).keyID);
		assertEquals("j\u00f6rg", ((AWPrivateKey) joerg[0]).keyID);

		byte[] data = data(100);
		byte[] encrypted = encrypt(joerg, new AWPublicKey[] { (AWPublicKey) bob[1] }, data);
		// The round trip also checks that the sender ID inside the file matches joerg's key.
		assertArrayEquals(data, decrypt(encrypted, (AWPublicKey) joerg[1], bob));
	}
}
