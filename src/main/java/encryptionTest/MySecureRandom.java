/*
 * SecureRandom whose output comes from a JSAFE MD5Random generator and is then mixed with a
 * private state pool through MD5 digests. Each seed or read block chains the previous digest, a
 * pool block, the caller's bytes and the read and write counters into a new digest, XORs it into
 * the pool and moves stateIndex on one block. The pool length is a whole multiple of the digest
 * length, so every block stays inside the array.
 */
package encryptionTest;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class MySecureRandom extends SecureRandom{
  private SecureRandom backupRandom;
  private MessageDigest digester;
  private byte[] state;
  private int stateIndex;
  private byte[] md;
  private int readCount;
  private int writeCount;
  private boolean inited = false;

  public MySecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException{
  	super();
    backupRandom = JSAFE_SecureRandom.getInstance("MD5Random", "Java");
    digester = MessageDigest.getInstance("MD5", "CryptixCrypto");
    // Digest of no input, used here only for its length.
    md = digester.digest();

    digester.reset();
    // state pool of at least 1024 bytes, a whole number of digest blocks
    state = new byte[((1024 + md.length - 1) / md.length) * md.length];
    stateIndex = 0;
    // Calls SecureRandom's own nextBytes, not the override below, to fill the pool, then seeds the
    // backup generator from the same bytes.
    super.nextBytes(state);
    backupRandom.setSeed(state);
    digester.update(state);

    md = digester.digest();
    digester.reset();

    readCount = 0;
    writeCount = 0;
    inited = true;
  }


  // Mixes the seed into the state pool, then stirs the remainder of the pool.
  public void setSeed(byte seed[]){
    backupRandom.setSeed(seed);

    int nBytes = seed.length;
    int seedIndex = 0;
    int stirred = 0;
    while (nBytes > 0){
      int blockLen = Math.min(md.length, nBytes);
      digester.update(md);
      digester.update(state, stateIndex, md.length);
      digester.update(seed, seedIndex, blockLen);
      backupRandom.nextBytes(md);
      digester.update(md);
      digester.update((byte) readCount);
      digester.update((byte) writeCount);
      md = digester.digest();
      digester.reset();
      for (int i = 0; i < md.length; i++)
      {
        state[stateIndex + i] ^= md[i];
      }
      stirred += md.length;
      writeCount++;
      stateIndex = (stateIndex + md.length) % state.length;
      nBytes -= blockLen;
      seedIndex += blockLen;
    }
    // Stirs the rest of the pool with a separate index, so stateIndex moves only for seed blocks:
    // a 20-byte seed with 16-byte digests mixes two blocks, then stirs 62 more until 1024 bytes
    // are covered.
    int stateIndex2 = stateIndex;
    while (stirred < state.length)
    {
      digester.update(md);
      digester.update(state, stateIndex2, md.length);
      digester.update((byte) readCount);
      digester.update((byte) writeCount);
      md = digester.digest();
      digester.reset();
      for (int i = 0; i < md.length; i++)
      {
        state[stateIndex2 + i] ^= md[i];
      }
      stirred += md.length;
      writeCount++;
      stateIndex2 = (stateIndex2 + md.length) % state.length;
    }
  }


  public void setSeed(long seed){
    // the superclass constructor calls this before the fields are set up
    if (!inited)
    {
      return;
    }
    byte bytes[] = new byte[8];
    for (int i = 0; i < 8; i++)
    {
      // Big-endian order, so the low byte of seed lands in bytes[7].
      bytes[7 - i] = (byte) seed;
      seed >>= 8;
    }
    setSeed(bytes);
  }


  public void nextBytes(byte bytes[]){
    backupRandom.nextBytes(bytes);

    int nBytes = bytes.length;
    int bytesIndex = 0;
    // Each digest gives the caller only half its bytes, rounded up: a 20-byte request with a
    // 16-byte digest takes chunks of 8, 8 and 4.
    int step = (md.length + 1) / 2;
    while (nBytes > 0){
      int blockLen = Math.min(step, nBytes);
      digester.update(md);
      digester.update(state, stateIndex, md.length);
      digester.update(bytes, bytesIndex, blockLen);
      digester.update((byte) readCount);
      digester.update((byte) writeCount);
      md = digester.digest();
      digester.reset();
      for (int i = 0; i < md.length; i++){
        state[stateIndex + i] ^= md[i];
      }
      for (int i = 0; i < blockLen; i++){
        bytes[bytesIndex + i] ^= md[i];
      }
      readCount++;
      stateIndex = (stateIndex + md.length) % state.length;
      nBytes -= blockLen;
      bytesIndex += blockLen;
    }
  }
}
