/*
 * Parses the schema.dsml test resource with DSMLSAXParser and checks the Directory it builds.
 * Attribute type definitions come in file order with their flags and syntax. Class definitions
 * carry a superior and separate required and allowed name lists. Entries have their objectclass
 * values moved out of the attribute set.
 */
package com.ibm.dsml.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.directory.AttributeTypeDefinition;
import com.ibm.directory.ClassDefinition;
import com.ibm.directory.Directory;
import com.ibm.directory.Entry;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class DSMLSAXParserTest {

    /**
     * user-modification defaults to true; attribute refs split on required; a class without
     * superior has none; an attr named objectclass goes into the object classes.
     */
    @Test
    public void schemaAndEntryRules() throws Exception {
        DSMLSAXParser parser = new DSMLSAXParser(getClass().getResourceAsStream("/schema.dsml"));
        parser.parse();
        Directory directory = parser.getDirectory();
        Vector atds = directory.getSchema().getAttributeTypeDefinitions();
        AttributeTypeDefinition uid = (AttributeTypeDefinition) atds.elementAt(0);
        assertTrue(uid.getUserModification());
        assertTrue(uid.getSingleValue());
        assertEquals("1.3.6.1.4.1.1466.115.121.1.15", uid.getSyntax());
        // The second definition reads false, so getUserModification reflects the file and does not
        // always return true.
        assertFalse(((AttributeTypeDefinition) atds.elementAt(1)).getUserModification());

        Vector classes = directory.getSchema().getClassDefinitions();
        ClassDefinition account = (ClassDefinition) classes.elementAt(0);
        assertEquals("erAccountItem", account.getSuperior());
        // Required and allowed names come back as separate lists, each holding one name here.
        assertEquals(Arrays.asList("erAcmeUid"), account.getRequiredAttributeNames());
        assertEquals(Arrays.asList("erAcmeQuota"), account.getAllowedAttributeNames());
        ClassDefinition service = (ClassDefinition) classes.elementAt(1);
        assertNull(service.getSuperior());
        assertEquals(0, service.getRequiredAttributeNames().size());

        // getEntries is copied into a Vector so it can be indexed; index 1 relies on the entries
        // keeping file order, with bob second.
        Entry bob = (Entry) new Vector(directory.getEntries()).elementAt(1);
        assertEquals("erAcmeUid=bob,o=acme", bob.getDN());
        assertEquals(Arrays.asList("top", "erAcmeAccount"), bob.getObjectClasses());
        // objectclass values appear only in getObjectClasses and not as an attribute, which is why
        // bob's attribute count is one.
        assertNull(bob.getAttribute("objectclass"));
        assertEquals(1, bob.getAttributes().size());
    }
}
