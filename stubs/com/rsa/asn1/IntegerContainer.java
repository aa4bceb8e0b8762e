/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): an INTEGER.
 */
package com.rsa.asn1;

import java.math.BigInteger;

public class IntegerContainer extends ASN1Container {

    public IntegerContainer(int special, boolean present, int tag, int value) {
        super(0x02, BigInteger.valueOf(value).toByteArray());
    }
}
