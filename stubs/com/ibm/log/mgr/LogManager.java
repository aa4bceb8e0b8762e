/*
 * Stand-in for the JLOG logging library (com.ibm.log): makes the loggers that a data store
 * describes. A logger name takes each setting (className, level, listenerNames) from its
 * longest configured prefix; a name under no configured className has no logger.
 */
package com.ibm.log.mgr;

import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.PDLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * getLogger creates each logger on first request from the class that its name's longest dotted
 * prefix names in className, caches it, and has it call back into configure, which sets the level
 * (DEBUG_MAX if absent or unknown) and adds the handlers listed in listenerNames. Handlers stay
 * cached by name even when setDataStore drops the loggers.
 */
public class LogManager {

    private static LogManager manager = null;

    private DataStore dataStore = null;
    private Hashtable loggers = new Hashtable();
    private Hashtable handlers = new Hashtable();

    public static synchronized LogManager getManager() {
        if (manager == null)
            manager = new LogManager();
        return manager;
    }

    public static synchronized LogManager getManager(DataStore dataStore) {
        getManager().setDataStore(dataStore);
        return manager;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public synchronized void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
        loggers.clear();
    }

    public synchronized Object getLogger(String name) {
        if (dataStore == null)
            return null;
        PDLogger logger = (PDLogger) loggers.get(name);
        if (logger == null) {
            String className = dataStore.getSetting(name, "className");
            if (className == null)
                return null;
            try {
                logger = (PDLogger) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                return null;
            }
            logger.configure(this, name);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Gives the logger the level and the handlers that its name's settings name.
     */
    public synchronized void configure(PDLogger logger, String name) {
        String setting = dataStore.getSetting(name, "level");
        Level level = (setting == null) ? null : Level.getLevel(setting);
        logger.setLevel((level == null) ? Level.DEBUG_MAX : level);
        String names = dataStore.getSetting(name, "listenerNames");
        if (names == null)
            return;
        StringTokenizer st = new StringTokenizer(names, ", ");
        while (st.hasMoreTokens()) {
            Handler handler = getHandler(st.nextToken());
            if (handler != null)
                logger.addLogEventListener(handler);
        }
    }

    private Handler getHandler(String name) {
        Handler handler = (Handler) handlers.get(name);
        if (handler != null)
            return handler;
        DataStoreConfig config = dataStore.getConfig(name);
        try {
            handler = (Handler) Class.forName(config.getProperty("className"))
                .getDeclaredConstructor().newInstance();
            Enumeration keys = config.getProperties().propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (!key.equals("className"))
                    handler.getClass().getMethod("set" + Character.toUpperCase(key.charAt(0))
                        + key.substring(1), String.class).invoke(handler, config.getProperty(key));
            }
        } catch (Exception ex) {
            System.err.println("LogManager: cannot make handler " + name + ": " + ex);
            return null;
        }
        handlers.put(name, handler);
        return handler;
    }
}
