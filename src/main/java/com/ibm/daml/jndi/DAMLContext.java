package com.ibm.daml.jndi;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.CompareRequest;
import com.ibm.daml.model.DeleteRequest;
import com.ibm.daml.model.EqualityMatch;
import com.ibm.daml.model.Filter;
import com.ibm.daml.model.Message;
import com.ibm.daml.model.Modification;
import com.ibm.daml.model.ModifyRequest;
import com.ibm.daml.model.Response;
import com.ibm.daml.model.SearchRequest;
import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.daml.xml.DAMLWriter;
import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;
import com.ibm.itimagent.ItimAgentMessageFormatter;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;

/**
 * The basic class implementing the DirContext JNDI interface for the DAML
 * protocol.
 */
public class DAMLContext implements DirContext {
	private static final String DAMLCONTEXT_VERSION = "2.0";

	private static final String CONNECTION_RETRY_COUNT = "com.ibm.daml.jndi.DAMLContext.CONNECTION_RETRY_COUNT";
	private static final int DEFAULT_MAX_CONNECT_RETRIES = 3;

	private static final String REQ_ID = "java.naming.reqid";

	// DAML Environment properties
	/** Name of the DAML Context property specifying a target DN on a URL. */
	public static final String URL_TARGET_DN = "com.ibm.daml.jndi.DAMLContext.URL_TARGET_DN";

	/** Name of the DAML Context property specifying a Search pipeline. */
	public static final String SEARCH_PIPELINE = "com.ibm.daml.jndi.DAMLContext.SEARCH_PIPELINE";

	/**
	 * Name of the DAML Context property specifying that the default protocol
	 * handler classes should be used, even if other protocol handlers are
	 * configured.
	 */
	public static final String USE_DEFAULT_PROTOCOL_HANDLER = "com.ibm.daml.jndi.DAMLContext.USE_DEFAULT_PROTOCOL_HANDLER";

	/**
	 * Name of the DAML Context property to pass search attributes to request.
	 */
	public static final String PASS_SEARCH_ATTRIBUTES = "com.ibm.daml.jndi.DAMLContext.PASS_SEARCH_ATTRIBUTES";

	private static final String NEWLINE = "\n";

	/**
	 * Name of the DAML Context property specifying that the DAML Context should
	 * return the entry attributes from an add operation.
	 */
	public static final String RETURN_ADD_ATTRIBUTES = "com.ibm.daml.jndi.DAMLContext.RETURN_ADD_ATTRIBUTES";

	// Constants used in building & parsing HTTP Request & Response
	private static final int DEFAULT_PORT_NUM = 45580;

	private static final String QUERY_STRING_TOKEN = "?";

	private static final String REQ_METHOD_POST = "POST";
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static final String TARGET_DN_ATTR_NAME = "TARGET_DN";

	// error and message strings
	private static final String ERR_CONNECT_IOEXCEPTION = "com.ibm.daml.jndi.DAMLContext.CONNECT_IOEXCEPTION";

	private static final String ERR_SRE_NAMINGEXCEPTION = "com.ibm.daml.jndi.DAMLContext.SRE_NAMINGEXCEPTION";

	private static final String EXCPT_REQ_HOST_URL_NOT_PROVIDED = "com.ibm.daml.jndi.DAMLContext.REQ_HOST_URL_NOT_PROVIDED";

	private static final String EXCPT_REQ_HOST_URL_INVALID = "com.ibm.daml.jndi.DAMLContext.REQ_HOST_URL_INVALID";

	private static final String EXCPT_REQ_SEND_IOEXCEPTION = "com.ibm.daml.jndi.DAMLContext.REQ_SEND_IOEXCEPTION";

	private static final String EXCPT_RESP_READ_IOEXCEPTION = "com.ibm.daml.jndi.DAMLContext.RESP_READ_IOEXCEPTION";

	private static final String EXCPT_RESP_PARSE_SAXEXCEPTION = "com.ibm.daml.jndi.DAMLContext.RESP_PARSE_SAXEXCEPTION";

	private static final String EXCPT_COMPARE_FILTER = "com.ibm.daml.jndi.DAMLContext.COMPARE_FILTER";

	private static final String EXCPT_COMPARE_UNSUPPORTED = "com.ibm.daml.jndi.DAMLContext.COMPARE_UNSUPPORTED";

	private static final String EXCPT_INVALID_MODIFICATION = "com.ibm.daml.jndi.DAMLContext.INVALID_MODIFICATION";

	private static final String EXCPT_INVALID_SEARCH_SCOPE = "com.ibm.daml.jndi.DAMLContext.INVALID_SEARCH_SCOPE";

	private static final String METHOD_UNSUPPORTED = "com.ibm.daml.jndi.DAMLContext.METHOD_UNSUPPORTED";

	private static final String EXCPT_PROTOCOL_ERROR = "com.ibm.daml.jndi.DAMLContext.PROTOCOL_ERROR";

	private static final String EXCPT_UNKNOWN_DAML_ERROR = "com.ibm.daml.jndi.DAMLContext.UNKNOWN_DAML_PROTOCOL_ERROR";

	private static final String REQUEST_TYPE_LABEL_PREFIX = "com.ibm.daml.jndi.DAMLContext.REQUEST_TYPE.";

	private static final String STATUS_CODE_LABEL_PREFIX = "com.ibm.daml.jndi.DAMLContext.STATUS_CODE.";

	private static final String HTTP_HEADER_HOST = "Host";

	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-type";
	private static final String HTTP_HEADER_CONTENT_TYPE_VALUE = "text/xml; charset=utf-8";

	private static final String HTTP_HEADER_CACHE_CONTROL = "Cache-Control";
	private static final String HTTP_HEADER_CACHE_CONTROL_VALUE = "no-store";

	private static final String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	private static final String HTTP_HEADER_CONTENT_LEN = "Content-length";

	/** Hashtable of the Environment Properties set on the DAMLContext. */
	private Hashtable environment;

	private boolean bUseDefaultProtocolHandler = false;
	/** The HttpURLConnection to the DAML host for this context, if any. */
	private HttpURLConnection httpConnection = null;
	private int nConnectionRetries;

	// information about the entry on which this context was created
	private String myName = "";
	private boolean bReturnAttributes = false;
	private Attributes returnAttributes = null;

	// information from a compare
	private boolean bCompareResponseReceived = false;
	private boolean bCompareResult = false;

	/**
	 * Creates a new DAMLContext for the provided Environment.
	 * 
	 * @param environment
	 *            the Environment to be used to create this DAMLContext
	 */
	public DAMLContext(Hashtable environment) {
		this(environment, true);
	}

	/**
	 * Creates a new DAMLContext for the provided Environment.
	 * 
	 * @param environment
	 *            the Environment to be used to create this DAMLContext
	 * @param initLog
	 *            if <code>true</code> logging is initialized based on settings
	 *            in <code>environment</code>; otherwise logging is not
	 *            initialized here
	 */
	public DAMLContext(Hashtable environment, boolean initLog) {
		if (environment != null) {
			// The environment is cloned so that later changes made through addToEnvironment do not
			// affect the caller's table, and caller changes do not affect this context.
			this.environment = (Hashtable) environment.clone();
		} else {
			this.environment = new Hashtable(5, 0.75f);
		}

		if (initLog) {
			initLogging();
		}

		String useDefaultProtocol = (String) this.environment
				.get(USE_DEFAULT_PROTOCOL_HANDLER);
		if (useDefaultProtocol != null) {
			bUseDefaultProtocolHandler = Boolean.valueOf(useDefaultProtocol)
					.booleanValue();
		}

		// Boolean.valueOf(null) is false, so RETURN_ADD_ATTRIBUTES defaults to off when absent.
		bReturnAttributes = Boolean.valueOf(
				(String) this.environment.get(RETURN_ADD_ATTRIBUTES))
				.booleanValue();
		returnAttributes = null;

		nConnectionRetries = DEFAULT_MAX_CONNECT_RETRIES;

		String sRetryCount = (String) this.environment
				.get(CONNECTION_RETRY_COUNT);
		if (sRetryCount != null) {
			try {
				nConnectionRetries = Integer.parseInt(sRetryCount);
				// A negative retry count falls back to the default of 3; an unparsable value is
				// logged and also leaves the default.
				if (nConnectionRetries < 0) {
					nConnectionRetries = DEFAULT_MAX_CONNECT_RETRIES;
				}
			} catch (NumberFormatException e) {
				Logger.getInstance().logText(
						Level.DEBUG_MIN,
						this,
						"DAMLContext",
						"Bad value \"" + sRetryCount
								+ "\" for config property "
								+ CONNECTION_RETRY_COUNT);
			}
		}
	}

	/**
	 * Initializes logging from the environment.
	 */
	private void initLogging() {
		Logger.getInstance(environment).logText(
				Level.DEBUG_MAX,
				this,
				"initLogging",
				"DAML logging initialized");
	}

	/**
	 * Executes the given request.
	 * 
	 * @param request
	 *            the request to execute
	 * @throws NamingException
	 *             thrown if there is an error executing the request
	 */
	private void executeRequest(Message request) throws NamingException {
		String reqId = (String) environment.get(REQ_ID);
		if (reqId != null) {
			request.setID(reqId);
		}

		DAMLWriter damlRequest = new DAMLWriter();
		try {
			damlRequest.write(request);
		} catch (IOException ioe) {
			Logger
					.getInstance()
					.logException(Level.DEBUG_MIN, this, "executeRequest", ioe,
							"IOException formatting DAML request");

			throw new DAMLCommunicationException(EXCPT_REQ_SEND_IOEXCEPTION,
					new Object[] { ioe.getMessage() }, ioe);
		}

		sendRequest(damlRequest.toString());
	}

	/** Writes 'requestBody' to an HttpURLConnection for our server. */
	private void sendRequest(String requestBody) throws NamingException {
		URL providerHostUrl = null;

		try {
			providerHostUrl = getNormalizedHostUrl();

			String bodyString = XML_HEADER + NEWLINE + requestBody;
			byte[] bodyArray = bodyString.getBytes("UTF-8");

			int requestBodyLength = bodyArray.length;
			int connFailureCount = 0;
			boolean connectionCreated = false;

			// loop for possible reconnection to socket pool
			connLoop: while (true) {
				try {
					// may throw NamingException if there is a problem
					// creating the URLConnection, IOException if it's a
					// connection problem
					if (!bUseDefaultProtocolHandler) {
						httpConnection = new DamlHttpConnection(providerHostUrl, environment);
					} else {
						URLConnection urlConnection = providerHostUrl
								.openConnection();
						if (urlConnection instanceof HttpURLConnection) {
							httpConnection = (HttpURLConnection) urlConnection;
							if (urlConnection instanceof HttpsURLConnection) {
								((HttpsURLConnection) urlConnection)
										.setHostnameVerifier(new DAMLHostnameVerifier(
												environment));
							}
						} else {
							Logger
									.getInstance()
									.logText(
											Level.DEBUG_MIN,
											this,
											"sendRequest",
											"Invalid URL protocol "
													+ providerHostUrl
															.getProtocol()
													+ ": URLConnection class not supported: "
													+ urlConnection.getClass()
															.getName());

							throw new DAMLConfigurationException(
									EXCPT_REQ_HOST_URL_INVALID,
									new Object[] { providerHostUrl });
						}
					}

					// All request properties must be set before connect(); HttpURLConnection does
					// not allow setting them afterwards.
					httpConnection.setDoOutput(true);
					httpConnection.setUseCaches(false);
					httpConnection.setRequestMethod(REQ_METHOD_POST);
					// The Host header always carries an explicit port, which getNormalizedHostUrl
					// guarantees is not -1.
					httpConnection.setRequestProperty(HTTP_HEADER_HOST,
							providerHostUrl.getHost() + ':'
									+ providerHostUrl.getPort());
					httpConnection.setRequestProperty(
							HTTP_HEADER_CONTENT_TYPE,
							HTTP_HEADER_CONTENT_TYPE_VALUE);
					httpConnection.setRequestProperty(HTTP_HEADER_CACHE_CONTROL, 
							HTTP_HEADER_CACHE_CONTROL_VALUE);
					// An empty Accept-Encoding asks the server not to compress the response, so
					// the body can be parsed as plain XML.
					httpConnection.setRequestProperty(HTTP_HEADER_ACCEPT_ENCODING,
							"");
					// The length is the UTF-8 byte count of header plus body, not the character
					// count, so multi-byte characters are counted correctly.
					httpConnection.setRequestProperty(HTTP_HEADER_CONTENT_LEN,
							Integer.toString(requestBodyLength));

					httpConnection.connect();
					connectionCreated = true;

					if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
						// A pooled connection logs the body itself, with passwords masked; here the
						// bind password is masked before the body is logged.
						if (httpConnection instanceof DamlHttpConnection) {
							Logger.getInstance().logText(Level.DEBUG_MAX, this,
									"sendRequest", "Sending request");
						} else {
							Logger.getInstance().logText(Level.DEBUG_MAX, this,
									"sendRequest",
									"Sending request:\n" + bodyString.replaceAll("(Password=\")[^\"]*", "$1********"));
						}
					}

					OutputStream connOutputStream = httpConnection.getOutputStream();
					connOutputStream.write(bodyArray);
					connOutputStream.close();
					return;
				} catch (IOException ioe) {
					// this could be caused by using a socket that was just
					// taken from the socket pool, in which case we disconnect
					// that socket and try another one - but only if we
					// actually got this connection out of the socket pool!
					if (httpConnection instanceof DamlHttpConnection
							&& !((DamlHttpConnection) httpConnection)
									.isNewConnection()) {
						Logger
								.getInstance()
								.logText(
										Level.DEBUG_MID,
										this,
										"sendRequest",
										"IOException on socket from connection pool, trying another socket: "
												+ ioe.getMessage());
						((DamlHttpConnection) httpConnection).disconnect();
						httpConnection = null;
						continue connLoop;
					}
					// Only non-pooled connections count retries: with the default of 3, a fourth
					// consecutive IOException is rethrown. A retry count of 0 means a single
					// attempt.
					if (!(httpConnection instanceof DamlHttpConnection)) {
						// if not using a pooled connection:
						// retry up to a specified number of times
						if (++connFailureCount <= nConnectionRetries) {
							Logger.getInstance().logText(
									Level.DEBUG_MID,
									this,
									"sendRequest",
									"IOException on socket, retrying #"
											+ connFailureCount + ": "
											+ ioe.getMessage());
							continue connLoop;
						}
					}

					Logger
							.getInstance()
							.logText(
									Level.DEBUG_MIN,
									this,
									"sendRequest",
									"IOException "
											+ ((connectionCreated) ? "sending request"
													: "connecting")
											+ " to resource "
											+ ((providerHostUrl != null) ? providerHostUrl
													.toExternalForm()
													: "") + ": "
											+ ioe.getMessage());

					Logger.getInstance().logMessage(Level.ERROR, this,
							"sendRequest", ERR_CONNECT_IOEXCEPTION,
							providerHostUrl, ioe.getMessage());
					// The rethrown IOException is caught by the outer handler and wrapped as a
					// DAMLCommunicationException.
					throw ioe;
				}
			}
		} catch (NamingException ne) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this,
					"sendRequest", ne, "NamingException connecting to resource");
			throw ne;
		} catch (UnsupportedEncodingException uee) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this,
					"sendRequest", uee, uee.getMessage());
			throw new DAMLCommunicationException(EXCPT_REQ_SEND_IOEXCEPTION,
					new Object[] { uee.getMessage() }, uee);
		} catch (IOException ioe) {
			throw new DAMLCommunicationException(EXCPT_REQ_SEND_IOEXCEPTION,
					new Object[] { ioe.getMessage() }, ioe);
		}
	}

	/** Reads the response. */
	private void getResponse() throws NamingException {
		// get a DAML response from a recently posted request
		try {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "getResponse",
					"Reading & Parsing response");
			// The stream is always closed through close() in the finally block, whatever the parse
			// outcome; on read or parse errors the connection is disconnected first so it is not
			// returned to the pool in an unknown state.
			parseResponseBody(getResponseInputStream(httpConnection, false));
		} catch (IOException ioe) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this,
					"getResponse", ioe, "IOException, disconnecting");
			httpConnection.disconnect();
			throw new DAMLCommunicationException(EXCPT_RESP_READ_IOEXCEPTION,
					new Object[] { ioe.getMessage() }, ioe);
		} catch (NamingException ne) {
			Throwable cause = ne.getCause();
			// Only SAX and IO causes disconnect; protocol result-code exceptions leave the
			// connection reusable and just release it through close().
			if (cause instanceof SAXException || cause instanceof IOException) {
				Logger.getInstance().logText(
						Level.DEBUG_MIN,
						this,
						"getResponse",
						((cause instanceof SAXException) ? "SAXException"
								: "IOException") + ", disconnecting");
				httpConnection.disconnect();
			}
			throw ne;
		} finally {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "getResponse",
					"Closing connection");
			close();
		}
	}

	/**
	 * Reads and parses the body of the response.
	 * 
	 * @param responseInputStream
	 *            - InputStream for response body
	 */
	private void parseResponseBody(InputStream responseInputStream)
			throws NamingException {
		try {
			DAMLSAXParser saxParser = new DAMLSAXParser(responseInputStream);
			saxParser.doParse();
			Message response = saxParser.getMessage();
			Vector damlResponseContents = response.getOperations();

			String responseVersionCaption = "";
			if (httpConnection instanceof DamlHttpConnection) {
				boolean isHttp11 = ((DamlHttpConnection) httpConnection)
						.isHttp11();
				responseVersionCaption = ", Response is HTTP1."
						+ (isHttp11 ? "1" : "0");
			}
			Logger.getInstance().logText(Level.DEBUG_MAX, this,
					"parseResponseBody",
					"Response Parsed" + responseVersionCaption
							+ ", Response contains "
							+ damlResponseContents.size() + " operations");
			Enumeration enumResponses = damlResponseContents.elements();
			while (enumResponses.hasMoreElements()) {
				Response nextResponse = (Response) enumResponses.nextElement();
				String responseType = nextResponse.getResponseType().trim();
				String resultCode = nextResponse.getResultCode().trim();
				// A warning on an add or modify becomes an AttributeModificationException listing
				// the unapplied attributes; warnings on other response types are logged and
				// skipped.
				if (resultCode.equalsIgnoreCase("warning")) {
					if (responseType.equals("AddResponse")
							|| responseType.equals("ModifyResponse")) {
						AttributeModificationException err = new AttributeModificationException(
								nextResponse.getErrMessage());
						Vector unmodAttrs = (Vector) nextResponse
								.getUnmodAttributes();
						ModificationItem[] unExecModList = new ModificationItem[unmodAttrs
								.size()];
						Enumeration enumModAttrs = unmodAttrs.elements();
						int nModItemCount = 0;
						while (enumModAttrs.hasMoreElements()) {
							Attribute daml_attrib = (Attribute) enumModAttrs
									.nextElement();
							BasicAttribute attr = new BasicAttribute(
									daml_attrib.getName());
							Enumeration attrValues = ((Vector) daml_attrib
									.getValues()).elements();
							while (attrValues.hasMoreElements()) {
								attr.add(attrValues.nextElement());
							}
							ModificationItem modItem = null;
							// Unapplied attributes from an add are reported as ADD_ATTRIBUTE
							// items, and those from a modify as REPLACE_ATTRIBUTE, whatever
							// operation was originally requested.
							if (responseType.equals("AddResponse")) {
								modItem = new ModificationItem(
										DirContext.ADD_ATTRIBUTE, attr);
							} else {
								modItem = new ModificationItem(
										DirContext.REPLACE_ATTRIBUTE, attr);
							}
							unExecModList[nModItemCount] = modItem;
							nModItemCount++;
						}
						Logger.getInstance().logText(
								Level.DEBUG_MID,
								this,
								"parseResponseBody",
								"DAML " + responseType
										+ " resultcode warning received, with "
										+ unmodAttrs.size()
										+ " unmodified attributes.");
						err
								.setUnexecutedModifications(unExecModList);
						throw err;
					}

					Logger.getInstance().logText(
							Level.DEBUG_MID,
							this,
							"parseResponseBody",
							"DAML " + responseType
									+ " resultcode warning received.");
					continue;
				}

				if (resultCode.equalsIgnoreCase("success")) {
					Logger.getInstance().logText(
							Level.DEBUG_MAX,
							this,
							"parseResponseBody",
							"DAML " + responseType
									+ " resultcode success received.");
					continue;
				}

				// possible compare results...
				if (responseType.equals("CompareResponse")) {
					bCompareResponseReceived = true;
					// A CompareResponse with any other code still counts as received but leaves
					// the result false.
					if (resultCode.equalsIgnoreCase("compareFalse")
							|| resultCode.equalsIgnoreCase("compareTrue")) {
						bCompareResult = resultCode
								.equalsIgnoreCase("compareTrue");
					}
					continue;
				}

				String errorMsg = responseType + " failed: "
						+ nextResponse.getErrMessage();
				Object[] errorAndContext = {
						getRequestResponseTypeLabel(responseType),
						nextResponse.getErrMessage(),
						getStatusCodeLabel(resultCode) };

				Logger.getInstance().logText(Level.DEBUG_MID, this,
						"parseResponseBody",
						"DAML resultcode: " + resultCode + "; " + errorMsg);

				// The first failing operation in a message throws, so later operations in the same
				// response are never examined.
				if (resultCode.equalsIgnoreCase("failure")) {
					// general failure code
					throw new DAMLGeneralFailureException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode
						.equalsIgnoreCase("inappropriateAuthentication")) {
					// AuthenticationException general
					throw new DAMLAuthenticationException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("invalidCredentials")) {
					// AuthenticationException bad username/password
					throw new DAMLAuthenticationException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("schemaViolation")) {
					// SchemaViolationException
					throw new DAMLSchemaViolationException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("invalidAttributeValue")) {
					// InvalidAttributeValueException
					throw new DAMLInvalidAttributeValueException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode.equalsIgnoreCase("invalidDNSyntax")) {
					// InvalidNameException - invalid name syntax
					throw new DAMLInvalidNameException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("operationNotSupported")) {
					// OperationNotSupportedException
					throw new DAMLOperationNotSupportedException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode.equalsIgnoreCase("noSuchObject")) {
					// NameNotFoundException
					throw new DAMLNameNotFoundException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("nameAlreadyBound")) {
					// NameAlreadyBoundException
					throw new DAMLNameAlreadyBoundException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode.equalsIgnoreCase("noSuchAttribute")) {
					// NoSuchAttributeException
					throw new DAMLNoSuchAttributeException(EXCPT_PROTOCOL_ERROR,
							errorAndContext);
				} else if (resultCode.equalsIgnoreCase("invalidSearchFilter")) {
					// InvalidSearchFilterException
					throw new DAMLInvalidSearchFilterException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode
						.equalsIgnoreCase("invalidSearchControls")) {
					// InvalidSearchControlsException
					throw new DAMLInvalidSearchControlsException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode.equalsIgnoreCase("sizeLimitExceeded")) {
					// SizeLimitExceededException
					throw new DAMLSizeLimitExceededException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else if (resultCode.equalsIgnoreCase("timeLimitExceeded")) {
					// TimeLimitExceededException
					throw new DAMLTimeLimitExceededException(
							EXCPT_PROTOCOL_ERROR, errorAndContext);
				} else {
					// handling for all other result codes
					Object[] unknownErrorAndContext = {
							getRequestResponseTypeLabel(responseType),
							nextResponse.getErrMessage(),
							getStatusCodeLabel(resultCode) };
					throw new DAMLNamingException(EXCPT_UNKNOWN_DAML_ERROR,
							unknownErrorAndContext);
				}
			}
		} catch (IOException ioe) {
			throw new DAMLNamingException(EXCPT_RESP_READ_IOEXCEPTION,
					new Object[] { ioe.getMessage() }, ioe);
		} catch (SAXException se) {
			throw new DAMLNamingException(EXCPT_RESP_PARSE_SAXEXCEPTION,
					new Object[] { se.getMessage() }, se);
		}
	}

	/**
	 * Gets a label for displaying the given request/response type. The type is
	 * converted to upper case, a trailing <code>RESPONSE</code> or
	 * <code>REQUEST</code> is removed, and the message with the key
	 * <code>com.ibm.daml.jndi.DAMLContext.REQUEST_TYPE.</code> plus the result
	 * is looked up.
	 *
	 * @param requestTypeLabel
	 *            the request/response type
	 * @return Returns the label for <code>requestTypeLabel</code>
	 */
	private String getRequestResponseTypeLabel(String requestTypeLabel) {
		String requestTypeLabelUC = requestTypeLabel.toUpperCase();

		// split Request/Response off the type
		if (requestTypeLabelUC.endsWith("RESPONSE")) {
			requestTypeLabel = requestTypeLabelUC.substring(0,
					requestTypeLabelUC.length() - "RESPONSE".length());
		} else if (requestTypeLabelUC.endsWith("REQUEST")) {
			requestTypeLabel = requestTypeLabelUC.substring(0,
					requestTypeLabelUC.length() - "REQUEST".length());
		} else {
			requestTypeLabel = requestTypeLabelUC;
		}

		return getLabel(REQUEST_TYPE_LABEL_PREFIX, requestTypeLabel);
	}

	/**
	 * Gets a label for displaying the given status code, looked up with the key
	 * <code>com.ibm.daml.jndi.DAMLContext.STATUS_CODE.</code> plus the status
	 * code (e.g.
	 * <code>com.ibm.daml.jndi.DAMLContext.STATUS_CODE.success</code>).
	 * 
	 * @param statusCodeLabel
	 *            the status code to look up
	 * @return Returns the label for <code>statusCodeLabel</code>
	 */
	private String getStatusCodeLabel(String statusCodeLabel) {
		return getLabel(STATUS_CODE_LABEL_PREFIX, statusCodeLabel);
	}

	/**
	 * Gets the message with the key <code>labelPrefix + labelNameToLookUp</code>.
	 * 
	 * @param labelPrefix
	 *            the label prefix
	 * @param labelNameToLookUp
	 *            the label name to be looked up with the prefix
	 * @return the message with the key <code>labelPrefix + labelNameToLookUp</code>
	 */
	private String getLabel(String labelPrefix, String labelNameToLookUp) {
		return ItimAgentMessageFormatter.getMessage(labelPrefix
				+ labelNameToLookUp, null);
	}

	/////////////////////////////////////////////////
	// methods supporting interface implementation //
	/////////////////////////////////////////////////

	/**
	 * Gets a normalized host URL, from combining properties PROVIDER_URL and
	 * URL_TARGET_DN. Normalization ensures an explicit port, no fragment, and
	 * if applicable, a query containing the target DN.
	 * 
	 * @return the normalized host URL as a URL object
	 */
	private URL getNormalizedHostUrl() throws NamingException {
		URL hostUrl;

		String providerHostUrlStr = (String) environment
				.get(Context.PROVIDER_URL);
		String queryString = null;

		try {
			// A missing or empty PROVIDER_URL is a configuration error raised before any URL
			// parsing.
			if (providerHostUrlStr == null || providerHostUrlStr.length() == 0) {
				Logger.getInstance().logText(Level.DEBUG_MIN, this,
						"getNormalizedHostUrl",
						"Host URL property missing: " + Context.PROVIDER_URL);
				throw new DAMLConfigurationException(
						EXCPT_REQ_HOST_URL_NOT_PROVIDED, new Object[0]);
			}

			URL nonNormalUrl = new URL(providerHostUrlStr);
			int port = nonNormalUrl.getPort();
			if (port == -1) {
				port = DEFAULT_PORT_NUM;
			}
			String hostAndPort = nonNormalUrl.getHost() + ':' + port;

			// get the target DN for this context, if any
			String targetDN = (String) environment.get(URL_TARGET_DN);
			if (targetDN != null) {
				// With URL_TARGET_DN "cn=a,o=b" the query becomes "TARGET_DN=cn=a,o=b" before
				// encoding.
				queryString = TARGET_DN_ATTR_NAME + '=' + targetDN;
			}

			// The multi-argument URI constructor quotes illegal characters, so a target DN
			// containing spaces or commas is encoded into the query; the fragment is always
			// dropped.
			hostUrl = new URI(nonNormalUrl.getProtocol(), hostAndPort,
					nonNormalUrl.getPath(), queryString, null).toURL();
		} catch (MalformedURLException mue) {
			Logger.getInstance().logText(
					Level.DEBUG_MIN,
					this,
					"getNormalizedHostUrl",
					"Malformed host URL \"" + providerHostUrlStr + "\": "
							+ mue.getMessage());
			throw new DAMLConfigurationException(EXCPT_REQ_HOST_URL_INVALID,
					new Object[] { providerHostUrlStr });
		} catch (URISyntaxException e) {
			Logger.getInstance().logText(
					Level.DEBUG_MIN,
					this,
					"getNormalizedHostUrl",
					"URISyntaxException parsing host URL \""
							+ providerHostUrlStr + "\": " + e.getMessage());
			throw new DAMLConfigurationException(EXCPT_REQ_HOST_URL_INVALID,
					new Object[] { providerHostUrlStr });
		}
		return hostUrl;
	}

	////////////////////////////////
	// implementation of Context. //
	////////////////////////////////

	public Object addToEnvironment(String key, Object value)
			throws NamingException {
		if (key != null && value != null) {
			return environment.put(key, value);
		} else {
			return null;
		}
	}

	/**
	 * Creates a BindRequest to authenticate on the current connection.
	 * 
	 * @return a BindRequest to authenticate
	 */
	private BindRequest createBindRequest() {
		String principal = (String) environment
				.get(Context.SECURITY_PRINCIPAL);
		String password = (String) environment
				.get(Context.SECURITY_CREDENTIALS);

		return new BindRequest(principal, DAMLCONTEXT_VERSION, password);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void bind(String name, Object obj) throws NamingException {
		BindRequest bindRequest = new BindRequest(name, DAMLCONTEXT_VERSION,
				obj.toString());
		Message bindRequestMsg = new Message();
		bindRequestMsg.addOperation(bindRequest);
		executeRequest(bindRequestMsg);
		getResponse();
	}

	public void bind(Name name, Object obj, Attributes attrs)
			throws NamingException {
		throw new DAMLOperationNotSupportedException(
				METHOD_UNSUPPORTED,
				new Object[] { "bind(Name,Object,Attributes)" });
	}

	public void bind(String name, Object obj, Attributes attrs)
			throws NamingException {
		throw new DAMLOperationNotSupportedException(
				METHOD_UNSUPPORTED,
				new Object[] { "bind(String,Object,Attributes)" });
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// If the cloned prefix is not a Name, the name is returned unprefixed.
		Object cloned = prefix.clone();
		if (cloned instanceof Name) {
			Name result = (Name) cloned;
			result.addAll(name);
			return result;
		} else {
			return name;
		}
	}

	public String composeName(String name, String prefix)
			throws NamingException {
		return (composeName(new CompositeName(name), new CompositeName(prefix))
				.toString());
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(
				METHOD_UNSUPPORTED,
				new Object[] { "createSubcontext(Name)" });
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new DAMLOperationNotSupportedException(
				METHOD_UNSUPPORTED,
				new Object[] { "createSubcontext(String)" });
	}

	public DirContext createSubcontext(Name name, Attributes attrs)
			throws NamingException {
		throw new DAMLOperationNotSupportedException(
				METHOD_UNSUPPORTED,
				new Object[] { "createSubcontext(Name,Attributes)" });
	}

	private Attribute getDamlAttr(
		javax.naming.directory.Attribute nextAttribute) {
		// Null values become empty strings and every value is sent as its toString form; if
		// reading a value fails, null is returned in place of the attribute.
		Vector daml_attr_values = new Vector(nextAttribute.size());

		// enumerate this attribute's values
		for (int nValCounter = 0; nValCounter < nextAttribute.size(); nValCounter++) {
			String valString = "";
			try {
				Object objVal = (nextAttribute.get(nValCounter));
				if (objVal == null) {
					valString = "";
				} else {
					valString = objVal.toString();
				}
				daml_attr_values.addElement(valString);
			} catch (NamingException ne) {
				return null;
			}
		}

		// create a DirectoryStructure Attribute
		Attribute daml_attrib = new Attribute();
		daml_attrib.setName(nextAttribute.getID());
		daml_attrib.setValues(daml_attr_values);
		return daml_attrib;
	}

	public DirContext createSubcontext(String name, Attributes attrs)
			throws NamingException {
		DAMLContext returnContext = this;
		try {
			// Convert attributes into the DAML AddRequest format
			NamingEnumeration neAttr = attrs.getAll();
			Vector attrVec = new Vector();
			while (neAttr.hasMoreElements()) {
				BasicAttribute nextAttribute = (BasicAttribute) neAttr
						.nextElement();
				attrVec.addElement(getDamlAttr(nextAttribute));
			}

			// Perform ADD Request for entry
			Entry add_entry = new Entry();
			add_entry.setDN(name);
			add_entry.setAttributes(attrVec);
			AddRequest add_req = new AddRequest(add_entry);
			Message add_message = new Message();
			add_message.addOperation(createBindRequest());
			add_message.addOperation(add_req);

			executeRequest(add_message);
			getResponse();

			// if configured, return a new context for the added entry,
			// from which its attributes can be fetched; otherwise
			// this context is returned
			if (bReturnAttributes) {
				// The returned context shares this environment and skips logging initialization,
				// since logging was already set up by this instance.
				returnContext = new DAMLContext(environment, false);
				returnContext.myName = name;
			}
		} catch (NamingException nameEx) {
			// This is a JNDI runtime error...
			throw nameEx;
		} catch (Exception anyex) {
			// This is an Exception somewhere outside a
			// NamingException. Wrap it up to return to the caller
			throw new DAMLNamingException(anyex.toString(), anyex);
		}
		return returnContext;
	}

	/**
	 * Fetches the attributes of the given entry with an object-scope search.
	 * 
	 * @param dn
	 *            - DN for the entry
	 * @return Attributes object, empty if the entry was not returned
	 */
	private Attributes fetchEntry(String dn) throws NamingException {
		// the filter is the parenthesized DN
		String searchFilter = '(' + dn + ')';
		SearchControls attrSearchControls = new SearchControls();
		attrSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "fetchEntry",
				"filter \"" + searchFilter + "\"");
		NamingEnumeration attrSearchEnum = search(dn, searchFilter,
				attrSearchControls);
		// We always get the first response
		Attributes resultAttrs = null;
		if (attrSearchEnum.hasMore()) {
			SearchResult sr = (SearchResult) attrSearchEnum.next();
			resultAttrs = sr.getAttributes();
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "fetchEntry",
					"result Attributes: " + resultAttrs);
		}
		// The object-scope reply has been parsed in full, so its connection is released.
		close();
		// An empty BasicAttributes is returned rather than null when the search yields no entry.
		return (resultAttrs != null ? resultAttrs : new BasicAttributes());
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	public void destroySubcontext(String name) throws NamingException {
		try {
			DeleteRequest delete_entry = new DeleteRequest(name);
			Message delete_message = new Message();
			delete_message.addOperation(createBindRequest());
			delete_message.addOperation(delete_entry);
			executeRequest(delete_message);
			getResponse();
		} catch (NamingException nameEx) {
			// This is a JNDI runtime error...
			throw nameEx;
		} catch (Exception anyex) {
			// This is an Exception somewhere outside a
			// NamingException. Wrap it up to return to the caller
			throw new DAMLNamingException(anyex.toString(), anyex);
		}
	}

	protected String getMyComponents(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException(
					"[DAMLContext.getMyComponents] Name has zero components");
		}
		if (name instanceof CompositeName) {
			// Only single-component composite names are accepted; the name string is used as-is
			// for any other Name type.
			if (name.size() > 1) {
				throw new InvalidNameException("[DAMLContext.getMyComponents] "
						+ name.toString()
						+ " has more components than namespace can handle");
			}
			return (name.get(0));
		}
		return (name.toString());
	}

	public Attributes getAttributes(Name name) throws NamingException {
		return getAttributes(getMyComponents(name));
	}

	public Attributes getAttributes(Name name, String[] attrIds)
			throws NamingException {
		if (attrIds != null) {
			throw new DAMLOperationNotSupportedException(
					METHOD_UNSUPPORTED,
					new Object[] { "getAttributes(Name,String[]) method not supported where String[] != null" });
		}
		return (getAttributes(name));
	}

	/**
	 * Gets attributes for an entry.
	 * 
	 * @param name
	 *            the entry's DN
	 * @return Returns the requested attributes
	 * @throws NamingException
	 *             if an operation is not supported
	 * @see javax.naming.directory.DirContext#getAttributes(java.lang.String)
	 */
	public Attributes getAttributes(String name) throws NamingException {
		// Attribute reads work only when RETURN_ADD_ATTRIBUTES is on; an empty name or this
		// context's own name uses the cached fetch of the added entry.
		if (name != null && bReturnAttributes) {
			if (name.length() == 0 || name.equals(myName)) {
				// get the attributes when you need them
				// NOTE not threadsafe!
				if (returnAttributes == null) {
					// The first read of this context's own attributes is cached, so later changes
					// on the server are not seen by subsequent calls.
					returnAttributes = fetchEntry(myName);
				}
				return returnAttributes;
			} else {
				return fetchEntry(name);
			}
		} else {
			throw new DAMLOperationNotSupportedException(
					METHOD_UNSUPPORTED,
					new Object[] { "getAttributes(String)" });
		}
	}

	public Attributes getAttributes(String name, String[] attrIds)
			throws NamingException {

		return getAttributes(new CompositeName(name), attrIds);
	}

	public Hashtable getEnvironment() throws NamingException {
		return (environment == null ? new Hashtable(5) : environment);
	}

	public String getNameInNamespace() throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "getNameInNamespace()" });
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "getNameParser" });
	}

	public NameParser getNameParser(String name) throws NamingException {
		return getNameParser(new CompositeName(name));
	}

	public DirContext getSchema(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "getSchema" });
	}

	public DirContext getSchema(String name) throws NamingException {
		return getSchema(new CompositeName(name));
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "getSchemaClassDefinition" });
	}

	public DirContext getSchemaClassDefinition(String name)
			throws NamingException {
		return getSchemaClassDefinition(new CompositeName(name));
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "listBindings" });
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(new CompositeName(name));
	}

	public Object lookup(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "lookup" });
	}

	public Object lookup(String name) throws NamingException {
		return lookup(new CompositeName(name));
	}

	public Object lookupLink(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "lookupLink" });
	}

	public Object lookupLink(String name) throws NamingException {
		return lookupLink(new CompositeName(name));
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "list" });
	}

	public NamingEnumeration list(String name) throws NamingException {
		return list(new CompositeName(name));
	}

	public void modifyAttributes(Name name, int modop, Attributes attrs)
			throws NamingException {
		modifyAttributes(name.toString(), modop, attrs);
	}

	public void modifyAttributes(Name name, ModificationItem[] mods)
			throws NamingException {
		modifyAttributes(name.toString(), mods);
	}

	public void modifyAttributes(String name, int modop, Attributes attrs)
			throws NamingException {
		try {
			// Always post the current bind first with ModifyRequests
			ModifyRequest modify_request = null;
			String op;
			NamingEnumeration neAttr = null;
			if (modop == DirContext.ADD_ATTRIBUTE) {
				op = "add";
			} else if (modop == DirContext.REPLACE_ATTRIBUTE) {
				op = "replace";
			} else if (modop == DirContext.REMOVE_ATTRIBUTE) {
				op = "delete";
			} else {
				throw new DAMLNamingException(EXCPT_INVALID_MODIFICATION,
						new Object[] { Integer.toString(modop) });
			}

			modify_request = new ModifyRequest(name);

			// Convert attributes into DAML Modifications
			neAttr = attrs.getAll();
			while (neAttr.hasMoreElements()) {
				BasicAttribute nextAttribute = (BasicAttribute) neAttr
						.nextElement();
				Attribute daml_attrib = getDamlAttr(nextAttribute);
				Modification damlModification = new Modification(op);
				damlModification.setAttribute(daml_attrib);
				modify_request.addModification(damlModification);
			}

			Message modify_message = new Message();
			modify_message.addOperation(createBindRequest());
			modify_message.addOperation(modify_request);
			executeRequest(modify_message);
			getResponse();
		} catch (NamingException nameEx) {
			// This is a JNDI runtime error...
			throw nameEx;
		} catch (Exception anyex) {
			// This is an Exception somewhere outside a
			// NamingException. Wrap it up to return to the caller
			throw new DAMLNamingException(anyex.toString(), anyex);
		}
	}

	/**
	 * Modifies an entry's attributes.
	 * 
	 * @param name
	 *            the entry's DN
	 * @param modItems
	 *            a list of modifications to make
	 * @throws NamingException
	 *             if an error occurs
	 * @see javax.naming.directory.DirContext#modifyAttributes(java.lang.String,
	 *      javax.naming.directory.ModificationItem[])
	 */
	public void modifyAttributes(String name, ModificationItem[] modItems)
			throws NamingException {
		try {
			ModifyRequest modify_request = new ModifyRequest(name);

			// Convert ModificationItems into DAML Modifications
			for (int nExOpCounter = 0; nExOpCounter < modItems.length; nExOpCounter++) {
				javax.naming.directory.Attribute nextAttribute = null;
				// Items with a null attribute are skipped silently rather than rejected.
				if ((nextAttribute = (modItems[nExOpCounter].getAttribute())) != null) {
					String op;

					if (modItems[nExOpCounter].getModificationOp() == DirContext.ADD_ATTRIBUTE) {
						op = "add";
					} else if (modItems[nExOpCounter].getModificationOp() == DirContext.REPLACE_ATTRIBUTE) {
						op = "replace";
					} else if (modItems[nExOpCounter].getModificationOp() == DirContext.REMOVE_ATTRIBUTE) {
						op = "delete";
					} else {
						throw new DAMLNamingException(EXCPT_INVALID_MODIFICATION,
								new Object[] { Integer.toString(modItems[nExOpCounter].getModificationOp()) });
					}

					Attribute daml_attrib = getDamlAttr(nextAttribute);
					Modification damlModification = new Modification(op);
					damlModification.setAttribute(daml_attrib);
					modify_request.addModification(damlModification);
				}
			}

			// Always post the current bind first with ModifyRequests
			Message modify_message = new Message();
			modify_message.addOperation(createBindRequest());
			modify_message.addOperation(modify_request);
			executeRequest(modify_message);
			getResponse();
		} catch (NamingException nameEx) {
			// This is a JNDI runtime error...
			throw nameEx;
		} catch (Exception anyex) {
			// This is an Exception somewhere outside a
			// NamingException. Wrap it up to return to the caller
			throw new DAMLNamingException(anyex.toString(), anyex);
		}
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		// Rebind is unbind, which only releases this context's connection, followed by a bind;
		// nothing is removed on the server.
		unbind(name);
		bind(name, obj);
	}

	public void rebind(Name name, Object obj, Attributes attrs)
			throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "rebind" });
	}

	public void rebind(String name, Object obj, Attributes attrs)
			throws NamingException {
		rebind(new CompositeName(name), obj, attrs);
	}

	public Object removeFromEnvironment(String key) throws NamingException {
		return (environment == null ? null : environment.remove(key));
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw new DAMLOperationNotSupportedException(METHOD_UNSUPPORTED,
				new Object[] { "rename" });
	}

	public void rename(String oldName, String newName) throws NamingException {
		rename(new CompositeName(oldName), new CompositeName(newName));
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes)
			throws NamingException {

		// Use whole subtree
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// build the search request
		return (search(name.toString(), "", searchControls));
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes,
			String[] attributesToReturn) throws NamingException {

		// Use whole subtree
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// build the search request
		return (search(name.toString(), "", searchControls));
	}

	public NamingEnumeration search(Name name, String filter,
			Object[] filterArgs, SearchControls cons) throws NamingException {
		return search(name.toString(), filter, filterArgs, cons);
	}

	public NamingEnumeration search(Name name, String filter,
			SearchControls cons) throws NamingException {
		return search(name.toString(), filter, cons);
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes)
			throws NamingException {

		// Use whole subtree
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// build the search request
		return (search(name, "", searchControls));
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes,
			String[] attributesToReturn) throws NamingException {

		// Use whole subtree
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// build the search request
		return (search(name, "", searchControls));
	}

	public NamingEnumeration search(String name, String filter,
			Object[] filterArgs, SearchControls cons) throws NamingException {
		return search(name, filter, cons);
	}

	/**
	 * Executes an ldapCompare between the entity named <code>dn</code> and the
	 * attribute named in <code>filter</code>.
	 * 
	 * @param dn
	 *            the name of the entity to be searched
	 * @param filter
	 *            the filter to be ldapCompared
	 * @throws NamingException
	 *             if an error occurs
	 */
	public NamingEnumeration ldapCompare(String dn, String filter)
			throws NamingException {
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "ldapCompare",
				"entry name \"" + dn + ", filter \"" + filter + "\"");
		try {
			Filter attrValAssertion = Filter.genFilterFromString(filter);
			// A non-equality filter is only logged, not rejected; the request is still sent with
			// that filter.
			if (!(attrValAssertion instanceof EqualityMatch)) {
				Logger.getInstance().logText(
					Level.DEBUG_MID,
					this,
					"ldapCompare",
					"Warning: filter \"" + filter
						+ "\" is not a valid Assertion for a compare");
			}
	
			CompareRequest compareRequest = new CompareRequest(dn,
					attrValAssertion);
			Message searchMsg = new Message();
			searchMsg.addOperation(createBindRequest());
			searchMsg.addOperation(compareRequest);
	
			// get response code
			executeRequest(searchMsg);
			// The compare flags are reset after the request is written but before the response is
			// parsed, because parseResponseBody is what sets them.
			bCompareResponseReceived = false;
			bCompareResult = false;
			getResponse();
			// If no CompareResponse arrived, or it reported success, warning or another code
			// handled earlier in the parse, the flag stays false and compare is reported as
			// unsupported.
			if (!bCompareResponseReceived) {
				Logger
						.getInstance()
						.logText(
								Level.DEBUG_MAX,
								this,
								"ldapCompare",
								"Response does not contain a CompareResponse tag -- Agent does not support Compare");
				throw new DAMLOperationNotSupportedException(
						EXCPT_COMPARE_UNSUPPORTED, new Object[0]);
			}
	
			DAMLContextSearchResponseStore responseStore = new DAMLContextSearchResponseStore();
			// A true compare yields one entry holding only the DN; a false compare yields an empty
			// enumeration rather than an exception.
			if (bCompareResult) {
				// the compare matched - return the entry itself
				Entry foundEntry = new Entry();
				foundEntry.setDN(dn);
				responseStore.put(foundEntry);
			}
			// now indicate we are done putting entries in the responseStore
			responseStore.setLastDataReceived();
	
			// The enumeration holds the connection only to disconnect it on a store error;
			// getResponse has already closed it through close(), so the pooled connection has been
			// released by the time a compare result is returned.
			return (new SearchResponseEnumeration(responseStore, httpConnection));
		} catch (NamingException e) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "ldapCompare", e, null);			
			throw e;
		} catch (Exception other) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "ldapCompare", other, null);			
			throw new DAMLNamingException(other.toString(), other);
		}
	}

	/**
	 * Executes a ldapSearch rooted at the entity named <code>name</code>, with
	 * options on the search controlled by <code>cons</code>.
	 * 
	 * @param name
	 *            the name of the entity to be searched
	 * @param filter
	 *            the filter selecting entities/attributes of interest
	 * @param cons
	 *            specification of options on the search
	 * @throws NamingException
	 *             if an error occurs
	 */
	public NamingEnumeration search(String name, String filter,
			SearchControls cons) throws NamingException {
		String filterStr = null;
		try {
	
			int scope = cons.getSearchScope();
			String dnlistScope = null;
			// Any scope other than these three is rejected before a request is built.
			switch(scope) {
				case SearchControls.OBJECT_SCOPE:
					dnlistScope = "BaseObject";
					break;
				case SearchControls.ONELEVEL_SCOPE:
					dnlistScope = "SingleLevel";
					break;
				case SearchControls.SUBTREE_SCOPE:
					dnlistScope = "WholeSubtree";
					break;
				default:
					throw new DAMLNamingException(
							EXCPT_INVALID_SEARCH_SCOPE, new Object[] {
									Integer.toString(scope)});
			}
					
			String attrList[] = cons.getReturningAttributes();
			// An object-scope search with a non-null, zero-length returning-attribute list is sent
			// as a compare instead; a null list falls through to an ordinary search.
			if ((scope == SearchControls.OBJECT_SCOPE) && (attrList != null)) {
				// an object-scope search with an empty returning attribute
				// list is done as a compare
				if (attrList.length == 0) {
					return ldapCompare(name, filter);
				}
			}
			long sizeLimit = cons.getCountLimit();
			int timeLimit = cons.getTimeLimit();
	
			String derefAliasesValue = cons.getDerefLinkFlag()
					? "DerefAlways" : "NeverDerefAliases";
	
			SearchRequest searchRequest = new SearchRequest(
					name, dnlistScope, derefAliasesValue);		
			if (!((filter == null) || (filter.length() == 0))) {
				Filter attrValAssertion = Filter.genFilterFromString(filter);
				if (attrValAssertion != null) {
					searchRequest.setFilter(attrValAssertion);
				}
				filterStr = Filter.genStringFromFilter(attrValAssertion);
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "search",
						"filter \"" + filter +"\" -> searchFilter \""+filterStr+"\"");
			}
			
			String limit_message = "";
			// Zero means no limit in SearchControls, so the limit is only sent when non-zero; for
			// example a count limit of 50 is sent as the string "50".
			if (sizeLimit != 0) {
				searchRequest.setSizeLimit(String.valueOf(sizeLimit));
				limit_message += "; size=" + sizeLimit;
			}
			if (timeLimit != 0) {
				searchRequest.setTimeLimit(String.valueOf(timeLimit));
				limit_message += "; time=" + timeLimit;
			}
			// pass search attributes to the agent if the property is set
			if (attrList != null && Boolean
					.valueOf((String) environment
							.get(DAMLContext.PASS_SEARCH_ATTRIBUTES))
					.booleanValue()) {
				Vector returnAttrNames = new Vector(attrList.length);
				for (int i = 0; i < attrList.length; i++) {
					returnAttrNames.addElement(attrList[i]);
				}
				searchRequest.setAttrName(returnAttrNames);
			}
			
			// authenticate to the DAML server
			Message authMsg = new Message();
			authMsg.addOperation(createBindRequest());
			executeRequest(authMsg);
			getResponse();
			
			// do the search request
			Message searchMsg = new Message();
			// The search message carries its own bind again because each message is sent on a
			// fresh request and the bind is repeated with every operation.
			searchMsg.addOperation(createBindRequest());
			searchMsg.addOperation(searchRequest);
	
			Logger.getInstance().logText(Level.DEBUG_MID, this, "search",
				"Executing: scope " + dnlistScope + "; Base \"" + name
						+ "\"; filter \"" + filter + "\"" + limit_message);			
			executeRequest(searchMsg);
			// The search response is read straight from the stream without getResponse, so the
			// connection stays open while the enumeration or pipeline consumes entries; the result
			// codes of this search response are not checked by parseResponseBody.
			InputStream inStream = getResponseInputStream(httpConnection, true);
	
			DAMLContextSearchResponseStore responseStore = new DAMLContextSearchResponseStore();
			String pipeline = (String) environment.get(SEARCH_PIPELINE);
			// An object-scope search is always parsed synchronously; other scopes use the
			// worker-thread pipeline unless SEARCH_PIPELINE is set to something other than "true".
			// An absent property means pipelined.
			boolean bSearchPipeline = (scope != SearchControls.OBJECT_SCOPE)
					&& ((pipeline == null)
							|| Boolean.valueOf(pipeline).booleanValue());
			if (!bSearchPipeline) {
				// parse synchronously, in the current thread, when
				// searchScope == OBJECT or the SEARCH_PIPELINE property is
				// specified and is false
				(new DAMLContextSearchResponseHandler(inStream, responseStore))
						.doParse();
			} else { // use the search pipeline model (parsing in a worker
				// thread) unless disabled by a property.

				DAMLContextSearchResponsePipeLine responsePipeLine = new DAMLContextSearchResponsePipeLine(
						inStream, responseStore);
				// The parser runs on its own thread and fills responseStore while the caller
				// enumerates; hasMore on the store is what coordinates the two.
				new Thread(responsePipeLine)
						.start();
			}
	
			// return an enumeration of the response store
			return (new SearchResponseEnumeration(responseStore, httpConnection));
		} catch (NamingException e) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "search", e, null);			
			throw e;
		} catch (Exception other) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "search", other, null);
			throw new DAMLNamingException(other.toString(), other);
		}
	}

	/**
	 * Gets the response input stream of the connection, wrapping it for the old
	 * DAML ADK format if the HTTP response line cannot be parsed.
	 */
	private InputStream getResponseInputStream(HttpURLConnection httpConn,
		boolean bSearchOnStream) throws IOException {
		InputStream responseInputStream = null;
		if (httpConn instanceof DamlHttpConnection) {
			responseInputStream = ((DamlHttpConnection) httpConn)
					.getInputStream(bSearchOnStream);
		} else {
			responseInputStream = httpConn.getInputStream();
	
			boolean tunneled = (responseInputStream instanceof HttpDamlInputStream);
	
			int respCode = httpConn.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK) {
				if (respCode == -1) {
					// response line cannot be parsed -- assume the old DAML
					// ADK format
	
					Logger
							.getInstance()
							.logText(
									Level.DEBUG_MAX,
									this,
									"getResponseInputStream",
									"Invalid first line of HTTP response - assuming old DAML ADK format");
	
					if (!tunneled) {
						responseInputStream = new HttpDamlInputStream(
								responseInputStream, bSearchOnStream);
					}
				} else {
					Logger.getInstance().logText(Level.DEBUG_MAX, this,
							"getResponseInputStream",
							"HTTP Response Code = " + respCode + ", Message: "
									+ httpConn.getResponseMessage());
				}
			}
		}
	
		return responseInputStream;
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void unbind(String name) throws NamingException {
		// The name is ignored; unbinding only releases the connection held by this context.
		close();
	}

	public void doBindRequest() throws NamingException {
		try {
			Message message = new Message();
			message.addOperation(createBindRequest());
			executeRequest(message);
			getResponse();
		} catch (NamingException ne) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "doBindRequest",
					"NamingException: " + ne.getMessage());
			throw ne;
		}
	}

	/**
	 * Release this DAMLContext connection - a no-op if this DAMLContext does
	 * not have a pooled DAML connection associated
	 */
	public void close() throws NamingException {
		if (httpConnection == null) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "close",
					"httpConnection = null");
		} else if (httpConnection instanceof DamlHttpConnection) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "close",
					"connection=" + httpConnection +
					", Http1.1=" +
					((DamlHttpConnection) httpConnection).isHttp11());
			try {
				((DamlHttpConnection) httpConnection).close();
			} catch (IOException e) {
				throw new DAMLCommunicationException(
						"[DAMLContext.close] Exception", e);
			} finally {
				// The connection reference is cleared even if closing fails, so a later close is a
				// no-op instead of closing twice.
				httpConnection = null;
			}
		} else {
			// A plain HttpURLConnection is left open here; the platform manages its keep-alive.
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "close",
					"connection=" + httpConnection + " (HttpURLConnection - noop)");
		}
	}

	////////////////////////////////////////////////
	// nested Enumeration implementation classes. //
	////////////////////////////////////////////////

	private class SearchResponseEnumeration implements NamingEnumeration {

		private DAMLContextSearchResponseStore entryStore;
		private HttpURLConnection httpConnection;

		SearchResponseEnumeration(
			DAMLContextSearchResponseStore entryStore,
			HttpURLConnection httpConn) {
			this.entryStore = entryStore;
			httpConnection = httpConn;
		}

		/**
		 * Tells whether the response store has more entries, disconnecting
		 * on a store error.
		 * 
		 * @return true if more entries are available
		 */
		public boolean hasMore() throws NamingException {
			boolean bHasMore = false;
			try {
				bHasMore = entryStore.hasMore();
			} catch (DAMLNamingException e) {
				Logger.getInstance().logMessage(Level.ERROR, this, "hasMore",
					"DamlNamingException: " + e.getMessage()
							+ ", disconnecting");
				// disconnect on exception from response store - likely
				// not getting an orderly response
				httpConnection.disconnect();
				throw e;
			}
			return (bHasMore);
		}

		/**
		 * NamingEnumeration's Enumeration methods cannot throw checked exceptions, so errors are
		 * logged and reported as no more elements.
		 */
		public boolean hasMoreElements() {
			boolean bHasMoreElements = false;
			try {
				bHasMoreElements = hasMore();
			} catch (NamingException ne) {
				Logger.getInstance().logMessage(Level.ERROR, this,
						"hasMoreElements", ERR_SRE_NAMINGEXCEPTION,
						"hasMoreElements");
				Logger.getInstance().logException(Level.DEBUG_MIN, this,
						"hasMoreElements", ne, ne.getMessage());
			}
			return (bHasMoreElements);
		}

		public Object next() throws NamingException {
			Entry dnList_entry = null;

			// get the next entry from the entry store
			if ((dnList_entry = (Entry) entryStore.get()) == null) {
				Logger.getInstance().logText(Level.DEBUG_MID, this, "next",
						"entry == null, returning null");
				// A null from the store is returned as null, not as NoSuchElementException, so
				// callers should check hasMore first.
				return null;
			}

			// Create a list of Attributes from the Entry's Attributes
			BasicAttributes entryAtr = new BasicAttributes();

			// add the distinguished name
			String entryName = dnList_entry.getDN();

			Logger.getInstance().logText(Level.DEBUG_MAX, this, "next",
					"entry.getDN() = " + dnList_entry.getDN());
			// Create the search result for the entry
			SearchResult entry = new SearchResult(entryName, null, null);

			// add the objectclass attribute
			String classname = dnList_entry.getObjectClass();
			// Entries without an object class are labeled "USER".
			if (classname.equals("")) {
				classname = "USER";
			}

			entryAtr.put(new BasicAttribute("objectclass", classname));

			// enumerate the attributes
			Collection attrList = dnList_entry.getAttributes();
			for (Iterator i = attrList.iterator(); i.hasNext();) {
				BasicAttribute nextAttribute = (BasicAttribute) ((Attribute) i.next())
						.getAttribute();
				entryAtr.put(nextAttribute);
			}

			entry.setClassName(classname);
			entry.setAttributes(entryAtr);

			return entry;
		}

		public Object nextElement() {
			Object nextObject = null;
			try {
				nextObject = next();
			} catch (NamingException ne) {
				Logger.getInstance().logMessage(Level.ERROR, this,
						"nextElement", ERR_SRE_NAMINGEXCEPTION, "nextElement");
				Logger.getInstance().logException(Level.DEBUG_MIN, this,
						"nextElement", ne, ne.getMessage());
			}
			return (nextObject);
		}

		/**
		 * Closing the enumeration leaves the connection open; only a store error in hasMore
		 * disconnects it.
		 */
		public void close() {
			Logger.getInstance().logText(
					Level.DEBUG_MAX, this, "close",
					"Skipping closing httpConnection");
		}
	}
}
