/*
 * Stand-in for the JLOG logging library (com.ibm.log): a handler writes each record it is
 * given as one line to its stream.
 */
package com.ibm.log;

import java.io.PrintStream;
import java.util.Date;

public abstract class Handler {

    protected PrintStream out;

    public synchronized void write(Level level, String component, Object source, String method,
                                   String text, Throwable ex) {
        if (out == null)
            return;
        String src = (source instanceof String) ? (String) source
            : (source == null ? "" : source.getClass().getName());
        out.println(new Date() + " " + level + " " + component + " [" + src +
            (method != null ? ":" + method : "") + "] " + text);
        if (ex != null)
            ex.printStackTrace(out);
        out.flush();
    }
}
