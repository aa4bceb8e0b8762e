/*
 * Carries a JNDI name-not-found failure whose text ItimAgentMessageFormatter resolves from a
 * message ID and token array. Package code creates it with either tokens or a cause, never both.
 * The message getters format from those fields on each call, and printing goes through the
 * formatter with the kept cause, except in the two overloads that take a formatter.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.NameNotFoundException;

class DAMLNameNotFoundException extends NameNotFoundException
		implements ItimAgentException 
{
	private String messageID;
	
	private Object[] tokens;
	
	/**
	 * Only the tokens-free constructor sets this; it feeds the formatter-based printStackTrace
	 * calls and is independent of getCause.
	 */
	private Throwable cause;
	
	
	DAMLNameNotFoundException(String messageID, Object[] tokens) {
		// Passing the ID up means the inherited explanation holds the unformatted ID.
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

		
	DAMLNameNotFoundException(String messageID, Throwable cause) {
		super(messageID);
		this.messageID = messageID;
		this.cause = cause;
	}

	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getLocalizedMessage()
	 */
	public String getLocalizedMessage() {
		// Formatted anew each time from messageID and tokens; tokens are null when the exception
		// was built with a cause.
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
	public Object [] getTokens() {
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
		// Delegates to the inherited printer, so neither the formatter argument nor the stored
		// cause is used here.
		super.printStackTrace(writer);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintStream)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintStream stream) {
		super.printStackTrace(stream);
	}
}
