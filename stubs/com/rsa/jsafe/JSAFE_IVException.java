/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** An IV that the cipher cannot use. */
public class JSAFE_IVException extends JSAFE_Exception {
	public JSAFE_IVException(String message) {
		super(message);
	}
}
