/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** A key that the operation cannot use. */
public class JSAFE_InvalidKeyException extends JSAFE_Exception {
	public JSAFE_InvalidKeyException(String message) {
		super(message);
	}
}
