/*
 * Signals a JNDI communication failure with a message ID and tokens, which
 * ItimAgentMessageFormatter formats for both getMessage and getLocalizedMessage. It also keeps a
 * cause that the formatter prints with the stack trace.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintWriter;

import javax.naming.CommunicationException;

class ErmaCommunicationException extends CommunicationException implements
       ItimAgentException {

    private String messageID;
    private Object[] tokens;
    private Throwable cause;

    ErmaCommunicationException( String msgID, Object[] args ) {
       super(msgID);
       messageID = msgID;
       tokens = args;
    }

    /**
     * This form sets no message ID or tokens, so both message getters pass nulls to the formatter
     * instead of returning msg.
     */
    ErmaCommunicationException ( String msg, Throwable cause ) {
       super(msg);
       this.cause = cause;
    }

    public String getLocalizedMessage() {
       return ItimAgentMessageFormatter.getMessage(messageID, tokens
          );
    }

    public String getMessage() {
       return ItimAgentMessageFormatter.getMessage(messageID, tokens
          );
    }

    public String getMessageId() {
       return messageID;
    }

    /**
     * Hands back the stored token array itself, not a copy.
     */
    public Object[] getTokens() {
       return tokens;
    }

   public void printStackTrace() {
       ItimAgentMessageFormatter.printStackTrace( this, cause );
   }

   public void printStackTrace ( java.io.PrintStream ps ) {
       ItimAgentMessageFormatter.printStackTrace( this, cause, ps );
   }

   public void printStackTrace ( PrintWriter pw ) {
       ItimAgentMessageFormatter.printStackTrace( this, cause, pw );
   }

   /**
    * Overloads taking a formatter argument ignore it and print the default superclass trace.
    */
   public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter pw) {
      super.printStackTrace(pw);
   }

   public void printStackTrace(ItimAgentMessageFormatter formatter, java.io.PrintStream ps) {
      super.printStackTrace(ps);
   }

}
