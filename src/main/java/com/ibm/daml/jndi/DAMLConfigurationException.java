/*
 * A JNDI configuration failure holding a message id, optional substitution tokens and an optional
 * cause. Unlike the sibling DAML exceptions, it does not override getMessage, getLocalizedMessage
 * or the plain printStackTrace methods, so those return or print the inherited NamingException
 * output. That inherited text comes from the message id given to the constructor.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;
import com.ibm.itimagent.ItimAgentMessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.naming.ConfigurationException;

/**
 * @see ItimAgentException
 */
class DAMLConfigurationException extends ConfigurationException implements ItimAgentException {

  private String messageID;
  private Object[] tokens;
  private Throwable cause;
  
  /**
   * @see ItimAgentException
   */
  DAMLConfigurationException(String messageID, Object[] tokens) {
    super(messageID);
    this.messageID = messageID;
    this.tokens = tokens;
  }

  /**
   * @see ItimAgentException
   */
  DAMLConfigurationException(String messageID, Object[] tokens, Throwable cause) {
    super(messageID);
    this.messageID = messageID;
    this.tokens = tokens;
    this.cause = cause;
  }

  /**
   * Tokens stays null with this constructor, so getTokens returns null.
   */
  DAMLConfigurationException(String messageID, Throwable cause) {
    super(messageID);
    this.messageID = messageID;
    this.cause = cause;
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
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(ItimAgentMessageFormatter, PrintWriter)
   */
  public void printStackTrace(ItimAgentMessageFormatter mf, PrintWriter s) {
    // The formatter argument is ignored, and the cause field is not passed to the inherited
    // printing.
    super.printStackTrace(s);
  }
  
  /**
   * @see com.ibm.itimagent.ItimAgentException#printStackTrace(ItimAgentMessageFormatter, PrintStream)
   */
  public void printStackTrace(ItimAgentMessageFormatter mf, PrintStream s) {
    super.printStackTrace(s);
  }

}
