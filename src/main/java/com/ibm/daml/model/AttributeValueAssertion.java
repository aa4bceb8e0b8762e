package com.ibm.daml.model;

/**
 * An attribute name and an assertion value; the kind of comparison is given by the subclass.
 */
public class AttributeValueAssertion extends Filter {

	private String attributeName = "";
	private String assertionValue = "";

	/**
	 * Stores both values as given; a null is not replaced by "".
	 */
	public AttributeValueAssertion(String attributeName, String assertionValue) {
		this.attributeName = attributeName;
		this.assertionValue = assertionValue;
	}

	/**
	 * Both fields stay "", so the getters give "".
	 */
	public AttributeValueAssertion() {
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAssertionValue() {
		return assertionValue;
	}
}
