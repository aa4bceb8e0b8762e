/*
 * Turns RACF connect data into flat, prefixed ERMA attributes and hands out RACF-specific search
 * objects, on top of the generic ERMAContext. Searches read flags from the inherited JNDI
 * environment and pass them to a RacfERMASearch. On writes, addAttributeToEntry sends only
 * CONNECT_ENTRY to addExpandedSubVarAttributeToEntry. That method parses each XML value with
 * createDOMDoc, reads element text through getTextValue and getNodeValue, and writes each derived
 * attribute through the inherited addErmaAttribute. It first writes the group, then the translated
 * child elements, then the revoke/resume state.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RacfERMAContext extends ERMAContext {
  public RacfERMAContext(Hashtable environment) {
    super(environment);
    dumpEnvironment();
  }

  /*
   * Override superclass method to return a new RacfERMASearch object instead of
   * the base class object.
   */
  protected ERMASearch executeSearchOperation(String base, Attributes matchingAttributes, String filter)
      throws NamingException {
    long searchHandle = doExecuteSearchOperation(base, matchingAttributes, filter);

    // Detailed logging is off when the key is absent. An empty value turns it on, and otherwise
    // Boolean.valueOf decides, so only a case-insensitive "true" enables it.
    boolean detailedLogging = false;
    String detailedLoggingString = (String) environment.get("ERMAWrapper.DETAILED_LOGGING");
    if (detailedLoggingString != null) {
      detailedLogging = (detailedLoggingString.length() == 0) ? true : Boolean.valueOf(detailedLoggingString)
          .booleanValue();
    }

    // Unlike detailed logging, owner management is on when the key is absent or empty. Any
    // non-empty value other than a case-insensitive "true" turns it off.
    boolean racfOwnerManaged = true;
    String racfOwnerManagedString = (String) environment.get("ERMAWrapper.RACF_OWNER_MANAGED");
    if (racfOwnerManagedString != null) {
      racfOwnerManaged = (racfOwnerManagedString.length() == 0) ? true : Boolean.valueOf(racfOwnerManagedString)
          .booleanValue();
    }

    // The protocol prefixes and group-managed settings are passed through as raw strings and are
    // null when not configured.
    return new RacfERMASearch(getERMAWrapper(), searchHandle, detailedLogging, (String) environment
        .get("ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES"), (String) environment.get("ERMAWrapper.RACF_GROUP_MANAGED"),
        racfOwnerManaged);
  }

  /**
   * Override the ERMAContext version of this method to support the "expanded"
   * Connect Entry format, where the Attribute Name is "CONNECT_ENTRY" and each
   * value is an XML text string whose group and sub-attributes are added as
   * prefixed attributes. All other attributes are handled by the superclass.
   */
  protected void addAttributeToEntry(long entryHandle, Attribute attribute, int modifyModType) throws NamingException {
    // The match is exact and case-sensitive, so "connect_entry" falls through to the superclass
    // handling.
    if (!attribute.getID().equals("CONNECT_ENTRY")) {
      super.addAttributeToEntry(entryHandle, attribute, modifyModType);
    } else {
      // The JNDI modification type is converted once here, because the expansion code passes ERMA
      // operations straight to addErmaAttribute.
      int ermaModType = dirContextModTypeToERMAOperation(modifyModType);
      addExpandedSubVarAttributeToEntry(entryHandle, attribute, ermaModType);
    }
  }

  /**
   * Handle a single CONNECT_ENTRY attribute
   * 
   */
  private void addExpandedSubVarAttributeToEntry(long entryHandle, Attribute attribute, int ermaModType) {

    String attrName = attribute.getID();
    int underbarPos = attrName.indexOf('_');
    // The prefix runs up to and including the first underscore. The only caller passes
    // CONNECT_ENTRY, so the prefix is "CONNECT_", and the group becomes CONNECT_GROUP.
    String attrPrefix = (underbarPos != -1) ? attrName.substring(0, underbarPos + 1) : attrName.concat("_");

    Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
        "Attr Name=" + attrName + ", prefix=\"" + attrPrefix + "\"");

    // Each value is an independent XML document. A value that is null, fails to parse, or has no
    // root "name" is skipped without affecting the others.
    for (int i = 0; i < attribute.size(); i++) {

      String attrValue = null;

      // get the XML attr value from JNDI

      try {
        attrValue = (String) attribute.get(i);
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
            "Value[" + i + "] = \"" + attrValue + "\"");
      } catch (NamingException ne) {
        Logger.getInstance().logException(Level.DEBUG_MIN, this, "addExpandedSubVarAttributeToEntry", ne,
            "got NamingException getting Attribute value[" + i + "]: " + ne.getMessage());
        // carry on, review below skips null values
      }

      if (attrValue == null || attrValue.length() == 0) {
        continue;
      }

      // parse the xml doc; the root element's "name" attribute is the group,
      // its child elements are the group attributes
      Document doc = createDOMDoc(attrValue);

      if (doc == null) {
        Logger.getInstance().logText(Level.DEBUG_MID, this, "addExpandedSubVarAttributeToEntry",
            "XML DOM parse failed, skipping Value[" + i + "]");
        continue;
      }

      Element root = doc.getDocumentElement();

      NamedNodeMap rootAttrs = root.getAttributes();

      if (rootAttrs == null) {
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
            "Attr [" + i + "] Root element " + root.getNodeValue() + " Attributes null");
        continue;
      }

      // For example, <CONNECT name="SYS1"> produces CONNECT_GROUP=SYS1.
      Node attr = rootAttrs.getNamedItem("name");

      if (attr != null) {
        String attrNameSubVar = attr.getNodeValue();

        // If the group cannot be added, the whole method returns, and any remaining values are not
        // processed.
        if (!addErmaAttribute(entryHandle, ermaModType, attrPrefix + "GROUP", attrNameSubVar)) {
          return;
        }

      } else {
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
            "Node " + attrName + " \"name\" attribute not found");
        continue;
      }

      // The "*" wildcard returns every descendant element in document order, not just direct
      // children, so nested elements also become attributes.
      NodeList nl = root.getElementsByTagName("*");

      for (int j = 0; j < nl.getLength(); j++) {
        Node nd = nl.item(j);

        if (nd == null) {
          Logger.getInstance().logText(
              Level.DEBUG_MAX,
              this,
              "addExpandedSubVarAttributeToEntry",
              "skip Node[" + j + "] Name="
                  + ((nd != null) ? nd.getNodeName() : "<null Node>"));

        } else {

          String nodeName = nd.getNodeName();
          String nodeValue = getTextValue(nd);
          if (nodeValue == null) {
            nodeValue = "";
          }

          // translate the OPERATIONS, AUDITOR, ADSP, GRPACC, SPECIAL flags:
          // Node <xxx> with Value TRUE becomes Attr "xxx" = YES, with Value
          // FALSE it becomes Attr "NOxxx" = YES.

          if (nodeName.equals("AUDIT")) {
            // AUDIT is renamed before the flag check so that it is translated like AUDITOR.
            nodeName = "AUDITOR";
          }

          if (nodeName.equals("OPERATIONS") || nodeName.equals("AUDITOR") || nodeName.equals("ADSP")
              || nodeName.equals("GRPACC") || nodeName.equals("SPECIAL")) {
            // Only the exact text "FALSE" gives the NO form. For example, <SPECIAL>FALSE</SPECIAL>
            // becomes CONNECT_NOSPECIAL=YES, while TRUE, an empty value or any other text becomes
            // CONNECT_SPECIAL=YES.
            if (nodeValue.equals("FALSE")) {
              nodeName = "NO" + nodeName;
            }
            // regardless of the value of node <xxx>, Attr 'xxx' = YES if true, 'NOxxx' = YES if false
            nodeValue = "YES";
            Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
                "changing attr name " + nd.getNodeName() + " Value " + nodeValue + " to " + nodeName + ", Value \""
                    + nodeValue + "\"");
          } else if (nodeName.equals("DATE") || nodeName.equals("LAST_DATE") || nodeName.equals("LAST_TIME")
              || nodeName.equals("LOGON_COUNT")) {
            Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
                "skipping ReadOnly Attr Name=" + nodeName + ", Value \"" + nodeValue + "\"");
            continue; // next attribute
          } else if (nodeName.equals("NOTERMUACC")) {
            // NOTERMUACC keeps its value under the name UACC. Because the empty-value check is a
            // later branch of the same else-if chain, an empty NOTERMUACC is still added as an
            // empty UACC.
            nodeName = "UACC";
          } else if (nodeName.equals("REVOKED") || nodeName.equals("REVOKE_DATE") || nodeName.equals("RESUME_DATE")) {
            // save to process below, can't just add here
            continue;
          } else if (nodeValue.length() == 0) {
            Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
                "skipping null-valued Attr, Name=" + nodeName);
            continue;
          }

          // A failed add stops only this value's element loop. The revoke/resume step below still
          // runs, and later values are still processed.
          if (!addErmaAttribute(entryHandle, ermaModType, attrPrefix + nodeName, nodeValue)) {
            break;
          }
        }
      }

      // generate the group Revoke/Resume attributes, except for mod type 3

      if (ermaModType != 3) {

        // getNodeValue returns "" for a missing element, so these calls never yield null. Only the
        // exact text "TRUE" counts as revoked.
        boolean revoked = getNodeValue(nl, "REVOKED").equals("TRUE");
        String revokeDate = getNodeValue(nl, "REVOKE_DATE");
        String resumeDate = getNodeValue(nl, "RESUME_DATE");
        Date revokeDateBinary = null;
        Date resumeDateBinary = null;

        // The strict MM/dd/yy pattern, combined with the length check of 8, accepts values like
        // "03/15/24". parse with a ParsePosition returns null instead of throwing, so a bad date
        // acts as if it were absent.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        dateFormat.setLenient(false);

        if (revokeDate.length() == 8) {
          revokeDateBinary = dateFormat.parse(revokeDate, new ParsePosition(0));
        }
        if (resumeDate.length() == 8) {
          resumeDateBinary = dateFormat.parse(resumeDate, new ParsePosition(0));
        }

        String initialStateName = null;
        String attr1AddName = null;
        String attr1AddValue = null;
        String attr2AddName = null;
        String attr2AddValue = null;

        // When both dates parse, the earlier event is written first and no initial state is set.
        // With revoke 01/10/24 and resume 01/05/24, RESUME is added and then REVOKE. Equal dates
        // put REVOKE first because before() is false.
        if (resumeDateBinary != null && revokeDateBinary != null) {
          if (resumeDateBinary.before(revokeDateBinary)) {
            attr1AddName = "RESUME";
            attr1AddValue = resumeDate;
            attr2AddName = "REVOKE";
            attr2AddValue = revokeDate;
          } else {
            attr1AddName = "REVOKE";
            attr1AddValue = revokeDate;
            attr2AddName = "RESUME";
            attr2AddValue = resumeDate;
          }
        } else if (resumeDateBinary != null) {
          initialStateName = "REVOKE";
          attr1AddName = "RESUME";
          attr1AddValue = resumeDate;
        } else if (revokeDateBinary != null) {
          initialStateName = "RESUME";
          attr1AddName = "REVOKE";
          attr1AddValue = revokeDate;
        } else {
          // The REVOKED flag matters only when neither date parsed.
          if (revoked) {
            initialStateName = "REVOKE";
          } else {
            initialStateName = "RESUME";
          }
        }

        // failures while adding these attributes do not stop processing

        if (initialStateName != null) {
          Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
              "setting initial state to " + initialStateName + " = YES");
          // The initial state is written before any dated attribute.
          addErmaAttribute(entryHandle, ermaModType, attrPrefix + initialStateName, "YES");
        }

        if (attr1AddName != null) {
          Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
              "setting " + attr1AddName + " to " + attr1AddValue);
          addErmaAttribute(entryHandle, ermaModType, attrPrefix + attr1AddName, attr1AddValue);
        }

        if (attr2AddName != null) {
          Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
              "setting " + attr2AddName + " to " + attr2AddValue);
          addErmaAttribute(entryHandle, ermaModType, attrPrefix + attr2AddName, attr2AddValue);
        }
      }
    }
  }

  /*
   * search the node list for the named node, return the text value of it 
   * (exact match on nodeName)
   */
  private String getNodeValue(NodeList nl, String nodeName) {
    // The scan returns the first match in document order. Both a missing element and an element
    // with no text give "", so callers cannot tell the two apart.
    String nodeValue = null;

    for (int j = 0; j < nl.getLength(); j++) {
      Node nd = nl.item(j);

      if (nd != null) {
        if (nodeName.equals(nd.getNodeName())) {
          nodeValue = getTextValue(nd);
          break;
        }
      }
    }

    return (nodeValue != null) ? nodeValue : "";
  }

  /*
   * initializes the factory to get a document builder to construct the DOM
   * parser on the passed String.
   */
  private Document createDOMDoc(String xml) {
    // A null return means the value could not be parsed. The caller skips that value after
    // logging, and the exception has already been logged here together with the raw XML.
    Document doc = null;

    try {
      // newInstance is the static method declared by DocumentBuilderFactory, so the factory class
      // comes from the standard JAXP lookup, not necessarily from the class named here.
      DocumentBuilderFactory dbf = DocumentBuilderFactoryImpl.newInstance();
      // do not resolve external entities in the passed values
      try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException unsupported) {
        // parser does not know these features, go on with its defaults
      }
      // With expansion off, entity references stay as EntityReference nodes. Their node value is
      // null, so getTextValue leaves out their text.
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();

      StringReader sr = new StringReader(xml);
      InputSource is = new InputSource(sr);

      // Malformed XML raises SAXException, which is caught below and turned into a null result.
      doc = db.parse(is);

    } catch (SAXException sax) {
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc", sax,
          "Exception parsing \"" + xml + "\"");
    } catch (ParserConfigurationException pce) {
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc", pce,
          "Exception parsing \"" + xml + "\"");
    } catch (IOException ioe) {
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc", ioe,
          "Exception parsing \"" + xml + "\"");
    }

    return doc;
  }

  /**
   * Only the node values of direct children are joined. Text and CDATA are included, and so are
   * comment and processing-instruction content, but nested elements are not. For example,
   * <A>x<B>y</B>z</A> yields "xz", and an element without children yields "".
   */
  private static String getTextValue(Node nd) {
    if (nd == null) {
      return null;
    }

    StringBuffer text = new StringBuffer(64);
    NodeList childNodes = nd.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      if (childNodes.item(i).getNodeValue() != null) {
        text.append(childNodes.item(i).getNodeValue());
      }
    }
    return text.toString();
  }

}
