/*
 * A SAX handler that parses a resource definition XML document entirely inside its constructor, so
 * every getter reflects the finished parse. The most recent BehaviorProperties or
 * ProtocolProperties start tag sets state, and later Property elements go into the matching
 * Properties table. Protocol properties also map their lowercased LDAPName to the property name.
 * Text of the Name element is gathered in buffer by characters() and stored when the element ends.
 * AccountDefinition and ServiceDefinition attributes fill the account and service fields, and
 * parse errors abort by being rethrown out of the constructor.
 */
package com.ibm.itimagent.resourcedefinition.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ResourceDefinitionSAXParser extends DefaultHandler {


    private Properties behaviorProperties = new Properties();
    private Properties protocolProperties = new Properties();
    /**
     * Keys are lowercased LDAPName values and values are protocol property names.
     */
    private Properties protocolLDAPMappings = new Properties();
    private String name;
    private String serviceProfileName;
    private String serviceClass;
    private String attributeName;
    private String accountClass;
    private String accountProfileName;
    /**
     * Reset only when a Name element starts, so whitespace and text of other elements also pile up
     * here; only what follows the last Name start tag ends up in name.
     */
    private String buffer = ""; // used to collect the characters while parsing

    // state variables
    private static final int DOCUMENT = 0;
    private static final int BEHAVIOR_PROPS = 1;
    private static final int PROTOCOL_PROPS = 2;
    /**
     * Starts at 0 (DOCUMENT) and is not reset when a properties section closes, so a Property
     * placed after </BehaviorProperties> still counts as a behavior property until another section
     * or Resource starts; a Property read in DOCUMENT state matches no case and is ignored.
     */
    private int state;

    // XML document tags
    private static final String RESOURCE_TAG = "Resource";
    private static final String BEHAVIOR_PROPS_TAG = "BehaviorProperties";
    private static final String PROTOCOL_PROPS_TAG = "ProtocolProperties";
    private static final String PROPERTY_TAG = "Property";
    private static final String NAME_TAG = "Name";
    private static final String VALUE_TAG = "Value";
    private static final String LDAP_NAME_TAG = "LDAPName";
    private static final String ACCOUNT_DEF_TAG = "AccountDefinition";
    private static final String CLASS_NAME_TAG = "ClassName";
    private static final String SERVICE_DEF_TAG = "ServiceDefinition";
    private static final String SERVICE_PROFILE_NAME_TAG = "ServiceProfileName";
    private static final String SERVICE_CLASS_TAG = "ServiceClass";
    private static final String ATTRIBUTE_NAME_TAG = "AttributeName";
    private static final String ACCOUNT_CLASS_TAG = "AccountClass";
    private static final String ACCOUNT_PROFILENAME_TAG = "AccountProfileName";

    public ResourceDefinitionSAXParser(InputStream inputStream) throws SAXException, IOException {
        // Xerces is requested by class name, so it must be on the classpath or this throws
        // SAXException.
        XMLReader xr = XMLReaderFactory.createXMLReader(
                        "org.apache.xerces.parsers.SAXParser");
        // external entities are not resolved
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The same object receives both content and error callbacks.
        xr.setContentHandler(this);
        xr.setErrorHandler(this);
        InputSource is = new InputSource(inputStream);
        // Parsing is synchronous and every callback has run when this returns; the caller keeps
        // ownership of the stream, which is not closed here.
        xr.parse(is);
     }

    /**
     * Same as the stream constructor, but the character decoding comes from the given Reader.
     */
    public ResourceDefinitionSAXParser(Reader reader) throws SAXException, IOException {
       XMLReader xr = XMLReaderFactory.createXMLReader(
                        "org.apache.xerces.parsers.SAXParser");
        // external entities are not resolved
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xr.setContentHandler(this);
        xr.setErrorHandler(this);
        InputSource is = new InputSource(reader);
        xr.parse(is);
     }

      public void startElement(
              String namespaceURI,
              String sName,       // simple name (localName)
              String qName,       // qualified name
              Attributes attrs)
              throws SAXException {

          // Elements are matched by qualified name, so a prefixed tag such as x:Property matches
          // none of these branches.
          if (qName.equals(RESOURCE_TAG)) {
              state = DOCUMENT;
          }
          else if (qName.equals(NAME_TAG)) {
              buffer = "";
          }
          else if (qName.equals(BEHAVIOR_PROPS_TAG)) {
              state = BEHAVIOR_PROPS;
          }
          else if (qName.equals(PROTOCOL_PROPS_TAG)) {
              state = PROTOCOL_PROPS;
          }
          else if (qName.equals(PROPERTY_TAG)) {
              // Value and LDAPName default to "" because Properties, a Hashtable, rejects null
              // values; a Property without a Name attribute is skipped.
              String propertyName = attrs.getValue(NAME_TAG);
              String propertyValue = getStringNotNull(attrs.getValue(VALUE_TAG));
              String ldapName = getStringNotNull(attrs.getValue(LDAP_NAME_TAG));
              switch (state) {
                  case BEHAVIOR_PROPS: {
                      if (propertyName != null) {
                          behaviorProperties.put(propertyName, propertyValue);
                      }
                      break;
                  }
                  case PROTOCOL_PROPS: {
                      if (propertyName != null) {
                          protocolProperties.put(propertyName, propertyValue);
                          // Example: LDAPName="erHost" Name="host" stores "erhost" -> "host";
                          // properties without LDAPName all share the key "" and overwrite one
                          // another.
                          protocolLDAPMappings.put(ldapName.toLowerCase(), propertyName);
                      }
                      break;
                  }
              }
          }
          else if (qName.equals(ACCOUNT_DEF_TAG)) {
              // ClassName is stored as given and may be null.
              accountClass = attrs.getValue(CLASS_NAME_TAG);
          }
          else if (qName.equals(SERVICE_DEF_TAG)) {
              serviceProfileName = getStringNotNull(attrs.getValue(SERVICE_PROFILE_NAME_TAG));
              serviceClass = getStringNotNull(attrs.getValue(SERVICE_CLASS_TAG));
              attributeName = getStringNotNull(attrs.getValue(ATTRIBUTE_NAME_TAG));
              // An AccountClass attribute here is used only when no earlier AccountDefinition set
              // accountClass; an AccountDefinition that comes later overwrites it, even with null.
              if (accountClass == null) {
                accountClass = getStringNotNull(attrs.getValue(ACCOUNT_CLASS_TAG));
              }
              accountProfileName = getStringNotNull(attrs.getValue(ACCOUNT_PROFILENAME_TAG));

          }
      }

      public void endElement(String namespaceURI,
              String sName, // simple name
              String qName  // qualified name
              ) throws SAXException {
        // Matches on the local name, whereas startElement matches on the qualified name; for an
        // unprefixed Name element both are "Name".
        if (sName.equals(NAME_TAG)) {
            name = buffer;
        }
      }

      public void characters(char[] buf, int offset, int len)
              throws SAXException {
          // A single text node may arrive in several chunks, so chunks are concatenated rather
          // than assigned.
          buffer += new String(buf, offset, len);
      }

      public void warning(SAXParseException ex)
              throws SAXException {
          // Warnings are only printed, and parsing continues.
          ex.printStackTrace();
      }

     public void error(SAXParseException ex)
              throws SAXException {
          // Rethrowing stops the parse and makes the exception leave the constructor.
          throw ex;
      }

      public void fatalError(SAXParseException ex)
              throws SAXException {
          throw ex;
      }

      private String getStringNotNull(String str) {
           if (str == null) {
               return "";
           }
           return str;
      }

    /**
     * The live table is returned, so changes made by the caller alter this parser's data.
     */
    public Properties getBehaviorProperties() {
        return behaviorProperties;
    }

    public Properties getProtocolProperties() {
        return protocolProperties;
    }

    public Properties getProtocolLDAPMappings() {
        return protocolLDAPMappings;
    }

    /**
     * Null when no Name element was closed.
     */
    public String getName() {
        return name;
    }

    public String getServiceProfileName() {
        return serviceProfileName;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAccountClass() {
        return accountClass;
    }

    public String getAccountProfileName() {
        return accountProfileName;
    }

    /**
     * Fields are joined with " : "; unset fields print as "null".
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer(getClass().getName());
        strBuffer.append(": ");
        strBuffer.append(name).append(" : ");
        strBuffer.append(serviceProfileName).append(" : ");
        strBuffer.append(serviceClass).append(" : ");
        strBuffer.append(attributeName).append(" : ");
        strBuffer.append(accountClass).append(" : ");
        strBuffer.append(accountProfileName);
        return strBuffer.toString();
     }
}
