/*
 * Reports an unsupported naming operation through a message ID and token array that
 * ItimAgentMessageFormatter turns into text. Stack printing is likewise delegated to that
 * formatter, which is passed the stored cause.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintWriter;

import javax.naming.OperationNotSupportedException;

class ERMAOperationNotSupportedException extends OperationNotSupportedException implements
       ItimAgentException {

    private String messageID;
    private Object[] tokens;
    private Throwable cause;

    ERMAOperationNotSupportedException( String msgID, Object[] args ) {
       super(msgID);
       messageID = msgID;
       tokens = args;
    }

    /**
     * Stores msg only in the base class and the cause here; with messageID and tokens left null,
     * the formatted message ignores msg.
     */
    ERMAOperationNotSupportedException ( String msg, Throwable cause ) {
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
    * When given a formatter, this method and the PrintStream overload below write the standard
    * superclass trace directly, skipping the formatter path.
    */
   public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter pw) {
      super.printStackTrace(pw);
   }

   public void printStackTrace(ItimAgentMessageFormatter formatter, java.io.PrintStream ps) {
      super.printStackTrace(ps);
   }

}
