/*
 * Wraps a JNDI invalid-name error so that its text comes from a message ID plus substitution
 * tokens, which ItimAgentMessageFormatter resolves. That formatter also prints its stack traces,
 * together with any stored cause.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintWriter;

import javax.naming.InvalidNameException;

class ERMAInvalidNameException extends InvalidNameException implements
       ItimAgentException {

    private String messageID;
    private Object[] tokens;
    private Throwable cause;

    ERMAInvalidNameException( String msgID, Object[] args ) {
       super(msgID);
       messageID = msgID;
       tokens = args;
    }

    /**
     * Only the cause is kept here; messageID and tokens stay null, so getMessage hands nulls to
     * the formatter rather than returning msg.
     */
    ERMAInvalidNameException ( String msg, Throwable cause ) {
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
    * Overloads that take a formatter print the plain superclass trace instead of going back
    * through the formatter.
    */
   public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter pw) {
      super.printStackTrace(pw);
   }

   public void printStackTrace(ItimAgentMessageFormatter formatter, java.io.PrintStream ps) {
      super.printStackTrace(ps);
   }

}
