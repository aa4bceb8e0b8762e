package com.ibm.daml.model;

/**
 * <code>BindRequest</code> represents a request to authenticate
 * against the directory with the supplied credentials.
 *
 */
public class BindRequest extends Request {

	/** The name of the entry to bind with. */
	private String name = "";;
	/** The version of the operation. */
	private String version = "";;
	/** The password to bind with. */
	private String password = "";
	/** The SASL mechanism to authenticate with. */	
	private String mechanism = "";;
	/** The SASL credentials to bind with. */	
	private String credentials = "";
	/** Simple authentication was supplied. */
	private boolean simpleAuthSpecified = false;
	/** SASL credential was supplied. */
	private boolean SASLCredSpecified = false;
	
	/**
	 * Constructor. Used when there are no credentials supplied with
	 * the bind operation.
	 * 
	 * @param name The name of the entry to bind with.
	 * @param version The LDAP version of the operation.
	 */
	public BindRequest(String name, String version) {
		// bind without credentials
		this.name = name;
		this.version = version;
		
		// No-credential binds use empty strings, while the password constructor sets the SASL
		// fields to null; callers must handle both cases.
		this.mechanism = "";
		this.credentials = "";
		this.password = "";
	}

	/**
	 * Constructor.
	 * 
	 * @param name The name of the entry to authenticate against.
	 * @param version The LDAP version of the operation.
	 * @param password The password to bind with.
	 */
	public BindRequest(String name, String version, String password) {
		this.name = name;
		this.version = version;
		this.password = password;
		
		// the SASL fields are not used with simple authentication
		this.mechanism = null;
		this.credentials = null;
		// Set without checking the password, so even a null or empty password counts as simple
		// authentication.
		this.simpleAuthSpecified = true;        
	}

	/** <strong>Evaluates</strong> a boolean indicating that
	 * the (@link SimpleAuthentication) element was specified
	 * in the bind operation.
	 * @returns boolean True if this element was specified.
	 */
	public boolean isSimpleAuthentication() {    
		// True after the password constructor or setPassword; it is never cleared again.
		return simpleAuthSpecified;
	}

	/**
	 * <strong>Evaluates</strong> a boolean indicating that
	 * the (@link SASLCredentials) element was specified
	 * in the bind operation.
	 * @returns boolean True if this element was specified.
	 */
	public boolean isSASLCredential() {       	
		return SASLCredSpecified;
	}

	/**
	 * Get the name to bind with.
	 * 
	 * @return String The name to use when binding against
	 * the directory.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the LDAP version of the bind operation.
	 * 
	 * @return The LDAP version of the bind operation.
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Gets the password to bind with.
	 * 
	 * @return The password for this bind operation.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Gets the SASL mechanism for an authentication bind operation.
	 * 
	 * @return The SASL mechanism to bind to the directory with.
	 */
	public String getMechanism() {
		return mechanism;
	}

	/**
	 * Gets the credentials to use when binding against the
	 * directory.
	 * 
	 * @return The credentials for a bind operation.
	 */
	public String getCredentials() {
		return credentials;
	}

	/**
	 * Sets the name to use for the bind operation.
	 * @param name The name of the entry to bind against
	 * the directory with.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the password for the bind operation to
	 * authenticate against the directory with.
	 * 
	 * @param password The password for this bind operation.
	 */
	public void setPassword(String password) {
		this.password = password;
		// Setting a password always marks the request as simple authentication. Nothing clears a
		// SASL flag set earlier, so both flags can be true.
		simpleAuthSpecified = true;
	}

	/**
	 * Sets the optional SASL Mechanism for the bind
	 * operation.
	 * 
	 * @param mechanism The SASL mechanism to use for
	 * this bind operation.
	 */
	public void setMechanism(String mechanism) {
		this.mechanism = mechanism;
		// Either SASL setter marks the request as SASL; a mechanism without credentials is enough.
		SASLCredSpecified = true;
	}

	/**
	 * Sets the credentials for the bind operation to
	 * authenticate against the directory with.
	 * 
	 * @param credentials The credentials for this bind operation.
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
		SASLCredSpecified = true;		
	}
    
	/**
	 * Gets a String representation of this operation.
	 * @return A String representation of this operation.
	 */
	public String toString() {
		// Only the bind name is shown, never the password or credentials.
		return new StringBuffer(this.getClass().getName()).append("(").append(name).append(")").toString();
	}

}
