/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): opens a SEQUENCE holding the containers
 * up to the matching EndContainer.
 */
package com.rsa.asn1;

public class SequenceContainer extends ASN1Container {

    public SequenceContainer(int special, boolean present, int tag) {
        super(0x30, null);
    }
}
