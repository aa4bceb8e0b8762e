/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): closes the most recently opened SEQUENCE.
 */
package com.rsa.asn1;

public class EndContainer extends ASN1Container {

    public EndContainer() {
        super(0, null);
    }
}
