package encryptionTest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * A stream of data that uses a pseudorandom xor stream to decrypt it.
 *
 * This algorithm does no error correction (a transmission
 * error in an encrypted file will garble the rest of the file).
 */
public class PrivateKeyInputStream
   extends FilterInputStream
{
   /**
    * The digester to use.
    */
   private MessageDigest digester;

   /**
    * Counter that is digested to produce the next block of the xor stream.
    */
   private byte[] counter;

   /**
    * The current digest block of the xor stream; it is only read while xorOffset is less than
    * counter.length.
    */
   private byte[] xor;

   /**
    * The current index into <code>xor[]</code> of the stream.
    */
   private int xorOffset;

   /**
    * Random generator that is seeded with the data read.
    * If <code>random</code> is null, it is ignored.
    */
   private SecureRandom random;

   /**
    * Creates a new pseudorandom xor decryption stream from a password and an
    * encrypted stream.  The stream starts with an 8-byte salt header.
    *
    * @param in        data stream to be decrypted
    * @param password  string to use to produce the pseudorandom bits
    * @param random    seeded with the salt, the key and the data read; may be null
    * @param digester  digester used to produce the pseudorandom bits
    */
   public PrivateKeyInputStream(InputStream in, String password,
                                SecureRandom random, MessageDigest digester)
      throws IOException, NoSuchAlgorithmException, NoSuchProviderException
   {
      super(in);

      this.random = random;
      this.digester = digester;

      // Read in the 8 salt bytes and unmask them.
      byte[] salt = new byte[8];
      // The first 8 bytes of the stream are the salt, exactly as PrivateKeyOutputStream writes
      // them.
      Util.readFully(in, salt, 0, salt.length);
      // The mask must match PrivateKeyOutputStream, or both sides derive different counters.
      for (int i=0; i<salt.length; i++)
         salt[i] ^= 0xbd;
      if (random != null)
         random.setSeed(salt);

      // Derive the initial counter from the password and the salt.
      digester.update(password.getBytes());
      digester.update(salt);
      counter = digester.digest();
      digester.reset();
      if (random != null) random.setSeed(counter);
      // The number of extra digest rounds must equal the one in PrivateKeyOutputStream.
      for (int i=0; i<5; i++)
      {
         digester.update(counter);
         counter = digester.digest();
         digester.reset();
      }

      xorOffset = counter.length; // force an update to be called next time up
   }

   public int read()
      throws IOException
   {
      byte[] b = new byte[1]; // don't use a global
      int result = read(b,0,1);
      if (result <= 0) return -1;
      return b[0] & 0xff;
   }

   public int read(byte[] b, int off, int len)
      throws IOException
   {
      int result;
      // A result of 0 leaves the xor position unchanged.
      result = in.read(b,off,len);
      if (result == -1) return -1;

      if (random != null)
         random.setSeed(b);

      for (int i=0; i<result; i++)
      {
         if (xorOffset == counter.length)
         {
            // Digest the counter to get the next xor block, then increment the counter.
            digester.update(counter);
            xor = digester.digest();
            digester.reset();

            // Big-endian increment with carry, e.g. ..., 0x01, 0xff becomes ..., 0x02, 0x00; all
            // 0xff wraps to all zero.
            for (int j=counter.length-1; j >= 0; j--)
            {
               counter[j]++;
               if (counter[j] != 0) break;
            }
            xorOffset = 0;
         }

         // The xor position advances once per byte, so bytes must be decrypted in the same order
         // and count as they were written.
         b[off+i] ^= xor[xorOffset];
         xorOffset++;
      }

      return result;
   }
}
