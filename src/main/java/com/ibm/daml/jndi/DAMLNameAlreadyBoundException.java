/*
 * Wraps the JNDI name-already-bound error so that its text is built by ItimAgentMessageFormatter
 * from a message ID plus tokens. Only classes in this package can construct it, either with tokens
 * or with an underlying cause. getMessage and getLocalizedMessage format the text on every call,
 * and the plain printStackTrace overloads hand the stored cause to the formatter for printing.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.NameAlreadyBoundException;

class DAMLNameAlreadyBoundException extends NameAlreadyBoundException
		implements ItimAgentException {
	private String messageID;
	
	private Object[] tokens;
	
	/**
	 * Separate from the root cause that NamingException tracks; only the printStackTrace overloads
	 * read it, and it stays null when the tokens constructor is used.
	 */
	private Throwable cause;
	
	
	DAMLNameAlreadyBoundException(String messageID, Object[] tokens) {
		// The superclass keeps the raw message ID as its explanation, while the overridden
		// getMessage returns the formatted text.
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

		
	DAMLNameAlreadyBoundException(String messageID, Throwable cause) {
		// Tokens stay null here, so the message is formatted from the ID with null tokens.
		super(messageID);
		this.messageID = messageID;
		this.cause = cause;
	}

	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getLocalizedMessage()
	 */
	public String getLocalizedMessage() {
		return ItimAgentMessageFormatter.getMessage(messageID, tokens);
	}

		
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getMessage()
	 */
	public String getMessage() {
		return ItimAgentMessageFormatter.getMessage(messageID, tokens);
	}

		
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getMessageId()
	 */
	public String getMessageId() {
		return this.messageID; 
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getTokens()
	 */
	public Object[] getTokens() {
		return this.tokens;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace()
	 */
	public void printStackTrace() {
		ItimAgentMessageFormatter.printStackTrace(this, this.cause);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream s) {
		ItimAgentMessageFormatter.printStackTrace(this, this.cause, s);
	}

	
	/* (non-Javadoc)
     * @see com.ibm.itimagent.ItimAgentException#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter writer) {
        ItimAgentMessageFormatter.printStackTrace(this, this.cause, writer);
    }

    
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintWriter)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter writer) {
		// The formatter argument is ignored and the stored cause is not printed; output comes from
		// the inherited NamingException printStackTrace.
		super.printStackTrace(writer);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintStream)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintStream stream) {
		super.printStackTrace(stream);
	}
}
