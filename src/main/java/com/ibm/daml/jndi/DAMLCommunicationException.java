/*
 * A JNDI communication failure that keeps a message id, optional substitution tokens and an
 * optional cause instead of fixed text. getMessage and getLocalizedMessage return the same string,
 * formatted through ItimAgentMessageFormatter from the id and tokens on each call. The
 * no-formatter printStackTrace overloads let that formatter print this exception together with the
 * stored cause. The overloads that receive a formatter skip it and fall back to NamingException's
 * own printing.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.CommunicationException;

/**
 * @see ItimAgentException
 */
class DAMLCommunicationException extends CommunicationException implements ItimAgentException {

  private String messageID;
  private Object[] tokens;
  private Throwable cause;
  
  /**
   * @see ItimAgentException
   */
  DAMLCommunicationException(String messageID, Object[] tokens) {
    super(messageID);
    this.messageID = messageID;
    this.tokens = tokens;
  }

  /**
   * @see ItimAgentException
   */
  DAMLCommunicationException(String messageID, Throwable cause) {
    // With only a cause supplied, tokens remains null when messages are formatted.
    super(messageID);
    this.messageID = messageID;
    this.cause = cause;
  }

  /**
   * @see ItimAgentException
   */
  DAMLCommunicationException(String messageID, Object[] tokens, Throwable cause) {
    // Use this form when the message needs both substitution tokens and a cause to print alongside
    // the trace.
    super(messageID);
    this.messageID = messageID;
    this.tokens = tokens;
    this.cause = cause;
  }

  /**
   * @see ItimAgentException
   */
  public String getLocalizedMessage() {
    // The message is rebuilt on each call, so it reflects the current tokens array contents.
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
    // The mf parameter is ignored; only the inherited NamingException output is written, without
    // the cause field.
    super.printStackTrace(s);
  }
  
  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(ItimAgentMessageFormatter, PrintStream)
   */
  public void printStackTrace(ItimAgentMessageFormatter mf, PrintStream s) {
    super.printStackTrace(s);
  }

}
