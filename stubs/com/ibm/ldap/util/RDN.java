/*
 * Stand-in for the RDN of the LDAP utility library (com.ibm.ldap.util): the type and value of one
 * RDN, read from the JDK's Rdn.
 */
package com.ibm.ldap.util;

import javax.naming.ldap.Rdn;

public class RDN {

	private Rdn rdn;

	RDN(Rdn rdn) {
		this.rdn = rdn;
	}

	public String getAttributeType() {
		return rdn.getType();
	}

	public String getAttributeValue() {
		return rdn.getValue().toString();
	}
}
