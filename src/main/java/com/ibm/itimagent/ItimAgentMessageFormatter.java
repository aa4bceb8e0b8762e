/*
 * Builds message text for exceptions from a resource bundle keyed by message ID, filling in
 * arguments through MessageFormat after fixPattern has made stray single quotes literal. If the
 * bundle or the key is missing, it falls back to the ID followed by the joined arguments. The
 * static initializer creates one shared instance and a localized "caused by" label. The
 * printStackTrace helpers hand that instance to the exception's own printing, then print the label
 * and the cause's trace.
 */
package com.ibm.itimagent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ItimAgentMessageFormatter provides a simple way to format error
 * messages for exceptions.
 */
public class ItimAgentMessageFormatter {
    private static final String ERRORMESSAGES_BUNDLE = "tmsMessages";
    private static final String LABELS_BUNDLE = "Labels";
    private static final String CAUSED_BY = "causedBy";
    /**
     * Label printed before a cause's stack trace. It is read once in the static block below.
     */
    private static String causedBy = null;

    private static ItimAgentMessageFormatter instance = null;

    // Characters for quoting MessageFormat patterns
    private static final char SINGLE_QUOTE = '\'';
    private static final char CURLY_BRACE_LEFT = '{';
    private static final char CURLY_BRACE_RIGHT = '}';
    
    //
    // States for fixPattern, which doubles single quotes that do not quote
    // a brace so that MessageFormat keeps them as text.
    // 
    private static final int STATE_INITIAL           = 0;
    private static final int STATE_SINGLE_QUOTE      = 1;
    private static final int STATE_LITHERAL_BRACE    = 2;
    private static final int STATE_MSG_ELEMENT       = 3;
    
    //
    // Initialize static instance members
    //
    static {
        instance = new ItimAgentMessageFormatter();
        
        try {
            ResourceBundle labels = ResourceBundle.getBundle(LABELS_BUNDLE, 
                    Locale.getDefault());
            causedBy = labels.getString(CAUSED_BY);
            
        } catch (MissingResourceException ex) {
            // When the Labels bundle or its key is absent, the key text itself becomes the label.
            causedBy = CAUSED_BY;
        } 
    }

    /**
     * Get a statically created instance of this object.
     */
    public static ItimAgentMessageFormatter getInstance() {
        return instance;
    }
    
    public String getLocalizedMessage(String messageID, Object[] msgArgs,
                                      Locale locale) {
        String detailMsg;

        // A null or empty ID yields a fixed placeholder without touching the bundle.
        if (messageID == null || messageID.length() == 0) {
            detailMsg = "[No messageID]";
        } else { // Have messageID
            try {
                ResourceBundle resb = ResourceBundle.getBundle(
                                                ERRORMESSAGES_BUNDLE, locale);

                detailMsg = resb.getString(messageID);

                // With null or empty arguments the bundle text is returned raw, so its quotes and
                // braces are never processed by MessageFormat.
                if (msgArgs != null && msgArgs.length > 0) {
                    detailMsg = MessageFormat.format(fixPattern(detailMsg),
                                                     msgArgs);
                }

            } catch (MissingResourceException ime) {
                // Fallback when the bundle or key is missing. ID "X" with arguments {"a","b"}
                // gives "X: a; b", null arguments give just "X", and an empty array gives "X: ".
                StringBuffer buffer = new StringBuffer(128);

                if (msgArgs != null) {
                    buffer.append(": ");

                    for (int i = 0; i < msgArgs.length; i++) {
                        if (i != 0) {
                            buffer.append("; ");
                        }

                        buffer.append(msgArgs[i]);
                    }
                }

                // messageID + formatted string of args (if anything)
                detailMsg = messageID+buffer;
            }
        }

        return detailMsg;
    }

    public String getLocalizedMessage(String messageID, Object[] msgArgs) {
        return getLocalizedMessage(messageID, msgArgs, Locale.getDefault());
    }

    /**
     * Create a message.
     */
    public static String getMessage(String messageID, Object[] msgArgs) {
        return getInstance().getLocalizedMessage(messageID, msgArgs,
                Locale.getDefault());
    }

    /**
     * Print out the generated stack trace to
     * {@link java.lang.System#err System.err}.
     */
    public static void printStackTrace(ItimAgentException exc,
                                       Throwable causedBy) {
        exc.printStackTrace(getInstance(), System.err);

        if (causedBy != null) {
            // The parameter named causedBy shadows the static label, so the class-qualified name
            // is needed to print the label rather than the Throwable.
            System.err.println(ItimAgentMessageFormatter.causedBy);
            causedBy.printStackTrace();
        }
    }

    /**
    * Print out the generated stack trace to the specified
    * {@link java.io.PrintStream PrintStream}. 
    */  
    public static void printStackTrace(ItimAgentException exc,
                                       Throwable causedBy, PrintStream s) {
        exc.printStackTrace(getInstance(), s);

        if (causedBy != null) {
            s.println(ItimAgentMessageFormatter.causedBy);
            causedBy.printStackTrace(s);
        }
    }

    /**
    * Print out the generated stack trace to the specified
    * {@link java.io.PrintWriter PrintWriter}. 
    */ 
    public static void printStackTrace(ItimAgentException exc,
                                       Throwable causedBy, PrintWriter s) {
        exc.printStackTrace(getInstance(), s);

        if (causedBy != null) {
            s.println(ItimAgentMessageFormatter.causedBy);
            causedBy.printStackTrace(s);
        }
    }

    //
    // Utility to quote message patterns before they are passed to
    // MessageFormat.format().
    //
    private static String fixPattern(String pattern) {
           // Each input character is copied once and some quotes are added, so twice the length
           // always suffices. A quote followed by an ordinary character is doubled: "don't {0}"
           // becomes "don''t {0}", which MessageFormat prints as "don't". Two quotes in a row
           // already form an escape and pass through unchanged. A quote followed by a brace starts
           // a quoted literal, copied as is up to the next quote, so "'{'" is kept. Inside a {...}
           // element, quotes are copied untouched.
           StringBuffer buf = new StringBuffer(2 * pattern.length());
           char ch;
           int state = STATE_INITIAL;
           for (int i = 0, size = pattern.length(); i < size; i++) {
                   ch = pattern.charAt(i);
                   switch (state) {
                case STATE_INITIAL:
                    switch (ch) {
                    case SINGLE_QUOTE:
                        state = STATE_SINGLE_QUOTE;
                        break;
                    case CURLY_BRACE_LEFT:
                        state = STATE_MSG_ELEMENT;
                        break;
                    }
                    break;

                case STATE_SINGLE_QUOTE:
                    switch (ch) {
                    case SINGLE_QUOTE:
                        state = STATE_INITIAL;
                        break;
                    case CURLY_BRACE_LEFT:
                    case CURLY_BRACE_RIGHT:
                        state = STATE_LITHERAL_BRACE;
                        break;
                    default:
                  buf.append(SINGLE_QUOTE);
                        state = STATE_INITIAL;
                    }
                    break;

                case STATE_LITHERAL_BRACE:
                    switch (ch) {
                    case SINGLE_QUOTE:
                        state = STATE_INITIAL;
                        break;
                    }
                    break;

                case STATE_MSG_ELEMENT:
                    switch (ch) {
                    case CURLY_BRACE_RIGHT:
                        state = STATE_INITIAL;
                        break;
                    }
                    break;
                   }
                   buf.append(ch);
           }
           // A lone quote at the very end of the pattern is still pending here, so it is doubled
           // as well: "it'" becomes "it''".
           if (state == STATE_SINGLE_QUOTE) {
                   buf.append(SINGLE_QUOTE);
           }
           return new String(buf);
    }
}
