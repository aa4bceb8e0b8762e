/*
 * Checked exception that Filter throws with a message; only code in this package can create one.
 */
package com.ibm.daml.model;

public class FilterException extends Exception {

	FilterException(String m) {
		super(m);
	}
}
