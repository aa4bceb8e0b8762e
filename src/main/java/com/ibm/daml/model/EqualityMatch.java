package com.ibm.daml.model;

/**
 * <code>EqualityMatch</code> represents an equality match
 * filter element.
 *
 */
public class EqualityMatch extends AttributeValueAssertion {

	/**
	 * Constructor.
	 * @param attributeName The name of the attribute.
	 * @param attributeValue The value of the attribute.
	 */
	public EqualityMatch(String attributeName, String attributeValue) {
		super(attributeName, attributeValue);
	}

	/**
	 * Constructor
	 */
	public EqualityMatch() {
		// A match built this way takes whatever defaults AttributeValueAssertion's no-argument
		// constructor sets.
		super();
	}

}
