/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): one element for ASN1.derEncode. The
 * leading (int, boolean, int) arguments of the subclasses' constructors are not used here;
 * each element is written with its universal tag.
 */
package com.rsa.asn1;

public class ASN1Container {

    int tag;
    byte[] contents;

    ASN1Container(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    byte[] getContents() throws ASN_Exception {
        return contents;
    }
}
