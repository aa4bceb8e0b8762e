/*
 * Stand-in for the JLOG logging library (com.ibm.log): the settings of one configured name
 * (or, made from Properties, settings under their full keys).
 */
package com.ibm.log.mgr;

import java.util.Properties;

public class DataStoreConfig {

    private String name;
    private Properties properties;

    public DataStoreConfig(Properties properties) {
        this(null, properties);
    }

    DataStoreConfig(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    String getName() {
        return name;
    }

    Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
