/*
 * Stand-in for the DN parser interface of the LDAP utility library (com.ibm.ldap.util).
 */
package com.ibm.ldap.util;

import java.util.ArrayList;

import javax.naming.ldap.LdapName;

public interface DNParserInterface {

	/** Parses a certificate subject name. */
	LdapName createDN(String dn);

	/** The RDNs of the name, leftmost (most specific) first. */
	ArrayList separateDN(LdapName dn);
}
