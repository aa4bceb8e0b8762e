package com.ibm.schemaconverter;

import static org.junit.Assert.assertEquals;

import com.ibm.directory.Directory;
import com.ibm.dsml.xml.DSMLSAXParser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Test;

public class SchemaWriterTest {

    private String write(Directory directory) {
        StringWriter sw = new StringWriter();
        new SchemaWriter(sw).printDirectory(directory);
        return sw.toString();
    }

    private Directory read(java.io.InputStream in) throws Exception {
        DSMLSAXParser parser = new DSMLSAXParser(in);
        parser.parse();
        return parser.getDirectory();
    }

    /**
     * What printDirectory writes reads back into a directory that is written the same way.
     */
    @Test
    public void printedDirectoryReadsBack() throws Exception {
        String dsml = write(read(getClass().getResourceAsStream("/schema.dsml")));
        Directory back = read(new ByteArrayInputStream(dsml.getBytes("UTF-8")));
        assertEquals(2, back.getSchema().getAttributeTypeDefinitions().size());
        assertEquals(2, back.getSchema().getClassDefinitions().size());
        assertEquals(2, back.getEntries().size());
        assertEquals(dsml, write(back));
    }
}
