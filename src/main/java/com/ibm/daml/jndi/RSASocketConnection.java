/*
 * Opens and closes a TLS client socket with the RSA SSL library (com.rsa.ssl), configured entirely
 * from the environment Hashtable passed to the constructor. connect fills one SSLParams object
 * with protocol versions, filtered cipher suites, a random seed, trusted CA certificates and an
 * optional client certificate and key. It then creates the socket with retries and checks the
 * server's certificate chain before keeping the socket. PEM certificates and PKCS1 keys are
 * converted by writing converted copies next to the original files (copyFile plus PkcsUtil),
 * leaving the originals untouched. The stored socket is the state shared by connect, close and
 * disconnect: connect reuses it, and close clears it.
 */
package com.ibm.daml.jndi;

import com.ibm.daml.util.SecureRandom;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSocket;
import com.rsa.ssl.SSLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * RSASocketConnection - RSA SSL socket connection establishment and teardown utilities.
 */
class RSASocketConnection implements SocketConnection {

	private static final String SOCKET_CONNECTION_VERSION = "1.0"; //$NON-NLS-1$

	/**
	 * Port used when the URL has none, which URL.getPort reports as -1.
	 */
	private static final int DEFAULT_PORT_NUM = 45580;

	// Public environment variable options
	// used to set the environment parameters
	public static final String CA_CERT_DIR = "com.ibm.daml.jndi.DAMLContext.CA_CERT_DIR"; //$NON-NLS-1$
	/**
	 * These keys, like CA_CERT_DIR above, are read from the environment with a String cast, so a
	 * non-String value fails with ClassCastException.
	 */
	public static final String CLIENT_CERT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT"; //$NON-NLS-1$

	/**
	 * Selects how the client certificate file is read: PEM, DER X.509, or unset to load the file
	 * as is; see getClientCertFileName.
	 */
	public static final String CLIENT_CERT_FORMAT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_FORMAT"; //$NON-NLS-1$
	public static final String CLIENT_CERT_KEY = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY"; //$NON-NLS-1$
	public static final String CLIENT_CERT_KEY_PASSPHRASE = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY_PASSPHASE";//$NON-NLS-1$
	/**
	 * pkcs1 makes a converted .pkcs8 copy of the key; pkcs8 or unset loads the key file directly.
	 */
	public static final String CLIENT_CERT_KEY_FORMAT = "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY_FORMAT";//$NON-NLS-1$
	public static final String SERVER_CERT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT"; //$NON-NLS-1$
	public static final String SERVER_CERT_FORMAT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT_FORMAT"; //$NON-NLS-1$
	/**
	 * Distinguished name compared, ignoring case, against peer chain subjects when SERVER_CERT is
	 * not set; see validateServerCert.
	 */
	public static final String SERVER_CERT_SUBJECT = "com.ibm.daml.jndi.DAMLContext.SERVER_CERT_SUBJECT"; //$NON-NLS-1$

	/**
	 * Any non-null value turns on SSL debugging in connect.
	 */
	public static final String CONNECTION_DEBUG_ON = "com.ibm.daml.jndi.DAMLContext.CONNECTION_DEBUG_ON"; //$NON-NLS-1$

	/**
	 * Number of connection attempts; missing or non-numeric keeps 3, and anything below 1 becomes
	 * 1.
	 */
	public static final String CONNECTION_RETRY_COUNT = "com.ibm.daml.jndi.DAMLContext.CONNECTION_RETRY_COUNT"; //$NON-NLS-1$

	/**
	 * Milliseconds slept between attempts, default 2000.
	 */
	public static final String CONNECTION_RETRY_WAIT = "com.ibm.daml.jndi.DAMLContext.CONNECTION_RETRY_WAIT"; //$NON-NLS-1$

	public static final String CLIENT_CERT_KEY_FORMAT_PKCS1 = "pkcs1"; //$NON-NLS-1$
	public static final String CLIENT_CERT_KEY_FORMAT_PKCS8 = "pkcs8"; //$NON-NLS-1$

	/**
	 * Format values are matched ignoring case, so pem selects the same path as PEM.
	 */
	public static final String CERT_FORMAT_ASCII = "PEM"; //$NON-NLS-1$
	public static final String CERT_FORMAT_BINARY = "DER X.509"; //$NON-NLS-1$

	// Private Errors
	// used for indicate to customer no CA certs were found
	private final static String NO_CERTS_FOUND =
			"com.ibm.daml.jndi.DAMLContext.NO_CERTS_FOUND"; //$NON-NLS-1$

	// used for indicate to customer no CA certificate directory was provided
	public final static String CERT_DIRECTORY_NOT_PROVIDED =
			"com.ibm.daml.jndi.DAMLContext.CERT_DIRECTORY_NOT_PROVIDED"; //$NON-NLS-1$

	/**
	 * Message key thrown when no certificate in the server's chain matches the configured server
	 * certificate or subject.
	 */
	private final static String INVALID_CERT =
			"com.ibm.daml.jndi.DAMLContext.INVALID_CERT"; //$NON-NLS-1$

	// used for indicate to customer that the certificate file is invalid
	private final static String INVALID_FILE_FORMAT =
			"com.ibm.daml.jndi.DAMLContext.INVALID_FILE_FORMAT"; //$NON-NLS-1$

	/**
	 * Connection settings, read on every connect and never modified here.
	 */
	private Hashtable environment;

	/**
	 * Set only after a successful handshake and server check; null means not connected.
	 */
	private Socket socket;

	public RSASocketConnection(Hashtable environment) {
		this.environment = environment;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Makes an authenticated SSL socket connection to the host and port of
	 * the given URL.
	 */
	public Socket connect(URL url) throws NamingException {
		// Repeated calls hand back the stored socket without checking that it is still open.
		if (socket != null) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this,
					"connect", "Already connected"); //$NON-NLS-1$ //$NON-NLS-2$
			return socket;
		}
		// A null environment yields a null socket rather than an exception, so callers must check
		// the result.
		if (environment == null) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this,
					"connect", "null environment"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		String 		serverName;
		int 		portNumber;
		serverName = url.getHost();
		portNumber = url.getPort();

		// A URL written without an explicit port gives -1 here, so the port becomes 45580.
		if (portNumber == -1)
			portNumber = DEFAULT_PORT_NUM;
		try {
			// Every SSL setting goes into this one params object, which must be complete before
			// the SSLSocket constructor below consumes it.
			SSLParams params = new SSLParams();

			if (environment.get(CONNECTION_DEBUG_ON) != null) {
				params.setDebug(7);
			}
			// TLS 1.2 and TLS 1.3
			params.setVersions(
					new int[] { 771, 772 });
			params.setDevice("Java"); //$NON-NLS-1$
			// every cipher suite but the null, anonymous, export, DES, RC4 and MD5 ones
			Vector cipherSuites = new Vector();
			// The filter matches upper-cased names, so a suite is dropped if any listed token
			// appears anywhere in it; for example a triple-DES name is dropped because it contains
			// DES.
			String[] allCipherSuites = CipherSuiteLists.All_Ciphers();
			for (int c = 0; c < allCipherSuites.length; c++)
				if (!allCipherSuites[c].toUpperCase().matches(".*(NULL|ANON|EXPORT|DES|RC4|MD5).*")) //$NON-NLS-1$
					cipherSuites.addElement(allCipherSuites[c]);
			params.setCipherSuites((String[]) cipherSuites.toArray(new String[0]));
			// Seeds the library's random generator with 20 fresh bytes on each connect.
			params.seedRandom(getSeedBytes());
			// Load the CA certificates, and client certificate, if present
			loadCACertificates(params);
			// call method to load client certificate if exists.
			loadClientCertificate(params);
			Logger.getInstance().logText(Level.DEBUG_MAX,
					this, "connect", "Creating SSLSocket."); //$NON-NLS-1$ //$NON-NLS-2$

			// Defaults used when the keys are absent: Integer.parseInt(null) throws
			// NumberFormatException, which is swallowed.
			int retryCount = 3;
			int retryWaitMillis = 2000;
			try {
				retryCount = Integer.parseInt((String) environment
						.get(CONNECTION_RETRY_COUNT));
			} catch (NumberFormatException ne) {
			}
			// A count of 0 or less still makes one attempt; the wait is then irrelevant because no
			// sleep follows the last attempt.
			if (retryCount < 1) {
				retryCount = 1;
			} else {
				try {
					retryWaitMillis = Integer.parseInt((String) environment
							.get(CONNECTION_RETRY_WAIT));
				} catch (NumberFormatException ne) {
				}
			}

			SSLSocket sslSocket = null;
			IOException connectException = null;
			InputStream sslis = null;
			// Example with defaults: up to 3 attempts, sleeping 2000 ms after the first and second
			// failures only, so at most 4000 ms of waiting.
			for (int retry = 0; retry < retryCount; retry++) {
				try {
					sslSocket = new SSLSocket(serverName, portNumber, params);
					// Ensure inputstream is obtained here.
					sslis = sslSocket.getInputStream();
					// Breaking only after the input stream is obtained means sslis stays null
					// unless some attempt fully succeeded.
					break;
				} catch (SocketException se) {
					// Only the first failure is kept and later reported, even if later attempts
					// fail differently.
					if (connectException == null) {
						connectException = se;
					}
					Logger
							.getInstance()
							.logException(
									Level.DEBUG_MIN,
									this,
									"connect", se, "Connection error for " + serverName + ':' + portNumber + ", message: " + se.getMessage() + ", error not retryable."); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (IOException ie) {
					if (connectException == null) {
						connectException = ie;
					}
					// sslSocket is null only while no attempt has constructed a socket; otherwise
					// the failure is logged as SSL processing and the socket is closed before the
					// next attempt.
					if (sslSocket == null) {
						Logger
								.getInstance()
								.logException(
										Level.DEBUG_MIN,
										this,
										"connect", ie, "Connection error for " + serverName + ':' + portNumber + ", message: " + ie.getMessage() + ".  Retrying #" + (retry + 1)); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						try {
							sslSocket.close();
						} catch (IOException ie2) {
						}
						Logger
								.getInstance()
								.logException(
										Level.DEBUG_MIN,
										this,
										"connect", ie, "SSL processing error for connection, message: " + ie.getMessage() + ".  Retrying #" + (retry + 1)); //$NON-NLS-1$ //$NON-NLS-2$
					}
					// No sleep after the last attempt.
					if ((retry + 1) < retryCount) {
						try {
							Thread.sleep(retryWaitMillis);
						} catch (InterruptedException ie2) {
						}
					}
				}
			}
			// Every attempt failed, so the first recorded failure is rethrown wrapped.
			if (sslis == null) {
				throw new DAMLCommunicationException(connectException.getMessage(), connectException);
			}

			// server certificate validation
			validateServerCert(sslSocket);

			// Stored only after validation, so a failed check leaves socket null and the next
			// connect starts over.
			socket = sslSocket;
		} catch (ConnectException e) {
			// pass the exact exception by default
			throw new DAMLCommunicationException(e.getMessage(), e);
		} catch (IOException e) {
			// Reached by IOExceptions raised outside the retry loop, such as from loading the
			// client certificate or key.
			Logger.getInstance().logText(Level.DEBUG_MAX, this,
					"connect", //$NON-NLS-1$
					"IOException: " //$NON-NLS-1$
							+ "host \"" + serverName + "\", port " + portNumber); //$NON-NLS-1$ //$NON-NLS-2$
			// pass the exact exception by default
			throw new DAMLCommunicationException(e.getMessage(), e);
		}

		return socket;
	}

	/**
	 * Closes the socket of this connection.
	 */
	public void close() throws NamingException {
		try {
			Logger.getInstance().logText(Level.DEBUG_MAX,
					this, "close", "socket=" + socket + " @" + ((socket != null) ? socket.hashCode() : -1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$	
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			// Cleared even when close fails, so the connection counts as closed and a later
			// connect opens a new socket.
			socket = null;
			// pass the exact exception by default
			throw new DAMLCommunicationException(e.getMessage(), e);
		}
	}

	/**
	 * Closes the socket of this connection.
	 */
	public void disconnect() throws NamingException {
		// Same effect as close, including clearing the stored socket.
		close();
	}
	
	/**
	 * Accepts any environment; configuration problems surface only when connect loads
	 * certificates.
	 */
	public boolean validateSocketConfiguration(Hashtable env) {
		return true;
	}

	/**************************************************************
	 * Private methods are below                                  *
	 ***************************************************************/

	/*
	 * loadCACertificates loads each file in the CA_CERT_DIR directory into an array of trusted CAs
	 * PEM based files will be converted into DER format in a copied file for RSA to read
	 */
	private void loadCACertificates(SSLParams params) throws DAMLNamingException, DAMLFileNotFoundException, DAMLCommunicationException {
		String caDir;
		Logger.getInstance().logText(Level.DEBUG_MAX,
				this, "connect", "Loading CA certificates:"); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing or empty directory setting fails the whole connect, so CA certificates are
		// mandatory.
		caDir = (String) environment.get(CA_CERT_DIR);
		if (caDir == null || caDir.equals(""))
			throw new DAMLNamingException(CERT_DIRECTORY_NOT_PROVIDED, new Object[]{});
		File caDirectory = new File(caDir);
		if (!caDirectory.exists())
			throw new DAMLFileNotFoundException(caDir);
		String[] fileNames = caDirectory.list();
		int count = 0;
		// Subdirectories are skipped, and a file that fails to convert or load is logged and
		// skipped, so one good file is enough.
		for (int f = 0; f < fileNames.length; f++) {
			try {
				File file = new File(caDir + File.separator + fileNames[f]);
				if (file != null
						&& file.exists()
						&& !file.isDirectory()) {
					String fileName = caDir + File.separator + fileNames[f];
					Logger
							.getInstance()
							.logText(
									Level.DEBUG_MAX,
									this,
									"connect", "loading " + fileName + "..."); //$NON-NLS-1$ //$NON-NLS-2$
					// A .pem file is loaded through a decoded copy with .crt appended in the same
					// directory, e.g. ca.pem gives ca.pem.crt; that copy does not end in .pem, so
					// later connects list it and load it directly too.
					if(fileName.endsWith(".pem"))//$NON-NLS-1$
						fileName=getClientCertFileName(fileName, CERT_FORMAT_ASCII);
					params
							.addCACertificate(SSLUtils.loadCertificate(fileName));
					count++;
				}
			} catch (NamingException ne) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "connect", ne, "Error in convert CA cert to DER: " + fileNames[f]); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				Logger.getInstance().logException(
						Level.DEBUG_MIN, this, "connect", e, "Error in loading CA cert: "+ fileNames[f]);//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Example: a directory whose only file fails to load gives count 0 and NO_CERTS_FOUND with
		// the directory as argument.
		if (count < 1) {
			Object[] msgArgs = { caDir };
			throw new DAMLCommunicationException(NO_CERTS_FOUND, msgArgs);
		}

	}

	/*
	 * loadClientCertificate loads client auth cert and key
	 */
	private void loadClientCertificate(SSLParams params) throws NamingException, IOException {
		String clientCertFile, clientCertFileName, keyFormat, keyFile;
		clientCertFile = (String) environment.get(CLIENT_CERT);
		String passPhase;
		// only set up client auth if certificate parameter exists, otherwise,
		// go without.
		if (clientCertFile == null || clientCertFile.equals("")) //$NON-NLS-1$
			return;
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect", //$NON-NLS-1$
				"Loading client certificate: " + clientCertFile); //$NON-NLS-1$

		// client authentication required
		params.setClientAuthentication(2);
		// The chain holds just the client certificate; no intermediate certificates are added.
		X509Certificate[] certificates = new X509Certificate[1];

		passPhase = (String) environment.get(CLIENT_CERT_KEY_PASSPHRASE);
		char[] passPhaseChar;
		// An absent passphrase becomes an empty char array rather than null.
		if (passPhase != null)
			passPhaseChar = passPhase.toCharArray();
		else
			passPhaseChar = new char[0];

		// Client authentication is already set on params here, so a certificate with no key leaves
		// that setting on but adds no certificate or key.
		keyFile = (String) environment.get(CLIENT_CERT_KEY);

		// The certificate and key are only set together.
		if (keyFile == null || keyFile.compareTo("") == 0) // no client key
			// file.
			return;
		else { // client key file is specified
			// Conversion runs before loading: PEM certificates and PKCS1 keys are replaced by
			// converted copies, and unknown format names throw InvalidFileFormatException.
			clientCertFileName = getClientCertFileName(clientCertFile, (String) environment.get(CLIENT_CERT_FORMAT));
			keyFormat = (String) environment.get(CLIENT_CERT_KEY_FORMAT);
			keyFile = getClientKeyFileName(keyFile, keyFormat);

			Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",//$NON-NLS-1$ 
					"loading client certificate chain - " + clientCertFileName);//$NON-NLS-1$ 
			certificates[0] = SSLUtils.loadCertificate(clientCertFileName);

			Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",//$NON-NLS-1$ 
					"loading client certificate private key - " + keyFile);//$NON-NLS-1$

			params.addCertificateChainAndKey(certificates, SSLUtils.loadKey(keyFile),
					passPhaseChar);
		}
	}

	private void validateServerCert(SSLSocket ssl) throws NamingException {
		
		try {
			// The configured server certificate is loaded first, so a bad SERVER_CERT path or
			// format fails before the chain is read.
			X509Certificate serverCert = getServerCert();
			String serverCertSub = (String) environment.get(SERVER_CERT_SUBJECT);

			if (serverCert == null && serverCertSub == null) {
				// no need to continue
				return;
			}
			
			// Any certificate in the peer chain may match, so an issuing CA's subject is accepted
			// as well as the server's own.
			X509Certificate[] certChain = ssl.getPeerCertificateChain();
			if (certChain != null) {
				for(int i = 0; i < certChain.length; i ++) {
					if (certChain[i] == null) continue;
					X500Name subject = certChain[i].getSubjectName();					
					// When both settings exist, only the loaded certificate's subject is compared
					// and SERVER_CERT_SUBJECT is ignored.
					if (serverCert != null) {
						if (subject.equals(serverCert.getSubjectName())) {
							// valid one
							return;
						}
					} else if ((serverCertSub != null) && sameDN(subject.toString(),
							serverCertSub)) {
						// valid one
						return;
					}
				}
			} 
			// not valid cert
			throw new DAMLCommunicationException(INVALID_CERT, new Object[] {});
		} catch (NamingException ne) {
			// NamingExceptions, including the INVALID_CERT one, pass through unwrapped; anything
			// else is wrapped with its toString as message.
			throw ne;
		} catch (Exception e) {
			throw new DAMLNamingException(e.toString(), e);
		}
	}

	/**
	 * Plain case-insensitive string comparison: CN=Agent,O=Org matches cn=agent,o=org but not
	 * CN=Agent, O=Org, since spacing and attribute order must match exactly.
	 */
	private boolean sameDN(String subjectDN, String serverCertSub) {
		return subjectDN.equalsIgnoreCase(serverCertSub);
	}

	/**
	 * Returns null when SERVER_CERT is unset; otherwise converts the file per SERVER_CERT_FORMAT,
	 * loads the result and wraps non-naming failures.
	 */
	private X509Certificate getServerCert() throws NamingException {
		X509Certificate cert = null;
		try {
			String file = (String) environment.get(SERVER_CERT);
			String format = (String) environment.get(SERVER_CERT_FORMAT);
			if (file == null) return cert;
			String fileName = getServerCertFileName(file, format);
			cert = SSLUtils.loadCertificate(new File(fileName));			
		} catch (NamingException ne) {
			throw ne;			
		} catch (Exception e) {
			throw new DAMLNamingException(e.toString(), e);
		}
		return cert;
	}

	private byte[] getSeedBytes() {
		return SecureRandom.getInstance().generateRandomBytes(20);
	}

	/**
	 * Null format or DER X.509 returns the name unchanged; PEM copies the file to name + .crt and
	 * runs PkcsUtil's stripHeaderTrailer and base64Decode on that copy, so client.pem with format
	 * pem returns client.pem.crt.
	 */
	private String getClientCertFileName(final String clientCertFileName,
			String format) throws NamingException {
		try {
			if (format == null)
				return clientCertFileName;
			if (format.equalsIgnoreCase(CERT_FORMAT_ASCII)) {
				File clientCertFile = new File(clientCertFileName);
				// The file must exist and be a regular file; otherwise DAMLFileNotFoundException
				// names it.
				if (clientCertFile != null && clientCertFile.exists()
						&& clientCertFile.isFile()) {
					String strCertFile = copyFile(clientCertFileName, ".crt"); //$NON-NLS-1$ 
					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getClientCertFileName", //$NON-NLS-1$
							"copied " + clientCertFileName + " to " //$NON-NLS-1$ //$NON-NLS-2$ 
									+ strCertFile);//$NON-NLS-1$

					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getClientCertFileName", //$NON-NLS-1$
							"base64 decoding client cert " + strCertFile);//$NON-NLS-1$
					PkcsUtil util = new PkcsUtil();
					util.stripHeaderTrailer(strCertFile);
					util.base64Decode(strCertFile);
					return strCertFile;
				} else
					throw new DAMLFileNotFoundException(clientCertFileName);				
			} else if (format.equalsIgnoreCase(CERT_FORMAT_BINARY)) {
				// nothing to convert
				return clientCertFileName;
			} else { // wrong format
				Object[] msgArgs = { format };
				throw new InvalidFileFormatException(INVALID_FILE_FORMAT,
						msgArgs);				
			}
		} catch (NamingException ne) {
			throw ne;			
		} catch (Exception e) {
			throw new DAMLNamingException(e.toString(), e);
		}
	}

	/**
	 * Same conversion rules as getClientCertFileName, applied to the server certificate file.
	 */
	private String getServerCertFileName(final String certFileName, 
			String format) throws NamingException {
		try {
			if (format == null) return certFileName;
			if (format.equalsIgnoreCase(CERT_FORMAT_ASCII)) {
				File certFile = new File(certFileName);
				if (certFile != null && certFile.exists() && certFile.isFile()) {
					String strCertFile = copyFile(certFileName, ".crt"); //$NON-NLS-1$					
					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getServerCertFileName", //$NON-NLS-1$
							"copied " + certFileName + " to " //$NON-NLS-1$ //$NON-NLS-2$ 
									+ strCertFile);//$NON-NLS-1$

					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getServerCertFileName", //$NON-NLS-1$
							"base64 decoding client cert " + strCertFile);//$NON-NLS-1$
					PkcsUtil util = new PkcsUtil();
					util.stripHeaderTrailer(strCertFile);
					util.base64Decode(strCertFile);
					return strCertFile;
				} else
					throw new DAMLFileNotFoundException(certFileName);
			} else if (format.equalsIgnoreCase(CERT_FORMAT_BINARY)) {
				// nothing to convert
				return certFileName;
			} else { // wrong format
				Object[] msgArgs = { format };
				throw new InvalidFileFormatException(INVALID_FILE_FORMAT,
						msgArgs);
			}
		} catch (NamingException ne) {
			throw ne;
		} catch (Exception e) {
			throw new DAMLNamingException(e.toString(), e);
		}
	}

	/**
	 * pkcs1 in any case copies the key to name + .pkcs8 and converts that copy with
	 * PkcsUtil.pkcs1ToPkcs8; pkcs8 or null returns the name unchanged; any other value throws
	 * InvalidFileFormatException. Example: agent.key with pkcs1 returns agent.key.pkcs8.
	 */
	private String getClientKeyFileName(String clientKeyFileName, String type)
			throws NamingException {
		try {
			if (type == null)
				return clientKeyFileName;

			if (type.equalsIgnoreCase(CLIENT_CERT_KEY_FORMAT_PKCS1)) {
				File clientKeyFile = new File(clientKeyFileName);
				if (clientKeyFile != null && clientKeyFile.exists()
						&& clientKeyFile.isFile()) {
					String convertedKeyFileName = copyFile(clientKeyFileName,
							".pkcs8"); //$NON-NLS-1$
					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getClientKeyFileName", //$NON-NLS-1$
							"copied " + clientKeyFileName + " to " //$NON-NLS-1$ //$NON-NLS-2$ 
									+ convertedKeyFileName);//$NON-NLS-1$
					Logger
							.getInstance()
							.logText(
									Level.DEBUG_MAX,
									this,
									"getClientKeyFileName", "converting client key file from PKCS1 to PKCS8 format");//$NON-NLS-1$ //$NON-NLS-2$
					PkcsUtil util = new PkcsUtil();
					util.pkcs1ToPkcs8(convertedKeyFileName);
					return convertedKeyFileName;
				} else
					throw new DAMLFileNotFoundException(clientKeyFileName);				
			} else if (type.equalsIgnoreCase(CLIENT_CERT_KEY_FORMAT_PKCS8)) { // do not need conversion
				return clientKeyFileName;
			} else { // bad pkcs standards
				Object[] bindings = { type };
				throw new InvalidFileFormatException(INVALID_FILE_FORMAT,
						bindings);				
			}
		} catch (NamingException ne) {
			throw ne;			
		} catch (Exception e) {
			throw new DAMLNamingException(e.toString(), e);
		}
	}

	/**
	 * Writes the bytes of orig to orig + extension, replacing any existing file of that name, and
	 * returns the new path; the conversion helpers then modify only this copy.
	 */
	private String copyFile(String orig, String extention)
			throws NamingException {
		String dest = orig + extention;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File input = new File(orig);
			if (input != null && input.exists() && input.isFile()) {
				fis = new FileInputStream(input);
				byte[] buf = new byte[fis.available()];
				fis.read(buf, 0, buf.length);
				fos = new FileOutputStream(dest);
				fos.write(buf, 0, buf.length);
			} else {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "copyFile",//$NON-NLS-1$ 
						"cannot open input file " + orig);//$NON-NLS-1$
				throw new DAMLFileNotFoundException(orig);
			}
		} catch (IOException e) {			
			// pass the exception by default
			throw new DAMLNamingException(e.getMessage(), e);
		} finally {
			// Close failures, including a stream that was never opened, are only logged at
			// DEBUG_MAX, so they never hide an exception from the try block.
			try {
				fis.close();
				fos.close();
			} catch (Throwable t) {
				Logger.getInstance().logText(Level.DEBUG_MAX,
						this, "copyFile", t.getMessage()); //$NON-NLS-1$
			}
		}
		return dest;
	}
}
