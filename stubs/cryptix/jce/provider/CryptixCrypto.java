/*
 * Stand-in for the Cryptix JCE provider, which no registry here serves. The program only adds it
 * with Security.addProvider and looks nothing up in it; the ciphers come from the JSAFE stand-in.
 */
package cryptix.jce.provider;

import java.security.Provider;

public class CryptixCrypto extends Provider {
	public CryptixCrypto() {
		super("CryptixCrypto", "1.0", "Stand-in for the Cryptix JCE provider");
	}
}
