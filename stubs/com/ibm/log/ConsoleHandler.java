/*
 * Stand-in for the JLOG logging library (com.ibm.log): writes records to System.err.
 */
package com.ibm.log;

public class ConsoleHandler extends Handler {

    public ConsoleHandler() {
        out = System.err;
    }
}
