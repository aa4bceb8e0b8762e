/*
 * Stand-in for the RSA toolkit (com.rsa.asn1): an OBJECT IDENTIFIER given by algorithm
 * name; only "RSA" (rsaEncryption, 1.2.840.113549.1.1.1) is known. The two int arguments are
 * not used here.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

public class OIDContainer extends ASN1Container {

    private String name;

    public OIDContainer(int special, boolean present, int tag, String name, int offset, int length) {
        super(0x06, null);
        this.name = name;
    }

    byte[] getContents() throws ASN_Exception {
        if (!"RSA".equals(name))
            throw new ASN_Exception("unknown object identifier name: " + name);
        String[] arcs = "1.2.840.113549.1.1.1".split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40 * Integer.parseInt(arcs[0]) + Integer.parseInt(arcs[1]));
        // each further arc in base 128, high bit set on all but its last byte
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            for (int shift = (63 - Long.numberOfLeadingZeros(arc)) / 7 * 7; shift > 0; shift -= 7)
                out.write((int) (arc >> shift) & 0x7f | 0x80);
            out.write((int) arc & 0x7f);
        }
        return out.toByteArray();
    }
}
