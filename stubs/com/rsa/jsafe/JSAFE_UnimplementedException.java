/*
 * Stand-in for the RSA toolkit (com.rsa.jsafe): thrown for an algorithm that is not
 * implemented.
 */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends Exception {

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
