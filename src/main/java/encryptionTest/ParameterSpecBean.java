/*
 * Holds one IvParameterSpec, which starts null until the setter stores it for the getter to
 * return.
 */
package encryptionTest;

import javax.crypto.spec.IvParameterSpec;

/*
 * Bean holding the IV parameter spec.
 */
public class ParameterSpecBean {
   private IvParameterSpec ivspec;

   /**
    * Package-private, so only code in this package can create one.
    */
   ParameterSpecBean() {}

   public IvParameterSpec getIvspec() { return ivspec; }
   public void setIvspec(IvParameterSpec ivspec) { this.ivspec = ivspec; }
}
