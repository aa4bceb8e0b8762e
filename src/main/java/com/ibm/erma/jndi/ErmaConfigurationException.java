/*
 * Reports a naming configuration error by message ID and tokens, which ItimAgentMessageFormatter
 * resolves into the message text. The plain printStackTrace variants route this exception and its
 * optional cause through the same formatter.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintWriter;

import javax.naming.ConfigurationException;

class ErmaConfigurationException extends ConfigurationException implements
       ItimAgentException {

    private String messageID;
    private Object[] tokens;
    private Throwable cause;

    ErmaConfigurationException( String msgID, Object[] args ) {
       // The ID is passed to the superclass too, but getMessage and getLocalizedMessage are
       // overridden and return the formatted text instead.
       super(msgID);
       messageID = msgID;
       tokens = args;
    }

    /**
     * Leaves messageID and tokens null, so formatting receives nulls and msg is not what
     * getMessage returns.
     */
    ErmaConfigurationException ( String msg, Throwable cause ) {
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
    * Writes the superclass trace straight to the writer, without the formatter.
    */
   public void printStackTrace(ItimAgentMessageFormatter formatter, PrintWriter pw) {
      super.printStackTrace(pw);
   }

   public void printStackTrace(ItimAgentMessageFormatter formatter, java.io.PrintStream ps) {
      super.printStackTrace(ps);
   }

}
