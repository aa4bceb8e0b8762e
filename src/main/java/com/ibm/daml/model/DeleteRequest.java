package com.ibm.daml.model;

/**
 * <code>DeleteRequest</code> represents a request to remove an entry,
 * identified by its DN, from the directory.
 *
 */
public class DeleteRequest extends Request {

	/** The DN of the entry. */
	private String dn = "";

	/**
	 * Constructor.
	 * @param dn The DN of the entry.
	 */
	public DeleteRequest(String dn) {
		// Stored as given; a null is not replaced by "".
		this.dn = dn;
	}

	/**
	 * Gets the DN of the entry.
	 * @return The DN of the entry.
	 */
	public String getDn() {
		return dn;
	}
}
