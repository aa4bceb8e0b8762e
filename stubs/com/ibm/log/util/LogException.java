/*
 * Stand-in for the JLOG logging library (com.ibm.log): a failure to read or apply the logging
 * settings.
 */
package com.ibm.log.util;

public class LogException extends Exception {

    public LogException(String message) {
        super(message);
    }
}
