package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

class DAMLHttpException
extends IOException
implements ItimAgentException
{
    /**
     * All three fields are optional: a null token array or cause is passed to the formatter as is.
     */
    private String messageID;
    private Object[] tokens;
    private Throwable cause = null;

    DAMLHttpException(String messageID)
    {
        // The raw message ID goes to the superclass; the text shown to users comes from
        // getMessage() below.
        super(messageID);
        this.messageID = messageID;
        this.tokens = null;
    }


    DAMLHttpException(String messageID, Object[] tokens)
    {
        super(messageID);
        this.messageID = messageID;
        this.tokens = tokens;
    }


    DAMLHttpException(String messageID, Throwable cause)
    {
        super(messageID);
        this.messageID = messageID;
        this.cause = cause;
    }


    DAMLHttpException(String messageID, Object[] tokens, Throwable cause)
    {
        super(messageID);
        this.messageID = messageID;
        this.tokens = tokens;
        this.cause = cause;
    }


    public String getLocalizedMessage()
    {
        // Both message accessors format from ID and tokens, so the localized and plain messages
        // are always the same.
        return ItimAgentMessageFormatter.getMessage(messageID, tokens);
    }


    public String getMessage()
    {
        return ItimAgentMessageFormatter.getMessage(messageID, tokens);
    }


    public String getMessageId()
    {
        return messageID;
    }


    public Object[] getTokens()
    {
        return tokens;
    }


	public void printStackTrace()
	{
		// The stored cause is passed explicitly, because it is kept in a field and not given to
		// the superclass.
		ItimAgentMessageFormatter.printStackTrace( this, cause );
	} // printStackTrace()


	public void printStackTrace(PrintStream ps)
	{
		ItimAgentMessageFormatter.printStackTrace( this, cause, ps );
	} // printStackTrace( PrintStream ps )


	public void printStackTrace(PrintWriter pw)
	{
		ItimAgentMessageFormatter.printStackTrace(this, cause, pw);
	} // printStackTrace( PrintWriter pw )


	/**
	 * Print the stack trace, as per Throwable, to PrintWriter pw.
	 *
	 * @param pw The PrintWriter to write the output to
	 */
	public void printStackTrace(ItimAgentMessageFormatter f,
                                PrintWriter pw)
	{
		// The formatter argument is ignored; this is the plain Throwable output, presumably so the
		// formatter can print the base trace without calling back into the override.
		super.printStackTrace( pw );
		return;
	} // printStackTrace( ItimAgentMessageFormatter f, PrintWriter pw )


	/**
	 * Print the stack trace, as per Throwable, to PrintStream ps.
	 *
	 * @param ps The PrintStream to write the output to
	 */
	public void printStackTrace(ItimAgentMessageFormatter f,
                                PrintStream ps)
	{
		// As above, the formatter is not used and the Throwable default trace is printed.
		super.printStackTrace( ps );
		return;
	} // printStackTrace( ItimAgentMessageFormatter f, PrintStream ps )


} // end my class
