package com.ibm.daml.model;

import java.io.Serializable;

/**
 * <code>CompareRequest</code> represents a request to compare an entry's
 * attribute and value, with an assertion.
 *
 */
public class CompareRequest extends Request implements Serializable {

	/** The DN of the entry. */
	private String dn = "";
	/** The assertion to evaluate the compare request with. */
	private Filter assertion = null;
	
	
	/**
	 * Constructor.
	 * @param dn The DN of the entry.
	 */
	public CompareRequest(String dn) {
		// The assertion stays null until one is set.
		this.dn = dn;
	}
	
	/**
	 * Constructor.
	 * @param dn The DN of the entry.
	 * @param assertion The assertion to evaluate.
	 */
	public CompareRequest(String dn, Filter assertion) {
		this.dn = dn;
		this.assertion = assertion;
	}
	
	/**
	 * Sets the DN of the entry.
	 * @param dn The DN of the entry.
	 */
	public void setDn(String dn) {
		// setDn/getDn and setDN/getDN read and write the same field and can be used
		// interchangeably.
		this.dn = dn;
	}

	/**
	 * Gets the DN of the entry.
	 * @return The DN of the entry.
	 */	
	public String getDn() {
		return dn;
	}
	
	/**
	 * Sets the DN of the entry.
	 * @param dn The DN of the entry.
	 */
	public void setDN(String dn) {
		this.dn = dn;
	}

	/**
	 * Gets the DN of the entry.
	 * @return The DN of the entry.
	 */	
	public String getDN() {
		return dn;
	}

	/**
	 * Sets the assertion for this compare operation.
	 * @param assertion The assertion to evaluate when matching
	 * the compare operation on the directory.
	 */
	public void setAssertion(Filter assertion) {
		this.assertion = assertion;
	}
	
	/**
	 * Gets the assertion for this compare operation.
	 * @return The assertion to match.
	 */
	public Filter getAssertion() {
		return assertion;
	}
}
