/*
 * Stand-in for the RSA toolkit (com.rsa.certj.cert): a distinguished name, over
 * javax.security.auth.x500.X500Principal.
 */
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

public class X500Name {

    private X500Principal principal;

    X500Name(X500Principal principal) {
        this.principal = principal;
    }

    public boolean equals(Object other) {
        return other instanceof X500Name && principal.equals(((X500Name) other).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    /**
     * The name in RFC 2253 form, most specific part first, e.g. "CN=localhost,O=Example".
     */
    public String toString() {
        return principal.getName();
    }
}
