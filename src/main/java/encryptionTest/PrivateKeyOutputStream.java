package encryptionTest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * A stream of data that uses a pseudorandom xor stream to encrypt it.
 */
public class PrivateKeyOutputStream
   extends FilterOutputStream
{
   /**
    * The digester to use.
    */
   private MessageDigest digester;

   /**
    * Counter that is digested to produce the next block of the xor stream.
    */
   private byte[] counter;

   private byte[] xor;

   /**
    * The current index into <code>xor[]</code> of the stream.
    */
   private int xorOffset;

   /**
    * Creates a new pseudorandom xor encryption stream from a password and an
    * output stream.  An 8-byte random salt is written first.
    */
   public PrivateKeyOutputStream(OutputStream out, String password,
                                 SecureRandom random, MessageDigest digester)
      throws IOException, NoSuchAlgorithmException, NoSuchProviderException
   {
      super(out);

      this.digester = digester;

      // Generate 8 random bytes and write them, then mask them.
      byte[] salt = new byte[8];
      // random must be non-null here, unlike in PrivateKeyInputStream.
      random.nextBytes(salt);
      // The salt is written before masking; the reader masks it after reading.
      out.write(salt);
      for (int i=0; i<salt.length; i++)
         salt[i] ^= 0xbd;
      digester.update(password.getBytes());
      digester.update(salt);
      counter = digester.digest();
      digester.reset();
      // random is reseeded only after the salt has been drawn from it.
      random.setSeed(counter);
      for (int i=0; i<5; i++)
      {
         digester.update(counter);
         counter = digester.digest();
         digester.reset();
      }

      xorOffset = counter.length; // force an update to be called next time up
   }

   public void write(int b)
      throws IOException
   {
      write(new byte[] { (byte) b }, 0, 1);
   }

   public void write(byte[] b, int off, int len)
      throws IOException
   {
      // Create a new temporary array of length len
      byte[] encrypted = new byte[len];
      for (int i=0; i<len; i++)
      {
         if (xorOffset == counter.length)
         {
            // Digest the counter to get the next xor block, then increment the counter.
            digester.update(counter);
            xor = digester.digest();
            digester.reset();

            // This key schedule must stay identical to PrivateKeyInputStream.
            for (int j=counter.length-1; j >= 0; j--)
            {
               counter[j]++;
               if (counter[j] != 0) break;
            }
            xorOffset = 0;
         }

         // The xor position carries over between calls, so one write of n bytes gives the same
         // output as n single-byte writes.
         encrypted[i] = (byte) (b[off+i] ^ xor[xorOffset]);
         xorOffset++;
      }

      out.write(encrypted);
   }
}
