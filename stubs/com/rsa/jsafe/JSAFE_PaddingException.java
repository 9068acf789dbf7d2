/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** Bad padding found on decrypt. */
public class JSAFE_PaddingException extends JSAFE_Exception {
	public JSAFE_PaddingException(String message) {
		super(message);
	}
}
