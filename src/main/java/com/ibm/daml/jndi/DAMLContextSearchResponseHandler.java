/*
 * Parses a DAML XML stream from a socket with SAX, keeping open element names on a stack and
 * acting as each element closes. Entries under a SearchResponse are put into the shared
 * DAMLContextSearchResponseStore as they finish. When an LDAPResult closes, the bind or search
 * response is handed to the store. Completed request and response operations are appended to
 * LDAPmessages. Filter, substring, present, attribute and modification pieces are built from the
 * element's text and its parent, found by peeking the stack after the pop. Parse failures and end
 * of data are reported to the store instead of thrown.
 */
package com.ibm.daml.jndi;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.Operation;
import com.ibm.daml.model.SearchResponse;
import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.directory.Attribute;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class DAMLContextSearchResponseHandler extends DAMLSAXParser
{
  /**
   * Shared sink that receives finished entries, the LDAP response, any parse exception and the
   * end-of-data signal.
   */
  private DAMLContextSearchResponseStore entryStore;
  /**
   * Counts entries stored from SearchResponse parents; it only appears in the debug log when the
   * SearchResponse ends.
   */
  private int entryCount;

  DAMLContextSearchResponseHandler(InputStream socketInput,
				   DAMLContextSearchResponseStore storage) throws SAXException {
      super(socketInput);
      entryCount = 0;
      entryStore = storage;
  }

  
  /**
   * SAX and I/O failures are logged and stored instead of propagating, and setDone runs in every
   * case, so the store is told data has ended even after a failed parse.
   */
  public void doParse() throws SAXException, IOException {
      try {
	  super.doParse();
      } catch (SAXException e) {
	  Logger.getInstance().logException(Level.DEBUG_MIN, this, "doParse", e, e.getMessage());
	  entryStore.storeParsingException(e);
      } catch (IOException e) {
	  Logger.getInstance().logException(Level.DEBUG_MIN, this, "doParse", e, e.getMessage());
	  entryStore.storeParsingException(e);
      } finally {
	  setDone();
      }
  }

  /**
   * Copies the collected object classes and attributes onto operationEntry only when they are
   * non-empty. The entry is then routed by its parent: stored and counted for a SearchResponse,
   * attached to an AddRequest, and otherwise dropped.
   */
  protected void endEntry(Operation parent) {

    if ((entryObjectClassList != null) && !entryObjectClassList.isEmpty() )
      operationEntry.setObjectClasses(entryObjectClassList);
    if ((entryAttributeList != null) && !entryAttributeList.isEmpty())
      operationEntry.setAttributes(entryAttributeList);

    if (parent instanceof SearchResponse) {
      entryStore.put(operationEntry);
      entryCount++;
    } else if (parent instanceof AddRequest) {
      ((AddRequest) parent).setEntry(operationEntry);
    }

    // Clearing these keeps the next entry from inheriting this one's lists; oc-value, objectclass
    // or value ends that arrive while the lists are null return early.
    operationEntry = null;
    entryObjectClassList = null;
    entryAttributeList = null;
    entryAttribute = null;
    entryAttrValueList = null;
  }


  public void endElement(String uri, String localName, String qname) throws SAXException {
    if( bDebug ){
      printEndElement(localName);
     }
	
    // After this pop the stack top is the parent of the closing element, which the branches below
    // peek at. For example, closing attr inside entry leaves entry on top.
    if( !elementNameStack.isEmpty())
      elementNameStack.pop();
	
    /** ************************************************ */
    /**   End of LDAPResult for BindResponse, SearchResponse */
    /** ************************************************ */
    if( localName.compareTo("LDAPResult") == 0 ){
	// If both are set, the bind response is sent to the store and the search response is not.
	if (bindResponse != null) {
	    entryStore.setLdapResponse(bindResponse);
	} else if (searchResponse != null) {
	    entryStore.setLdapResponse(searchResponse);
	}
    }else if( localName.compareTo("AddRequest") == 0 ) {
      LDAPmessages.addOperation(addRequest);
      addRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("DeleteRequest") == 0 ) {
      LDAPmessages.addOperation(deleteRequest);
      deleteRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("ModifyRequest") == 0 ) {
      LDAPmessages.addOperation(modifyRequest);
      modifyRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("Modification") == 0 ) {
      modification = null;
    }else if( localName.compareTo("CompareRequest") == 0 ) {
      LDAPmessages.addOperation(compareRequest);
      compareRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("SearchRequest") == 0 ) {
      LDAPmessages.addOperation(searchRequest);
      searchRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("BindRequest") == 0 ) {
      LDAPmessages.addOperation(bindRequest);
      bindRequest = null;
      currentOperation = "";
    }else if( localName.compareTo("BindResponse") == 0 ) {
      LDAPmessages.addOperation(bindResponse);
      bindResponse    = null;
      currentOperation = "";
    }else if( localName.compareTo("SearchResponse") == 0 ) {
      LDAPmessages.addOperation(searchResponse);
      searchResponse = null;
      currentOperation = "";
      // Closing a SearchResponse marks the store's data as complete.
      setDone();
      Logger.getInstance().logText(Level.DEBUG_MAX, this, "endElement", new StringBuffer().append("last search entry received, entryCount=").append(entryCount).toString());
    }else if( localName.compareTo("AddResponse") == 0
              ||localName.compareTo("DeleteResponse") == 0
              ||localName.compareTo("ModifyResponse") == 0
              ||localName.compareTo("CompareResponse") == 0) {
      LDAPmessages.addOperation(LDAPResponse);
      LDAPResponse    = null;
      currentOperation = "";
      /** ************************************************ */
      /**   End of Filter for SearchRequest                */
      /** ************************************************ */
    }else if( localName.compareTo("Filter") == 0 ) {
      // The aggregate filter is attached only when Filter sits directly under a SearchRequest;
      // either way the filter state is cleared afterwards.
      if(	(new String ((String) elementNameStack.peek() )).compareTo("SearchRequest") == 0) {

        if( (searchRequest != null)
            && (aggrFilter != null) ) 
          searchRequest.setFilter(aggrFilter);
      }

      aggrFilter = null;
      subStringFilter = null;
      currentOperation = "";
    }else if( localName.compareTo("oc-value") == 0 ) {
      if( (new String ((String) elementNameStack.peek() )).compareTo("objectclass") == 0) {
        if(entryObjectClassList == null) 
          return;
        entryObjectClassList.addElement( new String( charContent )  );
      }

    }else if( localName.compareTo("objectclass") == 0 ) {
      if( (new String ((String) elementNameStack.peek() )).compareTo("entry") == 0) { /** for entry */
        if(entryObjectClassList == null) 
          return;		
	 
        /** Blank character content is not added to the objectclass list */
        if( (charContent.toString()).trim().length() != 0 )
          entryObjectClassList.addElement(new String(charContent));
	 
      }


      /** ////////////////////////// */
      /**   For Filter        */
      /** ////////////////////////// */
    }else if( localName.compareTo("Substring") == 0 ) {
      String filterName = new String( (String) elementNameStack.peek() );
      if( filterName.compareTo("Filter") == 0 ) {
        searchRequest.setFilter(subString);
        subString = null;
      } else if( filterName.compareTo("And") == 0
                 ||	filterName.compareTo("Or") == 0
                 ||	filterName.compareTo("Not") == 0) {
        if(aggrFilter == null) return;
        // A copy of the element path is passed so the aggregate filter can place the substring
        // under the right And, Or or Not. Later pushes and pops on the live stack do not affect
        // that copy.
        aggrFilter.addFilter( (Stack) elementNameStack.clone(), subString);
        subString = null;
      }
	
      /** ////////////////////////// */
      /**   For Filter Substring        */
      /** ////////////////////////// */
    }else if( localName.compareTo("SubstringFilter") == 0 ) {
      String filterName = new String( (String) elementNameStack.peek() );
        
      if( filterName.compareTo("Substring") == 0 ) {
        if(subString == null) return;
        subString.addSubStringFilter(subStringFilter);
        subStringFilter = null;
      }
	
    }else if( localName.compareTo("Initial") == 0
              ||	localName.compareTo("Any") == 0
              || localName.compareTo("Final") == 0 ) {
      // Initial, Any and Final text is added only when the parent is SubstringFilter and a
      // substring filter is in progress.
      String filterName = new String( (String) elementNameStack.peek() );
        
      if( filterName.compareTo("SubstringFilter") == 0 ) {
        if(subStringFilter == null) return;
        subStringFilter.addInitialAnyFinal(localName, new String ( charContent ) );
      }
        
    } else if( localName.compareTo("attr") == 0 ) {
      String end_filterName;
      end_filterName = new String( (String) elementNameStack.peek() );
	
      if( end_filterName.compareTo("entry") == 0) {
        // Closing attr inside an entry attaches the values collected by the value branch, then
        // appends the attribute to the entry's list.
        entryAttribute.setValues(entryAttrValueList);
        entryAttributeList.addElement(entryAttribute);
      } else if( end_filterName.compareTo("Modification") == 0) {
        Attribute attr = modification.getAttribute();
        if(attr == null)
          return;
        attr.setValues(modificationAttrValueList);
        modifyRequest.addModification(modification);
        modificationAttrValueList = null;
      }
    } else if( localName.compareTo("value") == 0 ) {
      String last_filterName;
      String prior_2_last_filterName;
      // Pop, peek and push back reads the grandparent. For entry, attr, value: the earlier pop
      // removed value, this pop takes attr, peek sees entry, and attr is restored.
      last_filterName = new String( (String) elementNameStack.pop() );
      prior_2_last_filterName = new String( (String) elementNameStack.peek() );
	 
      elementNameStack.push(last_filterName);
        
      if(prior_2_last_filterName.compareTo("entry") == 0) {
        if(entryAttrValueList == null) 
          return;
        entryAttrValueList.addElement(new String(charContent));
      }

      if(prior_2_last_filterName.compareTo("Modification") == 0) {
        if(modificationAttrValueList == null) 
          return;
        modificationAttrValueList.addElement(new String(charContent));
      }
	
    }else
      /** ////////////////////////// */
      /**   For Filter   Present      */
      /** ////////////////////////// */
      if( localName.compareTo("AttributeName") == 0 ) {
        String filterName;
        filterName = new String( (String) elementNameStack.peek() );

        if( filterName.compareTo("SearchRequest") == 0) {
          if(searchRequest == null)
            return;
          searchRequest.addAttrName(new String(charContent) );
        } else if( filterName.compareTo("Present") == 0 ) {
          if(present == null)
            return;
          present.setAttributeName(new String(charContent));

          // A Present filter becomes the whole search filter when no enclosing aggregate is
          // reported; otherwise it is added into aggrFilter.
          if( (nestedAggregateFilter() == null) && (searchRequest != null) ) {
            searchRequest.setFilter(present);
          } else {
            if(aggrFilter == null) return;
            String last_filterName;
            // Present is popped so the copied path ends at the enclosing aggregate element. It is
            // then pushed back so Present's own end tag still finds it to pop.
            last_filterName = (String) elementNameStack.pop();
            aggrFilter.addFilter( (Stack) elementNameStack.clone(), present);
            elementNameStack.push(last_filterName);
          }
          present = null;
        }
      }else
        /** ////////////////////////// */
        /**   End of Entry for AddRequest, SearchResponse */
        /** ////////////////////////// */
        if( localName.compareTo("entry") == 0 ) {
          String filterName;
          filterName = new String( (String) elementNameStack.peek() );

          // The parent element decides where a finished entry goes; entries under any other parent
          // are not routed.
          if( filterName.compareTo("AddRequest") == 0 ){
            endEntry(addRequest);
          }else if( filterName.compareTo("SearchResponse") == 0 ){
            endEntry(searchResponse);
          }
        }else
          /** ////////////////////////// */
          /**   End of LDAPMessage        */
          /** ////////////////////////// */
          if(localName.compareTo("LDAPMessage") == 0) {
            // The end of an LDAPMessage also signals the store that no more data follows.
            setDone();
          }

    // Text accumulates per element, so a fresh buffer starts after each handled end tag.
    charContent = new StringBuffer(100);

  }// end of endElement

  public void endDocument() throws SAXException {
    Logger.getInstance().logText(Level.DEBUG_MAX, this, "endDocument", "entry");
    if( bDebug )
      printEndDocument();
    setDone();
  }

  /**
   * Can run several times per parse: when SearchResponse or LDAPMessage ends, at endDocument, and
   * in doParse's finally block. So the store may see setLastDataReceived more than once.
   */
  private void setDone() {
    Logger.getInstance().logText(Level.DEBUG_MAX, this, "setDone", "entry (no longer calling close");
    entryStore.setLastDataReceived();
  }


  public void close() {
    Logger.getInstance().logText(Level.DEBUG_MAX, this, "close", "close parseInput");
    super.close();
  }
    

  /* Error handler to report errors */
  public void error(SAXParseException e) throws SAXException {
      // Rethrowing stops the parse; doParse then catches the exception and records it in the
      // store.
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "error", e, new StringBuffer().append(getLocationString(e)).append(" : ").append(e.getMessage()).toString() );
    throw e;
  }

  /* Error handler to report fatal errors */
  public void fatalError(SAXParseException e) throws SAXException {
      // Fatal errors take the same log, rethrow and store path as ordinary errors.
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "fatalError", e, new StringBuffer().append(getLocationString(e)).append(" : ").append(e.getMessage()).toString() );
    throw e;
  }
}
