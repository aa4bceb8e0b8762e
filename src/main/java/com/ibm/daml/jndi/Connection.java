/*
 * Wraps a SocketConnection with the time it was last used. Both construction and getSocket set
 * that time, and accessedSince compares it against a cutoff so idle wrappers can be picked out and
 * closed.
 */
package com.ibm.daml.jndi;

import javax.naming.NamingException;

/**
 * Internal class used to track connections with which to perform
 * DAML operations.
 */
class Connection {
    
    private SocketConnection socket;
    private long lastAccessTime;

    private Connection() {
	lastAccessTime = System.currentTimeMillis();
    }

    public Connection(SocketConnection socket) {
	this();
	this.socket = socket;
    }

    public SocketConnection getSocket() {
	lastAccessTime = System.currentTimeMillis();
	return socket;
    }

    public void close() throws NamingException {
	socket.close();
	socket = null;
    }

    public long getLastAccess() {
	return lastAccessTime;
    }

    public boolean accessedSince(long time) {
	// Strictly greater: a connection last used exactly at the cutoff time counts as not accessed
	// since then.
	return (lastAccessTime > time);
    }
}
