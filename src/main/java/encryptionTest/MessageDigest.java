package encryptionTest;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * MD5 digest backed by JSAFE, offering a small subset of the java.security.MessageDigest methods.
 */
class MessageDigest{

  private JSAFE_MessageDigest md;


  private MessageDigest() throws NoSuchAlgorithmException
  {
    try
    {
      // JSAFE failures are rethrown as NoSuchAlgorithmException so callers see the standard
      // exception type.
      md = JSAFE_MessageDigest.getInstance("MD5", "Java");
      md.digestInit();
    }
    catch(JSAFE_UnimplementedException ue) {throw new NoSuchAlgorithmException(ue.getMessage());}
    catch(JSAFE_InvalidParameterException ipe) {throw new NoSuchAlgorithmException(ipe.getMessage());}
  }
  
  
  /**
	 * Returns an MD5 digest; the algorithm and provider arguments are ignored.
	 */
	public static MessageDigest getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
	  return new MessageDigest();
	}


  /**
   * Updates the digest with the byte passed as input.
   * @param buf byte to input to the digest
   */
  public final void update(byte buf){
  	update(new byte[] {buf}, 0, 1);
  }

  /**
   * Updates the digest with the data passed as input.
   * @param buf bytes to input to the digest. All of this buffer will be supplied.
   */
  public final void update(byte []buf){
		update(buf, 0, buf.length);
  }

  /**
   * Updates the digest with the data passed as input.
   * @param buf bytes to input to the digest
   * @param offset offset to start with when inputting to the digest
   * @param len length of data to input
   */
  public final void update(byte []buf, int offset, int len){
  	try
    {
      md.digestUpdate(buf, offset, len);
    }
    catch(JSAFE_InvalidUseException iue){throw new IllegalStateException(iue.getMessage());}
  }


  /**
   * Completes the digest processing, returns the final hash value, and resets the digest state.
   * @return final hash value.
   */
  public final byte [] digest(){
  	try
    {
      byte []ret = md.digestFinal();
      // Re-initialising right after digestFinal lets the same object start a new hash without
      // calling reset.
      md.digestInit();
      return ret;
    }
    catch(JSAFE_InvalidUseException iue){throw new IllegalStateException(iue.getMessage());}
  }

  /**
   * Resets the digest state.  The value of the digest will be set to the initial state as if the
   * constructor had been called and no data had been supplied.
   */
  public final void reset(){
  	md.digestInit();
  }
}
