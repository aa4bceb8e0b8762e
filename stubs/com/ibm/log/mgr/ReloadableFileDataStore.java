/*
 * Stand-in for the JLOG logging library (com.ibm.log): settings read from a properties file,
 * read again by reloadFromFile().
 */
package com.ibm.log.mgr;

import com.ibm.log.util.LogException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReloadableFileDataStore extends PropertyDataStore {

    public ReloadableFileDataStore(String file) throws IOException, LogException {
        super(file);
        reloadFromFile();
    }

    public void reloadFromFile() throws IOException, LogException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } catch (IllegalArgumentException ex) {
            throw new LogException(file + ": " + ex.getMessage());
        } finally {
            in.close();
        }
        replace(p);
    }
}
