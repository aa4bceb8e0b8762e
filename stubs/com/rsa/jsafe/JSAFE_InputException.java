/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe): thrown for input that cannot be decoded.
 */
package com.rsa.jsafe;

public class JSAFE_InputException extends Exception {

    public JSAFE_InputException(String message) {
        super(message);
    }
}
