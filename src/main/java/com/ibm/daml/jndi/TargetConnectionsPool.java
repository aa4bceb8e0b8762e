package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * Pools idle connections per target name, closing them once they are older than the configured max
 * age or when the total count reaches its limit.
 */
class TargetConnectionsPool {

	private long maxAge;
	private long staleCheckInterval;
	private long lastStaleCheckTime = 0;
	private int maxTotalConnections;
	private int maxConnectionsPerPool;

	// key = lower-cased target name
	private Hashtable connectionsPool = null;

	// total number of connections in this pool
	private long totalConnectionsCount = 0;

	private TargetConnectionsPool() {

	}

	public TargetConnectionsPool(int maxTotalConnections, long maxAge,
			int maxConnectionsPerPool) {

		this.maxTotalConnections = maxTotalConnections;

		connectionsPool = new Hashtable(200);

		this.maxConnectionsPerPool = maxConnectionsPerPool;

		// The caller passes max age in seconds; it is kept in milliseconds, so 300 becomes 300000.
		this.maxAge = maxAge * 1000;

		// determine what interval to check for stale connections
		if (maxAge >= 60)
			// max age >= 60 seconds, we will check every 25% of max age time
			staleCheckInterval = (long) (this.maxAge * 0.25);
		else
			// max age < 60 seconds, we will check about once per max age time
			staleCheckInterval = this.maxAge;

		// A zero total limit disables pooling, since returnConnection then refuses every
		// connection.
		if (this.maxTotalConnections == 0)
			Logger.getInstance().logText(Level.DEBUG_MIN, this,
					"TargetConnectionsPool", "connection pooling disabled");
		else
			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MIN,
							this,
							"TargetConnectionsPool",
							new StringBuffer(
									"connection pooling initialized: max total connections = ")
									.append(this.maxTotalConnections).append(
											", max connections/target = ")
									.append(this.maxConnectionsPerPool)
									.append(", max age (seconds) = ").append(
											maxAge).toString());

	}

	/**
	 * Lookup is case-insensitive. Returns null when there is no pool for the target or every
	 * pooled connection has gone stale.
	 */
	public SocketConnection getConnection(String targetName) {

		Connection connection = null;

		ConnectionPool targetConnectionPool = (ConnectionPool) connectionsPool
				.get(targetName.toLowerCase());

		if (targetConnectionPool != null) {

			long currentTime = System.currentTimeMillis();
			// A connection counts as good only if it was accessed after this cutoff, which is
			// computed once for the whole loop.
			long staleTime = currentTime - maxAge;

			// keep looping until either we find a valid connection or the
			// connection pool is empty
			while (true) {

				// Taken out and counted under the map lock, as returnConnection and trimPoolSizes
				// count.
				synchronized (connectionsPool) {
					connection = targetConnectionPool.getConnection();
					if (connection == null)
						break;

					// Each connection taken out leaves the total count, whether it is reused or
					// closed as stale.
					totalConnectionsCount--;
				}

				// make sure this connection is still good. If not, just toss
				// it and fetch another one
				if (connection.accessedSince(staleTime))
					// good connection
					break;

				// this connection is stale. Close it.
				Logger
						.getInstance()
						.logText(
								Level.DEBUG_MAX,
								this,
								"getConnection",
								new StringBuffer(
										"removing & closing stale connection from resource connection pool (last access = ")
										.append(
												(currentTime - connection
														.getLastAccess()) / 1000)
										.append(" seconds ago").toString());
				// A failure to close a stale connection is ignored so that the search for a usable
				// one can continue.
				try {
					connection.close();
				} catch (NamingException e) {
				}

			}

			if (connection != null)
				Logger.getInstance().logText(
						Level.DEBUG_MAX,
						this,
						"getConnection",
						new StringBuffer("got a connection from pool for resource \"").append(targetName).append("\"").toString());

		}

		return (connection == null) ? null : connection.getSocket();

	}

	public boolean returnConnection(String targetName, SocketConnection socket) {

		return returnConnection(targetName, new Connection(socket));

	}

	/**
	 * Returns false when pooling is disabled or no pool could be made for the target.
	 */
	public boolean returnConnection(String targetName, Connection connection) {

		if (maxTotalConnections == 0)
			return false;

		// first, do stale checks if necessary
		trimPoolSizes();

		// get the connection pool for this target

		boolean returnedOK = true;

		String lcTargetName = targetName.toLowerCase();

		ConnectionPool targetConnectionPool = (ConnectionPool) connectionsPool
				.get(lcTargetName);

		// Double-checked under the map lock so that two threads returning to a new target do not
		// each create a pool and lose one.
		if (targetConnectionPool == null) {

			// we don't have a pool yet for this target - create one
			synchronized (connectionsPool) {

				// make sure another thread didn't beat us to it
				targetConnectionPool = (ConnectionPool) connectionsPool
						.get(lcTargetName);

				if (targetConnectionPool == null) {
					// The pool is built with the target name in its original case, but it is
					// stored under the lower-cased key.
					targetConnectionPool = new ConnectionPool(targetName,
							maxConnectionsPerPool);
					connectionsPool.put(lcTargetName, targetConnectionPool);
				}

			} // synchronized

			if (targetConnectionPool != null)
				Logger.getInstance().logText(Level.DEBUG_MAX, this,
						"returnConnection",
						new StringBuffer("created connection pool for ").append(lcTargetName).toString());
			else {
				Logger.getInstance().logText(
						Level.DEBUG_MIN,
						this,
						"returnConnection",
						new StringBuffer("unable to create connection pool for ").append(lcTargetName).toString());
				returnedOK = false;
			}

		} // targetConnectionPool null

		if (targetConnectionPool != null) {

			// The total grows by the pool's actual change in size, so a connection the target pool
			// does not keep is not counted; both are read under the map lock.
			synchronized (connectionsPool) {
				long oldSize = targetConnectionPool.size();
				targetConnectionPool.returnConnection(connection);
				totalConnectionsCount += (targetConnectionPool.size() - oldSize);
			}

			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MAX,
							this,
							"returnConnection",
							new StringBuffer(
									"target connection pool size now = ")
									.append(targetConnectionPool.size())
									.append(
											", total size of all pools = ")
									.append(totalConnectionsCount).toString());

		}

		return returnedOK;

	}

	/**
	 * Runs only when the total is at or above its limit or the check interval has passed. Stale
	 * connections are taken out under the lock and closed after it is released, so closing does
	 * not hold up other threads.
	 */
	private void trimPoolSizes() {

		Vector<Connection> staleConnections = null;

		// don't bother checking unless we have reached limit of total
		// connections or it is time to check for stale connections
		synchronized (connectionsPool) {
			// Because zero counts as reaching the limit, a zero limit would make every call scan;
			// returnConnection returns before that can happen.
			if (totalConnectionsCount >= maxTotalConnections
					|| (lastStaleCheckTime + staleCheckInterval) < System
							.currentTimeMillis()) {

				lastStaleCheckTime = System.currentTimeMillis();

				staleConnections = new Vector<Connection>();

				Logger.getInstance().logText(Level.DEBUG_MAX, this,
						"trimPoolSizes", "checking for stale connections");

				ConnectionPool oldestPool = null;
				long currentTime = System.currentTimeMillis();
				long oldestConnectionTime = currentTime;

				// first, remove any stale connections in the pools
				for (Enumeration en = connectionsPool.elements(); en
						.hasMoreElements();) {

					ConnectionPool cp = (ConnectionPool) en.nextElement();
					staleConnections.addAll(cp.getStaleConnections(maxAge));

					// keep track of the pool with oldest connection
					if (cp.getOldestAccess() < oldestConnectionTime) {
						oldestPool = cp;
						oldestConnectionTime = oldestPool.getOldestAccess();
					}

				} // for

				// still reached max allowed total connections and did not find
				// any stale connections to toss? if so, toss
				// out one of the oldest connections in the oldest pool
				if (staleConnections.size() == 0
						&& totalConnectionsCount >= maxTotalConnections
						&& oldestPool != null) {

					Connection c = oldestPool.removeOldestConnection();

					if (c != null)
						staleConnections.add(c);

				}

				// Only connections actually removed are subtracted, including the single forced
				// eviction.
				totalConnectionsCount -= staleConnections.size();

			} // time to do stale check or reached max connections
		}

		if (staleConnections != null && staleConnections.size() > 0) {

			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MAX,
							this,
							"trimPoolSizes",
							new StringBuffer(
									"removing & closing ").append(staleConnections.size()).append(" stale connections from resource connection pools").toString());

			for (Connection stale : staleConnections) {

				// close this stale connection
				try {
					stale.close();
				} catch (NamingException e) {
				}

			}

		}

	}

	public synchronized void closeAll() {

		Logger.getInstance().logText(Level.DEBUG_MIN, this, "closeAll",
				"entry");

		// Each pool is removed from the map before its connections are closed.
		for (Iterator it = connectionsPool.values().iterator(); it.hasNext();) {

			ConnectionPool targetConnectionPool = (ConnectionPool) it.next();

			// remove this pool from the top level pool
			it.remove();

			// close all the connections in this target's connection pool
			targetConnectionPool.closeAll();

		}

		totalConnectionsCount = 0;

	}

}
