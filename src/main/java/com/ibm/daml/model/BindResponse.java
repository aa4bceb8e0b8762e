package com.ibm.daml.model;

/**
 * <code>BindResponse</code> represents a response to the
 * {@link BindRequest} sent to the directory.
 *
 */
public class BindResponse extends Response {
    
	/** The possible credentials associated with this response. */
	private String credentials = "";
	
	/**
	 * Constructor.
	 */
	public BindResponse() {
		// Credentials default to an empty string rather than null.
		this.credentials = "";
	}

	/**
	 * Gets the credentials for this bind response.
	 * 
	 * @return The credentials for this bind response.
	 */
	public String getCredentials() {    	
		return credentials;
	}

	/**
	 * Sets the credentials for this bind response.
	 * 
	 * @param credentials The credentials for this bind response.
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}        
}
