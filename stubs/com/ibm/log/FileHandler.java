/*
 * Stand-in for the JLOG logging library (com.ibm.log): appends records to the file named by
 * the handler's fileName setting.
 */
package com.ibm.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FileHandler extends Handler {

    public synchronized void setFileName(String fileName) throws IOException {
        if (out != null)
            out.close();
        out = new PrintStream(new FileOutputStream(fileName, true));
    }
}
