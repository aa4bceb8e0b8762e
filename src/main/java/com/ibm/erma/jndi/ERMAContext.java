package com.ibm.erma.jndi;

import com.ibm.erma.ERMAWrapper;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Raw Hashtable and Vector are used throughout, so the casts on their contents are unchecked and
 * this annotation keeps them quiet.
 */
@SuppressWarnings("unchecked")
public class ERMAContext
	implements DirContext
{
	/** The environment for this object */
	protected Hashtable environment = null;

	/** Connection handle */
	private long ermaConnection = 0L;

	/** Attribute variables for situation where an add returns attributes */
	private boolean bReturnAttributes = false;
	/**
	 * These attributes are filled only on a context returned by createSubcontext when
	 * PROTOCOL_RETURN_ADDED_ATTRIBUTES is true. getAttributes hands out a clone of them, so
	 * callers cannot change the stored set.
	 */
	private Attributes returnAttributes = null;
	/**
	 * This is the only name getAttributes(String) accepts besides the empty string. It is set only
	 * on a context returned by createSubcontext.
	 */
	private String myName = "";

	/** The adapters JNI interface */
	protected static ERMAWrapper erma = null;

	/** Protocol types */
	private static final String ERMA_PROTOCOL = "PROTOCOL";
	private static final String ERMA_FTP_PROTOCOL = "FTP";
	private static final String ERMA_ESP_PROTOCOL = "ESP";
	private static final String ERMA_PING_REQUEST = "PING";

	/** Login variable */
	private static final String ERMA_LOGINID = "erUid";

	/** Condition codes returned from Erma */
	private static final int ADK_CONDITION_SUCCESS = 0;
	/**
	 * An attribute whose condition code ends in this digit (code % 10 == 1) counts as successful
	 * in checkAttributeConditionCode.
	 */
	private static final int ADK_CONDITION_INACTIVE = 1;
	private static final int ADK_CONDITION_WARNING = 4;
	/**
	 * checkResultStatus treats a PDU condition code at or above this value as failure. WARNING (4)
	 * and lower therefore count as success.
	 */
	private static final int ADK_CONDITION_FAILURE = 5;

	/** Name of file containing log entries from native Erma */
	private static final String ERMA_LOG_FILE = "erma.log";

	/** Error keys */
	private static final String PROTOCOL_PROPERTY_NOT_FOUND = "com.ibm.erma.jndi.ERMAContext.PROTOCOL_PROPERTY_NOT_FOUND";
	private static final String INVALID_PROTOCOL = "com.ibm.erma.jndi.ERMAContext.INVALID_PROTOCOL";
	private static final String CONNECTION_CREATE_FAILED = "com.ibm.erma.jndi.ERMAContext.CONNECTION_CREATE_FAILED";
	private static final String ENTRY_CREATE_FAILED = "com.ibm.erma.jndi.ERMAContext.ENTRY_CREATE_FAILED";
	private static final String SEND_PING_FAILED = "com.ibm.erma.jndi.ERMAContext.SEND_PING_FAILED";
	private static final String AGENT_TRANSACTION_FAILED = "com.ibm.erma.jndi.ERMAContext.AGENT_TRANSACTION_FAILED";
	private static final String ATTRIBUTE_CREATE_FAILED = "com.ibm.erma.jndi.ERMAContext.ATTRIBUTE_CREATE_FAILED";
	private static final String ADD_ATTRIBUTE_FAILED = "com.ibm.erma.jndi.ERMAContext.ADD_ATTRIBUTE_FAILED";
	private static final String ADD_REQUEST_FAILED = "com.ibm.erma.jndi.ERMAContext.ADD_REQUEST_FAILED";
	private static final String DELETE_REQUEST_FAILED = "com.ibm.erma.jndi.ERMAContext.DELETE_REQUEST_FAILED";
	private static final String FAILED_NO_ATTRIBUTES = "com.ibm.erma.jndi.ERMAContext.FAILED_NO_ATTRIBUTES";
	private static final String MODIFY_FAILED = "com.ibm.erma.jndi.ERMAContext.MODIFY_FAILED";
	private static final String SEARCH_FAILED = "com.ibm.erma.jndi.ERMAContext.SEARCH_FAILED";
	private static final String TOO_MANY_NAME_COMPONENTS = "com.ibm.erma.jndi.ERMAContext.TOO_MANY_NAME_COMPONENTS";
	private static final String EMPTY_NAME = "com.ibm.erma.jndi.ERMAContext.EMPTY_NAME";
	private static final String LOGIN_ID_NOT_PASSED = "com.ibm.erma.jndi.ERMAContext.LOGIN_ID_NOT_PASSED";
	private static final String PDU_CREATE_FAILED = "com.ibm.erma.jndi.ERMAContext.PDU_CREATE_FAILED";
	private static final String PDU_ADD_ENTRY_FAILED = "com.ibm.erma.jndi.ERMAContext.PDU_ADD_ENTRY_FAILED";
	private static final String METHOD_UNSUPPORTED = "com.ibm.erma.jndi.ERMAContext.METHOD_UNSUPPORTED";

	/* prefix used with ERMA native wrapper properties goes here */
	String KEY_PREFIX = "ERMAWrapper.";

	/** Environment properties for the ERMA wrapper */
	private static final String ftpProtocolProperties[][] =
	{
	/** property Name, Native ERMA Property, isMandatory */
	{ "ERMAWrapper.HOSTNAME", "NODENAME", "TRUE" },
			{ "ERMAWrapper.USERNAME", "USERNAME", "TRUE" },
			{ "ERMAWrapper.PASSWORD", "PASSWORD", "TRUE" },
			{ "ERMAWrapper.INBOX", "INBOX", "TRUE" },
			{ "ERMAWrapper.OUTBOX", "OUTBOX", "TRUE" },
			{ "ERMAWrapper.ENCRYPTION_TYPE", "ENCRYPTION_TYPE", "TRUE" },
			{ "ERMAWrapper.ENCRYPTION_KEY", "ENCRYPTION_KEY", "TRUE" },
			{ "ERMAWrapper.CATEGORY", "AGENT_CATEGORY", "TRUE" },
			{ "ERMAWrapper.TARGET", "TARGET_RESOURCE", "TRUE" },
			{ "ERMAWrapper.RESPONSE_TIMEOUT", "RESPONSE_TIMEOUT", "FALSE" },
			{ "ERMAWrapper.PACKET_NAME", "PACKET_NAME", "FALSE" },
			{ "ERMAWrapper.RESPONSE_INTERVAL", "RESPONSE_INTERVAL", "FALSE" },
			{ "ERMAWrapper.NUM_RETRIES", "NUM_RETRIES", "FALSE" },
			{ "ERMAWrapper.ACCESS_TYPE", "ACCESS_TYPE", "FALSE" },
			{ "ERMAWrapper.ZERO_PADDED", "ZERO_PADDED", "FALSE" },
			{ "ERMAWrapper.APPLICATION_NAME", "APPLICATION_NAME", "FALSE" },
			{ "ERMAWrapper.ENROLE_VERSION", "ENROLE_VERSION", "FALSE" },
			{ "ERMAWrapper.RECON_USER_NAME", "RECON_USER_NAME", "FALSE" },
			{ "ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES", "SUBVARPREFIX", "FALSE" },
			{ "ERMAWrapper.PROTOCOL_RETURN_ADDED_ATTRIBUTES", "RETURN_ADDED_ATTRIBUTES", "FALSE" },
			{ "ERMAWrapper.CACHE_LIMIT", "CACHE_LIMIT", "FALSE" },
			{ "ERMAWrapper.CACHE_PATH", "CACHE_PATH", "FALSE" },
			{ "ERMAWrapper.PROTOCOL_RETURN_ADDED_ATTRIBUTES", "RETURN_ADDED_ATTRIBUTES", "FALSE" },
			/* The following properties are only for debug purposes */
			{ "ERMAWrapper.DUMP_SCRIPT", "DEBUG_DUMP_SCRIPT", "FALSE" },
			{ "ERMAWrapper.DUMP_PACKET", "DEBUG_DUMP_PACKET", "FALSE" },
			{ "ERMAWrapper.KEEP_REQUEST", "DEBUG_KEEP_REQUEST", "FALSE" },
			{ "ERMAWrapper.KEEP_RESPONSE", "DEBUG_KEEP_RESPONSE", "FALSE" }, 
	};

	/** Environment properties for ESP protocol */
	private static final String espProtocolProperties[][] =
	{
	/** property Name, Native ERMA Property, isMandatory */
	{ "ERMAWrapper.HOSTNAME", "NODENAME", "TRUE" },
			{ "ERMAWrapper.PORT_NUMBER", "PORTNUMBER", "FALSE" },
			{ "ERMAWrapper.USERNAME", "USERNAME", "FALSE" },
			{ "ERMAWrapper.PASSWORD", "PASSWORD", "FALSE" },
			{ "ERMAWrapper.ENCRYPTION_TYPE", "ENCRYPTION_TYPE", "FALSE" },
			{ "ERMAWrapper.ENCRYPTION_KEY", "ENCRYPTION_KEY", "FALSE" }, };

	/**
	 * Creates a new instance of ERMAContext from an environment Used by
	 * initDirContext from SPI
	 * 
	 * @param env
	 *            The environment for this DirContext
	 */
	public ERMAContext(Hashtable env)
	{
		// The caller's table is cloned because the constructor and getGlobalPropertiesForSP add
		// keys to it. The caller's own environment stays unchanged.
		if (env != null)
		{
			/* Clone the environment as we need to add some properties when creating the context */
			environment = (Hashtable) env.clone();
		}
		else
		{
			environment = new Hashtable(40);
		}

		/* for SP we need to add some properties from the global LDAP client */
		/* which are under a prefix = our class name */
		getGlobalPropertiesForSP(environment);

		/* Initialize logging */
		initLogging();

		// Apply default values for retries and timeout if they are not set
		String sNumLoopCount = (String) environment.get("ERMAWrapper.NUM_RETRIES");
		// Only a missing or empty value gets the default. Any other string, numeric or not, is
		// passed through to native code as it is.
		if (sNumLoopCount == null || sNumLoopCount.length() == 0)
		{
			addToEnvironment("ERMAWrapper.NUM_RETRIES", "1");
		}

		String sTimeout = (String) environment.get("ERMAWrapper.RESPONSE_TIMEOUT");
		if (sTimeout == null || sTimeout.length() == 0)
		{
			// The default response timeout is "300". As with NUM_RETRIES, an explicit non-empty
			// value always wins.
			addToEnvironment("ERMAWrapper.RESPONSE_TIMEOUT", "300");
		}

		return;
	}

	/**
	 * Gets the ERMA wrapper
	 * 
	 * @return the ERMA wrapper to handle JNI calls
	 */
	protected ERMAWrapper getERMAWrapper()
	{
		// The wrapper is static and lazily created, so every ERMAContext shares one instance. The
		// check-then-create is not synchronized.
		if (erma == null)
		{
			erma = new ERMAWrapper();
		}
		return erma;
	}

	/**
	 * For SP we strip out properties from the main LDAP client. these are prefixed with the name of
	 * the SP class. when it is registered you can set properties under the name prefix + key e.g.
	 * if you set the property "localeint" in the global client section and register the SP as
	 * "com.ibm.itim.spi.constraint.Predicate" then "localeint" becomes
	 * "com.ibm.itim.spi.constraint.Predicate.localeint" in the environment.
	 * 
	 * we also need to add these to the main Context so that the native code works with them, so we
	 * remove the prefix and add the new name/value to the environment
	 * 
	 */
	private void getGlobalPropertiesForSP(Hashtable props)
	{
		// Uses the runtime class name, so a subclass strips its own prefix and not this class's.
		final String myClassName = this.getClass().getName();

		Logger.getInstance().logText(Level.DEBUG_MAX, this, "getGlobalPropertiesForSP",
				"renaming any global properties in environment to strip prefix \"" + myClassName
						+ "\"");

		Enumeration propkeysEnum = props.keys();
		while (propkeysEnum.hasMoreElements())
		{
			String propKey = (String) propkeysEnum.nextElement();
			// For example, with class name "com.ibm.erma.jndi.ERMAContext", the key
			// "com.ibm.erma.jndi.ERMAContext.ERMAWrapper.HOSTNAME" becomes "ERMAWrapper.HOSTNAME".
			// The +1 skips the dot.
			if (propKey.startsWith(myClassName))
			{
				/* there must be something on the end as well as the classname */
				if (propKey.length() >= (myClassName.length() + 2))
				{
					String propValue = (String) props.get(propKey);
					String stripKey = propKey.substring(myClassName.length() + 1);

					/* secret values are masked in the log */
					boolean bSecret = stripKey.equals("ERMAWrapper.PASSWORD")
							|| stripKey.equals("ERMAWrapper.ENCRYPTION_KEY");

					// Empty and null prefixed values are ignored, so they can never blank out an
					// unprefixed setting.
					if (propValue != null && propValue.length() > 0)
					{
						/* check if the property exists in the environment */
						/* where it does we must not overwrite it */
						String envProp = (String) props.get(stripKey);

						// A value already set directly in the environment takes precedence over
						// the global prefixed one. Only an absent or empty key is filled in.
						if (envProp == null || envProp.length() == 0)
						{
							props.put(stripKey, propValue);

							Logger.getInstance().logText(Level.DEBUG_MAX, this,
									"getGlobalPropertiesForSP",
									"added: " + stripKey + " = \"" + (bSecret ? "******" : propValue) + "\"");
						}
						else
						{
							/* property already set, log that it is being skipped */
							Logger.getInstance().logText(Level.DEBUG_MAX, this,
									"getGlobalPropertiesForSP",
									"skipped \"" + stripKey + "\", key exists in environment, "
											+ "current value \"" + (bSecret ? "******" : envProp) + "\"");
						}
					}
					else
					{
						/* log when we find a stripped property but no value, */
						Logger.getInstance().logText(Level.DEBUG_MAX, this,
								"getGlobalPropertiesForSP",
								"skipped \"" + stripKey + "\", null value");
					}
				}
			}
		}
	}

	/**
	 * Initializes the logging mechanism for Enrole using the given environment.
	 */
	private void initLogging()
	{
		// getInstance(environment) configures the shared logger from this context's properties.
		// That is why this runs before any other logging that depends on that configuration.
		Logger.getInstance(environment).logText(Level.DEBUG_MID, this, "initLogging",
				"initialized");
	}

	/**
	 * Add the key, value pair to environment for this context
	 * 
	 * @param key
	 *            The key for the property
	 * @param obj
	 *            The value for the property
	 * 
	 * @return the previous value of the property, or null
	 */
	public Object addToEnvironment(String key, Object obj)
	{
		// A null key or value is silently ignored and returns null instead of throwing. Hashtable
		// itself would reject nulls.
		if (key != null && obj != null)
		{
			return environment.put(key, obj);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Dumps all the environment properties
	 */
	protected void dumpEnvironment()
	{
		Logger.getInstance().logText(Level.DEBUG_MID, this, "dumpEnvironment", "entry");

		Enumeration iKeys = environment.keys();
		while (iKeys.hasMoreElements())
		{
			String sKeyEntry = (String) iKeys.nextElement();
			// Password and encryption key values are masked in the log, also under a key with the
			// class-name prefix. Every other value is written out in full.
			Logger.getInstance().logText(
					Level.DEBUG_MID,
					this,
					"dumpEnvironment",
					"Key:" + sKeyEntry + "   Value:"
							+ (sKeyEntry.endsWith("ERMAWrapper.PASSWORD") || sKeyEntry.endsWith("ERMAWrapper.ENCRYPTION_KEY") ? "******" : environment.get(sKeyEntry)));
		}
	}

	/**
	 * Returns the components of the passed in name
	 * 
	 * @param name
	 *            The name to examine
	 * @return The components of the passed in name
	 * @throws NamingException
	 */
	protected String getMyComponents(Name name)
		throws NamingException
	{
		String sName;

		// An empty name is rejected, so every operation that takes a Name needs exactly one
		// component.
		if (name.isEmpty())
		{
			throw new ERMAInvalidNameException(EMPTY_NAME, new Object[0]);
		}

		if (name instanceof CompositeName)
		{
			// A CompositeName must have a single component. A compound Name of any other kind is
			// flattened with toString() and passed on as one DN string.
			if (name.size() > 1)
			{
				throw new ERMAInvalidNameException(
						TOO_MANY_NAME_COMPONENTS, new Object[] { name.toString() });
			}
			sName = name.get(0);
		}
		else
		{
			sName = name.toString();
		}

		return sName;
	}

	/**
	 * Creates the context/Connection for the Manager Protocol (for SPML)
	 */
	private long createContext_ESP()
		throws ErmaCommunicationException
	{
		return createContext(ERMA_ESP_PROTOCOL, espProtocolProperties);
	}

	/**
	 * Creates the context/Connection for FTP protocol
	 */
	private long createContext_FTP()
		throws ErmaCommunicationException
	{
		// Only the FTP path sets bReturnAttributes. With ESP the field keeps whatever value an
		// earlier FTP connection on this instance left in it.
		long hContext = createContext(ERMA_FTP_PROTOCOL, ftpProtocolProperties);

		// Find out whether user wants the agent to return new attribute values (in response to
		// successful add).
		String sReturnAttr = (String) environment.get("ERMAWrapper.PROTOCOL_RETURN_ADDED_ATTRIBUTES");
		// Boolean.valueOf(null) is false, so an absent property means added attributes are not
		// returned.
		bReturnAttributes = Boolean.valueOf(sReturnAttr).booleanValue();

		return hContext;
	}

	/**
	 * Creates an ADK Context for connector. Called by createContext_FTP and createContext_ESP.
	 * 
	 * @param sProtocol
	 *            the protocol required: either FTP or ESP.
	 * @param protocolProperties
	 *            an array of arrays,[propname][propvalue]
	 * @exception ErmaCommunicationException
	 *                thrown if Exception occurs
	 */
	private long createContext(String sProtocol, String[][] protocolProperties)
		throws ErmaCommunicationException
	{
		// A zero handle means native context creation failed. In that case no properties are set
		// and nothing needs destroying.
		long hContext = ERMAWrapper.contextCreate();
		if (hContext != 0)
		{
			// Copy the properties object
			Hashtable hProperties = (Hashtable) environment.clone();

			// Set the protocol property to input
			ERMAWrapper.contextAddPropertyValue(hContext, ERMA_PROTOCOL, sProtocol);

			// Each table row is {environment key, native property name, mandatory flag}. Only rows
			// with a value present are sent, under the native name.
			for (int i = 0; i < protocolProperties.length; i++)
			{
				// Get the value of the property from the hashtable
				String sValue = (String) hProperties.get(protocolProperties[i][0]);
				if (sValue != null)
				{
					// Set the property to native context
					ERMAWrapper.contextAddPropertyValue(hContext, protocolProperties[i][1], sValue);
					// Now remove the property from cloned property
					hProperties.remove(protocolProperties[i][0]);
				}
			}

			// Every remaining environment entry is also forwarded to native code, minus the
			// "ERMAWrapper." prefix. For example, "ERMAWrapper.DEBUG" is sent as "DEBUG".
			for (Enumeration e = hProperties.keys(); e.hasMoreElements();)
			{
				String sKey = (String) e.nextElement();
				String sValue = (String) hProperties.get(sKey);
				if (sValue != null)
				{
					
					// If we added the prefix to key names, remove it now so native code sees only
					// "un-prefixed" names
					if (sKey.startsWith(KEY_PREFIX))
					{
						sKey = sKey.substring(KEY_PREFIX.length());
					}
					
					ERMAWrapper.contextAddPropertyValue(hContext, sKey, sValue);
				}
			}
		}
		else
		{
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "createContext",
					"contextCreate failed for " + sProtocol);
			throw new ErmaCommunicationException(CONNECTION_CREATE_FAILED,
					new Object[] { ermaError() });
		}

		return hContext;
	}

	/**
	 * Checks that every mandatory property of the given protocol has a non-empty value.
	 * 
	 * @param protocol
	 *            The protocol whose properties are checked
	 */

	private void checkForEmptyPropertyValues(String protocol)
		throws NamingException

	{
		// The mandatory column holds "TRUE"/"FALSE" strings. Boolean.valueOf never returns null,
		// so the null test below never fires.
		Boolean bIsMandatory;
		// Any protocol other than ESP is checked against the FTP table.
		String[][] protocolProperties =
				protocol.equalsIgnoreCase(ERMA_ESP_PROTOCOL) ? espProtocolProperties
						: ftpProtocolProperties;
		String s = "";
		for (int i = 0; i < protocolProperties.length; i++)
		{
			bIsMandatory = Boolean.valueOf(protocolProperties[i][2]);

			if (bIsMandatory != null && bIsMandatory.booleanValue())
			{
				String sPropName = protocolProperties[i][0];
				String sPropValue = (String) environment.get(sPropName);

				if (sPropValue == null || sPropValue.length() == 0)
				{
					// The names of all missing mandatory properties are collected, space
					// separated, so one exception reports every gap at once. For example,
					// "ERMAWrapper.INBOX ERMAWrapper.OUTBOX ".
					s = s + sPropName + ' ';
				}
			}
		}

		if (s.length() != 0)
		{ /* if any mandatory property is missing */
			Logger.getInstance()
					.logText(
							Level.DEBUG_MIN,
							this,
							"checkForEmptyPropertyValues",
							"One or more mandatory " + protocol + " protocol properties is missing: "+ s);
			throw new ErmaCommunicationException(PROTOCOL_PROPERTY_NOT_FOUND, new Object[] { s });
		}
	}

	/**
	 * Creates the ERMA Connection
	 * 
	 * @return The long value that represents Connection created
	 * @throws NamingException
	 */
	private long createErmaConnection()
		throws NamingException
	{
		long hContextFTP = 0;
		long hContextESP = 0;
		long hConnection = 0;

		/**
		 * Initialize logging. Native logging will only be initialized if enabled via native Erma
		 * config file or the using one of these "special" debug properties: DEBUG,
		 * ERMA_DEBUG_THIS_ONLY, ERMA_DEBUG_DISABLED,
		 */
		String nativeLoggingClassName = getClass().getName();
		// The logger category is derived from the package. For example,
		// "com.ibm.erma.jndi.ERMAContext" gives "com.ibm.erma.jndi.native".
		int iLastDot = nativeLoggingClassName.lastIndexOf(".");
		if (iLastDot >= 0)
		{
			nativeLoggingClassName = nativeLoggingClassName.substring(0, iLastDot);
		}
		nativeLoggingClassName = nativeLoggingClassName + ".native";
		// Native debug is on if any of these holds: the ".native" category is enabled at
		// DEBUG_MID; ERMA_LOG_ENABLED is "true"; or this class is enabled at DEBUG_MID and
		// ERMA_LOG_DISABLED is not "true".
		boolean enableNativeDebugging = (Logger.getInstance().isEnabled(nativeLoggingClassName,
				Level.DEBUG_MID) || Boolean.valueOf(
				(String) (environment.get("ERMAWrapper.ERMA_LOG_ENABLED"))).booleanValue())
				|| (!Boolean.valueOf(
						(String) (environment.get("ERMAWrapper.ERMA_LOG_DISABLED"))).booleanValue() && Logger
						.getInstance().isEnabled(this, Level.DEBUG_MID));
		
		if (enableNativeDebugging)
		{
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "createErmaConnection",
					"Native ERMA debug = true, ERMA native log file = " + ERMA_LOG_FILE);
		}
		else
		{
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "createErmaConnection",
					"Native ERMA debug = false");
		}
		// The debug setting goes through a static call, so it applies process-wide and not just to
		// this connection.
		ERMAWrapper.setDebug(enableNativeDebugging, ERMA_LOG_FILE);

		// Each operation opens a fresh connection. A handle still left over from an earlier call
		// is destroyed first so it is not overwritten and lost.
		if (ermaConnection != 0)
		{
			/*
			 * Destroy the older connection if for some reason not released.
			 */
			close();
		}

		try
		{
			String sProtocol = (String) environment.get(KEY_PREFIX + ERMA_PROTOCOL);

			if(enableNativeDebugging)
			{
				Logger.getInstance().logText(Level.DEBUG_MID, this, "createErmaConnection",
						"Getting " + sProtocol + " protocol context...");
				dumpEnvironment();
			}

			// The protocol comes from "ERMAWrapper.PROTOCOL" and is compared case-insensitively
			// against FTP and ESP.
			if (sProtocol == null)
			{
				/*
				 * No protocol found
				 */
				throw new ErmaCommunicationException(
						PROTOCOL_PROPERTY_NOT_FOUND, new Object[] { KEY_PREFIX + ERMA_PROTOCOL });
			}
			else if (sProtocol.equalsIgnoreCase(ERMA_FTP_PROTOCOL))
			{
				/*
				 * Check whether any property value is empty. This check is added as user can set
				 * prop value to empty. For instance username= "" etc.
				 */
				checkForEmptyPropertyValues(ERMA_FTP_PROTOCOL);
				hContextFTP = createContext_FTP();
			}
			else if (sProtocol.equalsIgnoreCase(ERMA_ESP_PROTOCOL))
			{
				/*
				 * Check whether any property value is empty. This check is added as user can set
				 * prop value to empty for ESP also.
				 */
				checkForEmptyPropertyValues(ERMA_ESP_PROTOCOL);
				hContextESP = createContext_ESP();
			}
			else
			{
				throw new ErmaCommunicationException(
						INVALID_PROTOCOL, new Object[] { sProtocol });
			}

			Logger.getInstance().logText(Level.DEBUG_MID, this, "createErmaConnection",
					"creating connection");

			// At most one of the two context handles is non-zero here. Reaching this line means
			// one of the branches above produced a context.
			hConnection = ERMAWrapper.connectionCreate(hContextFTP != 0 ? hContextFTP
					: hContextESP);
			// When connection creation fails, the context is still destroyed by the finally block
			// below.
			if (hConnection == 0)
			{
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "createErmaConnection",
						"connectionCreate failed: " + ermaError());
				throw new ErmaCommunicationException(CONNECTION_CREATE_FAILED,
						new Object[] { ermaError() });
			}
			
			Logger.getInstance().logText(Level.DEBUG_MID, this, "createErmaConnection",
					"connection handle = " + hConnection);
			
			/*
			 * Set up ERMA PDU Cache if requested. CACHE_LIMIT specifies max number of files to be
			 * kept in the cache. CACHE_PATH specifies directory for cached files. If CACHE_LIMIT is
			 * not set (or <=0), the cache is disabled.
			 */
			try
			{
				String sLimit = (String) environment.get("ERMAWrapper.CACHE_LIMIT");
				// A CACHE_LIMIT that is absent, zero, negative or not a number leaves the PDU
				// cache disabled. A NumberFormatException is swallowed by the catch below.
				int iLimit = (sLimit != null) ? Integer.valueOf(sLimit).intValue() : 0;
				String sPath = (String) environment.get("ERMAWrapper.CACHE_PATH");
				if (iLimit > 0)
				{
					if (sPath == null)
						sPath = ".";
					erma.ErmPduCachePath(sPath);
					erma.ErmPduCacheLimit(iLimit);
					Logger.getInstance().logText(Level.DEBUG_MID, this, "createErmaConnection",
							"PDU disk cache enabled, limit=" + iLimit + ", path=\"" + sPath + "\"");
				}
			}
			catch (NumberFormatException nfe)
			{
				/* DO Nothing */
			}
		}
		finally
		{
			// The configuration contexts are destroyed whether or not the connection was created.
			// Once the connection exists it no longer needs them.
			if (hContextFTP != 0)
			{
				ERMAWrapper.contextDestroy(hContextFTP);
			}

			if (hContextESP != 0)
			{
				ERMAWrapper.contextDestroy(hContextESP);
			}
		}

		return hConnection;
	}

	/**
	 * Returns String message for the ERMA error occurred
	 * 
	 * @return String message for the ERMA error occurred
	 */
	private String ermaError()
	{
		int iStatus = ERMAWrapper.lastStatusCode();
		String sError = null;
		// Two status codes get extra detail from dedicated wrapper calls. Every other code uses
		// the generic status string.
		if (iStatus == 7)
		{
			// missing protocol property or value
			sError = "Missing Protocol property or value: " + iStatus + ", '"
					+ ERMAWrapper.missingProperty() + '\'';
		}
		else if (iStatus == 20)
		{
			// protocol specific error
			sError = "Protocol specific error: " + iStatus + ", '"
					+ ERMAWrapper.protocolSpecificError() + '\'';
		}
		else
		{
			sError = "Erma ERROR " + iStatus + ", '" + ERMAWrapper.statusCodeStr(iStatus) + '\'';
		}
		return sError;
	}

	/**
	 * This method is used to ping the Adapter and make sure that it is up. This method checks the
	 * condition code of the result and the error condition is thrown if the adapter status is not
	 * success.
	 * 
	 * @throws NamingException
	 *             for any failure.
	 */
	public void ping()
		throws NamingException
	{
		// Both handles start at zero so the finally block releases only what was actually created.
		long hResult = 0;
		long hEntry = 0;

		try
		{
			// Create connection object -- this method creates and configures
			// the connection.
			ermaConnection = createErmaConnection();

			// Create entry object
			hEntry = ERMAWrapper.entryCreate("USER", ERMA_PING_REQUEST);
			if (hEntry == 0)
			{
				throw new ERMANamingException(ENTRY_CREATE_FAILED,
						new Object[] { ERMA_PING_REQUEST });
			}

			// Add PING Name-Value attribute, this is agent defined.
			ERMAWrapper.entryAddAttributeValue(hEntry, ERMA_PING_REQUEST, ERMA_PING_REQUEST);

			// Ping is sent as a modify of a "USER" entry named PING, carrying one PING=PING
			// attribute.
			hResult = ERMAWrapper.modify(ermaConnection, hEntry);
			if (hResult == 0)
			{
				throw new ErmaCommunicationException(SEND_PING_FAILED, new Object[] { ermaError() });
			}

			// The transport result can be non-zero while the agent still reports a failure
			// condition in the response PDU. That case is raised separately here.
			String sErrorMessage = checkResultStatus(hResult);
			if (sErrorMessage != null)
			{
				throw new ERMANamingException(AGENT_TRANSACTION_FAILED,
						new Object[] { sErrorMessage });
			}
		}
		finally
		{
			if (hResult != 0)
			{
				ERMAWrapper.resultDestroy(hResult);
			}

			if (hEntry != 0)
			{
				ERMAWrapper.entryDestroy(hEntry);
			}

			// The connection is closed on every path, so a context never keeps a live connection
			// between calls.
			if (ermaConnection != 0)
			{
				close();
			}
		}
	}

	
	/*
	 * Binding is not supported by this context.
	 */
	public void bind(Name name, Object objectAttrs)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "bind(Name,Object)" });
	}

	public void bind(String name, Object objectAttrs)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "bind(String,Object)" });
	}

	public void bind(Name name, Object objectAttrs, Attributes attributes)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "bind(Name,Object,Attributes)" });
	}

	public void bind(String name, Object objectAttrs, Attributes attributes)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "bind(String,Object,Attributes)" });
	}

	/**
	 * @see javax.naming.directory.DirContext#close()
	 */
	public void close()
	{
		if (ermaConnection != 0)
		{
			ERMAWrapper.connectionDestroy(ermaConnection);
			ermaConnection = 0;
		}
	}

	public Name composeName(Name name, Name prefix)
		throws NamingException
	{
		// The prefix is cloned so composing never changes the caller's prefix Name.
		Name result = (Name) (prefix.clone());
		result.addAll(name);
		return result;
	}

	public String composeName(String name, String prefix)
		throws NamingException
	{
		Name inputName = new CompositeName(name);
		Name prefixName = new CompositeName(prefix);
		return composeName(inputName, prefixName).toString();
	}

	public Context createSubcontext(Name name)
		throws NamingException
	{
		return createSubcontext(getMyComponents(name), null);
	}

	public Context createSubcontext(String name)
		throws NamingException
	{
		return createSubcontext(new CompositeName(name));
	}

	public DirContext createSubcontext(Name name, Attributes attributes)
		throws NamingException
	{
		return createSubcontext(getMyComponents(name), attributes);
	}

	/**
	 * Creates a new Entry
	 * 
	 * @param sLoginId
	 *            The LoginId of the user
	 * @param iModOp
	 *            The modification operation for attributes values
	 * @param attributes
	 *            The attributes of the new entry
	 * @return The long value that represents the entry created
	 * @throws NamingException
	 *             for any failure
	 */
	private long createEntry(String sLoginId, int iModOp, Attributes attributes)
		throws NamingException
	{
		// Every entry is typed "USER". Search passes "RECON" as the login id instead of a
		// DN-derived value.
		long hEntry = ERMAWrapper.entryCreate("USER", sLoginId);
		if (hEntry == 0)
		{
			throw new ERMANamingException(ENTRY_CREATE_FAILED, new Object[] { sLoginId });
		}

		// Null attributes produce an entry with no attributes. processModifyRequest later rejects
		// an entry like that.
		if (attributes != null)
		{
			try
			{
				addAttributesToEntry(hEntry, attributes, iModOp);
			}
			catch (NamingException e)
			{
				/*
				 * If adding attributes failed, release the entry before rethrowing.
				 */
				ERMAWrapper.entryDestroy(hEntry);
				// The entry handle is released before rethrowing, because the caller never
				// receives it.
				throw e;
			}
		}
		return hEntry;
	}

	/**
	 * Creates a new Entry
	 * 
	 * @param sDn
	 *            The DN of the user, assumed to contain "erUid=userid"
	 * @param iModOp
	 *            The modification operation for attributes values
	 * @param attributes
	 *            The attributes of the new entry
	 * @return The long value that represents the entry created
	 * @throws NamingException
	 *             for any failure
	 */
	private long createEntryFromDN(String sDn, int iModOp, Attributes attributes)
		throws NamingException
	{
		// For anything other than REMOVE, the non-login RDN pairs of the DN are put into the
		// caller's attributes object, which is changed in place. They are then sent with iModOp.
		// For example, "erUid=jdoe, ou=sales" adds ou=sales. For REMOVE, the DN pairs are dropped
		// so they are not sent as removals.
		return createEntry(extractLoginIdFromDN(sDn, (iModOp != DirContext.REMOVE_ATTRIBUTE ? attributes
				: null)), iModOp, attributes);
	}

	/**
	 * Creates a new Entry, using a target name and attribute modification items that would result
	 * from a call to modifyAttributes.
	 * 
	 * @param sDn
	 *            The Directory object name (LDAP dn) of the user
	 * @param modifications
	 *            An array of ModificationItem objects, containing attribute names, modification
	 *            operations, and associated values.
	 * @return The long value that represents the entry created
	 * @throws NamingException
	 *             for any failure
	 */
	private long createEntryFromDN(String sDn, ModificationItem[] modifications)
		throws NamingException
	{
		long hEntry = 0;

		Logger.getInstance().logText(Level.DEBUG_MID, this, "createEntryFromDN",
				"dn \"" + sDn + "\" ModItem[] size=" + modifications.length);

		try
		{
			// The empty BasicAttributes receives the DN's non-login pairs, which are sent as
			// REPLACE. The caller's modification items are added after them with their own
			// operations.
			hEntry = createEntryFromDN(sDn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes());
			// Each item keeps its own modification op. A null attribute in an item is skipped by
			// addAttributeToEntry.
			for (int i = 0; i < modifications.length; i++)
			{
				addAttributeToEntry(hEntry, modifications[i].getAttribute(), modifications[i]
						.getModificationOp());
			}
		}
		catch (NamingException e)
		{
			// The entry handle is released here only on failure. On success ownership passes to
			// the caller, which must destroy it.
			if (hEntry != 0)
				ERMAWrapper.entryDestroy(hEntry);
			throw e;
		}

		return hEntry;
	}

	/**
	 * Adds the given attribute objects to the entry object
	 * 
	 * @param hEntry
	 *            The long value that represents entry
	 * @param attributes
	 *            The attribute objects that are to be added
	 * @throws NamingException
	 *             for any failure
	 */
	private void addAttributesToEntry(long hEntry, Attributes attributes, int iModOp)
		throws NamingException
	{
		if (attributes != null)
		{
			javax.naming.NamingEnumeration nlAttrs = attributes.getAll();
			while (nlAttrs.hasMoreElements())
			{
				Attribute attribute = (Attribute) nlAttrs.nextElement();
				addAttributeToEntry(hEntry, attribute, iModOp);
			}
		}
	}

	/**
	 * Converts JNDI directory context operation to Erma operation...
	 * 
	 * @param iModOp
	 *            JNDI operation
	 * @return equivalent Erma operation, 0 for none
	 */
	protected int dirContextModTypeToERMAOperation(int iModOp)
	{
		int iOp;

		// JNDI mod ops map to native ops 1, 2 and 3. Any other value maps to 0, and callers then
		// leave the native operation unset.
		switch (iModOp)
		{
		case DirContext.ADD_ATTRIBUTE:
			iOp = 1;
			break;
		case DirContext.REPLACE_ATTRIBUTE:
			iOp = 2;
			break;
		case DirContext.REMOVE_ATTRIBUTE:
			iOp = 3;
			break;
		default:
			iOp = 0;
			break;
		}

		return iOp;
	}

	/**
	 * Converts Erma operation to JNDI directory context operation...
	 * 
	 * @param iOp
	 *            Erma operation
	 * @return equivalent JNDI directory context operation
	 */
	protected int ermaOperationToDirContextModType(int iOp)
	{
		int iModOp;

		switch (iOp)
		{
		case 1:
			iModOp = DirContext.ADD_ATTRIBUTE;
			break;
		case 2:
			iModOp = DirContext.REPLACE_ATTRIBUTE;
			break;
		case 3:
			iModOp = DirContext.REMOVE_ATTRIBUTE;
			break;
		// An unknown native operation is reported as REPLACE, so failed-attribute items always
		// carry a valid JNDI op.
		default:
			iModOp = DirContext.REPLACE_ATTRIBUTE;
			break;
		}

		return iModOp;
	}

	/**
	 * Adds the given Attribute object to the entry object
	 * 
	 * @param hEntry
	 *            The long value that represents entry
	 * @param attribute
	 *            The attribute objects that are to be added
	 * @throws NamingException
	 *             for any failure
	 */
	protected void addAttributeToEntry(long hEntry, Attribute attribute, int iModOp)
		throws NamingException
	{
		if (attribute == null)
		{
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "addAttributeToEntry",
					"Attribute is null");
			return; /* don't bother if no attribute */
		}

		// The operation is computed once and applies to every value of this attribute.
		int iErmOp = dirContextModTypeToERMAOperation(iModOp);

		// Code to debug attribute setting for Modify/Add.
		{
			String sDebugStr = null;
			if (attribute.size() == 0)
			{
				sDebugStr = "<none>";
			}
			else
			{
				// Only the first value is logged. A non-String first value is logged by class
				// name, so its content never reaches the log.
				Object attrValue = attribute.get(0);
				if (attrValue instanceof java.lang.String)
					sDebugStr = (String) attrValue;
				else
					sDebugStr = "<objectclass = " + attrValue.getClass().getName() + ">";
			}

			Logger.getInstance().logText(Level.DEBUG_MID, this, "addAttributeToEntry",
					"Attr name=" + attribute.getID() + ", ermOp=" + iErmOp + ", Value[0]="
							+ sDebugStr);
		}

		// go ahead and add the non-null attribute
		long hAttribute = 0;
		try
		{
			// Create an Erma Attribute
			hAttribute = ERMAWrapper.attributeCreate(attribute.getID(), null);
			// A zero handle means native attribute creation failed. Nothing was allocated, so
			// finally has nothing to destroy.
			if (hAttribute == 0)
			{
				throw new ERMANamingException(ATTRIBUTE_CREATE_FAILED, new Object[0]);
			}

			// Set Operation on the attribute
			if (iErmOp != 0)
			{
				ERMAWrapper.attributeSetOperation(hAttribute, iErmOp);
			}

			// Add values to the attribute
			for (int i = 0; i < attribute.size(); i++)
			{
				Object sValObj = attribute.get(i);

				if (sValObj instanceof java.lang.String)
				{
					String sValue = (String) sValObj;

					// A String-typed value can never be null after the instanceof test, so this
					// replacement cannot trigger.
					if (sValue == null)
					{
						sValue = ""; // if null, replace with ""
					}

					// A failing value aborts the whole attribute. The finally block destroys the
					// partly filled handle.
					if (!ERMAWrapper.attributeAddValue(hAttribute, sValue))
					{
						throw new ERMANamingException(ADD_ATTRIBUTE_FAILED, new Object[] {
								attribute.getID(), sValue });
					}
				}
				else
				{
					// sValObj not a String
					Logger.getInstance().logText(
							Level.DEBUG_MIN,
							this,
							"addAttributeToEntry",
							"Attr name=" + attribute.getID() + ", value[" + i
									+ "] object type != String");
				}
			}

			// Add the attribute to entry
			if (ERMAWrapper.entryAddAttribute(hEntry, hAttribute))
			{
				// Only if entryAddAttribute success, the attribute object
				// is set to 0.
				hAttribute = 0;
			}
		}
		finally
		{
			// Destroy the attribute if it was not added to the entry
			if (hAttribute != 0)
			{
				ERMAWrapper.attributeDestroy(hAttribute);
			}
		}
	}

	/**
	 * Add a name-value attribute with the specified operation to an entry in the pdu.
	 * 
	 * @param hEntry
	 *            is a handle to the pdu in which we add an entry
	 * @param iOp
	 *            is the ERMA operation to perform on the attribute
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the attribute value
	 * 
	 * @return true if successful
	 */
	protected boolean addErmaAttribute(long hEntry, int iOp, String name, String value)
	{
		boolean bSuccess = true;
		long hAttribute = 0;

		// Unlike addAttributeToEntry, failures here are reported only through the return value and
		// never thrown.
		if ((hAttribute = ERMAWrapper.attributeCreate(name, value)) == 0)
		{
			/*
			 * log the failure and continue.
			 */
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "addErmaAttribute",
					"Erma attributeCreate failed for attribute name=" + name);
			bSuccess = false;
		}
		else
		{
			if (iOp != 0)
			{
				ERMAWrapper.attributeSetOperation(hAttribute, iOp);
			}

			// Add the attribute to entry
			if (!ERMAWrapper.entryAddAttribute(hEntry, hAttribute))
			{
				ERMAWrapper.attributeDestroy(hAttribute);
				hAttribute = 0;
				bSuccess = false;
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "addErmaAttribute",
						"failed to add attribute to entry, attr name=" + name);
			}

			return bSuccess;
		}
		return bSuccess;
	}

	/**
	 * Examines a PDU resulting from a command execution and returns an array of ModificationItems
	 * that represent the attributes in the returned entry that have failed. If all attributes
	 * succeeded, returns null, to indicate no unexecuted side effects to report.
	 * 
	 * @param hPdu
	 *            The PDU that contains the command result.
	 * @param returnAttributes
	 *            If not null, receives the successful attributes of the entry.
	 * @returns Array of ModificationItems, or null.
	 */
	private ModificationItem[] checkAttributeConditionCode(long hPdu, Attributes returnAttributes)
	{
		ModificationItem[] modsFail = null;
		long hEntry = 0;
		long hAttr = 0;
		int iNumAttrs = 0;
		int iNumFailures = 0;
		if (hPdu != 0)
		{
			// Only the first entry of the response PDU is examined. Any further entries are
			// ignored.
			hEntry = ERMAWrapper.pduGetEntry(hPdu, 0);
			if (hEntry != 0)
			{
				// Check the condition code for all attributes.
				// If we find a failure condition anywhere, add the attribute
				// to the ModificationItem[] list.
				if ((iNumAttrs = ERMAWrapper.entryNumAttributes(hEntry)) > 0)
				{
					// The first pass only counts failures so the result array can be sized
					// exactly. Condition code 0, or a code ending in 1 (for example 1, 11 or 21),
					// counts as success. Any other code counts as failure.
					for (int li = 0; li < iNumAttrs; li++)
					{
						if ((hAttr = ERMAWrapper.entryGetAttribute(hEntry, li)) != 0)
						{
							if ((ERMAWrapper.attributeGetConditionCode(hAttr) != ADK_CONDITION_SUCCESS)
									&& (ERMAWrapper.attributeGetConditionCode(hAttr) % 10 != ADK_CONDITION_INACTIVE))
							{
								iNumFailures++;
							}
						}
						else
						{
							Logger.getInstance().logText(Level.DEBUG_MID, this,
									"CheckAttributeConditionCode",
									"entryGetAttribute[" + li + "] failed");
						}
					}

					// The second pass runs when there are failures or when successful attributes
					// are wanted. With neither, it returns null without a second native walk.
					if ((iNumFailures > 0) || (returnAttributes != null))
					{
						int iOutputIndex = 0;
						if (iNumFailures > 0)
						{
							modsFail = new ModificationItem[iNumFailures];
						}

						for (int li = 0; li < iNumAttrs; li++)
						{
							if ((hAttr = ERMAWrapper.entryGetAttribute(hEntry, li)) != 0)
							{
								// This test must be the exact inverse of the first pass. Otherwise
								// modsFail, sized from that pass, could overflow or hold null
								// slots.
								if ((ERMAWrapper.attributeGetConditionCode(hAttr) == ADK_CONDITION_SUCCESS)
										|| (ERMAWrapper.attributeGetConditionCode(hAttr) % 10 == ADK_CONDITION_INACTIVE))
								{
									// don't need to do anything, add was successful!
									if (returnAttributes != null)
									{
										// Add successful attribute to returnAttributes, so it is
										// returned to caller.
										Attribute attr = new BasicAttribute(ERMAWrapper
												.attributeGetName(hAttr));
										int nNumValues = ERMAWrapper.attributeNumValues(hAttr);
										for (int lj = 0; lj < nNumValues; lj++)
										{
											// Returned values come straight from the agent
											// response, not from what the caller sent.
											attr.add(ERMAWrapper.attributeGetValue(hAttr, lj));
										}
										returnAttributes.put(attr);

										Logger.getInstance()
												.logText(
														Level.DEBUG_MID,
														this,
														"CheckAttributeConditionCode",
														"return attribute \"" + attr.getID() + "\""
																+ ", value \"" + attr.toString()
																+ "\"");
									}
								}
								else
								{
									// create attribute add a ModificationItem to modification[]
									Attribute errorAttr = new BasicAttribute(ERMAWrapper
											.attributeGetName(hAttr));
									String sErrorCodeStr = ERMAWrapper
											.attributeGetConditionCodeString(hAttr);
									if (sErrorCodeStr != null)
									{
										// Each failed attribute carries the condition-code string
										// as its only value, or no value when there is none. The
										// caller receives it through getUnexecutedModifications.
										errorAttr.add(sErrorCodeStr);
									}

									Logger.getInstance().logText(
											Level.DEBUG_MID,
											this,
											"CheckAttributeConditionCode",
											"attribute \"" + errorAttr.getID() + "\""
													+ ", ConditionCode \""
													+ ERMAWrapper.attributeGetConditionCode(hAttr)
													+ "\""
													+ (sErrorCodeStr == null ? ""
															: ", CodeString \"" + sErrorCodeStr
																	+ "\""));

									int iErrorOp = ermaOperationToDirContextModType(ERMAWrapper
											.attributeGetOperation(hAttr));
									modsFail[iOutputIndex++] = new ModificationItem(iErrorOp,
											errorAttr);
								}
							}
						}
					}
				}
			}
		}

		return modsFail;
	}

	/**
	 * extracts the login id from Distinguised Name; other name=value components are added to
	 * returnAttrs when it is given.
	 * 
	 * @param sDN
	 *            Distinguised Name
	 * @throws NamingException
	 *             if unable to find login
	 */
	private String extractLoginIdFromDN(String sDN, Attributes returnAttrs)
		throws NamingException
	{
		StringTokenizer tokens;
		String sLoginID = null;
		String sNVPairToken;

		if (sDN != null)
		{
			// Each RDN is split on unescaped commas and trimmed. For example, "erUid=jdoe, ou=hr"
			// gives {"erUid=jdoe", "ou=hr"}.
			String[] splitLocation = explodeDN(sDN, false); /* split by name->value pairs */
			if (splitLocation != null)
			{
				for (int li = 0; li < splitLocation.length; li++)
				{
					/*
					 * We should not assume that the user id will be the first element in the DN.
					 */

					tokens = new StringTokenizer(splitLocation[li], "=");

					if (!tokens.hasMoreElements())
						continue;

					sNVPairToken = tokens.nextToken();
					if (sNVPairToken == null)
						continue;

					// The type is matched case-insensitively ("eruid" also works), and the RDN may
					// appear anywhere in the DN. If several appear, the last one wins.
					if (ERMA_LOGINID.equalsIgnoreCase(sNVPairToken))
					{
						sLoginID = tokens.hasMoreTokens() ? tokens.nextToken() : null;
					}
					else
					{
						// If 'returnAttrs' supplied and sNVPairToken looks to be a name, then add
						// name=value pair to attribute
						if (returnAttrs != null)
						{
							String sValueToken = tokens.hasMoreTokens() ? tokens.nextToken() : null;
							if (sValueToken != null)
							{
								// The value is stored under the RDN type as an attribute id. An
								// existing attribute with the same id in returnAttrs is replaced.
								returnAttrs.put(sNVPairToken, sValueToken);
							}
						}
					}
				}
			}
		}

		// A DN without an erUid component, or a null DN, is a configuration error. It is reported
		// before any connection is opened.
		if (sLoginID == null)
		{
			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MIN,
							this,
							"ExtractLoginIdFromDN",
							"login id component \"" + ERMA_LOGINID + "\" "
									+ "not found in DN \"" + sDN + "\"");
			throw new ErmaConfigurationException(LOGIN_ID_NOT_PASSED, new Object[] { sDN });
		}

		return sLoginID;
	}

	/**
	 * Creates the subcontext
	 * 
	 * @param name
	 *            The loginId of the entry
	 * @param attrs
	 *            The attributes of the entry
	 * @return The Directory Context object
	 * @throws NamingException
	 *             for any error
	 */
	public DirContext createSubcontext(String name, Attributes attrs)
		throws NamingException
	{
		ERMAContext newContext = null;
		long hEntry = 0;
		long hResult = 0;

		try
		{
			// The entry is built before connecting, so a bad DN fails without touching the
			// network.
			hEntry = createEntryFromDN(name, DirContext.ADD_ATTRIBUTE, attrs);
			// Connection is created.
			ermaConnection = createErmaConnection();

			hResult = ERMAWrapper.add(ermaConnection, hEntry);
			if (hResult == 0)
			{
				throw new ErmaCommunicationException(ADD_REQUEST_FAILED, new Object[0]);
			}

			String sErrorMessage = checkResultStatus(hResult);
			if (sErrorMessage != null)
			{
				throw new ERMANamingException(AGENT_TRANSACTION_FAILED,
						new Object[] { sErrorMessage });
			}

			// check the result for failed attribute
			ModificationItem[] modsFail = null;
			Attributes returnAttrs = null;
			// A non-null returnAttrs makes checkAttributeConditionCode collect successful
			// attributes. Null skips that work.
			if (bReturnAttributes)
				returnAttrs = new BasicAttributes();
			long hPdu = ERMAWrapper.resultGetPdu(hResult);
			if (hPdu != 0)
			{
				modsFail = checkAttributeConditionCode(hPdu, returnAttrs);
			}

			// Agent-level success can still come with per-attribute failures. These are reported
			// as AttributeModificationException.
			if (modsFail != null)
			{
				AttributeModificationException modException = new AttributeModificationException(
						"createSubcontext: Attribute Failure Exception");
				modException.setUnexecutedModifications(modsFail);
				throw modException;
			}

			// we don't add an object to the ermacontext for a create request, but if
			// PROTOCOL_RETURN_ADDED_ATTRIBUTES is set, we need to set the returnAttributes var
			// so that the attributes can be returned.
			if (bReturnAttributes)
			{
				// The new context copies this environment and keeps the returned attributes and
				// name, so a later getAttributes(name) can retrieve them.
				newContext = new ERMAContext(environment);
				newContext.myName = name;
				newContext.returnAttributes = returnAttrs;
			}
			else
			{
				// Without returned attributes the caller gets this same context back, and
				// getAttributes on it yields its own stored set or an empty one.
				newContext = this;
			}
		}
		finally
		{
			if (hResult != 0)
			{
				ERMAWrapper.resultDestroy(hResult);
			}

			if (hEntry != 0)
			{
				ERMAWrapper.entryDestroy(hEntry);
			}

			// The connection is closed on every path. The result handle and entry are released
			// before it.
			close();
		}

		return newContext;
	}

	public void destroySubcontext(Name name)
		throws NamingException
	{
		destroySubcontext(getMyComponents(name));
	}

	public void destroySubcontext(String name)
		throws NamingException
	{
		long hPdu = 0;
		long hResult = 0;

		try
		{
			// delete command PDU
			hPdu = ERMAWrapper.pduCreate(3, 0);
			if (hPdu == 0)
			{
				throw new ERMANamingException(PDU_CREATE_FAILED, new Object[0]);
			}

			// Add entry to the input message
			long hEntry = createEntryFromDN(name, DirContext.ADD_ATTRIBUTE,
					new BasicAttributes());
			// After a successful pduAddEntry the entry is released only through pduDestroy in
			// finally. It is not destroyed separately on that path.
			if (!ERMAWrapper.pduAddEntry(hPdu, hEntry))
			{
				// The PDU did not take the entry, so it is destroyed here to avoid leaking it.
				ERMAWrapper.entryDestroy(hEntry);
				throw new ERMANamingException(PDU_ADD_ENTRY_FAILED, new Object[0]);
			}

			// Connection is created.
			ermaConnection = createErmaConnection();

			// Commit the delete request PDU
			hResult = ERMAWrapper.connectionCommit(ermaConnection, hPdu);
			if (hResult == 0)
			{
				throw new ErmaCommunicationException(DELETE_REQUEST_FAILED, new Object[0]);
			}

			String sErrorMessage = checkResultStatus(hResult);
			if (sErrorMessage != null)
			{
				throw new ERMANamingException(AGENT_TRANSACTION_FAILED,
						new Object[] { sErrorMessage });
			}

			ModificationItem[] modsFail = null;
			long hResponsePDU = ERMAWrapper.resultGetPdu(hResult);
			if (hResponsePDU != 0)
			{
				modsFail = checkAttributeConditionCode(hResponsePDU, null);
			}

			if (modsFail != null)
			{
				AttributeModificationException modException = new AttributeModificationException(
						"destroySubcontext: Attribute Failure Exception");
				modException.setUnexecutedModifications(modsFail);
				throw modException;
			}
		}
		finally
		{
			if (hPdu != 0)
			{
				ERMAWrapper.pduDestroy(hPdu);
			}

			if (hResult != 0)
			{
				ERMAWrapper.resultDestroy(hResult);
			}

			close();
		}
	}

	public Attributes getAttributes(Name name)
		throws NamingException
	{
		return getAttributes(getMyComponents(name));
	}

	public Attributes getAttributes(Name name, String[] attrIds)
		throws NamingException
	{
		if (attrIds != null)
		{
			throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getAttributes(String,String[])" });
		}
		return getAttributes(name);
	}

	public Attributes getAttributes(String name)
		throws NamingException
	{
		// Only an empty name or this context's own myName is accepted. A null name or any other
		// name is rejected as unsupported.
		if (name == null || (name.length() != 0 && !name.equals(myName)))
		{
			throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getAttributes(String)" });
		}

		/*
		 * the attributes are only valid on the context that has just been created by a call to
		 * createSubcontext, or the context that called createsubcontext if no new context was
		 * created. they should not persist beyond the very next call to this method. As the
		 * specified object has no name, they will have been constructed in the same request as the
		 * context they are added to.
		 */

		return returnAttributes != null ? (Attributes) (returnAttributes.clone())
				: new BasicAttributes();
	}

	public Attributes getAttributes(String name, String[] attrIds)
		throws NamingException
	{
		return getAttributes(new CompositeName(name), attrIds);
	}

	/** @see javax.naming.directory.DirContext#getSchema(javax.naming.Name) */
	public DirContext getSchema(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getSchema" });
	}

	/** @see javax.naming.directory.DirContext#getSchema(java.lang.String) */
	public DirContext getSchema(String name)
		throws NamingException
	{
		return getSchema(new CompositeName(name));
	}

	/**
	 * @see javax.naming.directory.DirContext#getSchemaClassDefinition(javax.naming.Name)
	 */
	public DirContext getSchemaClassDefinition(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getSchemaClassDefinition" });
	}

	/**
	 * @see javax.naming.directory.DirContext#getSchemaClassDefinition(java.lang.String)
	 */
	public DirContext getSchemaClassDefinition(String name)
		throws NamingException
	{
		return getSchemaClassDefinition(new CompositeName(name));
	}

	/** 
	 * Returns the environment for this object
	 * 
	 * @return The environment for this object
	 * @throws NamingException
	 *             for any failure
	 */
	public Hashtable getEnvironment()
		throws NamingException
	{
		if (environment == null)
		{
			// A new empty table is returned, not the field, so this case cannot be used to change
			// the context. Otherwise the live environment is returned and changes to it affect
			// this context.
			return new Hashtable(5, 0.75f);
		}
		return environment;
	}

	/** @see javax.naming.directory.DirContext#getNameInNamespace() */
	public String getNameInNamespace()
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getNameInNamespace" });
	}

	/** @see javax.naming.directory.DirContext#getNameParser(javax.naming.Name) */
	public NameParser getNameParser(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "getNameParser" });
	}

	/** @see javax.naming.directory.DirContext#getNameParser(java.lang.String) */
	public NameParser getNameParser(String name)
		throws NamingException
	{
		return getNameParser(new CompositeName(name));
	}

	/** @see javax.naming.directory.DirContext#listBindings(javax.naming.Name) */
	public NamingEnumeration listBindings(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "listBindings" });
	}

	/** @see javax.naming.directory.DirContext#listBindings(java.lang.String) */
	public NamingEnumeration listBindings(String name)
		throws NamingException
	{
		return listBindings(new CompositeName(name));
	}

	/** @see javax.naming.directory.DirContext#lookup(javax.naming.Name) */
	public Object lookup(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "lookup" });
	}

	/** @see javax.naming.directory.DirContext#lookup(java.lang.String) */
	public Object lookup(String name)
		throws NamingException
	{
		return lookup(new CompositeName(name));
	}

	/** @see javax.naming.directory.DirContext#lookupLink(javax.naming.Name) */
	public Object lookupLink(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "lookupLink" });
	}

	/** @see javax.naming.directory.DirContext#lookupLink(java.lang.String) */
	public Object lookupLink(String name)
		throws NamingException
	{
		return lookupLink(new CompositeName(name));
	}

	/** @see javax.naming.directory.DirContext#list(javax.naming.Name) */
	public NamingEnumeration list(Name name)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "list" });
	}

	/** @see javax.naming.directory.DirContext#list(java.lang.String) */
	public NamingEnumeration list(String name)
		throws NamingException
	{
		return list(new CompositeName(name));
	}

	/**
	 * @see javax.naming.directory.DirContext#modifyAttributes(javax.naming.Name, int,
	 *      javax.naming.directory.Attributes)
	 */
	public void modifyAttributes(Name name, int iModOp, Attributes attributes)
		throws NamingException
	{
		modifyAttributes(getMyComponents(name), iModOp, attributes);
	}

	/**
	 * @see javax.naming.directory.DirContext#modifyAttributes(javax.naming.Name,
	 *      javax.naming.directory.ModificationItem[])
	 */
	public void modifyAttributes(Name name, ModificationItem[] modificationItems)
		throws NamingException
	{
		modifyAttributes(getMyComponents(name), modificationItems);
	}

	/**
	 * processes a request entry.
	 * 
	 * @param hEntry
	 *            The handle to the entry to process
	 * @throws NamingException
	 *             If Modify operation fails
	 */
	private void processModifyRequest(long hEntry)
		throws NamingException
	{
		long hResult = 0;

		try
		{
			// An entry with no attributes is rejected before a connection is opened, because the
			// agent would have nothing to apply.
			int iNumAttr = ERMAWrapper.entryNumAttributes(hEntry);

			// fail if no attributes, nothing to commmit.
			if (iNumAttr == 0)
			{
				throw new ERMANamingException(FAILED_NO_ATTRIBUTES, new Object[0]);
			}

			// Connection is created.
			ermaConnection = createErmaConnection();
			hResult = ERMAWrapper.modify(ermaConnection, hEntry);
			if (hResult == 0)
			{
				throw new ErmaCommunicationException(MODIFY_FAILED, new Object[0]);
			}

			// ModifyAttributes succeeded, but some attributes may be in error.

			String sErrorMessage = checkResultStatus(hResult);
			if (sErrorMessage != null)
			{
				throw new ERMANamingException(AGENT_TRANSACTION_FAILED,
						new Object[] { sErrorMessage });
			}

			ModificationItem[] modsFail = null;
			long hResponsePDU = ERMAWrapper.resultGetPdu(hResult);
			if (hResponsePDU != 0)
			{
				modsFail = checkAttributeConditionCode(hResponsePDU, null);
			}

			if (modsFail != null)
			{
				AttributeModificationException modException = new AttributeModificationException(
						"modifyAttributes: Attribute Failure Exception");
				modException.setUnexecutedModifications(modsFail);
				throw modException;
			}
		}
		finally
		{
			if (hResult != 0)
			{
				ERMAWrapper.resultDestroy(hResult);
			}

			close();
		}
	}

	/**
	 * @see javax.naming.directory.DirContext#modifyAttributes(java.lang.String,
	 *      javax.naming.directory.ModificationItem[])
	 */
	public void modifyAttributes(String name, ModificationItem[] modificationItems)
		throws NamingException
	{
		long hEntry = 0;

		try
		{
			hEntry = createEntryFromDN(name, modificationItems); // create modify request
			processModifyRequest(hEntry);
		}
		finally
		{
			// The entry is released here and not in processModifyRequest. That method only borrows
			// the handle.
			if (hEntry != 0)
			{
				ERMAWrapper.entryDestroy(hEntry);
			}
		}
	}

	/**
	 * @see javax.naming.directory.DirContext#modifyAttributes(java.lang.String, int,
	 *      javax.naming.directory.Attributes)
	 */
	public void modifyAttributes(String name, int iModOp, Attributes attributes)
		throws NamingException
	{
		long hEntry = 0;

		try
		{
			hEntry = createEntryFromDN(name, iModOp, attributes);
			processModifyRequest(hEntry);
		}
		finally
		{
			if (hEntry != 0)
			{
				ERMAWrapper.entryDestroy(hEntry);
			}
		}
	}

	/**
	 * @see javax.naming.directory.DirContext#rebind(javax.naming.Name, java.lang.Object)
	 */
	public void rebind(Name name, Object objectAttrs)
		throws NamingException
	{
		// The connection is closed, and then bind always throws unsupported. So
		// rebind(Name,Object) never succeeds.
		close();
		bind(name, objectAttrs);
	}

	/**
	 * @see javax.naming.directory.DirContext#rebind(java.lang.String, java.lang.Object)
	 */
	public void rebind(String name, Object objectAttrs)
		throws NamingException
	{
		rebind(new CompositeName(name), objectAttrs);
	}

	public void rebind(Name name, Object objectAttrs, Attributes attributes)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "rebind" });
	}

	public void rebind(String name, Object objectAttrs, Attributes attributes)
		throws NamingException
	{
		rebind(new CompositeName(name), objectAttrs, attributes);
	}

	/**
	 * @see javax.naming.directory.DirContext#removeFromEnvironment(java.lang.String)
	 */
	public Object removeFromEnvironment(String propertyName)
		throws NamingException
	{
		if (environment == null)
		{
			return null;
		}
		return environment.remove(propertyName);
	}

	/** @see javax.naming.directory.DirContext#rename(javax.naming.Name, javax.naming.Name) */
	public void rename(Name oldName, Name newName)
		throws NamingException
	{
		throw new ERMAOperationNotSupportedException(METHOD_UNSUPPORTED, new Object[] { "rename" });
	}

	/** @see javax.naming.directory.DirContext#rename(java.lang.String, java.lang.String) */
	public void rename(String oldName, String newName)
		throws NamingException
	{
		rename(new CompositeName(oldName), new CompositeName(newName));
	}

	/**
	 * checks the pdu condition code for result and returns the appropriate error message.
	 * 
	 * @param hResult
	 *            Result from resuest.
	 * @return Error message for the ERMA agent transaction.
	 */
	private String checkResultStatus(long hResult)
	{

		/* Initialize Response PDU object */
		long hPdu = 0;
		String sErrorMessage = null;
		int iConditionCode;

		// When the result has no response PDU, null (success) is returned without checking any
		// condition code.
		if ((hPdu = ERMAWrapper.resultGetPdu(hResult)) != 0)
		{
			iConditionCode = ERMAWrapper.pduGetConditionCode(hPdu);

			if (iConditionCode >= ADK_CONDITION_FAILURE)
			{
				sErrorMessage = ERMAWrapper.pduGetConditionCodeString(hPdu);
				// A failure with no text falls back to the numeric code so callers still get a
				// non-null message. For example, code 5 gives "5".
				if (sErrorMessage == null || sErrorMessage.length() == 0)
				{
					sErrorMessage = Integer.toString(iConditionCode);
					Logger.getInstance().logText(
							Level.DEBUG_MID,
							this,
							"checkResultStatus",
							"Agent returned condition code '" + iConditionCode
									+ "' but no condition code string found in response message");
				}
			}

			/*
			 * if sErrorMessage is null or zero length, result indicates success, so return: since
			 * sErrorMessage is null, caller knows returning nil indicates success
			 */
			Logger.getInstance().logText(Level.DEBUG_MID, this, "checkResultStatus",
					"returning status message \"" + sErrorMessage + "\"");
		}

		return sErrorMessage;
	}

	/**
	 * executes search operation.
	 * 
	 * @param base
	 *            The entry name in which search operation must be executed
	 * @param sMatchingAttrs
	 *            The entry attributes for searching
	 * @param filter
	 *            The search filter, may be null
	 * @return the search result for the Search operation
	 * @throws NamingException
	 *             The Naming Exception occured
	 */
	protected long doExecuteSearchOperation(String base, Attributes sMatchingAttrs, String filter)
		throws NamingException
	{
		String sLocation = "";
		Attributes matchingAttributes = null;
		long hSearch = 0;
		long hEntry = 0;
		try
		{
			// The fixed "erUid=USER" RDN makes sure extractLoginIdFromDN always finds a login id.
			// Only the other base RDNs become matching attributes.
			if (base != null && base.length() != 0)
				sLocation = "erUid=USER, " + base;
			else
				sLocation = "erUid=USER";

			matchingAttributes = null;
			// The caller's attributes are cloned because DN pairs and __FILTER are added to them
			// below.
			if (sMatchingAttrs == null)
				matchingAttributes = new BasicAttributes();
			else
				matchingAttributes = (Attributes) sMatchingAttrs.clone();

			/* convert the DN to LoginId and place in matchingAttributes */
			extractLoginIdFromDN(sLocation, matchingAttributes);

			/* if filter installed, make a note of it */
			if (filter != null && filter.length() != 0)
			{
				// The filter is passed to the agent as the pseudo-attribute "__FILTER". A real
				// attribute with that id would be overwritten.
				matchingAttributes.put("__FILTER", filter);
			}

			/* create new Search entry */
			hEntry = createEntry("RECON", DirContext.ADD_ATTRIBUTE, matchingAttributes);

			// Connection is created.
			ermaConnection = createErmaConnection();

			Logger.getInstance().logText(Level.DEBUG_MID, this, "doExecuteSearchOperation",
					"ermaConnection = " + ermaConnection + ", entry = " + hEntry);
			// On success the search result handle is returned to the caller, which owns it and
			// must destroy it. The entry and connection are released in finally regardless.
			hSearch = ERMAWrapper.search(ermaConnection, 0, 0, hEntry);
			if (hSearch == 0)
			{
				int iFailureCode = ERMAWrapper.lastStatusCode();
				String sFailureMessage = iFailureCode == 0 ? "" : ERMAWrapper
						.statusCodeStr(iFailureCode);

				if (matchingAttributes instanceof BasicAttributes)
				{
					Logger.getInstance().logText(
							Level.DEBUG_MIN,
							this,
							"doExecuteSearchOperation",
							"ERMA search failed, lastStatusCode " + iFailureCode + " ("
									+ sFailureMessage + "): attributes: "
									+ matchingAttributes.toString());
				}

				throw new ErmaCommunicationException(SEARCH_FAILED,
						new Object[] { sFailureMessage });
			}

			/* First check for Result status */
			String sErrorMessage = checkResultStatus(hSearch);
			if (sErrorMessage != null)
			{
				// On a failure status the result is destroyed here because it will not be
				// returned.
				ERMAWrapper.resultDestroy(hSearch);
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "doExecuteSearchOperation",
						"ERMA search Request returned failure status: " + sErrorMessage);
				throw new ERMANamingException(AGENT_TRANSACTION_FAILED,
						new Object[] { sErrorMessage });
			}
		}
		finally
		{
			if (hEntry != 0)
			{
				ERMAWrapper.entryDestroy(hEntry);
			}
			// The connection is closed before the caller reads the results. The results are held
			// through hSearch, not through the connection.
			close();
		}

		return hSearch;
	}

	/**
	 * executes search operation.
	 * 
	 * @param base
	 *            The entry name in which search operation must be executed
	 * @param sMatchingAttrs
	 *            The entry attributes for searching
	 * @param filter
	 *            The search filter, may be null
	 * @return the search result for the Search operation
	 * @throws NamingException
	 *             The Naming Exception occured
	 */
	protected ERMASearch executeSearchOperation(String base, Attributes sMatchingAttrs,
			String filter)
		throws NamingException
	{

		long hSearch = doExecuteSearchOperation(base, sMatchingAttrs, filter);

		// Return search enumeration object
		return new ERMASearch(getERMAWrapper(), hSearch, (String) environment
				.get("ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES"));
	}

	public NamingEnumeration search(Name name, Attributes attrs)
		throws NamingException
	{
		return executeSearchOperation(getMyComponents(name), attrs, null);
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
		throws NamingException
	{
		// attributesToReturn is ignored. The agent decides which attributes come back.
		return executeSearchOperation(getMyComponents(name), matchingAttributes, null);
	}

	public NamingEnumeration search(Name name, String filter, Object[] filterArgs,
			SearchControls controls)
		throws NamingException
	{
		throw new OperationNotSupportedException("ERMAContext: search not supported");
	}

	public NamingEnumeration search(Name name, String filter, SearchControls controls)
		throws NamingException
	{
		return executeSearchOperation(getMyComponents(name), null, filter);
	}

	public NamingEnumeration search(String name, Attributes attrs)
		throws NamingException
	{
		return executeSearchOperation(name, attrs, null);
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
		throws NamingException
	{
		return executeSearchOperation(name, matchingAttributes, null);
	}

	public NamingEnumeration search(String name, String filter, Object[] filterArgs,
			SearchControls controls)
		throws NamingException
	{
		throw new OperationNotSupportedException("ERMAContext: search not supported");
	}

	public NamingEnumeration search(String name, String filter, SearchControls controls)
		throws NamingException
	{
		return executeSearchOperation(name, null, filter);
	}

	public void unbind(Name name)
		throws NamingException
	{
		// unbind does not remove anything. It only closes any open connection.
		close();
	}

	public void unbind(String name)
		throws NamingException
	{
		unbind(new CompositeName(name));
	}

	/**
	 * Examine the given DN, looking for an unescaped comma character.
	 * 
	 * @param dn
	 *            DN to examine
	 * @return index into the DN string of the unescaped comma, or -1 if not found
	 */
	private int getIndexOfFirstRDN(String dn)
	{
		// A comma at index 0 is returned directly, because the escape check needs a preceding
		// character.
		int index = dn.indexOf(',');

		/*
		 * Start looking for DN comma, but don't include chars that are escaped. An odd number of
		 * backslash chars immediately before a ',' means it must be escaped, so keep looking.
		 */
		while (index > 0 && dn.charAt(index - 1) == '\\')
		{
			int escapes = 0;
			// Backslashes are counted backwards from the comma. In "a\,b,c" the first comma has
			// one backslash (odd, so escaped), and the search moves on to index 4. In "a\\,b"
			// there are two backslashes (even), so the comma at 3 is a real separator.
			for (int i = index - 1; i >= 0 && dn.charAt(i) == '\\'; i--)
			{
				escapes++;
			}
			/* An odd number of escapes indicates escaped comma. */
			if (escapes % 2 != 0)
			{
				index = dn.indexOf(',', index + 1);
			}
			else
			{
				break;
			}
		}

		return index;
	}

	/**
	 * Return the first RDN in the DN
	 * 
	 * @param dn
	 *            DN
	 * @return the first RDN.
	 */
	private String getRDN(String dn)
	{
		int rdnEndIndex = getIndexOfFirstRDN(dn);
		if (rdnEndIndex != -1)
			return dn.substring(0, rdnEndIndex);
		return dn;
	}

	/**
	 * Remove the first RDN in the DN
	 * 
	 * @param dn
	 *            DN
	 * @return the suffix of the DN, after the first RDN.
	 */
	private String getSuffix(String dn)
	{
		int rdnEndIndex = getIndexOfFirstRDN(dn);
		if (rdnEndIndex != -1)
			return dn.substring(rdnEndIndex + 1);
		return "";
	}

	/**
	 * explodes DN into an array of RDN components and optionally truncates the type from each RDN
	 * 
	 * @param dn
	 * @param shouldStripTypes
	 *            strip the type
	 * @return the exploded DN: an array of RDN components (and possibly values)
	 */
	private String[] explodeDN(String dn, boolean shouldStripTypes)
	{
		String[] components = null;

		if (dn != null && dn.length() != 0)
		{
			int rdnEndIndex;
			String tempDN = dn;
			Vector componentList = new Vector();

			rdnEndIndex = getIndexOfFirstRDN(tempDN);
			while (rdnEndIndex != -1)
			{
				// Each RDN is trimmed, so "a=1 , b=2" gives "a=1" and "b=2". Escaped commas stay
				// inside their RDN.
				componentList.add(tempDN.substring(0, rdnEndIndex).trim());
				tempDN = tempDN.substring(rdnEndIndex + 1);
				rdnEndIndex = getIndexOfFirstRDN(tempDN);
			}

			/* don't forget the last component */
			componentList.add(tempDN.trim());

			components = (String[]) componentList.toArray(new String[0]);

			if (shouldStripTypes)
			{
				/*
				 * strip the type and reduce the components to values.
				 */
				for (int i = 0; i < components.length; i++)
				{
					String rdnString = components[i];
					// For an RDN without '=', indexOf returns -1, and the whole RDN is kept as the
					// value.
					components[i] = rdnString.substring(rdnString.indexOf("=") + 1);
				}
			}
		}
		else
		{
			// A null or empty DN gives an empty array, never null.
			components = new String[0];
		}

		return components;
	}
}
