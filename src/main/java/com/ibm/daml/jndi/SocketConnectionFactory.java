/*
 * Picks and instantiates the SocketConnection implementation for a URL scheme. Non-https schemes
 * get the plain-socket class; https uses the class named in the environment under
 * SOCKET_CONNECTION_CLASS, falling back to the JSSE-based default. The class is loaded by name and
 * built through its public constructor taking one Hashtable, so an implementation such as
 * RSASocketConnection must provide one.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.naming.NamingException;

class SocketConnectionFactory {
	
	/**
	 * Environment key whose String value names the class used on the https path; an empty value
	 * counts as unset.
	 */
	private static final String SOCKET_CONNECTION_CLASS = "com.ibm.daml.jndi.DAMLContext.SOCKET_CONNECTION_CLASS"; //$NON-NLS-1$

	private static final String DEFAULT_SSL_CONNECTION_CLASS = "com.ibm.daml.jndi.JSSESocketConnection";
	
	private static final String DEFAULT_PLAIN_CONNECTION_CLASS = "com.ibm.daml.jndi.PlainSocketConnection";

	/**
	 * Private constructor: only the static factory method is used.
	 */
	private SocketConnectionFactory() {
	}

	/**
	 * Returns an inner-agent client socket connection object constructed from the given parameters.
	 * @param protocol     The scheme part of the URL; anything other than "https" gives a plain connection.
	 * @param environment  JNDI environment.
	 * @return The current implementation
	 */
	public static SocketConnection getSocketConnection(
			String protocol, Hashtable environment) throws NamingException {
		SocketConnection socketConnection = null;
		String socketConnectionClass = null;
		// The comparison ignores case and a null protocol counts as non-https, so HTTPS selects
		// the SSL path while null or http selects the plain class.
		if (!"https".equalsIgnoreCase(protocol)) {
			// plain TCP socket connection
			socketConnectionClass = DEFAULT_PLAIN_CONNECTION_CLASS;
		} else {
			// The environment must be non-null on this path, since it is read directly.
			socketConnectionClass = (String) environment
					.get(SOCKET_CONNECTION_CLASS);
			if (socketConnectionClass == null
					|| socketConnectionClass.length() == 0) {
				socketConnectionClass = DEFAULT_SSL_CONNECTION_CLASS;
			}
		}
		Logger
				.getInstance()
				.logText(
						Level.DEBUG_MAX,
						SocketConnectionFactory.class.getName(),
						"getSocketConnection", //$NON-NLS-1$
						"using socket connection class name: " //$NON-NLS-1$
								+ socketConnectionClass);
		try {
			// Class.forName resolves through this class's loader, so the named class must be
			// visible to it.
			Class socketConnectionImplClass = Class
					.forName(socketConnectionClass);
			// let us create a DAMLSocketConnection instance reference
			Constructor contructor = socketConnectionImplClass
					.getConstructor(Hashtable.class);
			// A class that does not implement SocketConnection fails here with ClassCastException,
			// which none of the catches below handle.
			socketConnection = (SocketConnection) contructor
					.newInstance(environment);
		} catch (ClassNotFoundException e) {
			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MIN,
							SocketConnectionFactory.class.getName(),
							"getSocketConnection", //$NON-NLS-1$
							"class not found, classname: " //$NON-NLS-1$
									+ socketConnectionClass);
			// Each reflective failure is rethrown as DAMLCommunicationException with the same
			// message and the original as cause; an exception thrown by the constructor itself
			// arrives wrapped in InvocationTargetException.
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (SecurityException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (InstantiationException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			throw new DAMLCommunicationException(
					"[getSocketConnection] failed to create class instance of " + //$NON-NLS-1$
							socketConnectionClass
							+ " using constructor parameter (Hashtable)", e); //$NON-NLS-1$
		}

		return socketConnection;
	}
}
