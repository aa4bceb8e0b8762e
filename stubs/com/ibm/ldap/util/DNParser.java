/*
 * Stand-in for the DN parser of the LDAP utility library (com.ibm.ldap.util): hands on to
 * X500Principal and LdapName.
 */
package com.ibm.ldap.util;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

class DNParser implements DNParserInterface {

	public LdapName createDN(String dn) {
		try {
			// X500Principal turns the subject name into RFC 2253 form, which LdapName reads
			return new LdapName(new X500Principal(dn).getName());
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public ArrayList separateDN(LdapName dn) {
		// LdapName keeps its RDNs rightmost first
		List rdns = dn.getRdns();
		ArrayList result = new ArrayList();
		for (int i = rdns.size() - 1; i >= 0; i--) {
			result.add(new RDN((Rdn) rdns.get(i)));
		}
		return result;
	}
}
