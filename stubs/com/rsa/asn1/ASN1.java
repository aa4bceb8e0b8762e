/*
 * Stand-in for the RSA toolkit (com.rsa.asn1), which no registry serves: a small DER
 * writer.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.Stack;

/**
 * Encodes containers to DER by pushing the current buffer on a stack for each open SEQUENCE; write
 * uses a short-form length below 128, else long form, e.g. 300 gives 82 01 2C.
 */
public class ASN1 {

    /**
     * Writes the containers in order; a SequenceContainer opens a SEQUENCE that takes every
     * container up to its EndContainer.
     */
    public static byte[] derEncode(ASN1Container[] containers) throws ASN_Exception {
        Stack open = new Stack();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < containers.length; i++) {
            if (containers[i] instanceof SequenceContainer) {
                open.push(out);
                out = new ByteArrayOutputStream();
            } else if (containers[i] instanceof EndContainer) {
                if (open.empty())
                    throw new ASN_Exception("EndContainer without a SequenceContainer");
                byte[] body = out.toByteArray();
                out = (ByteArrayOutputStream) open.pop();
                write(out, 0x30, body);
            } else {
                write(out, containers[i].tag, containers[i].getContents());
            }
        }
        if (!open.empty())
            throw new ASN_Exception("SequenceContainer without an EndContainer");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int tag, byte[] contents) {
        out.write(tag);
        int length = contents.length;
        if (length < 128) {
            out.write(length);
        } else {
            int bytes = 0;
            for (int n = length; n > 0; n >>= 8)
                bytes++;
            out.write(0x80 | bytes);
            for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
                out.write(length >> shift);
        }
        out.write(contents, 0, length);
    }
}
