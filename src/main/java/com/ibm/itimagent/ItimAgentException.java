package com.ibm.itimagent;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception whose message is looked up by message ID and tokens through
 * ItimAgentMessageFormatter.
 */
public interface ItimAgentException {

    public String getLocalizedMessage();

    public String getMessage();

    public String getMessageId();

    public Object [] getTokens();

    public void printStackTrace();

    public void printStackTrace(PrintStream s);

    public void printStackTrace(PrintWriter s);

    /**
     * Prints the exception's own stack trace; called by ItimAgentMessageFormatter.
     */
    public void printStackTrace(ItimAgentMessageFormatter messageFormatter, PrintStream s);

    /**
     * Same as the PrintStream form, for a PrintWriter.
     */
    public void printStackTrace(ItimAgentMessageFormatter messageFormatter, PrintWriter s);
}
