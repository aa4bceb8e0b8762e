/*
 * Represents a missing-attribute directory failure whose message ItimAgentMessageFormatter turns
 * into text from a message ID plus tokens. It is built inside this package with either tokens or a
 * cause. The message getters format on demand, and the printStackTrace overloads without a
 * formatter parameter pass the kept cause along.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.directory.NoSuchAttributeException;

class DAMLNoSuchAttributeException extends NoSuchAttributeException
		implements ItimAgentException
{
	private String messageID;
	
	private Object[] tokens;
	
	/**
	 * Set only by the cause constructor; otherwise the formatter receives null when a stack trace
	 * is printed.
	 */
	private Throwable cause;
	
	
	DAMLNoSuchAttributeException(String messageID, Object[] tokens) {
		// NoSuchAttributeException stores the ID itself as its explanation text; callers see
		// formatted text only through the overridden getters.
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

		
	DAMLNoSuchAttributeException(String messageID, Throwable cause) {
		super(messageID);
		this.messageID = messageID;
		this.cause = cause;
	}

	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#getLocalizedMessage()
	 */
	public String getLocalizedMessage() {
		// Resolved on every call rather than cached, so both message getters return the same
		// formatted text.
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
		// The formatter argument goes unused; this falls back to the inherited printing without
		// the stored cause.
		super.printStackTrace(writer);
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.itimagent.ItimAgentException#printStackTrace(com.ibm.itimagent.ItimAgentMessageFormatter, java.io.PrintStream)
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter, PrintStream stream) {
		super.printStackTrace(stream);
	}
}
