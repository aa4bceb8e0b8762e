/*
 * Stand-in for the RSA toolkit (com.rsa.ssl), which no registry serves: lists of cipher
 * suites, by their JSSE names.
 */
package com.rsa.ssl;

import javax.net.ssl.SSLSocketFactory;

public class CipherSuiteLists {

    /**
     * Every cipher suite the JDK supports; those its security settings disable stay unused.
     */
    public static String[] All_Ciphers() {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    }
}
