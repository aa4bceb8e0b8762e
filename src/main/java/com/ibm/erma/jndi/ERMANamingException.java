/*
 * Carries a general JNDI naming failure as a message ID with tokens, and both message getters ask
 * ItimAgentMessageFormatter to build the text. The no-argument and stream printStackTrace calls
 * hand this exception and its cause to the same formatter.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintWriter;

import javax.naming.NamingException;

class ERMANamingException extends NamingException implements
       ItimAgentException {

    private String messageID;
    private Object[] tokens;
    private Throwable cause;

    ERMANamingException( String msgID, Object[] args ) {
       // The ID also becomes the base Throwable message, though the overridden getters never
       // return it.
       super(msgID);
       messageID = msgID;
       tokens = args;
    }

    ERMANamingException ( String msg, Throwable cause ) {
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
     * Returns the stored array itself, so changes the caller makes to it alter later formatted
     * messages.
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

   public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter pw) {
      super.printStackTrace(pw);
   }

   public void printStackTrace(ItimAgentMessageFormatter formatter, java.io.PrintStream ps) {
      super.printStackTrace(ps);
   }

}
