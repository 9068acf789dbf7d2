/*
 * Adapts a JSAFE symmetric cipher to the package's Cipher type, for ciphers that need an IV. Only
 * the overloads that take an AlgorithmParameterSpec start the cipher: they record the direction in
 * mode, install the IV, turn the caller's SecretKeySpec bytes into a JSAFE key, and call
 * encryptInit or decryptInit. The overloads without a spec always throw. After that, update and
 * doFinal dispatch on mode to the matching JSAFE encrypt or decrypt call, and JSAFE exceptions are
 * rethrown as standard security and cipher exceptions.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

class JSafeSymmetricCipher extends Cipher
{
	private JSAFE_SymmetricCipher encryptor;
	/**
	 * Written first thing in init, before the IV and key are checked, so a failed init still
	 * changes the direction that later calls use.
	 */
	private int mode;

	public JSafeSymmetricCipher(String transformation) throws NoSuchAlgorithmException
	{
		try
		{
			// The transformation string goes to JSAFE unchanged; a name it cannot build is
			// reported as NoSuchAlgorithmException.
			encryptor = JSAFE_SymmetricCipher.getInstance(transformation, "Java");
		}
		catch (JSAFE_Exception e)
		{
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// Neither overload without a parameter spec can supply an IV, so both refuse to start and
		// leave mode unchanged.
		throw new IllegalArgumentException("This encryptor requires an IV");
	}

	public void init(int mode, Key key) throws InvalidKeyException
	{
		throw new IllegalArgumentException("This encryptor requires an IV");
	}

	public void init(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		this.mode = mode;

		try
		{
			IvParameterSpec iv;

			try
			{
				// A null params passes this cast and then fails with NullPointerException at
				// getIV; any other spec type becomes InvalidAlgorithmParameterException.
				iv = (IvParameterSpec)params;
			}
			catch (ClassCastException e)
			{
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}

			byte[] ivBytes = iv.getIV();
			// The IV goes onto the JSAFE object before the key; if JSAFE rejects it, the
			// JSAFE_IVException below becomes InvalidAlgorithmParameterException and no key is
			// loaded.
			encryptor.setIV(ivBytes, 0, ivBytes.length);

			SecretKeySpec skey;

			try
			{
				// Only the package's SecretKeySpec type is accepted, and this check runs after the
				// IV has already been set on the encryptor.
				skey = (SecretKeySpec)key;
			}
			catch (ClassCastException e)
			{
				throw new InvalidKeyException(e.getMessage());
			}

			byte[] skeyBytes = skey.getEncoded();

			// The blank key comes from this encryptor and is filled with the caller's raw key
			// bytes.
			JSAFE_SecretKey jkey = encryptor.getBlankKey();
			jkey.setSecretKeyData(skeyBytes, 0, skeyBytes.length);

			switch (mode)
			{
			case ENCRYPT_MODE:
				encryptor.encryptInit(jkey);
				break;

			case DECRYPT_MODE:
				encryptor.decryptInit(jkey);
				break;

			default:
				// An unknown mode is rejected only after the IV and key are loaded; this
				// IllegalArgumentException is not caught below.
				throw new IllegalArgumentException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_IVException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		catch (JSAFE_InvalidKeyException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Same steps as the three-argument init; the provider argument is never read.
	 */
	public void init(int mode, Key key, AlgorithmParameterSpec params, String provider) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Any change to the three-argument init has to be repeated here for the two entry points
		// to keep behaving the same.
		this.mode = mode;

		try
		{
			IvParameterSpec iv;

			try
			{
				iv = (IvParameterSpec)params;
			}
			catch (ClassCastException e)
			{
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}

			byte[] ivBytes = iv.getIV();
			encryptor.setIV(ivBytes, 0, ivBytes.length);

			SecretKeySpec skey;

			try
			{
				skey = (SecretKeySpec)key;
			}
			catch (ClassCastException e)
			{
				throw new InvalidKeyException(e.getMessage());
			}

			byte[] skeyBytes = skey.getEncoded();

			JSAFE_SecretKey jkey = encryptor.getBlankKey();
			jkey.setSecretKeyData(skeyBytes, 0, skeyBytes.length);

			switch (mode)
			{
			case ENCRYPT_MODE:
				encryptor.encryptInit(jkey);
				break;

			case DECRYPT_MODE:
				encryptor.decryptInit(jkey);
				break;

			default:
				throw new IllegalArgumentException("Unknown encryption mode " + mode);
			}
		}
		catch (JSAFE_InvalidUseException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_IVException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		catch (JSAFE_InvalidKeyException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public int update(byte[] origBuffer, int start, int length, byte[] outputBuffer) throws ShortBufferException
	{
		try
		{
			switch (mode)
			{
			case ENCRYPT_MODE:
				// Output is written from index 0 of outputBuffer, and the returned count comes
				// from JSAFE.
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
		catch (JSAFE_IVException e)
		{
			// An IV error after init is reported as a state error, whereas init reports it as a
			// parameter error.
			throw new IllegalStateException(e.getMessage());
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
		catch (JSAFE_IVException e)
		{
			throw new IllegalStateException(e.getMessage());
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
		catch (JSAFE_IVException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			// A JSAFE input error in the final step is reported as ShortBufferException, as in the
			// asymmetric cipher.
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

			// A copy is skipped when one step produced nothing. With 32 bytes from update and 0
			// from final, the update array itself is returned; with 16 and 16, a new 32-byte array
			// gets out2 starting at index 16.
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
		catch (JSAFE_IVException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		catch (JSAFE_InputException e)
		{
			// With no caller buffer here, input errors become an unchecked RuntimeException.
			throw new RuntimeException(e.getMessage());
		}
		catch (JSAFE_PaddingException e)
		{
			throw new BadPaddingException(e.getMessage());
		}
	}

	public int getOutputSize(int length)
	{
		return encryptor.getOutputBufferSize(length);
	}

	public int getBlockSize()
	{
		// Unlike the asymmetric cipher, this reports the JSAFE cipher's own block size.
		return encryptor.getBlockSize();
	}
}
