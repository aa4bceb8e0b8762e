/*
 * Reads a DSML stream with a SAX reader and builds one schema definition or one entry at a time in
 * the fields, adding each to the Directory at its end tag. startElement and endElement first hand
 * every tag to startEntryElement and endEntryElement, then handle schema tags. Which object a
 * shared tag such as name or description fills is chosen by which of attributeType and
 * classDefinition is non-null. charContent gathers the text between tags for the end-tag handlers,
 * and subclasses can replace addEntry to send finished entries elsewhere.
 */
package com.ibm.dsml.xml;

import com.ibm.directory.Attribute;
import com.ibm.directory.AttributeTypeDefinition;
import com.ibm.directory.ClassDefinition;
import com.ibm.directory.Directory;
import com.ibm.directory.Entry;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads a DSML document, as SchemaWriter writes it, into a Directory: the attribute types and
 * classes of directory-schema and the entries of directory-entries. Entry elements are read by
 * startEntryElement and endEntryElement, which DSMLToStoreSAXParser shares.
 */
public class DSMLSAXParser extends DefaultHandler {

    /**
     * createXMLReader loads this class by name, so the Xerces parser must be on the class path or
     * parse throws a SAXException.
     */
    private static final String DEFAULT_PARSER = "org.apache.xerces.parsers.SAXParser";

    // XML document tags
    private static final String ATTRIBUTE_TYPE_TAG = "attribute-type";
    private static final String CLASS_TAG = "class";
    /**
     * Attribute references inside a class; an entry's attributes use the separate attr tag below.
     */
    private static final String CLASS_ATTRIBUTE_TAG = "attribute";
    private static final String NAME_TAG = "name";
    private static final String DESCRIPTION_TAG = "description";
    private static final String OID_TAG = "object-identifier";
    private static final String SYNTAX_TAG = "syntax";
    private static final String ENTRY_TAG = "entry";
    private static final String OC_VALUE_TAG = "oc-value";
    private static final String ATTR_TAG = "attr";
    private static final String VALUE_TAG = "value";

    private InputSource input;
    private Directory directory = new Directory();
    /**
     * Each is set at its start tag and set back to null at its end tag; endElement tests
     * attributeType first.
     */
    private AttributeTypeDefinition attributeType = null;
    private ClassDefinition classDefinition = null;
    /**
     * The entry and attribute being read; they stay set after their end tags until the next entry
     * or attr start replaces them.
     */
    private Entry entry = null;
    private Attribute attribute = null;
    /**
     * Cleared at every start tag, so at an end tag it holds the text of that element only when the
     * element has no children.
     */
    private StringBuffer charContent = new StringBuffer();

    public DSMLSAXParser(InputStream inputStream) {
        input = new InputSource(inputStream);
    }

    protected DSMLSAXParser(InputSource input) {
        this.input = input;
    }

    public void parse() throws SAXException, IOException {
        XMLReader xr = XMLReaderFactory.createXMLReader(DEFAULT_PARSER);
        // external entities and the DTD ("dsml.dtd", which is not shipped) are not loaded
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xr.setContentHandler(this);
        // DefaultHandler as the error handler throws only for fatal errors; plain errors and
        // warnings are passed over.
        xr.setErrorHandler(this);
        xr.parse(input);
    }

    public Directory getDirectory() {
        return directory;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException {
        // Called first for every tag, so charContent is cleared before any element, schema or
        // entry, starts collecting text.
        startEntryElement(qName, attrs);
        if (qName.equals(ATTRIBUTE_TYPE_TAG)) {
            attributeType = new AttributeTypeDefinition();
            attributeType.setID(attrs.getValue("id"));
            attributeType.setSuperior(attrs.getValue("superior"));
            // Written as "true".equals so that a missing attribute, which getValue gives as null,
            // reads as false.
            attributeType.setObsolete("true".equals(attrs.getValue("obsolete")));
            attributeType.setSingleValue("true".equals(attrs.getValue("single-value")));
            // A missing user-modification means true; SchemaWriter writes it only when false.
            attributeType.setUserModification(!"false".equals(attrs.getValue("user-modification")));
        }
        else if (qName.equals(CLASS_TAG)) {
            classDefinition = new ClassDefinition();
            classDefinition.setID(attrs.getValue("id"));
            classDefinition.setSuperior(attrs.getValue("superior"));
        }
        else if (qName.equals(CLASS_ATTRIBUTE_TAG)) {
            // Only required="true" makes the reference required; a missing or any other value adds
            // it as allowed.
            if ("true".equals(attrs.getValue("required"))) {
                classDefinition.addRequiredAttributeName(attrs.getValue("ref"));
            }
            else {
                classDefinition.addAllowedAttributeName(attrs.getValue("ref"));
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        endEntryElement(qName);
        // For a leaf such as name this is its text, e.g. <name>cn</name> gives "cn".
        String text = charContent.toString();
        // The name, description and object-identifier tags are shared by attribute types and
        // classes, so the object whose field is non-null decides which one gets the text; outside
        // both they are ignored.
        if (attributeType != null) {
            if (qName.equals(NAME_TAG)) {
                attributeType.setName(text);
            }
            else if (qName.equals(DESCRIPTION_TAG)) {
                attributeType.setDescription(text);
            }
            else if (qName.equals(OID_TAG)) {
                attributeType.setOid(text);
            }
            else if (qName.equals(SYNTAX_TAG)) {
                attributeType.setSyntax(text);
            }
            else if (qName.equals(ATTRIBUTE_TYPE_TAG)) {
                // Clearing the field ends the attribute type, so later shared tags fall through to
                // a class or are ignored.
                directory.getSchema().add(attributeType);
                attributeType = null;
            }
        }
        else if (classDefinition != null) {
            if (qName.equals(NAME_TAG)) {
                classDefinition.setName(text);
            }
            else if (qName.equals(DESCRIPTION_TAG)) {
                classDefinition.setDescription(text);
            }
            else if (qName.equals(OID_TAG)) {
                classDefinition.setOid(text);
            }
            else if (qName.equals(CLASS_TAG)) {
                directory.getSchema().add(classDefinition);
                classDefinition = null;
            }
        }
    }

    /**
     * Starts an entry ("entry dn=...") or one of its attributes ("attr name=...").
     */
    protected void startEntryElement(String qName, Attributes attrs) {
        charContent.setLength(0);
        if (qName.equals(ENTRY_TAG)) {
            entry = new Entry();
            entry.setDN(attrs.getValue("dn"));
        }
        else if (qName.equals(ATTR_TAG)) {
            attribute = new Attribute();
            attribute.setName(attrs.getValue("name"));
        }
    }

    /**
     * Adds an oc-value to the entry's object classes and a value to its attribute; Entry.addAttribute
     * turns an attr named objectclass into object classes too. A finished entry goes to addEntry.
     */
    protected void endEntryElement(String qName) throws SAXException {
        if (qName.equals(OC_VALUE_TAG)) {
            // For <entry dn="x"><objectclass><oc-value>top</oc-value></objectclass><attr
            // name="cn"><value>A</value></attr></entry>, the oc-value end adds top, the value end
            // adds A to cn, the attr end adds cn to the entry and the entry end calls addEntry.
            entry.addObjectClass(charContent.toString());
        }
        else if (qName.equals(VALUE_TAG)) {
            attribute.getValues().add(charContent.toString());
        }
        else if (qName.equals(ATTR_TAG)) {
            entry.addAttribute(attribute);
        }
        else if (qName.equals(ENTRY_TAG)) {
            addEntry(entry);
        }
    }

    /**
     * The one point where a finished entry leaves the parser; DSMLToStoreSAXParser overrides it to
     * put the entry into a DSMLStore instead.
     */
    protected void addEntry(Entry entry) throws SAXException {
        directory.addEntry(entry);
    }

    public void characters(char[] buf, int offset, int len) throws SAXException {
        // SAX may split one run of text over several calls, so the pieces are appended rather than
        // set.
        charContent.append(buf, offset, len);
    }
}
