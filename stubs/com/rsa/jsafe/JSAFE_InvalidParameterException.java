/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** A parameter that the algorithm cannot use. */
public class JSAFE_InvalidParameterException extends JSAFE_Exception {
	public JSAFE_InvalidParameterException(String message) {
		super(message);
	}
}
