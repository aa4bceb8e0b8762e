/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe): thrown for a call out of order, such as
 * decoding before decodeInit.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
