/*
 * Reports a package-level JNDI naming failure through a message ID and optional tokens formatted
 * by ItimAgentMessageFormatter. Unlike the sibling exceptions it has a third constructor that
 * takes tokens and a cause together, so both the formatted text and the printed cause can be
 * filled at once. The getters format on each call, and the printStackTrace overloads pass the kept
 * cause to the formatter.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.NamingException;

class DAMLNamingException extends NamingException
		implements ItimAgentException {
	private String messageID;
	
	private Object[] tokens;
	
	/**
	 * Private copy of the cause, read only by the printStackTrace overloads; this class does not
	 * set NamingException's own root cause from it.
	 */
	private Throwable cause;
	
	
	DAMLNamingException(String messageID, Object[] tokens) {
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

		
	/**
	 * The only constructor that records both tokens and cause, for example tokens that fill the
	 * message and a caught exception that appears in the stack trace.
	 */
	DAMLNamingException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
		this.cause = cause;
	}

		
	/**
	 * Tokens remain null, so formatting uses the ID with null tokens.
	 */
	DAMLNamingException(String messageID, Throwable cause) {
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
		// Prints via the superclass, so neither the formatter parameter nor the stored cause is
		// used.
		super.printStackTrace(writer);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintStream)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintStream stream) {
		super.printStackTrace(stream);
	}
}
