/*
 * Wraps a JNDI time-limit error so that it also meets the ItimAgentException contract. It carries
 * a message ID with either tokens or a cause, and lets ItimAgentMessageFormatter produce both the
 * message text and the stack-trace output.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

class DAMLTimeLimitExceededException 
    extends 
    javax.naming.TimeLimitExceededException 
    implements 
    ItimAgentException
{
    /**
     * A given instance has either tokens or a cause, never both, because each constructor assigns
     * just one of them.
     */
    private String messageID = null;
    private Object[] tokens = null;
    private Throwable cause = null;

    DAMLTimeLimitExceededException( String messageID, Object[] tokens )
    {
        // The message ID is passed up as the plain detail message, and the overrides below replace
        // it with formatted text when read.
        super( messageID );
        this.messageID = messageID;
        this.tokens = tokens;
    }
    DAMLTimeLimitExceededException( String messageID, Throwable cause )
    {
        super( messageID );
        this.messageID = messageID;
        this.cause = cause;
    }
    // methods for ItimAgentException interface
    public String getLocalizedMessage() 
    {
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
         ItimAgentMessageFormatter.printStackTrace(this, cause);
    }
    public void printStackTrace(java.io.PrintStream context)
    {
        ItimAgentMessageFormatter.printStackTrace(this, cause, context);
    }    
    public void printStackTrace(java.io.PrintWriter context)
    {
        ItimAgentMessageFormatter.printStackTrace(this, cause, context);
    }    
    public void printStackTrace(ItimAgentMessageFormatter form, 
                                java.io.PrintWriter context)
    {
        // Uses Throwable's printing directly rather than this class's formatter-routed overloads.
        super.printStackTrace(context);
    }
    public void printStackTrace(ItimAgentMessageFormatter form, 
                                java.io.PrintStream context)
    {
        super.printStackTrace(context);
    }
}
