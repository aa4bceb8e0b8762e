/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): thrown when the given containers cannot
 * be DER-encoded.
 */
package com.rsa.asn1;

public class ASN_Exception extends Exception {

    public ASN_Exception(String message) {
        super(message);
    }
}
