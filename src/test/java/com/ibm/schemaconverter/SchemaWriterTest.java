/*
 * Checks that the DSML printed by SchemaWriter reads back through DSMLSAXParser. A schema resource
 * is parsed, then values containing & and < are put into a description, an attribute type id and a
 * class's required-attribute reference. The directory is printed, parsed again and printed a
 * second time, and both prints must be equal.
 */
package com.ibm.schemaconverter;

import static org.junit.Assert.assertEquals;

import com.ibm.directory.AttributeTypeDefinition;
import com.ibm.directory.ClassDefinition;
import com.ibm.directory.Directory;
import com.ibm.dsml.xml.DSMLSAXParser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Test;

public class SchemaWriterTest {

    /**
     * Prints into a StringWriter so that two prints can be compared as plain strings.
     */
    private String write(Directory directory) {
        StringWriter sw = new StringWriter();
        new SchemaWriter(sw).printDirectory(directory);
        return sw.toString();
    }

    /**
     * parse() has to run before getDirectory(), which returns the directory built while parsing.
     */
    private Directory read(java.io.InputStream in) throws Exception {
        DSMLSAXParser parser = new DSMLSAXParser(in);
        parser.parse();
        return parser.getDirectory();
    }

    /**
     * What printDirectory writes reads back into a directory that is written the same way,
     * with XML's special characters escaped, in text and in id and ref values.
     */
    @Test
    public void printedDirectoryReadsBack() throws Exception {
        Directory directory = read(getClass().getResourceAsStream("/schema.dsml"));
        ((AttributeTypeDefinition) directory.getSchema().getAttributeTypeDefinitions().get(0)).setDescription("R&D <lab>");
        ((AttributeTypeDefinition) directory.getSchema().getAttributeTypeDefinitions().get(1)).setID("R&D");
        ((ClassDefinition) directory.getSchema().getClassDefinitions().get(1)).addRequiredAttributeName("R&D");
        String dsml = write(directory);
        // The printed string is encoded as UTF-8 bytes so that the parser can read it from a
        // stream.
        Directory back = read(new ByteArrayInputStream(dsml.getBytes("UTF-8")));
        assertEquals(2, back.getSchema().getAttributeTypeDefinitions().size());
        assertEquals(2, back.getSchema().getClassDefinitions().size());
        assertEquals(2, back.getEntries().size());
        assertEquals("R&D <lab>", ((AttributeTypeDefinition) back.getSchema().getAttributeTypeDefinitions().get(0)).getDescription());
        assertEquals("R&D", ((AttributeTypeDefinition) back.getSchema().getAttributeTypeDefinitions().get(1)).getID());
        // Equal prints show that the escaping is undone on reading and applied again on writing,
        // exactly once each way.
        assertEquals(dsml, write(back));
    }
}
