/*
 * A NamingException for the DSML file provider that keeps its message ID and, in the second
 * constructor, a cause; getMessage, getLocalizedMessage and the printing methods all go through
 * ItimAgentMessageFormatter.
 */
package com.ibm.dsml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.NamingException;

/**
 * NamingException of the DSML file provider whose message is looked up by message ID through
 * ItimAgentMessageFormatter; an ID that names no message is shown as it is.
 */
public class DSMLNamingException extends NamingException 
	implements ItimAgentException {
	
    private String messageID = null;
	private Object [] tokens = null;
    private Throwable cause = null;

	/**
	 * The message ID is also passed up as the NamingException explanation.
	 */
	public DSMLNamingException ( String messageID ) {
        super ( messageID );
        this.messageID = messageID;
    }

    /**
     * The cause is kept in this class's own field and reaches output only through the formatter
     * calls in the printStackTrace overloads below.
     */
    public DSMLNamingException (String s, Throwable cause) {
        super(s);
        messageID = s;
        this.cause = cause;
    }

    public String getLocalizedMessage() {
        return ItimAgentMessageFormatter.getMessage(messageID, tokens);
    }

    public String getMessage() {
        return ItimAgentMessageFormatter.getMessage(messageID, tokens);
    }

    public String getMessageId () {
    	return messageID;
    }

    public Object [] getTokens () {
		return tokens;
	}

    public void printStackTrace() {
        ItimAgentMessageFormatter.printStackTrace(this, cause);
    }

    public void printStackTrace(PrintStream err) {
        ItimAgentMessageFormatter.printStackTrace(this, cause, err);
    }

    public void printStackTrace(PrintWriter err) {
        ItimAgentMessageFormatter.printStackTrace(this, cause, err);
    }

    /**
     * These two print just this exception's own trace through NamingException's method, not
     * through the overrides above, so a call from the formatter does not come back into the
     * formatter.
     */
    public void printStackTrace(ItimAgentMessageFormatter messageFormatter, PrintWriter err) 
    {
        super.printStackTrace(err);
    }

    public void printStackTrace(ItimAgentMessageFormatter messageFormatter, PrintStream err) 
    {
        super.printStackTrace(err);
    }
    
}
