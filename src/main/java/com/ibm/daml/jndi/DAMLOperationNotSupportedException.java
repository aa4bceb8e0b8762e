/*
 * Signals an unsupported JNDI operation with a message that ItimAgentMessageFormatter builds from
 * a message ID and tokens. Code in this package constructs it either with tokens for a formatted
 * message or with the underlying cause. getMessage and getLocalizedMessage resolve the text on
 * each call, and the printStackTrace overloads that take no formatter pass the stored cause to the
 * formatter.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.OperationNotSupportedException;

class DAMLOperationNotSupportedException extends OperationNotSupportedException
		implements ItimAgentException {
	private String messageID;
	
	private Object[] tokens;
	
	/**
	 * Holds the underlying failure for printing only; it is null after the tokens constructor and
	 * is not linked to NamingException's root cause here.
	 */
	private Throwable cause;
	
	
	DAMLOperationNotSupportedException(String messageID, Object[] tokens) {
		// The raw ID becomes the superclass explanation; the overrides below produce the formatted
		// text.
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

		
	DAMLOperationNotSupportedException(String messageID, Throwable cause) {
		// Tokens are left null, so the formatted message uses only the ID.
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
		// Returns the ID exactly as given to the constructor, unformatted.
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
		super.printStackTrace(writer);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintStream)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintStream stream) {
		// Uses the inherited stack-trace printing; neither the formatter argument nor the stored
		// cause plays any part.
		super.printStackTrace(stream);
	}
}
