/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): an element written with the given tag and
 * length bytes of data from offset as its contents (no data: empty contents, as for NULL, tag 5).
 */
package com.rsa.asn1;

import java.util.Arrays;

public class EncodedContainer extends ASN1Container {

    public EncodedContainer(int special, boolean present, int tag, byte[] data, int offset, int length) {
        super(tag, data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length));
    }
}
