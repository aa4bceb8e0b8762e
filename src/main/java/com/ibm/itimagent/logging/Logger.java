package com.ibm.itimagent.logging;

import com.ibm.log.ConsoleHandler;
import com.ibm.log.Level;
import com.ibm.log.PDLogger;
import com.ibm.log.mgr.DataStore;
import com.ibm.log.mgr.DataStoreConfig;
import com.ibm.log.mgr.LogManager;
import com.ibm.log.mgr.PropertyDataStore;
import com.ibm.log.mgr.ReloadableFileDataStore;
import com.ibm.log.util.LogException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class encapsulates the generation of logging (and tracing) messages.
 * <p>
 *  It uses JLOG as its implementation.
 * <p>
 */
public class Logger {

    static final String PRODUCT_NAME = "CTGIM";

    private static final String PROPERTIES_PRODUCT_NAME = "enrole.agentframework.product.name";
    private static final String PROPERTIES_LOGGING_FILE_NAME = "enrole.logging";
    private static final String DEFAULT_LOGGING_PROPERTIES_FILE_NAME = "enRoleLogging.properties";

    // logger.trace - top-level logger name for trace
    // logger.msg   - top-level logger name for message
    static final String LOGGER_ROOT = "logger";
    static final String TRACE_LOGGER_ROOT = LOGGER_ROOT + ".trace";
    static final String MSG_LOGGER_ROOT = LOGGER_ROOT + ".msg";

    private static String dataStoreFilePath = null;
    private static LogManager logMgr = null;
    private static ReloadableFileDataStore dataStore = null;
    private static volatile PDLogger defaultLogger = null;
    /**
     * Guards only the lazy creation of defaultLogger.
     */
    private static Object DEFAULT_LOCK = new Object();

    //a way to reload the logging properties
    private static int stalePropertiesInterval = 30000; //30 seconds between checks
    // Keep track of the last time we loaded the file (in ms).
    private static long lastLoadTime = System.currentTimeMillis();
    // Track the last time we checked the time stamp on the file (in ms).
    private static long lastCheckTime = System.currentTimeMillis();

    private static Logger instance = null;
    private PrintStream printer = System.out;
    /**
     * Used only by the print-stream fallback when no PDLogger is available.
     */
    private int logLevel = ERROR;

    private Hashtable loggers = new Hashtable(101);
    
    /**
     * Higher values mean more output; isEnabled(Level) compares the configured value with these.
     */
    public static final int DEBUG = 5;
    public static final int INFO = 4;
    public static final int ERROR = 2;

    /**
     * Prevent instantiation.
     *
     */
    private Logger() {} // prevent instantiation

    /**
     * Constructor to establish JLOG LogManager.
     *
     * @param productSettings Product info.
     */
    private Logger(Hashtable productSettings) {
        if (logMgr == null) {
            getLogManager(productSettings);
        }
    }

    /**
     * Static factory method to create and obtain the logger.
     *
     * @return The Logger singleton.
     */
    public static Logger getInstance(Hashtable productSettings) {
        // Not synchronized; concurrent first calls can each build a Logger, but getLogManager sets
        // up logMgr only once.
        if (instance == null) {
            instance = new Logger(productSettings);
        }
        return instance;
    }
    
    /**
     * Static factory method to obtain the logger.
     *
     * @return The Logger singleton.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = getInstance(new Hashtable());
        }
        return instance;
    }

   /**
     *  
     * Initialize the fallback print-stream logging from the LOG_LEVEL,
     * LOG_FILE and LOG_APPEND settings.
     *
     * @Param held hashTable of enabled logging attributes.
     * 
     */
    private void initOldLogging(Hashtable held) {
        int level = ERROR;
        String spec = (String)held.get("LOG_LEVEL");
        //default is ERROR
        if ("DEBUG".equals(spec)) {
            level = DEBUG;
        } else if ("INFO".equals(spec)) {
            level = INFO;
        }
        String file = (String)held.get("LOG_FILE");
        if (file != null) {
            // Boolean.valueOf gives false for a missing or non-"true" value, so the file is
            // truncated by default.
            boolean append = Boolean.valueOf((String)held.get("LOG_APPEND")).booleanValue();
            try {
                setStream(new PrintStream(new FileOutputStream(file, append)));
            } catch (IOException ex) {
                logError(this,"initOldLogging", "failed to open log file " + file);
            }
        }
        logLevel = level;
    }

    
    private void oldLog(Object source, String method, Object detail) {
        printer.println(new Date() + ": [" + source.getClass() +
            (method != null ? ":" + method : "") + "] " + detail);
    }


    /**
     * General logging method that logs at the specified severity level.
     *
     * @param level The severity of the message: DEBUG_MAX, DEBUG_MID, DEBUG_MIN,
     *        WARNING and ERROR are defined in com.ibm.log.Level
     *
     * @param caller The object that is logging the message.
     *
     * @param method The name of the caller's method.
     *
     * @param detail The information to be logged.
     */
    public void logText(Level level, Object caller, String method, Object detail) {
        // Levels of 4000 and above go under logger.msg, lower ones under logger.trace.
        PDLogger logger = getLogger(level, toCategory(caller));
        if (logger != null) {
            if (logger.isLoggable(level)) {
                logger.text(level,
                            caller,
                            method,
                            ((detail == null) ? null : detail.toString()));
            }
        } else {
            //no logger, check default logging setting
            if (isEnabled(level)) {
                oldLog(caller, method, detail);
            }
        }
    }


    /**
     * General logging method for messages.
     *
     * @param level The severity of the message: DEBUG_MAX, DEBUG_MID, DEBUG_MIN,
     *        WARNING and ERROR are defined in com.ibm.log.Level
     *
     * @param caller The object that is logging the message.
     *
     * @param method The name of the caller's method.
     *
     * @param messageId The message to be logged.
     *
     */
    public void logMessage(Level level, Object caller, String method, String messageId, Object[] args) {
        PDLogger logger = getLogger(MSG_LOGGER_ROOT, toCategory(caller));
        if (logger != null) {
            if (logger.isLoggable(level)) {
                logger.message(level,
                               caller,
                               method,
                               messageId,
                               args);
            }
        } else {
            //no logger, check default logging setting
            if (isEnabled(level)) {
                oldLog(caller, method, messageId);
            }
        }
    }

    public void logMessage(Level level, Object caller, String method, String messageId) {
       logMessage(level, caller, method, messageId, null);
    }
    
    public void logMessage(Level level, Object caller, String method, String messageId, Object messageArg) {
        logMessage(level, caller, method, messageId, new Object[]{messageArg});
    }

    public void logMessage(Level level, Object caller, String method, String messageId, Object messageArg1, Object messageArg2) {
        logMessage(level, caller, method, messageId, new Object[]{messageArg1,messageArg2});
    }

    /**
     * Log an exception.  Also see logError.
     *
     * @param level The severity of the message: DEBUG_MAX, DEBUG_MID, DEBUG_MIN,
     *        WARNING and ERROR are defined in com.ibm.log.Level
     *
     * @param caller The object that is logging the message.
     *
     * @param method The name of the caller's method.
     *
     * @param detail The information to be logged.
     */
    public void logException(Level level, Object caller, String method, Throwable ex, Object detail) {
        PDLogger logger = getLogger(level, toCategory(caller));
        if (logger != null) {
            if (logger.isLoggable(level)) {
                logger.exception(level, caller, method, ex,
                                 ((detail == null) ? ex.getMessage() : detail.toString()));
            }
        } else {
            //no logger, check default logging setting
            if (isEnabled(level)) {
                // Passes detail to logText, which for a null detail prints "null" rather than the
                // exception message.
                logText(level, caller, method, detail);
                ex.printStackTrace(printer);
            }
        }
    }

    /**
     * Logs the detail text and then the exception, both at DEBUG_MIN.
     */
    public void logError(Object caller, String method, Object detail, Throwable ex) {
        logError(caller, method, detail);
        logException(Level.DEBUG_MIN, caller, method, ex, detail);
    }

    /**
     * Logs a message with level DEBUG_MIN.
     *
     * @param caller The object that is logging the message.
     *
     * @param method The name of the caller's method.
     *
     * @param detail The information to be logged.
     */
    public void logError(Object caller, String method, Object detail) {
        logText(Level.DEBUG_MIN, caller, method, detail);
    }

    /**
     * Log with level DEBUG_MAX.
     */
    public void logDebug(Object caller, String method, Object detail) {
        logText(Level.DEBUG_MAX, caller, method, detail);
    }

    /**
     * Log with level DEBUG_MID.
     */
    public void logInformation(Object caller, String method, Object detail) {
        logText(Level.DEBUG_MID, caller, method, detail);
    }
    
    /**
     * Test whether a message would be logged.
     *
     * @param caller The object that is logging the message.
     *
     * @param level The severity of the message: DEBUG_MAX, DEBUG_MID, DEBUG_MIN,
     *        WARNING and ERROR are defined in com.ibm.log.Level
     */
    public boolean isEnabled(Object caller, Level level) {
        PDLogger logger = getLogger(level, toCategory(caller));
        if (logger != null) {
            return logger.isLoggable(level);
        } else {
            //no logger, check default logging setting
            return isEnabled(level);
        }
    }

    /**
     * Test whether a message would be logged.
     *
     * @param caller The object that is logging the message.
     *
     * @param level The severity of the message: DEBUG, INFO or ERROR.
     */
    public boolean isEnabled(Object caller, int level) {
        return isEnabled(caller, getLevel(level));
    }


    /**
     * Unknown numbers map to DEBUG_MIN, the same as ERROR.
     */
    private Level getLevel(int level) {
        Level l;
        switch (level) {
        case DEBUG:
            l = Level.DEBUG_MAX;
            break;
        case INFO:
            l = Level.DEBUG_MID;
            break;
        case ERROR:
            l = Level.DEBUG_MIN;
            break;
        default:
            l = Level.DEBUG_MIN;
        }
        return l;
    }
    
    /**
     * Values of 3000 and up need ERROR, 2000 to 2999 need INFO, 1000 to 1999 need DEBUG; below
     * 1000 nothing is enabled.
     */
    private boolean isEnabled(Level level) {
        boolean ret = false;
        int x = level.getValue();
        if (x >= 3000) {
            ret = getLogLevel() >= ERROR;
        } else if (x >= 2000) {
            ret = getLogLevel() >= INFO;
        } else if (x >= 1000) {
            ret = getLogLevel() >= DEBUG;
        }
        return ret;
    }
        
    private int getLogLevel() {
        return logLevel;
    }

    private void setLogLevel(int l) {
        logLevel = l;
        logText(Level.DEBUG_MID, "Logger", "setLogLevel",
                "set log level to "+l);
    }

   /**
      * Place the PrintWriter where exceptions and other debugging
      * can be optionally directed.
      * @param printStream PrintStream
      * 
      */
    public void setStream(PrintStream printStream) {
        // System.out is never closed; any other stream is closed before being replaced.
        if ((printer != null) && (printer != System.out)) {
            //close it, but only if we've opened it
            logText(Level.DEBUG_MIN, "Logger", "setStream","log stream changed");
            printer.close();
        }
        printer = (printStream == null) ? System.out : printStream;
    }

    /**
     * Sets up the LogManager used to obtain PDLogger objects.
     * @param props settings that may name the logging properties file and the product.
     */
    private void getLogManager(Hashtable props) {
        // Do not let other threads through this block.
        // Locking on the Class object lets every caller share one monitor before any instance
        // exists.
        synchronized (Logger.class) {
            // Checked again under the lock so only the first caller sets up the manager.
            if (logMgr != null)
                return;
            try {
                dataStoreFilePath = (String) props.get(PROPERTIES_LOGGING_FILE_NAME);
                if (dataStoreFilePath == null) {
                    dataStoreFilePath = System.getProperty(PROPERTIES_LOGGING_FILE_NAME);
                    if (dataStoreFilePath == null) {
                        dataStoreFilePath = DEFAULT_LOGGING_PROPERTIES_FILE_NAME;
                    }
                }
                File propsFile = new File(dataStoreFilePath);
                // A path that is not an existing file is retried as a name relative to each
                // classpath entry.
                if (!propsFile.isFile()) {
                    // Get file from the classpath
                    dataStoreFilePath = findFile(dataStoreFilePath);
                    if (dataStoreFilePath == null) {
                        String warningText="getLogManager: Cannot locate JLOG logging properties file in classpath, using ";
                        if (DEFAULT_LOGGING_PROPERTIES_FILE_NAME.equals(propsFile.getPath()))
                            warningText+="default";
                        else
                            warningText+="configured";
                        warningText+= " filename \"" + propsFile.getPath() + "\"";
                        System.err.println(warningText);
                    }
                }

                if ((dataStoreFilePath != null) && (new File(dataStoreFilePath).isFile())) {
                    // Initialize logging - throws LogException if there is a problem reading the file.
                    dataStore = new ReloadableFileDataStore(dataStoreFilePath);
                    logMgr = LogManager.getManager(dataStore);
                    // These simply have to agree.
                    lastLoadTime = System.currentTimeMillis();
                    lastCheckTime = lastLoadTime;
                }

                // A manager with no root "logger" entry is discarded, so logging falls back to the
                // default logger or print stream.
                if (logMgr == null || logMgr.getLogger(LOGGER_ROOT)==null) {
                    String warningText="getLogManager: "+
                    "The JLOG logging properties are not configured properly. " +
                    "All the logging will be sent to the console.";
                    System.err.println(warningText);
                    // Cleared before logText so that call takes the fallback path instead of using
                    // a partial manager.
                    logMgr = null;
                    logText(Level.ERROR, this, "getLogManager", warningText);
                } else {
                    String prodName = (String)props.get(PROPERTIES_PRODUCT_NAME);
                    if (prodName == null)
                        prodName = System.getProperty(PROPERTIES_PRODUCT_NAME);
                    if ((prodName != null)) {
                        DataStore ds = logMgr.getDataStore();
                        DataStoreConfig dsc = ds.getConfig(LOGGER_ROOT);
                        dsc.setProperty("productInstance",prodName);
                        ds.updateConfig(dsc);
                    }

                    //now log our startup information
                    logText(Level.DEBUG_MIN, this, "getLogManager",
                            "LogManager initialized: dataStoreFilePath="+dataStoreFilePath);
                }
            } catch (LogException ex) {
                System.err.println("getLogManager: LogException: "+ex.getMessage());
                //continue
                errorHandler(props);
                logException(Level.ERROR,this,"getLogManager",ex,"LogException");
            } catch (IOException ex) {
                System.err.println("getLogManager: IOException: "+ex.getMessage());
                //continue
                errorHandler(props);
                logException(Level.ERROR,this,"getLogManager",ex,"IOException");
            }
        }
        return;
    }

    /*
     * Returns the requested logger
     */
    public synchronized PDLogger getLogger(String topLevel, String suffix) {
        PDLogger logger = null;
        if (logMgr != null) {
            // If dataStore is not null then we have a live connection to it, so prevent it
            // from getting out of sync for too long.
            checkStale();
            // With suffix "a.b" and top "logger.trace" the lookup name is "logger.trace.a.b".
            String name = topLevel + ((suffix != null) ? "." + suffix : "");
            logger = (PDLogger) loggers.get(name);
            if (logger == null) {
                logger = (PDLogger)logMgr.getLogger(name);
            }
            if (logger != null) {
                if (suffix != null) {
                    String component = logger.getComponent();
                    if (component == null || component.length() == 0) {
                        // The component is set only when empty, so a configured component is kept.
                        logger.setComponent(suffix);
                    }
                }
                // Cached by full name so later calls skip the manager lookup.
                loggers.put(name, logger);
            }
        }
        if (logger == null) {
            //return a default logger that uses System.out
            logger = getDefaultLogger();
        }

        return (logger);
    }
    
    public PDLogger getLogger(Level level, String suffix) {
        return getLogger((level.getValue() >= 4000) ?
            MSG_LOGGER_ROOT : TRACE_LOGGER_ROOT, suffix);
    }

    /**
     * Periodically check for changes to the logging properties.
     */
    private void checkStale() {
        long now = System.currentTimeMillis();
        // Runs only once a file-backed store was loaded; errorHandler's store leaves dataStore
        // null.
        if (dataStore != null && now > lastCheckTime+stalePropertiesInterval) {
            File f = new File(dataStoreFilePath);
            long lastModTime = f.lastModified();
            // Note, lastModifiedTime == 0 if the file was deleted or does not exist.
            if (lastModTime > lastLoadTime) {
                // Reload the properties from the file.
                try {
                    dataStore.reloadFromFile();
                    // Set lastLoadTime to *now*. Don't use the value from
                    // lastModTime. We might miss a change if the
                    // file had a bogus time stamp that was a few
                    // minutes off from the current time.
                    lastLoadTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    // We continue to use the old properties.
                }
            }
            // Set this outside the if-block, in case the file was deleted.
            lastCheckTime = now;
        }
    }

    private PDLogger getDefaultLogger() {
        // Double-checked creation; the field is volatile and set only once the logger is ready.
        if (defaultLogger == null) {
            synchronized (DEFAULT_LOCK) {
                if (defaultLogger == null) {
                    PDLogger logger = new PDLogger();
                    ConsoleHandler handler = new ConsoleHandler();
                    logger.addLogEventListener(handler);
                    //default to DEBUG_MAX
                    logger.setLevel(Level.DEBUG_MAX);
                    defaultLogger = logger;
                }
            }
        }
        return defaultLogger;
    }

    /**
     * Default manager in case we failed to get one from the properties file
     * @see PropertyDataStore
     */
    private void errorHandler(Hashtable props) {
        try {
            logMgr = LogManager.getManager();
            Properties prop = new Properties();
            prop.setProperty("logger.className", "com.ibm.log.PDLogger");
            prop.setProperty("logger.logging", "true");
            prop.setProperty("logger.listenerNames", "handler.console");
            prop.setProperty("logger.product", PRODUCT_NAME);
            prop.setProperty("handler.console.className", "com.ibm.log.ConsoleHandler");
            DataStoreConfig config = new DataStoreConfig(prop);
            // findFile returns null if the default properties file is not on the classpath.
            PropertyDataStore pds = new PropertyDataStore(findFile(DEFAULT_LOGGING_PROPERTIES_FILE_NAME));
            pds.addConfig(config);
            pds.saveConfig(true);
            logMgr.setDataStore(pds);
        } catch (Exception ex) {
            //switch to System.out
            initOldLogging(props);
            oldLog("Logger", "errorHandler", "Exception: "+ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Searches the CLASSPATH for the specified (non-class) file.
     *
     * @return The absolute path to the File, or null if it cannot be found.
     * @param filename The filename to search for in the classpath.
     */
    private String findFile(String filename) {
        String retVal = searchClassPath(System.getProperty("java.class.path"), filename);
        // If we didn't find it in the Java classpath, check the WebLogic classpath.
        if (retVal == null) {
            // Consulted only when the standard classpath has no match.
            retVal = searchClassPath(System.getProperty("weblogic.class.path"), filename);
        }
        return retVal;
    }



    /**
     * Searches the specified classPath for the specified file.
     *
     * @return The absolute path to the File, or null if it cannot be found.
     * @param classPath The path to search in - normally the CLASSPATH or equivalent.
     * @param filename The filename to search for in the classpath.
     */
    private String searchClassPath(String classPath, String filename) {
        if (classPath == null) {
            return null;
        }
        String retVal = null;
        // The first entry holding the file wins; entries that are not directories never match.
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String pathname = st.nextToken();
            // Construct a File object based on the name of the current
            // classpath element and passed-in filename.  This handles
            // the way to combine filename bits.
            File f = new File(pathname, filename);
            if (f.isFile()) {
                // We found the file.
                retVal = f.getAbsolutePath();
                break;
            }
        }
        return retVal;
    }

    /**
     * Returns the package part of the name: "com.ibm.itimagent.BoundedBuffer" gives
     * "com.ibm.itimagent"; a name without a dot is returned whole.
     */
    public String toCategory(Object logged) {
        String name = null;
        if (logged instanceof String) {
            name = (String)logged;
        } else if (logged instanceof Class) {
            name = ((Class)logged).getName();
        } else if (logged != null) {
            name = logged.getClass().getName();
        } else {
            return null;
        }
        int idx = name.lastIndexOf(".");
        if (idx >= 0)
            return name.substring(0,idx);
        else
            return name;
    }

}
