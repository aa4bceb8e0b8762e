package com.ibm.daml.jndi;

import java.util.Collection;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * Manages a pool of connections to a given target/provider url.
 */
class ConnectionPool {
    private Vector targetConnections;
    private String targetURL;
    private long lastAccessTime;
    private long oldestAccessTime;
    private int maxConnections;

    private ConnectionPool() {
	this.targetConnections = new Vector();
	this.lastAccessTime = System.currentTimeMillis();
	this.oldestAccessTime = System.currentTimeMillis();
    }

    public ConnectionPool(String targetURL, int maxConnections) {
	this();
	this.targetURL = targetURL.toLowerCase();
	this.maxConnections = maxConnections;
    }

    public String getName() {
	return targetURL;
    }

    /**
     * Gets a connection from this connection pool.
     */
    public synchronized Connection getConnection() {
	lastAccessTime = System.currentTimeMillis();
	Connection connection = null;
	int size = targetConnections.size();
	if (size > 0) {
	    // Takes from the end of the vector, so the most recently returned connection is reused
	    // first and the oldest drift toward index 0.
	    connection = (Connection)targetConnections.elementAt(size - 1);
	    targetConnections.removeElementAt(size - 1);
	    // Emptying the pool resets the oldest access to Long.MAX_VALUE, so an empty pool never
	    // looks older than any cut-off time.
	    if (size == 1)
		oldestAccessTime = Long.MAX_VALUE;
	}
	return connection;
    }

    /**
     * Returns a Connection object to this connection pool.
     */
    public void returnConnection(SocketConnection connection) {
	returnConnection(new Connection(connection));
    } 
    public void returnConnection(Connection connection) {
	Connection oldestConnection = null;

	// Locks the pool object itself, as the synchronized pool methods do.
	synchronized(this) {
	    lastAccessTime = System.currentTimeMillis();
	    //    If we have a max connection limit and we've reached
	    // 	     it then remove the oldest Connection from the pool
	    if ((maxConnections > 0) && (targetConnections.size() >= maxConnections)) {
		oldestConnection = removeOldestConnection();
	    // 	If this pool is empty then this connections access
	    //     is now the oldest access
	    } else if (targetConnections.size() == 0) {
		oldestAccessTime = connection.getLastAccess();
	    }
	    targetConnections.addElement(connection);
	}

	//    If we removed a Connection to make room for the one
	// 	being added then close it
	if (oldestConnection != null) {
	    try {
		oldestConnection.close();
	    } catch (NamingException e) {
	    }
	}

    }

    public Connection removeOldestConnection() {
	Connection oldestConnection = null;

	synchronized(this) {
	    int size = targetConnections.size();
	    if (size > 0) {
		// Index 0 holds the oldest returned connection, because returns append at the end.
		oldestConnection = (Connection)targetConnections.remove(0);
		if (size == 1)
		    oldestAccessTime = Long.MAX_VALUE;
		else
		    oldestAccessTime = ((Connection)targetConnections.firstElement()).getLastAccess();
	    }
	}

	return oldestConnection;
    }

    public synchronized Collection getStaleConnections(long maxIdleTime) {
	long cutOffTime = System.currentTimeMillis() - maxIdleTime;
	Collection staleConnections = new Vector(targetConnections.size());
	Connection currentConnection;
	// Walks backwards so removing element i does not shift the indexes still to be visited.
	for (int i = targetConnections.size() - 1; i >= 0; i--) {
	    currentConnection = (Connection)targetConnections.elementAt(i);
	    // With maxIdleTime 60000 and now 100000, the cut-off is 40000, and a connection last used
	    // at 40000 or earlier is stale.
	    if (!currentConnection.accessedSince(cutOffTime)) {
		staleConnections.add(currentConnection);
		targetConnections.removeElementAt(i);
	    }
	}
	if (targetConnections.size() == 0)
	    oldestAccessTime = Long.MAX_VALUE;
	else
	    oldestAccessTime = ((Connection)targetConnections.firstElement()).getLastAccess();
	return staleConnections;
    }

    public void closeAll() {
	Connection connection = null;
	// Drains until getConnection returns null; connections returned concurrently during the loop
	// are closed as well.
	while ((connection = getConnection()) != null) {
	    try {
		connection.close();
	    } catch (NamingException e) {
	    }
	}
    }

    public long size() {
	return targetConnections.size();
    }

    public long getOldestAccess() {
	return oldestAccessTime;
    }

    public long getLastAccess() {
	return lastAccessTime;
    }

    public boolean accessedSince(long time) {
	return (lastAccessTime > time);
    }
}
