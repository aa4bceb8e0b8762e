/*
 * A "<=" comparison of an attribute name and a value, built and written by Filter.
 */
package com.ibm.daml.model;

public class LessOrEqual extends AttributeValueAssertion {
	public LessOrEqual(String attributeName, String assertionValue)
	{
		super(attributeName, assertionValue);
	}

	public LessOrEqual(){
		super();
	}

}
