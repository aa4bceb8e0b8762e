/*
 * A JNDI authentication failure that carries a message id plus either substitution tokens or an
 * underlying cause, rather than final message text. Both message getters resolve the id and tokens
 * through ItimAgentMessageFormatter on every call. The plain printStackTrace overloads pass this
 * exception and its stored cause to that formatter. The overloads that take a formatter ignore it
 * and use the inherited NamingException printing.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.AuthenticationException;

/**
 * @see ItimAgentException
 */
class DAMLAuthenticationException extends AuthenticationException implements ItimAgentException {

  private String messageID;
  private Object[] tokens;
  private Throwable cause;
  
  /**
   * @see ItimAgentException
   */
  DAMLAuthenticationException(String messageID, Object[] tokens) {
    // The raw message id becomes the inherited explanation, but getMessage and getLocalizedMessage
    // below replace it with formatted text.
    super(messageID);
    this.messageID = messageID;
    this.tokens = tokens;
  }
  
  /**
   * Here tokens stays null, and that null is what the formatter receives when the message is
   * built.
   */
  DAMLAuthenticationException(String messageID, Throwable cause) {
    super(messageID);
    this.messageID = messageID;
    this.cause = cause;
  }
  
  /**
   * @see ItimAgentException
   */
  public String getLocalizedMessage() {
    return ItimAgentMessageFormatter.getMessage(messageID, tokens);
  }
  
  /**
   * @see ItimAgentException
   */
  public String getMessage(){
    return ItimAgentMessageFormatter.getMessage(messageID, tokens);
  }
  
  /**
   * @see ItimAgentException
   */
  public String getMessageId() {
    return messageID;
  }
  
  /**
   * @see ItimAgentException
   */
  public Object[] getTokens() {
    return tokens;
  }

  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace()
   */
  public void printStackTrace() {
    ItimAgentMessageFormatter.printStackTrace(this, this.cause);
  }

  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(java.io.PrintStream)
   */
  public void printStackTrace(java.io.PrintStream s) {
    ItimAgentMessageFormatter.printStackTrace(this, this.cause, s);
  }

  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(java.io.PrintWriter)
   */
  public void printStackTrace(java.io.PrintWriter s) {
    ItimAgentMessageFormatter.printStackTrace(this, this.cause, s);
  }

  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(ItimAgentMessageFormatter, PrintWriter)
   */
  public void printStackTrace(ItimAgentMessageFormatter mf, PrintWriter s) {
    // The mf argument is unused, and the separately stored cause field is not handed to the
    // inherited printing.
    super.printStackTrace(s);
  }
  
  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(ItimAgentMessageFormatter, PrintStream)
   */
  public void printStackTrace(ItimAgentMessageFormatter mf, PrintStream s) {
    super.printStackTrace(s);
  }

}
