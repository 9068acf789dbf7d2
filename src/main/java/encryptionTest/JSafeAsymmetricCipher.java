/*
 * Adapts a JSAFE asymmetric cipher to the package's Cipher type, so callers encrypt with a
 * JSafePublicKey and decrypt with a JSafePrivateKey. The constructor builds the JSAFE object from
 * a transformation string. An init call then records the direction in the mode field, and every
 * update and doFinal call dispatches on that field to the matching JSAFE encrypt or decrypt
 * method. Encryption must start through the overload that takes a SecureRandom, and decryption
 * through the two-argument overload; the other combinations throw IllegalArgumentException. JSAFE
 * exceptions are rethrown as the standard security and cipher exceptions, keeping only their
 * messages.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

class JSafeAsymmetricCipher extends Cipher
{
	/**
	 * Built once in the constructor and reused; each successful init gives it a new key and
	 * direction.
	 */
	private JSAFE_AsymmetricCipher encryptor;
	/**
	 * The init overloads set this before they check anything, so it holds the requested mode even
	 * when init then throws; update and doFinal read it to choose encrypt or decrypt.
	 */
	private int mode;

	public JSafeAsymmetricCipher(String transformation) throws NoSuchAlgorithmException
	{
		try
		{
			// Any JSAFE failure to build the named transformation is reported as
			// NoSuchAlgorithmException.
			encryptor = JSAFE_AsymmetricCipher.getInstance(transformation, "Java");
		}
		catch (JSAFE_Exception e)
		{
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException
	{
		this.mode = mode;

		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				JSafePublicKey jkey;

				try
				{
					// Only this package's public-key wrapper carries the JSAFE key object; any
					// other Key type fails the cast and becomes InvalidKeyException.
					jkey = (JSafePublicKey)key;
				}
				catch (ClassCastException e)
				{
					throw new InvalidKeyException(e.getMessage());
				}

				encryptor.encryptInit(jkey.key, random);
				break;

			case DECRYPT_MODE:
				// This is not one of the JSAFE exceptions caught below, so it reaches the caller
				// unchanged, after mode has already been set.
				throw new IllegalArgumentException("DECRYPT_MODE doesn't use a SecureRandom object");

			default:
				throw new IllegalArgumentException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InvalidKeyException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void init(int mode, Key key) throws InvalidKeyException
	{
		this.mode = mode;

		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				throw new IllegalArgumentException("ENCRYPT_MODE must use a SecureRandom object");

			case DECRYPT_MODE:
				JSafePrivateKey jkey;

				try
				{
					jkey = (JSafePrivateKey)key;
				}
				catch (ClassCastException e)
				{
					throw new InvalidKeyException(e.getMessage());
				}

				encryptor.decryptInit(jkey.key);
				break;

			default:
				throw new IllegalArgumentException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InvalidKeyException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void init(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Every call fails before mode is touched, so an earlier init stays in effect.
		throw new IllegalArgumentException("This encryptor cannot use an IV");
	}

	public void init(int mode, Key key, AlgorithmParameterSpec params, String provider) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
	}

	public int update(byte[] origBuffer, int start, int length, byte[] outputBuffer) throws ShortBufferException
	{
		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				// Output is written from index 0 of outputBuffer, and the returned count comes
				// straight from JSAFE.
				return encryptor.encryptUpdate(origBuffer, start, length, outputBuffer, 0);

			case DECRYPT_MODE:
				return encryptor.decryptUpdate(origBuffer, start, length, outputBuffer, 0);

			default:
				throw new IllegalStateException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			// JSAFE input errors are reported as ShortBufferException, the checked exception this
			// signature allows.
			throw new ShortBufferException(e.getMessage());
		}
	}

	public int update(byte[] origBuffer, int start, int length, byte[] outputBuffer, int offset) throws ShortBufferException
	{
		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				return encryptor.encryptUpdate(origBuffer, start, length, outputBuffer, offset);

			case DECRYPT_MODE:
				return encryptor.decryptUpdate(origBuffer, start, length, outputBuffer, offset);

			default:
				throw new IllegalStateException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			throw new ShortBufferException(e.getMessage());
		}
	}

	public int doFinal(byte[] outputBuffer, int offset) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException
	{
		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				return encryptor.encryptFinal(outputBuffer, offset);

			case DECRYPT_MODE:
				return encryptor.decryptFinal(outputBuffer, offset);

			default:
				throw new IllegalStateException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			throw new ShortBufferException(e.getMessage());
		}
		catch (JSAFE_PaddingException e)
		{
			throw new BadPaddingException(e.getMessage());
		}
	}

	public byte[] doFinal(byte[] origBuffer) throws IllegalBlockSizeException, BadPaddingException
	{
		try
		{
			byte[] out1, out2;

			switch (mode)
			{
			case ENCRYPT_MODE:
				// The whole input goes through one update call and one final call, and each
				// returns its own array.
				out1 = encryptor.encryptUpdate(origBuffer, 0, origBuffer.length);
				out2 = encryptor.encryptFinal();
				break;

			case DECRYPT_MODE:
				out1 = encryptor.decryptUpdate(origBuffer, 0, origBuffer.length);
				out2 = encryptor.decryptFinal();
				break;

			default:
				throw new IllegalStateException("Unknown encryption mode " + mode);
			}

			// A copy is skipped when one step produced nothing. With 0 bytes from update and 128
			// from final, the final array itself is returned; with 16 and 16, a new 32-byte array
			// holds out1 at 0..15 and out2 at 16..31.
			if (out1.length == 0)
			{
				return out2;
			}
			else if (out2.length == 0)
			{
				return out1;
			}
			else
			{
				byte[] out = new byte[out1.length + out2.length];

				System.arraycopy(out1, 0, out, 0, out1.length);
				System.arraycopy(out2, 0, out, out1.length, out2.length);

				return out;
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			// This overload has no caller buffer to be short, so JSAFE input errors surface as an
			// unchecked RuntimeException carrying only the message.
			throw new RuntimeException(e.getMessage());
		}
		catch (JSAFE_PaddingException e)
		{
			throw new BadPaddingException(e.getMessage());
		}
	}

	public int getOutputSize(int length)
	{
		// Delegates to JSAFE so callers can size outputBuffer for the overloads that write into a
		// supplied array.
		return encryptor.getOutputBufferSize(length);
	}

	public int getBlockSize()
	{
		// Reports the JSAFE output block size, not the cipher's input block size.
		return encryptor.getOutputBlockSize();
	}
}
