/*
 * InvalidNameException that carries a message ID and tokens and formats its text through
 * ItimAgentMessageFormatter each time a message is requested. Stack traces are routed through that
 * formatter together with the stored cause. openFile raises it with INVALID_DSML_FILE and the file
 * name as the only token.
 */
package com.ibm.dsml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.InvalidNameException;

class DSMLInvalidNameException extends InvalidNameException 
	implements ItimAgentException {
	
    private String messageID = null;
	private Object [] tokens = null;
    private Throwable cause = null;

	DSMLInvalidNameException (
    	String messageID, 
        Object [] tokens ) {
        super ( messageID );
        this.messageID = messageID;
		this.tokens = tokens;
    }

    /**
     * This constructor leaves tokens null and keeps the cause in its own field, which the
     * printStackTrace overrides pass to the formatter.
     */
    DSMLInvalidNameException (String s, Throwable cause) {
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
     * Both formatter-taking overloads ignore the formatter and use Throwable's own printer rather
     * than the overrides above.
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
