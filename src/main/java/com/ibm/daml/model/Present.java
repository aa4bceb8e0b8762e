package com.ibm.daml.model;

/**
 * The "=*" filter: the named attribute is present.
 */
public class Present extends Filter {

	/**
	 * "" until setAttributeName is called.
	 */
	private String attributeName = "";

	public Present() {
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
