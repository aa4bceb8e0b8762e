/*
 * Defines an invalid-attribute-value naming exception whose text comes from a message ID and
 * optional tokens rather than a fixed string. Either constructor records the ID, and getMessage
 * and getLocalizedMessage both pass it with the tokens to ItimAgentMessageFormatter. The
 * printStackTrace overloads without a formatter argument hand this exception and its stored cause
 * to that formatter.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.directory.InvalidAttributeValueException;

class DAMLInvalidAttributeValueException
extends InvalidAttributeValueException
implements ItimAgentException
/**
 * Like com.ibm.daml.jndi.DAMLNamingException, but is configured to 
 * be thrown for a specific exception.
 *<p/>
 * This class is an extension of javax.naming.directory.InvalidAttributeValueException
 * whose message is formatted from a message ID and tokens.
 */
{

private String messageID;
private Object[] tokens;
private Throwable cause;


DAMLInvalidAttributeValueException(    String           messageID,
		                                    Object[]         tokens )
{
	// The raw ID is also the superclass detail message, but the overrides below replace it with
	// formatted text whenever the message is read.
	super( messageID );
	this.messageID = messageID;
	this.tokens = tokens;
	return;
}


DAMLInvalidAttributeValueException(    String           messageID,
                                       Throwable        cause )
{
	// Tokens stay null on this path, so formatting gets only the ID.
	super( messageID );
	this.messageID = messageID;
	this.cause = cause;
	return;
}


public String getLocalizedMessage()
{ return ItimAgentMessageFormatter.getMessage( messageID, tokens ); }


public String getMessage()
{ return ItimAgentMessageFormatter.getMessage( messageID, tokens ); }


public String getMessageId()
{ return messageID; }


public Object[] getTokens()
{ return tokens; }


public void printStackTrace()
{ ItimAgentMessageFormatter.printStackTrace( this, cause ); }


public void printStackTrace( PrintStream ps )
{ ItimAgentMessageFormatter.printStackTrace( this, cause, ps ); }


public void printStackTrace( PrintWriter pw )
{ ItimAgentMessageFormatter.printStackTrace( this, cause, pw ); }


/**
 * Calls Throwable's own printing directly, skipping the formatter-based overrides above.
 */
public void printStackTrace( ItimAgentMessageFormatter f, PrintWriter pw )
{ super.printStackTrace( pw ); }


public void printStackTrace( ItimAgentMessageFormatter f, PrintStream ps )
{ super.printStackTrace( ps ); }


} // end my class
