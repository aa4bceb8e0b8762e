/*
 * Writes directory entries as LDIF text. Each entry becomes a "dn:" line, one "objectclass:" line
 * per class, one "name: value" line per attribute value, and a blank separator line. Values are
 * written with toString() exactly as they are, with no encoding or line folding.
 */
package com.ibm.schemaconverter;

import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

class LDIFWriter extends PrintWriter {

    public LDIFWriter(OutputStream os) {
        super(os);
    }

    /**
     * A null collection writes nothing and does not flush; an empty one writes only the leading
     * blank line. Example: DN "cn=a" with class top and attribute cn = "a" prints "dn: cn=a",
     * "objectclass: top", "cn: a", then a blank line.
     */
    public void printEntries(Collection entries) {
        Entry entry;
        Attribute attribute;
        String objectClassStr;
        String value;
        if (entries != null) {
            println();
            Iterator iterator = entries.iterator();
            while(iterator.hasNext()) {
                entry = (Entry) iterator.next();
                println(new StringBuffer()
                        .append("dn: ")
                        .append(entry.getDN())
                        .toString());
                Iterator objectClassIterator = entry.getObjectClasses().iterator();
                while (objectClassIterator.hasNext()) {
                    objectClassStr = (String) objectClassIterator.next();
                    println(new StringBuffer()
                            .append("objectclass: ")
                            .append(objectClassStr).toString());
                }
                Iterator attributesIterator = entry.getAttributes().iterator();
                while(attributesIterator.hasNext()) {
                    attribute = (Attribute) attributesIterator.next();
                    Iterator valuesIterator = attribute.getValues().iterator();
                    while(valuesIterator.hasNext()) {
                        value = valuesIterator.next().toString();
                        println(new StringBuffer()
                                .append(attribute.getName())
                                .append(": ")
                                .append(value)
                                .toString());
                    }
                }
                println("");
            }
            // Flushes but does not close; the caller closes the writer.
            flush();
        }

    }
}
