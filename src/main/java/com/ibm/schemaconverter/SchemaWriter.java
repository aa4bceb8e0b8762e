/*
 * Writes a Directory as an indented DSML XML document: an XML declaration and doctype, then a dsml
 * root holding directory-schema (attribute-type and class elements) followed by directory-entries.
 * Indentation comes from the offset field, which rightStep and leftStep change in matched pairs of
 * two spaces, and every tag helper prefixes the current offset. Text and attribute values are
 * escaped for &, <, > and ". Attributes that are empty, or equal to their default, are left out.
 */
package com.ibm.schemaconverter;

import com.ibm.directory.Attribute;
import com.ibm.directory.AttributeTypeDefinition;
import com.ibm.directory.ClassDefinition;
import com.ibm.directory.Directory;
import com.ibm.directory.Entry;
import com.ibm.directory.Schema;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SchemaWriter extends PrintWriter {


    /**
     * Current indent in spaces; each rightStep is paired with a leftStep so a section returns to
     * its entry depth.
     */
    private int offset;
    private static final int STEP_SIZE = 2;

    public SchemaWriter(Writer writer) {
        super(writer);
        offset = 0;
    }

    public SchemaWriter(Writer writer, boolean autoflush) {
        super(writer, autoflush);
        offset = 0;
    }

    public SchemaWriter(OutputStream os) {
        super(os);
       offset = 0;
    }

    public SchemaWriter(OutputStream os, boolean autoflush) {
        super(os, autoflush);
        offset = 0;
    }

    public void printDirectory(Directory directory) {
        println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        println("<!DOCTYPE GenericDSML SYSTEM \"dsml.dtd\">");
        // Reset so that every document starts at column 0, whatever an earlier call left behind.
        offset = 0;
         // print dsml tag
        printStartTag("dsml","");
        println();
        printSchema(directory.getSchema());
        println();
        printEntries(directory.getEntries());
        println();
        // print end dsml tag
        printEndTag("dsml");
        flush();
    }

    /**
     * Nesting depths: directory-schema at 2 spaces, attribute-type and class at 4, and their child
     * elements at 6.
     */
    private void printSchema(Schema schema) {
        // print start schema tag
        rightStep();
        printStartTag("directory-schema","");
        println();
        printAttributeTypeDefinitions(schema.getAttributeTypeDefinitions());
        println();
        printClassDefinitions(schema.getClassDefinitions());
        // print end schema tag
        printEndTag("directory-schema");
        leftStep();
    }


    private void printClassDefinitions(Vector classDefinitions) {
        rightStep();
        String tagAttributes;
        for(int i = 0; i < classDefinitions.size(); i++) {
            ClassDefinition cd = (ClassDefinition) classDefinitions.elementAt(i);
            tagAttributes = "";
            // id and superior are omitted when null or empty.
            tagAttributes += getStringAttribute("id", cd.getID());
            tagAttributes += getStringAttribute("superior", cd.getSuperior());
            printStartTag("class", tagAttributes);
            rightStep();
              printText("name", cd.getName());
            printText("description", cd.getDescription());
            printText("object-identifier", cd.getOid());
            // Required references are written first with required="true", then allowed ones with
            // "false"; this method does not step, so they share the depth of name.
            printClassAttributes(cd.getRequiredAttributeNames(), true);
            printClassAttributes(cd.getAllowedAttributeNames(), false);
            leftStep();
            printEndTag("class");
        }
        leftStep();
        return;
    }

    /**
     * Elements must be Strings; each reference is escaped before being placed inside quotes.
     */
    private void printClassAttributes(Collection classAttributes, boolean isRequiredAttributes) {
        String required="true";
        if (!isRequiredAttributes) {
            required = "false";
        }
        Iterator iter = classAttributes.iterator();
        while (iter.hasNext()) {
        println(new StringBuffer()
        .append(getOffsetStr())
        .append("<attribute ref=\"")
        .append(escape((String) iter.next()))
        .append("\" required=\"")
        .append(required)
        .append("\" />").toString());
        }
        return;
    }

    private void printAttributeTypeDefinitions(Vector attrTypeDefinitions) {
        rightStep();
        AttributeTypeDefinition atd;
        String tagAttributes;
        for(int i = 0; i < attrTypeDefinitions.size(); i++) {
            atd = (AttributeTypeDefinition) attrTypeDefinitions.elementAt(i);
            tagAttributes = "";
            tagAttributes += getStringAttribute("id", atd.getID());
            tagAttributes += getStringAttribute("superior", atd.getSuperior());
            // obsolete and single-value appear only when true (default false), and
            // user-modification only when false (default true); for example, single-value true
            // adds ` single-value="true"`.
            tagAttributes += getBoolAttribute("obsolete", atd.getObsolete(), false);
            tagAttributes += getBoolAttribute("single-value", atd.getSingleValue(), false);
            tagAttributes += getBoolAttribute("user-modification", atd.getUserModification(), true);
            printStartTag("attribute-type", tagAttributes);
            rightStep();
            printText("name", atd.getName());
            printText("description", atd.getDescription());
            printText("object-identifier", atd.getOid());
            printText("syntax", atd.getSyntax());
            leftStep();
            printEndTag("attribute-type");
        }
        leftStep();
        return;
    }

    /**
     * The collection must not be null. Depths: directory-entries at 2, entry at 4, objectclass and
     * attr at 6, and oc-value and value at 8.
     */
    private void printEntries(Collection entries) {
        rightStep();
        printStartTag("directory-entries","");
        Entry e;
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            e = (Entry) iter.next();
            printEntry(e);
        }
        printEndTag("directory-entries");
        leftStep();
    return;
    }

    private void printEntry(Entry entry) {
        rightStep();
        printStartTag("entry", getStringAttribute("dn", entry.getDN()));
        printObjectClasses(entry.getObjectClasses());
        // A blank line separates the objectclass block from the attributes.
        println();
        printEntryAttributes(entry.getAttributes());
        printEndTag("entry");
        leftStep();
        return;
    }

    private void printEntryAttributes(Collection attributes) {
        rightStep();
        Attribute a;
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            a = (Attribute)iter.next();
            printStartTag("attr", getStringAttribute("name", a.getName()));
            printEntryAttributeValues(a.getValues());
            printEndTag("attr");
        }
        leftStep();
        return;
    }

    private void printEntryAttributeValues(Collection attributeValues) {
        rightStep();
        Iterator iter = attributeValues.iterator();
        while (iter.hasNext()) {
            // Each value is cast to String, so a non-String value throws ClassCastException.
            printText("value", (String) iter.next());
        }
        leftStep();
        return;
    }

    private void printObjectClasses(Collection objectClasses) {
        rightStep();
        printStartTag("objectclass","");
        rightStep();
        Iterator iter = objectClasses.iterator();
        while (iter.hasNext()) {
            printText("oc-value", (String) iter.next());
        }
        leftStep();
        printEndTag("objectclass");
        leftStep();
        return;
    }

    /**
     * Returns "" when the value equals the default, so only non-default flags reach the tag.
     */
    private String getBoolAttribute(String attributeName, boolean value, boolean defVal) {
        String attribute = "";
        if (value != defVal) {
            if (value) {
                attribute = new StringBuffer().append(" ").append(attributeName).append("=\"true\"").toString();
            } else {
                attribute = new StringBuffer().append(" ").append(attributeName).append("=\"false\"").toString();
            }
        }
        return attribute;
    }

    /**
     * The leading space lets results be appended directly after the tag name; for example, id "a1"
     * gives ` id="a1"`.
     */
    private String getStringAttribute(String attributeName, String value) {
        String attribute = "";
        if (value != null && !value.equals("")) {
            attribute = new StringBuffer().append(" ").append(attributeName).append("=\"")
                              .append(escape(value)).append("\"").toString();
        }
        return attribute;
    }

    private void printStartTag(String tagName, String attributes) {
        println(new StringBuffer()
        .append(getOffsetStr())
        .append("<")
        .append(tagName)
        .append(attributes)
        .append(">").toString());
        return;
    }

    private void printEndTag(String tagName) {
        println(new StringBuffer()
        .append(getOffsetStr())
        .append("</")
        .append(tagName)
        .append(">").toString());
        return;
    }

    /**
     * Writes the whole element on one line; a null text passes through escape unchanged and
     * PrintWriter prints it as "null".
     */
    private void printText(String tagName, String text) {
        print(new StringBuffer()
        .append(getOffsetStr())
        .append("<")
        .append(tagName)
        .append(">").toString());
        print(escape(text));
        print(new StringBuffer()
        .append("</")
        .append(tagName)
        .append(">").toString());
        println();
        return;
    }

    private String escape(String text) {
        if (text == null) {
            return text;
        }
        // & is replaced first so that entities produced by the later replacements are not escaped
        // again; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void rightStep() {
        offset += STEP_SIZE;
        return;
    }

    private void leftStep() {
        offset -= STEP_SIZE;
        return;
    }

    /**
     * Builds one space per unit of offset; an offset of 0 or less yields "".
     */
    private String getOffsetStr() {
        String offsetStr = "";
        for(int i = 0; i < offset; i++) {
            offsetStr = new StringBuffer().append(offsetStr).append(" ").toString();
        }
        return offsetStr;
    }

}
