/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): an OCTET STRING of length bytes of data
 * from offset.
 */
package com.rsa.asn1;

import java.util.Arrays;

public class OctetStringContainer extends ASN1Container {

    public OctetStringContainer(int special, boolean present, int tag, byte[] data, int offset, int length) {
        super(0x04, Arrays.copyOfRange(data, offset, offset + length));
    }
}
