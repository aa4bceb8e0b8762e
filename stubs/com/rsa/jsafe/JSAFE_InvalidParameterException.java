/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe): thrown for a parameter, such as the
 * device name, that is not accepted.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
