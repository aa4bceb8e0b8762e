/*
 * Opens and holds one plain TCP socket per instance for the host and port of a URL. connect reuses
 * an existing socket, and close or disconnect release it and clear the field so a later connect
 * opens a new one. When maximum debug tracing is enabled, every local network interface and its
 * addresses are logged before connecting. Any IOException while resolving or connecting is wrapped
 * in a DAMLCommunicationException.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * A plain (non-SSL) SocketConnection.
 *
 */

class PlainSocketConnection implements SocketConnection {
    private static final int DEFAULT_PORT_NUM      = 45580;
    private Socket               socket;

    /**
     * The properties are ignored; this connection needs no settings.
     */
    public PlainSocketConnection(Hashtable props) {
    }

    // Implements SocketConnection.getSocket
    public Socket getSocket() {
        return socket;
    }

    // Implements SocketConnection.connect
    public Socket connect(URL url) throws NamingException {
        // The URL is not compared, so a second connect to a different host still returns the first
        // socket until close is called.
        if (socket != null) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect", "Already connected");
            return socket;
        }
        
        String host = url.getHost();
        int    port = url.getPort();
        if (port == -1)
            port = DEFAULT_PORT_NUM;
        try {
            boolean ttEnabled = Logger.getInstance().isEnabled(this, Level.DEBUG_MAX);
            // The interface listing only feeds the trace and does not affect which address is
            // used.
            if (ttEnabled) {
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                for (int nIC=0; en.hasMoreElements(); nIC++) {
                    NetworkInterface nif = (NetworkInterface)en.nextElement();
                    Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",
                                                 "Interface[" + nIC + "] = " + nif.getDisplayName());
                    
                    for (Enumeration addresses = nif.getInetAddresses();
                         addresses.hasMoreElements();) {
                        InetAddress add = (InetAddress)addresses.nextElement();
                    
                        Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",
                                                     "Address = " + add.getHostAddress());

                    }
                }                
            }
            
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                                         "non-SSL connect to " + host +
                                         ", port " + port);
			// A name that cannot be resolved raises UnknownHostException, an IOException, so it is
			// wrapped by the catch below.
			InetAddress hostinetaddr = InetAddress.getByName(host);

			if (hostinetaddr instanceof Inet6Address) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",
						"to IPv6 address: " + hostinetaddr.toString());
			}

			// The field is set only after the Socket constructor succeeds, so a failed attempt
			// leaves it null and connect can be retried.
			socket = new Socket(hostinetaddr, port);
        } catch (IOException x) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                                         "IOException: host \"" + host +
                                         "\", port " + port);
            throw new DAMLCommunicationException(x.getMessage(), x);
        }

        return socket;
    }

    // Implements SocketConnection.close
    public void close() throws NamingException {
        try {
            Logger.getInstance().logText(Level.DEBUG_MAX, this, "close",
                                         "socket=" + socket + 
                                         " @" + (socket != null ? socket.hashCode() : -1));
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception x) {
            // The field is cleared even when closing fails, so the instance counts as disconnected
            // afterwards.
            socket = null;
            throw new DAMLCommunicationException(x.getMessage(), x);
        }
    }

    // Implements SocketConnection.disconnect
    public void disconnect()
            throws NamingException {
        close();
    }


	// a plain socket needs no configuration, so validation always succeeds
	public boolean validateSocketConfiguration(Hashtable env) {
		return true;
	}
}
