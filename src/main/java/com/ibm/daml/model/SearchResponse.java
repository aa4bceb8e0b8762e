package com.ibm.daml.model;

import com.ibm.directory.Entry;

import java.util.Vector;

/**
 * Adds the list of matched entries to a response; the list is never null after construction.
 */
public class SearchResponse extends Response
{
	Vector entries = new Vector();

	public SearchResponse()
	{
	}            

	/**
	  * Constructor sets the following:
	  * matchedDN        = matchedDN;
	  * errorMessage     = "";
	  * resultCode        = responseCode;
	  * responseType     = "";
	  * referal          = new Vector();
	  */
	public SearchResponse(String responseCode, String matchedDN)
	{
		super(responseCode, matchedDN);
	}
	/**
	  * Constructor sets the following:
	  * resultCode   = rsCode;
	  * matchedDN    = matchedDN;
	  * referal      = copy of referal;
	  * errorMessage = errMessage;
	  * responseType = "";
	  * entries      = copy of entVect;
	  */

	public SearchResponse(String rsCode, String matchedDN,
		String errMessage, Vector referal, Vector entVect) 
	{
		super(rsCode, matchedDN, errMessage, referal);
		// Shallow copy of the caller's entries; a null entVect throws NullPointerException after
		// the superclass has already been set up.
		entries = (Vector) entVect.clone();
	}

	/**
	  * Insert an entry into the response in parameter : entry
	  */
	public void insertEntry(Entry entryDetails)
	{
		entries.addElement(entryDetails);
		return;
	}

	/**
	  * Returns the collection of entries in the response and return 
	  * empty vector if there is no entry found
	  * OutParameters : Entries
	  */
	public Vector getEntries()
	{
		// Returns the live vector, so callers can alter the stored entries.
		return entries;
	}
}
