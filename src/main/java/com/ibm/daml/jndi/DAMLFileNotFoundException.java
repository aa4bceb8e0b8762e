package com.ibm.daml.jndi;

import javax.naming.ConfigurationException;

/**
 * This class represents a file-not-found exception, where there is an error in
 * opening a local file.  This will be returned to the client as a 
 * ConfigurationException exception.<p>
 * 
 *
 */
class DAMLFileNotFoundException extends ConfigurationException
{
	/**
	 * Intended to create an exception with the detailed message
	 * <var>msg</var>.
	 * @param   msg   an <tt>String</tt> object.
	 */
	DAMLFileNotFoundException(String msg)
	{
		// The message is used as given; it is not resolved through a message ID as the other DAML
		// exceptions do.
		super(msg);
    }
}
