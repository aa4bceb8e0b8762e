/*
 * A ">=" comparison of an attribute name and a value, built and written by Filter.
 */
package com.ibm.daml.model;

public class GreaterOrEqual extends AttributeValueAssertion {
	public GreaterOrEqual(String attributeName, String assertionValue) {
		super(attributeName, assertionValue);
	}
	public GreaterOrEqual() {
		super();
	}

}
