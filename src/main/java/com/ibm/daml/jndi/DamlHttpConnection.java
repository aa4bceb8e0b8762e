/*
 * Implements an HTTP or HTTPS URL connection over raw sockets, which are borrowed from a static
 * pool that all instances share. The constructor copies the environment, reads the read timeout
 * and builds the pool once. connect() takes a pooled socket that still matches the environment, or
 * opens a new one through SocketConnectionFactory. The caller writes the body into a buffering
 * output stream, and closing that stream sends the request line, the headers and the body. The
 * response is read through a wrapper from getInputStream(). close() then returns the socket to the
 * pool when the response was HTTP/1.1, and drops it otherwise. connect() must run before the
 * output stream is closed, because sending writes to the socket stream that connect() sets.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class DamlHttpConnection extends HttpsURLConnection {
    
    private static final String DAMLHTTPCONNECTION_VERSION = "1.0";
    
    /**
     * Keys looked up in the environment Hashtable; their values are read as strings and parsed as
     * decimal integers where numbers are expected.
     */
    public static final String READ_TIMEOUT = "com.ibm.daml.jndi.DAMLContext.READ_TIMEOUT";
    private static final String CA_CERT_DIR = "com.ibm.daml.jndi.DAMLContext.CA_CERT_DIR";
    private static final String DEFAULT_PORT = "com.ibm.daml.jndi.DAMLContext.DEFAULT_PORT";  
    private static final String CLIENT_CERT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT";
    private static final String CLIENT_CERT_FORMAT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_FORMAT";
    private static final String CLIENT_CERT_KEY = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY";
    private static final String CLIENT_CERT_KEY_PASSPHRASE = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY_PASSPHASE";
    private static final String CLIENT_CERT_KEY_FORMAT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY_FORMAT";
    private static final String SERVER_CERT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT";
    private static final String SERVER_CERT_FORMAT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT_FORMAT";
    private static final String SERVER_CERT_SUBJECT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT_SUBJECT";
    private static final String CONNECTION_DEBUG_ON = "com.ibm.daml.jndi.DAMLContext.CONNECTION_DEBUG_ON";
    private static final String CONNECTION_RETRY_WAIT = "com.ibm.daml.jndi.DAMLContext.CONNECTION_RETRY_WAIT";
    private static final String POOL_MAX_SIZE = "com.ibm.daml.jndi.DAMLContext.POOL_MAX_SIZE";
    private static final String POOL_MAX_PER_AGENT = "com.ibm.daml.jndi.DAMLContext.POOL_MAX_PER_AGENT";
    private static final String POOL_MAX_AGE = "com.ibm.daml.jndi.DAMLContext.POOL_MAX_AGE";

    private static final String CLIENT_CERT_KEY_FORMAT_PKCS1 = "pkcs1";
    private static final String CLIENT_CERT_KEY_FORMAT_PKCS8 = "pkcs8";
	private static final String CERT_FORMAT_ASCII = "PEM";
	private static final String CERT_FORMAT_BINARY = "DER X.509";

    private static final String QUERY_STRING_TOKEN = "?";
    private static final String HTTP_HEADER_PROTOCOL = "HTTP/1.1";
    private static final String HTTP_HEADER_CONTENT_LEN = "Content-length";
    
    /**
     * Static pool limits with built-in defaults. Only the environment of the instance that
     * actually builds the pool can override them, because the pool is built once for the class.
     */
    private static int maxTotalConnections = 200;
    private static long maxPoolAge = 600;
    private static int maxConnectionsPerTarget = 20;
    /**
     * Shared by every instance and created lazily under the class lock in the constructor.
     */
    private static TargetConnectionsPool targetsPool = null;
    /**
     * Lower-cased full URL, used as the pool key both when taking a connection in connect() and
     * when giving it back in close(), so both calls use the same key.
     */
    private String connectionHostURL = null;
    private Hashtable environment;
    /**
     * Zero or a negative value means connect() leaves the socket's current read timeout untouched.
     */
    private int maxReadTimeout = 0;

    private InputStream inputStream; 
    private OutputStream outputStream; 
    private HttpDamlInputStream damlInputStream = null;
    private DamlOutputStream internalOutputStream = null;

    /**
     * True when connect() opened a fresh socket, false when it reused one from the pool.
     */
    private boolean bNewConnection;
    private SocketConnection socketConnection;
    private Socket socket;

    /**
     * Maps each header name to a list of values. Keys are case-sensitive, so "Content-Length" and
     * "Content-length" are separate entries.
     */
    private Map requestProperties = new HashMap();
    
    public DamlHttpConnection(URL url, Hashtable env) throws IOException{
        super(url);
        
        //clone the environment hash
        if(env!=null) {
        	// Cloned so that later changes the caller makes to its Hashtable do not alter this
        	// connection's settings; Hashtable.clone is shallow, so the values themselves are
        	// shared.
        	this.environment  = (java.util.Hashtable)env.clone();
        } else {
        	this.environment = new Hashtable(5,0.75f);
        }
        
        String paramVal = (String)environment.get(READ_TIMEOUT);
        if (paramVal != null) {
          try {
            // A value such as "30000" sets a 30-second socket timeout in connect(); a value that
            // does not parse leaves the field at 0.
            maxReadTimeout = Integer.parseInt(paramVal);
            Logger.getInstance().logText(Level.DEBUG_MID, this, "DamlHttpConnection", "read timeout set to " +maxReadTimeout +" milliseconds");
          } catch (NumberFormatException nfe) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "DamlHttpConnection", "invalid " +READ_TIMEOUT +" value \"" + paramVal + "\" -- ignored");
          }
        }
        
        //if there is no connection pool yet, create one (under the class lock, as the pool is static)
        synchronized (DamlHttpConnection.class) {
          // Checked inside the class lock so that two constructors running at once cannot each
          // build a pool.
          if (targetsPool == null) {
            initConnectionPooling();
          }
        }
    }
    
	/**
	 * Reads the three pool limits from this instance's environment and builds the shared pool. A
	 * limit that is missing or does not parse keeps its current static value. The instance lock
	 * does not serialize callers across instances, so the constructor's class lock and the null
	 * check both guard the single build.
	 */
	private synchronized void initConnectionPooling() {
      if (targetsPool != null) {
        return;
      }

      String paramVal = (String)environment.get(POOL_MAX_SIZE);
      if (paramVal != null) {
        try {
          maxTotalConnections = Integer.parseInt(paramVal);
        } catch (NumberFormatException nfe) {
          Logger.getInstance().logText(Level.DEBUG_MIN, this, "initConnectionPooling", "invalid " +POOL_MAX_SIZE +" value \"" + paramVal + "\" -- ignored");
        }
      }
      
      paramVal = (String)environment.get(POOL_MAX_AGE);
      if (paramVal != null) {
        try {
          // Parsed as an int and widened into the long field.
          maxPoolAge = Integer.parseInt(paramVal);
        } catch (NumberFormatException nfe) {
          Logger.getInstance().logText(Level.DEBUG_MIN, this, "initConnectionPooling", "invalid " +POOL_MAX_AGE +" value \"" + paramVal + "\" -- ignored");
        }
      }

      paramVal = (String)environment.get(POOL_MAX_PER_AGENT);
      if (paramVal != null) {
        try {
          maxConnectionsPerTarget = Integer.parseInt(paramVal);
        } catch (NumberFormatException nfe) {
          Logger.getInstance().logText(Level.DEBUG_MIN, this, "initConnectionPooling", "invalid " +POOL_MAX_PER_AGENT +" value \"" + paramVal + "\" -- ignored");
        }
      }
      
      targetsPool = new TargetConnectionsPool(maxTotalConnections, maxPoolAge, maxConnectionsPerTarget);
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public String getCipherSuite() {
		// The socket is an SSLSocket only for HTTPS connections; before connect() or over plain
		// HTTP, the literal "NULL" is returned.
		if (socket instanceof SSLSocket) {
			return ((SSLSocket)socket).getSession().getCipherSuite();
		}
		
		return "NULL";
	}

	@Override
	public Certificate[] getLocalCertificates() {
		if (socket instanceof SSLSocket) {
			return ((SSLSocket)socket).getSession().getLocalCertificates();
		}
		
		return null;
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		if (socket instanceof SSLSocket) {
			return ((SSLSocket)socket).getSession().getPeerCertificates();
		}
		
		return null;
	}
	
    public InputStream getInputStream() {
    	// Uses false for the wrapper's toBeClosed flag.
    	return getInputStream(false);
    }
    
    /**
     * Only the first call after connect() creates the wrapper, so a later toBeClosed argument has
     * no effect. It returns null until connect() has obtained the socket stream.
     */
    public InputStream getInputStream(boolean toBeClosed) {
    	if (damlInputStream==null && inputStream!=null) {
    		damlInputStream = new HttpDamlInputStream(inputStream, toBeClosed);
    	}
    	
    	return damlInputStream;
    }
    
    public OutputStream getOutputStream() {
    	// Created lazily and kept for the life of the connection; written bytes are buffered until
    	// the stream is closed.
    	if (this.internalOutputStream ==null) {
    		this.internalOutputStream = new DamlOutputStream(this, this);
    	}
        return this.internalOutputStream;
    }
    
    public int getResponseCode() {
        // The status comes from the response wrapper, so getInputStream() must have been called
        // after connect() before this is used.
        return damlInputStream.getResponseCode();
    }
    
    public String getResponseMessage() {
        return damlInputStream.getResponseMessage();
    }
    
    public void setRequestProperty(String field, String newValue) {
        // Replaces any earlier values for the field with a single-element list; nothing here
        // appends to an existing list.
        List values = new Vector();
        values.add(newValue);
        requestProperties.put(field, values);
    }
    
    public Map getRequestProperties() {
        // Returns the live map, not a copy, so changes made through it change the headers that are
        // sent.
        return requestProperties;
    }

    /**
     * Joins the field's values with commas, so a list of "a" and "b" gives "a,b". It returns null
     * for a null field or a field that was never set.
     */
    public String getRequestProperty(String field) {
        if (field == null) {
            return null;
        }
        List<String> values = (List<String>)requestProperties.get(field);
        if(values == null) {
            return null;
        }
        StringBuffer value = new StringBuffer(32);
        for(int i = 0; i < values.size(); i++) {
            if(i != 0) {
                value.append(',');
            }
            value.append(values.get(i));
        }
        return value.toString();
    }
    
	private void sendContent() throws IOException {   
		// Called from DamlOutputStream.close(); takes a snapshot of everything written since the
		// last send.
		byte[] outContentByteArray = internalOutputStream.toByteArray();
		// emptied, so a request after a later connect() sends only its own body
		internalOutputStream.reset();

        //set the content length
	    if (getRequestProperty(HTTP_HEADER_CONTENT_LEN) == null) {
	        // Set only if the caller did not supply it. For a 42-byte body the header becomes
	        // "Content-length: 42"; the entry then stays in the map for later requests.
	        setRequestProperty(HTTP_HEADER_CONTENT_LEN, Integer.toString(outContentByteArray.length));
	    }
	    
        //Send headers before sending body.
		sendRequestHttpHeader();
		// The inherited URLConnection flag, set once the headers have been written.
		connected = true;

		//write the content
		outputStream.write(outContentByteArray);
		
	    // The masked copy is built only when the most detailed debug level is enabled, so normal
	    // sends skip this scan.
	    if(Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
	    	String contentStr = new String(outContentByteArray);
	    	
            //find and mask passwords
            //do this by finding all places where the data specifies a password field and then 
            // finding the end of the attribute value and masking the result
            String lowerContentString = contentStr.toLowerCase();
            // Searches are done on a lower-cased copy so that "Password" or "PASSWORD" also match,
            // while the masking is applied to a copy with the original case.
            StringBuffer maskedContentString = new StringBuffer(new String(contentStr));
            
            // Three forms are masked. In password="x"> the characters run up to the next "\">". In
            // password=x, they run up to the next comma. In password" the text between the next
            // <value> and </value> is masked. For example, "password=abc,x" becomes
            // "password=***,x". When no end marker is found, indexOf returns -1 and the while loop
            // masks nothing.
            int paramValIndex = lowerContentString.indexOf("password");
            while (paramValIndex != -1) {
            	int index = paramValIndex + "password".length();
            	// Stops when "password" sits at or next to the end of the text, since the two
            	// characters after it cannot be examined.
            	if (index + 1 >= lowerContentString.length()) {
            		break;
            	}
            	if (lowerContentString.charAt(index) == '=') {
            		if (lowerContentString.charAt(index +1) == '"') {
            			index += 2;
            			int lastIndex = lowerContentString.indexOf("\">", index);
            			while (index < lastIndex) {
            				maskedContentString.setCharAt(index, '*');
            				index++;
            			}
            		} else {
            			index += 1;
            			int lastIndex = lowerContentString.indexOf(",", index);
            			while (index < lastIndex) {
            				maskedContentString.setCharAt(index, '*');
            				index++;
            			}
            		}
            	} else if (lowerContentString.charAt(index) == '"') {
            		int startIndex = lowerContentString.indexOf("<value>", paramValIndex);
            		int lastIndex = lowerContentString.indexOf("</value>", paramValIndex);
            		index = startIndex + "<value>".length();
        			while (index < lastIndex) {
        				maskedContentString.setCharAt(index, '*');
        				index++;
        			}
            	}
            	
        		// Resumes after the masked region or just past the matched word, whichever is
        		// later, so each pass moves forward even when nothing was masked.
        		paramValIndex = lowerContentString.indexOf("password", Math.max(index, paramValIndex + "password".length()));
			}
	        Logger.getInstance().logText(Level.DEBUG_MAX, this, "sendContent", "HTTP body:\n"+new String(maskedContentString));
		}
	      
	}

	/*
	 * Writes the request line and the headers to the connection's output stream
	 */
    private void sendRequestHttpHeader() throws IOException {
    	
    	// Without a socket stream from connect() there is nowhere to write, so nothing is sent.
    	if(outputStream == null) {
    		return;
    	}

    	StringWriter osw = new StringWriter();
    	PrintWriter buf = new PrintWriter(osw);
        
        // Builds a request line such as "POST /api/items?id=7 HTTP/1.1" from the method, the URL
        // path and the optional query.
        buf.print(this.method + ' ');

        if (this.url.getPath() != null) {
            buf.print(this.url.getPath());
        }
        
    	String query = this.url.getQuery();
        if (query != null) {
            buf.print(QUERY_STRING_TOKEN + query);
        }

    	// PrintWriter.println ends each line with the platform line separator.
    	buf.println(" " + HTTP_HEADER_PROTOCOL );
    	
        Map requestProperties = this.getRequestProperties();

        if(requestProperties != null) {
            Iterator i = requestProperties.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                List values = (List)entry.getValue();
                StringBuffer value = new StringBuffer(32);
                for(int j = 0; j < values.size(); j++) {
                    if(j != 0) {
                        value.append(',');
                    }
                    value.append(values.get(j));
                }
                // Headers whose joined value is empty are left out of the request.
                if (value.length() != 0) {
                    buf.println(key + ": " + value.toString());
                }
            }
        }

        if (this.getRequestProperty(HTTP_HEADER_CONTENT_LEN) == null) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "sendRequestHttpHeader", "Content-Length not defined!");
        }
        
        //end of header
        buf.println();
        
        // Flushes the PrintWriter into the StringWriter so that osw holds the whole header block
        // before it is encoded.
        buf.flush();

    	// Send HTTP headers to the server
    	outputStream.write(osw.toString().getBytes("UTF-8"));
    	
	    if(Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
	        Logger.getInstance().logText(Level.DEBUG_MAX, this, "sendRequestHttpHeader", "HTTP headers:\n"+osw.toString());
	    }
    }

    /**
     * boolean to indicate if this connection is all ready to go or we should close it and fetch a new one 
     * @return true if the response stream reports HTTP/1.1
     */
    public boolean isHttp11() {
    	// False until a response wrapper exists, because the protocol version is only known from
    	// the response.
    	if (damlInputStream!=null && damlInputStream.isHttp11()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean isNewConnection() {
    	return this.bNewConnection;
    }
    
    public void connect() throws IOException {
    	
    	// Decides the scheme from the URL protocol, case-insensitively.
    	boolean isSSL = "https".equalsIgnoreCase(this.url.getProtocol());
    	
    	try {
    		//Make sure that there isn't an open socket   	
    		if(socket != null) {
	    		Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect", "closing already open socket="+socket+ " @" + socket.hashCode());
	    		try {
	    			// If close() hands the old socket back to the pool, the loop below may pick
	    			// the same connection up again.
	    			close();
	    		} catch (IOException ioe) {
	    			//ignored -- a connection is obtained below anyway
	    		}
    		}

    		//isolate host name and see if any socket connections are available
    		//then connect to URL using either a new socket connection or one from the pool 
        	connectionHostURL = url.toExternalForm().toLowerCase();
    		boolean foundBad = false;
    		// Repeats while the pool hands out connections that fail validation against this
    		// environment. Each rejected one is disconnected, which clears socketConnection, and
    		// the pool is asked again. The loop ends when a valid connection is found or the pool
    		// has none for this URL.
    		do {
    			//note: this could return null if there are no free connections
    			socketConnection = targetsPool.getConnection(connectionHostURL);
    			
    			//found a connection: see if the socket configuration for this connection is valid
    			if(socketConnection != null) {
        			foundBad = true;
        			socket = socketConnection.getSocket();
    				if (socketConnection.validateSocketConfiguration(environment)) {
    	    			foundBad = false;
    		        	this.bNewConnection = false;
    		    		Logger.getInstance().logText(Level.DEBUG_MID, this, "connect", "using free connection from pool, socket="+socket+ " @" + socket.hashCode());
    				} else {
    		    		Logger.getInstance().logText(Level.DEBUG_MID, this, "connect", "Configuration change: discarding free connection from pool, socket="+socket + " @" + socket.hashCode());

    		    		// disconnect (this also sets the socketConnection to null)
    		    		this.disconnect();
    				}
    			} else {
    				foundBad = false;
    			}
    		} while (socketConnection == null && foundBad);
    		
    		//generate new connection if there were no free connections or if the only connection found was bad
    		if (socketConnection == null) {
	    		Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect", "no free connections in pool for URI; creating new connection to URI: "+connectionHostURL);
	    		
	    		//create new connection 
	    		this.bNewConnection = true;
				// The factory picks the socket type from the protocol and the environment, for
				// example a TLS socket for https.
				socketConnection = SocketConnectionFactory.getSocketConnection(url.getProtocol(), this.environment);
    			socket = socketConnection.connect(url);
    	    	Logger.getInstance().logText(Level.DEBUG_MID, this, "connect", "new connection socket="+socket + " @" + socket.hashCode());
    		}

    		//Set the read timeout if
    		//1. it was set in the env
    		//2. and it is different to the value already set
    		if (maxReadTimeout>0 && maxReadTimeout != socket.getSoTimeout()) {
	    		Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect", "socket read timeout changed from "+socket.getSoTimeout()+" to "+maxReadTimeout);
    			socket.setSoTimeout(maxReadTimeout);
    		}
    		
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // the response of this connect is read through a new wrapper
            damlInputStream = null;
            
    	} catch(NamingException ne) {
    		// A NamingException from the pool or the factory is turned into an IOException, so
    		// callers only need to handle IOException; an IOException cause is thrown unchanged.
    		Throwable cause = ne.getCause();
    		if (cause instanceof IOException) {
    			throw (IOException) cause;
    		} else {
    			Logger.getInstance().logException(Level.DEBUG_MIN, this, "connect", ne, ne.getMessage());
    			throw new IOException(ne.getMessage());
    		}
    	}

	}
    
	/**
	 * Reuse depends on the response having been read through getInputStream(). Without that
	 * wrapper isHttp11() is false and the socket is disconnected instead of pooled.
	 */
	public void close() throws IOException {
		
    	Logger.getInstance().logText(Level.DEBUG_MAX, this, "close", "socket="+socket
    			+ " @" + (socket!=null ? socket.hashCode() : -1)
    			+", Http1.1=" +this.isHttp11()
    			+(socket!=null && this.isHttp11() ? " -- returning socket to free pool" : ""));

    	if (socket != null) {
	    	if (isHttp11()) {
				// If the pool refuses the connection, it is disconnected instead.
				if (!targetsPool.returnConnection(connectionHostURL, socketConnection)) {
					disconnect();
				} else {
					//successfully returned connection -- null the socketConnection so it is not disconnected on a subsequent call to disconnect()
					socketConnection = null;
				}
	    	} else {
	    		disconnect();
	    	}
	    	// Cleared so that a second close() does nothing.
	    	socket = null;
    	}
    	
	}
	
	/**
	 * disconnect the socket ignoring any exceptions
	 */
	public void disconnect() {
		
		// Does nothing when close() has already returned the connection to the pool, because
		// socketConnection is then null.
		if (socketConnection!=null) {
			try {
				socketConnection.disconnect();
			} catch (NamingException e) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "disconnect", e, "Exception: "+e.getMessage());
			}
			socketConnection = null;
			// so a later close() does not return the dropped connection to the pool
			socket = null;
		}
		
	}
	
    /**
     * Buffers the request body in memory; closing the stream sends the buffered request through
     * the parent connection.
     */
    private static class DamlOutputStream extends ByteArrayOutputStream {
    	
    	//reference to the outer class
        private final DamlHttpConnection owner;
        private DamlHttpConnection parentConnection;

        private DamlOutputStream(DamlHttpConnection owner) {
        	this.owner = owner;
        }

        /**
         * The constructor getOutputStream() uses, with the same connection passed for both
         * arguments.
         */
        public DamlOutputStream(DamlHttpConnection owner, DamlHttpConnection parentConnection) {
        	this.owner = owner;
        	this.parentConnection = parentConnection;
        }
        
        /**
         * Closing is what sends the request: the headers, then the body, go to the socket obtained
         * by connect(). The buffer is emptied, so closing again sends the headers with an empty
         * body.
         */
        public void close() throws IOException {
        	parentConnection.sendContent();
        }
    }

}
