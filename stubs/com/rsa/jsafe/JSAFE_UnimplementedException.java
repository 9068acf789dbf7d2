/*
 * Stand-in for the JSAFE crypto library, which no registry here serves (see JSAFE_Exception).
 */
package com.rsa.jsafe;

/** An algorithm, device or key format that the stand-in does not have. */
public class JSAFE_UnimplementedException extends JSAFE_Exception {
	public JSAFE_UnimplementedException(String message) {
		super(message);
	}
}
