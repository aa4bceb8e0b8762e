/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe), which no registry serves: Base64 decoding
 * ("Base64-64", lines of 64 characters), handed on to java.util.Base64. decodeUpdate gathers the
 * input and decodeFinal writes all the decoded bytes.
 */
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JSAFE_Recode {

    private ByteArrayOutputStream input;

    private JSAFE_Recode() {
    }

    public static JSAFE_Recode getInstance(String transformation, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"Base64-64".equals(transformation))
            throw new JSAFE_UnimplementedException("not implemented: " + transformation);
        if (!"Java".equals(device))
            throw new JSAFE_InvalidParameterException("unknown device: " + device);
        return new JSAFE_Recode();
    }

    public void decodeInit() {
        input = new ByteArrayOutputStream();
    }

    /**
     * The most bytes that decoding inputLength characters can give.
     */
    public int getOutputBufferSize(int inputLength) {
        return inputLength / 4 * 3 + 3;
    }

    public int decodeUpdate(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
            throws JSAFE_InvalidUseException {
        if (input == null)
            throw new JSAFE_InvalidUseException("decodeInit was not called");
        input.write(in, inOffset, inLength);
        return 0;
    }

    public int decodeFinal(byte[] out, int outOffset) throws JSAFE_InvalidUseException, JSAFE_InputException {
        if (input == null)
            throw new JSAFE_InvalidUseException("decodeInit was not called");
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(
                    new String(input.toByteArray(), StandardCharsets.US_ASCII).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new JSAFE_InputException("not Base64: " + e.getMessage());
        }
        System.arraycopy(decoded, 0, out, outOffset, decoded.length);
        return decoded.length;
    }

    /**
     * Drops the gathered input.
     */
    public void clearSensitiveData() {
        input = null;
    }
}
