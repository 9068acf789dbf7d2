/*
 * Stand-in for the JSAFE crypto library, which no registry here serves: only the members that
 * encryptionTest calls, doing the work through the JDK's java.security and javax.crypto.
 */
package com.rsa.jsafe;

/** Base of the stand-in's checked exceptions. */
public class JSAFE_Exception extends Exception {
	public JSAFE_Exception(String message) {
		super(message);
	}
}
