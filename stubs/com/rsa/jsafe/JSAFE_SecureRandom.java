/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe): a random generator, handed on to the JDK's
 * default java.security.SecureRandom whatever algorithm is named.
 */
package com.rsa.jsafe;

public class JSAFE_SecureRandom {

    private java.security.SecureRandom random = new java.security.SecureRandom();

    private JSAFE_SecureRandom() {
    }

    public static JSAFE_SecureRandom getInstance(String algorithm, String device) {
        return new JSAFE_SecureRandom();
    }

    /**
     * Seeds the generator from the system's entropy source.
     */
    public void autoseed() {
        random.setSeed(random.generateSeed(20));
    }

    public byte[] generateRandomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
