/*
 * Prints schema definitions as slapd-style configuration text. Attribute types become one
 * "attribute name oid syntax" line each, with the syntax OID mapped to a short code by getSyntax.
 * Object classes become indented blocks of superior, oid, and optional requires and allows lists.
 * printSchema writes both kinds to one stream, while the list methods can be used on their own to
 * send each kind to a separate file.
 */
package com.ibm.schemaconverter;

import com.ibm.directory.AttributeTypeDefinition;
import com.ibm.directory.ClassDefinition;
import com.ibm.directory.Schema;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

public class SLAPDConfWriter extends PrintWriter {

    /**
     * Syntax OIDs are compared as this prefix followed by a numeric suffix.
     */
    private static final String SYNTAX_OID_PREFIX = "1.3.6.1.4.1.1466.115.121.1.";

    public SLAPDConfWriter(Writer writer) {
        super(writer);
    }

    public SLAPDConfWriter(Writer writer, boolean autoflush) {
        super(writer, autoflush);
    }

    public SLAPDConfWriter(OutputStream os) {
        super(os);
    }

    public SLAPDConfWriter(OutputStream os, boolean autoflush) {
        super(os, autoflush);
    }

    public void printSchema(Schema schema) {
        printAttributeTypeDefinitions(schema.getAttributeTypeDefinitions());
        printClassDefintions(schema.getClassDefinitions());
        flush();
    }

    /**
     * Every element must be an AttributeTypeDefinition, or the cast throws ClassCastException.
     */
    public void printAttributeTypeDefinitions(Vector attributeTypeDefinitions) {
        for(int i = 0; i < attributeTypeDefinitions.size(); i++) {
            AttributeTypeDefinition attributeTypeDefinition = (AttributeTypeDefinition) attributeTypeDefinitions.elementAt(i);
            printAttributeTypeDefinition(attributeTypeDefinition);
        }
        flush();
    }

    public void printClassDefintions(Vector classDefinitions) {
        for(int i = 0; i < classDefinitions.size(); i++) {
            ClassDefinition classDefinition = (ClassDefinition) classDefinitions.elementAt(i);
            printClassDefinition(classDefinition);
        }
        flush();
    }

    public void printAttributeTypeDefinition(AttributeTypeDefinition atd) {
        print("attribute ");
        print(atd.getName());
        print(" ");
        print(atd.getOid());
        print(" ");
        print(getSyntax(atd.getSyntax()));
        println();
        println();
    }

    public void printClassDefinition(ClassDefinition cd) {
        print("objectclass ");
        println(cd.getName());
        print("          superior ");
        // A class without a superior is written as inheriting from top.
        if (cd.getSuperior() != null) {
            println(cd.getSuperior());
        } else {
            println("top");
        }
        print("          oid ");
        print(cd.getOid());
        println("");
        // Names are printed one per line with a comma after each except the last; for a and b the
        // lines end "a," and "b". Empty lists omit the keyword entirely.
        if (cd.getRequiredAttributeNames().size() > 0) {
            println("          requires");
            Iterator iter = cd.getRequiredAttributeNames().iterator();
            while (iter.hasNext()) {
                print("               ");
                print(iter.next().toString());
                if (iter.hasNext())
                    print(",");
                println();
            }
        }
        if (cd.getAllowedAttributeNames().size() > 0) {
            println("          allows");
            Iterator iter = cd.getAllowedAttributeNames().iterator();
            while (iter.hasNext()) {
                print("               ");
                print(iter.next().toString());
                if (iter.hasNext())
                    print(",");
                println();
            }
        }
        println("");
    }

    /**
     * Suffixes 22, 23 and 50 all map to "tel", and any syntax not listed falls back to "ces".
     */
    private String getSyntax(String str) {
        if (str.equals(SYNTAX_OID_PREFIX + "5")) return "bin";
        else if (str.equals(SYNTAX_OID_PREFIX + "12")) return "dn";
        else if (str.equals(SYNTAX_OID_PREFIX + "15")) return "cis";
        else if (str.equals(SYNTAX_OID_PREFIX + "22")) return "tel";
        else if (str.equals(SYNTAX_OID_PREFIX + "23")) return "tel";
        else if (str.equals(SYNTAX_OID_PREFIX + "26")) return "ces";
        else if (str.equals(SYNTAX_OID_PREFIX + "27")) return "int";
        else if (str.equals(SYNTAX_OID_PREFIX + "50")) return "tel";
        return "ces";
    }
}
