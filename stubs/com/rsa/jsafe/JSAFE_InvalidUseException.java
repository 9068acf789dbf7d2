/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** A call made in the wrong state, such as an update before an init. */
public class JSAFE_InvalidUseException extends JSAFE_Exception {
	public JSAFE_InvalidUseException(String message) {
		super(message);
	}
}
