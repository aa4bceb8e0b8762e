package com.ibm.daml.model;

import com.ibm.directory.Entry;

import java.io.Serializable;
import java.util.List;

/**
 * <code>AddRequest</code> represents a request to add a new entry to the
 * directory. 
 *
 */
public class AddRequest extends Request implements Serializable {

	/** The new entry to add to the directory. */
	private Entry entry;
	
	
	/**
	 * Creates an empty AddRequest object.
	 */
	public AddRequest() {
		// The empty constructor still creates a blank entry, so getEntry() is not null unless
		// setEntry(null) is called later.
		entry = new Entry();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param dn The DN of the new entry.
	 * @param entryAttribute The attributes on this entry.
	 * @param objectClassID The object classes of this entry.
	 */
	public AddRequest(String dn, List entryAttribute, List objectClassID) {
		entry = new Entry(dn, objectClassID, entryAttribute);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param entry The entry to add.
	 */	
	public AddRequest(Entry entry) {
		// The given entry is stored as is and may be null; toString() then prints only the class
		// name.
		this.entry = entry;
	}
	
	/**
	 * Gets the entry to add to the directory.
	 * @return Entry The entry for the operation.
	 */
	public Entry getEntry() {
		return entry;
	}
	
	/**
	 * Sets the entry for the operation.
	 * 
	 * @param entry The entry for the operation.
	 */
	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	
	/**
	 * Returns a String representation of the operation.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		// The entry text follows the class name directly, with no separator.
		sb.append(this.getClass().getName());		
		
		if (entry != null)
			sb.append(entry.toString());
		
		return sb.toString();
	}
	
}
