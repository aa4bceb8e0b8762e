/*
 * Converts a DSML file into three files in an output directory, all named from schemaName:
 * attribute types in "-at.conf" and object classes in "-oc.conf", both written by SLAPDConfWriter,
 * and entries in ".ldif" written by LDIFWriter. The DSML is parsed once, and each output reads its
 * part from the parser's directory. Any failure is logged and rethrown as an unchecked
 * RuntimeException.
 */
package com.ibm.schemaconverter;

import com.ibm.dsml.xml.DSMLSAXParser;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DSML2IplanetConverter implements DSMLConverter {

    /**
     * Arguments are the DSML path, the output directory and the schema name; with fewer than
     * three, this throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String args[]) {
        DSML2IplanetConverter converter = new DSML2IplanetConverter();
        converter.convert(args[0], new File(args[1]), args[2]);
    }

    public void convert(String dsmlFile, File outputDir, String schemaName) {
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            Logger.getInstance().logText(
                    Level.DEBUG_MID,
                    this,
                    "convert",
                    new StringBuffer().append("Reading DSML : ")
                    .append(dsmlFile).toString());
            System.out.println(new StringBuffer().append("Reading DSML : ")
              .append(dsmlFile).toString());
            // A relative path such as "schema.dsml" resolves against the JVM's working directory.
            inputStream = new FileInputStream(dsmlFile);
            DSMLSAXParser saxParser = new DSMLSAXParser(inputStream);
            // Every later getDirectory() read comes after this parse call.
            saxParser.parse();
            Logger.getInstance().logText(Level.DEBUG_MID, this, "convert", saxParser.getDirectory());
            File atFile = new File(outputDir, new StringBuffer()
                        .append(schemaName).append("-at.conf").toString());
            // Each file gets its own stream, closed with its writer once printed.
            fileOutputStream = new FileOutputStream(atFile);
            SLAPDConfWriter slapdConfWriter = new SLAPDConfWriter(fileOutputStream);
            // Example: schemaName "Foo" gives Foo-at.conf here, then Foo-oc.conf and Foo.ldif
            // below.
            slapdConfWriter.printAttributeTypeDefinitions(saxParser.getDirectory().getSchema().getAttributeTypeDefinitions());
            // Closing a PrintWriter also closes the file stream it wraps, so each output file is
            // complete before the next one is opened.
            slapdConfWriter.close();
            File ocFile = new File(outputDir, new StringBuffer()
                        .append(schemaName).append("-oc.conf").toString());
            fileOutputStream = new FileOutputStream(ocFile);
            slapdConfWriter = new SLAPDConfWriter(fileOutputStream);
            slapdConfWriter.printClassDefintions(saxParser.getDirectory().getSchema().getClassDefinitions());
            slapdConfWriter.close();
            File ldifFile = new File(outputDir, new StringBuffer()
                        .append(schemaName).append(".ldif").toString());
            fileOutputStream = new FileOutputStream(ldifFile);
            LDIFWriter ldifWriter = new LDIFWriter(fileOutputStream);
            ldifWriter.printEntries(saxParser.getDirectory().getEntries());
            ldifWriter.close();
        } catch (Exception ex) {
            Logger.getInstance().logException(Level.DEBUG_MIN, this, "convert", ex, null);
            // Wrapping lets the checked cause pass out of a method with no throws clause; callers
            // catching Exception still receive it.
            throw new RuntimeException(ex);
        }
    }
}
