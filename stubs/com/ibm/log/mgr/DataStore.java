/*
 * Stand-in for the JLOG logging library (com.ibm.log): logging settings as properties whose
 * keys are a configured name, a dot and a setting ("logger.trace.level").
 */
package com.ibm.log.mgr;

import java.util.Enumeration;
import java.util.Properties;

public abstract class DataStore {

    protected Properties properties = new Properties();
    private int version = 0;

    /**
     * The settings stored under the given name.
     */
    public synchronized DataStoreConfig getConfig(String name) {
        Properties p = new Properties();
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(name + ".") && key.indexOf('.', name.length() + 1) < 0)
                p.setProperty(key.substring(name.length() + 1), properties.getProperty(key));
        }
        return new DataStoreConfig(name, p);
    }

    public synchronized void updateConfig(DataStoreConfig config) {
        String prefix = (config.getName() == null) ? "" : config.getName() + ".";
        Properties p = config.getProperties();
        Enumeration keys = p.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            properties.setProperty(prefix + key, p.getProperty(key));
        }
        version++;
    }

    /**
     * The value of the setting for the name, taken from the name's longest prefix
     * (at a dot) that has it; null when none has.
     */
    public synchronized String getSetting(String name, String setting) {
        String n = name;
        while (true) {
            String value = properties.getProperty(n + "." + setting);
            if (value != null)
                return value.trim();
            int dot = n.lastIndexOf('.');
            if (dot < 0)
                return null;
            n = n.substring(0, dot);
        }
    }

    public synchronized int getVersion() {
        return version;
    }

    protected synchronized void replace(Properties p) {
        properties = p;
        version++;
    }
}
