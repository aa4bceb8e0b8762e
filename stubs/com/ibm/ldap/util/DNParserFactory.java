/*
 * Stand-in for the DN parser factory of the LDAP utility library (com.ibm.ldap.util), which no
 * registry serves: only what the DAML socket classes and host name verifier call.
 */
package com.ibm.ldap.util;

public class DNParserFactory {

	public static DNParserInterface getDNParser() {
		return new DNParser();
	}
}
