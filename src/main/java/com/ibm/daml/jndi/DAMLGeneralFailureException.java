package com.ibm.daml.jndi;

import com.ibm.itimagent.ItimAgentException;

class DAMLGeneralFailureException
extends DAMLNamingException
implements ItimAgentException
/**
 * This is a subclass of com.ibm.daml.jndi.DAMLNamingException intended
 * to signal a general failure in the DAML communication layer.
 * The original messageID is still accessible, so that the handling of this 
 * case will still be possible.
 * <p>
 *
 * @see DAMLNamingException
 * 
 */
{

/**
 * Message ID plus format tokens, passed straight to DAMLNamingException.
 */
DAMLGeneralFailureException(	String messageID, Object[] tokens )
{ super( messageID, tokens ); }


/**
 * Message ID plus the underlying cause, passed straight to DAMLNamingException.
 */
DAMLGeneralFailureException(	String messageID, Throwable cause )
{ super( messageID, cause ); }


} // end my class
