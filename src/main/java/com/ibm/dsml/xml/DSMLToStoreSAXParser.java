package com.ibm.dsml.xml;

import com.ibm.directory.Entry;
import com.ibm.dsml.jndi.DSMLNamingException;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the entries of a DSML document into a DSMLStore, one Entry per entry element, the way
 * DSMLSAXParser reads them; the schema is skipped.
 */
public class DSMLToStoreSAXParser {

    private DSMLStore store;
    private DSMLSAXParser parser;

    public DSMLToStoreSAXParser(Reader reader, DSMLStore inputStore) {
        store = inputStore;
        // Only the entry callbacks are wired, so schema elements are ignored.
        parser = new DSMLSAXParser(new InputSource(reader)) {
            public void startElement(String uri, String localName, String qName, Attributes attrs)
                    throws SAXException {
                startEntryElement(qName, attrs);
            }

            public void endElement(String uri, String localName, String qName) throws SAXException {
                endEntryElement(qName);
            }

            protected void addEntry(Entry entry) throws SAXException {
                // Waits here while the store is full, which paces the parse to the reader.
                try {
                    store.put(entry);
                }
                catch (DSMLNamingException e) {
                    // SAX callbacks may throw only SAXException, so the store's exception is
                    // wrapped; parse() then puts it into the store.
                    throw new SAXException(e);
                }
            }
        };
    }

    /**
     * A failure of the parse is put into the store as an exception; the store is marked done at
     * the end in any case.
     */
    public void parse() throws DSMLNamingException {
        try {
            parser.parse();
        }
        catch (Exception e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "parse", "Exception: " + e.getMessage());
            // The reader gets the exception as an item, after the entries read before the failure.
            store.put(e);
        }
        finally {
            // Also runs when putting the exception fails, so a reader waiting in getDone() wakes
            // up.
            store.setDone();
        }
    }
}
