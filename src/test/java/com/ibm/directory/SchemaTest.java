/*
 * Checks that Schema keeps the attribute-type and class vectors that are set back after the caller
 * appends to the vectors its getters returned.
 */
package com.ibm.directory;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class SchemaTest {

    /**
     * The vectors the getters give, edited and set back, are kept.
     */
    @Test
    public void definitionsSetBackFromGettersAreKept() {
        Schema schema = new Schema();
        schema.add(new AttributeTypeDefinition());
        schema.add(new ClassDefinition());
        Vector ats = schema.getAttributeTypeDefinitions();
        ats.addElement(new AttributeTypeDefinition());
        schema.setAttributeTypeDefinitions(ats);
        Vector cds = schema.getClassDefinitions();
        cds.addElement(new ClassDefinition());
        schema.setClassDefinitions(cds);
        // Each list starts with the one definition given to add and gains one appended element, so
        // a size of two means the appended element was kept.
        assertEquals(2, schema.getAttributeTypeDefinitions().size());
        assertEquals(2, schema.getClassDefinitions().size());
    }
}
