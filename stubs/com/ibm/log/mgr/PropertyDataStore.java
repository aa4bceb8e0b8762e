/*
 * Stand-in for the JLOG logging library (com.ibm.log): settings held in memory, saved to a
 * properties file only where no file stands yet.
 */
package com.ibm.log.mgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PropertyDataStore extends DataStore {

    protected String file;

    public PropertyDataStore(String file) {
        this.file = file;
    }

    public void addConfig(DataStoreConfig config) {
        updateConfig(config);
    }

    /**
     * Writes the settings to the file, unless there is no file name or the file exists:
     * a user's file is never written over.
     */
    public synchronized void saveConfig(boolean ignored) throws IOException {
        if (file == null || new File(file).exists())
            return;
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }
}
