package com.ibm.schemaconverter;

import java.io.File;

/**
 * Turns a DSML file into schema files of some directory server, written into outputDir.
 */
public interface DSMLConverter {

    /**
     * Declares no checked exception, so a failure to read or write can only surface as an
     * unchecked one.
     */
    public void convert(String dsmlFile, File outputDir, String schemaName);
}
