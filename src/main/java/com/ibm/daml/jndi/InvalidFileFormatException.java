/*
 * Defines a naming configuration exception that carries a message ID and optional tokens instead
 * of a fixed text. Both getMessage and getLocalizedMessage build the text through
 * ItimAgentMessageFormatter from the ID and tokens. The one-argument printStackTrace overloads
 * pass the stored cause to the formatter.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.ConfigurationException;

/**
 * Exception to throw when an invalid file is detected.
 * @see ConfigurationException
 * @see javax.naming.ConfigurationException
 *
 */
class InvalidFileFormatException extends ConfigurationException implements
		ItimAgentException {
	private String messageID;

	private Object[] tokens;

	private Throwable cause;

	InvalidFileFormatException(String messageID, Object[] tokens) {
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

	/**
	 * Here tokens stays null, so the message is formatted from the ID alone, and the cause is kept
	 * only in the private field used by printStackTrace.
	 */
	InvalidFileFormatException(String messageID, Throwable cause) {
		super(messageID);
		this.messageID = messageID;
		this.cause = cause;
	}

	public String getLocalizedMessage() {
		return ItimAgentMessageFormatter.getMessage(messageID, tokens);
	}

	public String getMessage() {
		return ItimAgentMessageFormatter.getMessage(messageID, tokens);
	}

	public String getMessageId() {
		return messageID;
	}

	public Object[] getTokens() {
		return tokens;
	}

	public void printStackTrace() {
		ItimAgentMessageFormatter.printStackTrace(this, cause);
	}

	public void printStackTrace(PrintStream out) {
		ItimAgentMessageFormatter.printStackTrace(this, cause, out);
	}

	public void printStackTrace(PrintWriter out) {
		ItimAgentMessageFormatter.printStackTrace(this, cause, out);
	}

	/**
	 * The formatter argument is not used; the standard Throwable trace is written to the given
	 * writer, and the stream overload below does the same.
	 */
	public void printStackTrace(ItimAgentMessageFormatter formatter,
			PrintWriter out) {
		super.printStackTrace(out);
	}

	public void printStackTrace(ItimAgentMessageFormatter formatter,
			PrintStream out) {
		super.printStackTrace(out);
	}
}
