package com.ibm.daml.model;

/**
 * <code>ApproximateMatch</code> represents an approximate match
 * filter element.
 *
 */
public class ApproximateMatch extends AttributeValueAssertion {

	/**
	 * Constructor.
	 * @param attributeName The name of the attribute.
	 * @param attributeValue The value of the attribute.
	 */
	public ApproximateMatch(String attributeName, String attributeValue) {
		// An approximate match takes the same name and value pair as an equality match; only the
		// type is different.
		super(attributeName, attributeValue);
	}

}
