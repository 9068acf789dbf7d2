/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** Input that the operation cannot take (wrong length or a short output buffer). */
public class JSAFE_InputException extends JSAFE_Exception {
	public JSAFE_InputException(String message) {
		super(message);
	}
}
