package encryptionTest;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Line endings in "text" files may vary depending on the platform they're created
 * on: they are "\n" on Unix and MacOS, "\r\n" on Windows.  This class converts
 * line endings ("\r\n", "\r" or "\n") into "native" line endings (i.e. the
 * platform-specific line endings of the platform it's running on).
 *
 * Windows is detected by the file separator being '\'; every other platform
 * gets "\n" line endings.
 */
public class NativeTextInputStream extends FilterInputStream
{
   /**
    * Set when a '\n' still has to be output for a line ending, even if b had no room left for it.
    */
   private boolean output0APending = false;
   private boolean isEOF = false;
   private boolean isWindows;
   /**
    * A trailing '\r' is held back in buf until the next byte shows whether it starts "\r\n".
    */
   private byte[] buf = new byte[10];
   private int buflen = 0; // num bytes in buf[]
   private int bufoffs = 0; // number of bytes already returned from buf[]

   public NativeTextInputStream(InputStream nonnativeText) {
      super(nonnativeText);
      isWindows = (File.separatorChar == '\\');
   }

   //////////////////// METHODS TO OVERRIDE /////////////////

   public int read() throws IOException
   {
      byte[] b = new byte[1]; // don't use a global
      int result = read(b, 0, 1);
      while (result == 0) result = read(b, 0, 1); // 0 while a '\r' is held back
      if (result <= 0) return -1;
      return b[0] & 0xff;
   }

   public int read(byte[] b, int off, int len) throws IOException
   {
      // read a block of data if necessary
      if ( (bufoffs == buflen) && (!output0APending) )
      {
         // No data left from last read; read a new block
         bufoffs = 0;
         buflen = isEOF ? -1 : in.read(buf,0,buf.length);

         // Take care of EOF
         if (buflen < 0)
         {
            // Once EOF has been seen, in.read() is not called again.
            isEOF = true;
            buflen = 0;
            return -1;
         }
         // A zero-byte read from the underlying stream is passed on as 0; read() retries on it.
         if (buflen == 0) return 0;
      }
      else if ( (bufoffs == buflen-1) && (buf[bufoffs] == '\r') )
      {
         // Only a held-back '\r' is left: it moves to the front and more data is read after it, so
         // a "\r\n" split across two reads is still one line ending.
         bufoffs = 0;
         buf[0] = '\r';
         buflen = in.read(buf, 1, buf.length-1) + 1;
         // A '\r' with nothing after it at EOF gets a '\n' added, so it is still output as one
         // line ending.
         if (buflen <= 0)
         {
            // Must be an EOF?
            buf[1]='\n';
            buflen = 2;
            isEOF=true;
         }
      }

      // Compute the number of "useful" bytes in the current block.
      // If (buf[buflen-1] == '\r'), then it shouldn't be output, since after \r may be a
      // \n, which has to be checked to be sure.
      int usefulLen = (buf[buflen-1] == '\r') ? (buflen-1) : buflen;
      int bIndex = 0;

      // Copy whatever we can
      while (  ( (bufoffs < usefulLen) || output0APending ) && (bIndex<len))
      {
         if (output0APending)
         {
            b[bIndex + off] = '\n';
            bIndex++;
            output0APending = false;
         }
         else if ((buf[bufoffs] == '\r') || (buf[bufoffs] == '\n'))
         {
            // iff unix, turn these both into <\n>
            // iff windows, turn into <\r\n>
            if (isWindows) { b[bIndex + off] = '\r'; bIndex++; } // in this case, next is \n.
            // The '\n' is emitted on the next pass of the loop, or on the next call if b is
            // already full.
            output0APending = true;

            // So far, current character is either \r or \n.
            if ( (buf[bufoffs] == '\r') && (buf[bufoffs+1] == '\n') )
               bufoffs++; // skip this \r-\n
            bufoffs++; // skip either \r or \n
         }
         else
         {
            b[bIndex + off] = buf[bufoffs];
            bIndex++;
            bufoffs++;
         }
      }
      // May be 0 when the only byte left is a held-back '\r'.
      return bIndex;
   }
}
