package com.ibm.daml.jndi;

import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * A socket to a DAML agent, plain or SSL, as made by SocketConnectionFactory and kept in the
 * connection pool.
 */
interface SocketConnection {

	/** The connected socket, or null before connect. */
	Socket getSocket();

	/** Whether the socket was made with the settings that the given environment asks for. */
	boolean validateSocketConfiguration(Hashtable environment);

	/**
	 * Opens the socket for url and returns it; getSocket gives null before this.
	 */
	Socket connect(URL url) throws NamingException;

	void disconnect() throws NamingException;

	void close() throws NamingException;
}
