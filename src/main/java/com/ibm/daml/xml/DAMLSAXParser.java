/*
 * Reads directory-operation XML (elements such as AddRequest, SearchRequest, SearchResponse and
 * LDAPResult) with a SAX reader and builds a Message of operation objects as their closing tags
 * arrive. startElement pushes each element name onto a stack and calls createOperation, which
 * either starts a new operation or passes a child element to the matching fill method. endElement
 * pops the stack and then attaches gathered text, values, attributes, entries and filters, adding
 * each finished operation to the Message. Character data collects in one shared buffer that is
 * cleared at every start and end tag. Callers construct the parser, call doParse, read getMessage
 * and call close to release the reader.
 */
package com.ibm.daml.xml;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.AggregateFilter;
import com.ibm.daml.model.AndFilter;
import com.ibm.daml.model.ApproximateMatch;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.BindResponse;
import com.ibm.daml.model.CompareRequest;
import com.ibm.daml.model.DeleteRequest;
import com.ibm.daml.model.DsmlConstants;
import com.ibm.daml.model.EqualityMatch;
import com.ibm.daml.model.Filter;
import com.ibm.daml.model.GreaterOrEqual;
import com.ibm.daml.model.LessOrEqual;
import com.ibm.daml.model.MatchingRuleAssertion;
import com.ibm.daml.model.Message;
import com.ibm.daml.model.Modification;
import com.ibm.daml.model.ModifyRequest;
import com.ibm.daml.model.NotFilter;
import com.ibm.daml.model.Operation;
import com.ibm.daml.model.OrFilter;
import com.ibm.daml.model.Present;
import com.ibm.daml.model.Response;
import com.ibm.daml.model.SearchRequest;
import com.ibm.daml.model.SearchResponse;
import com.ibm.daml.model.SubString;
import com.ibm.daml.model.SubStringFilter;
import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Acts as both the SAX content handler and the error handler for its own reader. All parse state
 * lives in the fields below, so one instance parses one input.
 */
public class DAMLSAXParser extends DefaultHandler {

    private static final String debugXmlCategory = "trace.com.ibm.daml.xml";
	/**
	 * Class name passed to XMLReaderFactory.createXMLReader in init; if that class cannot be
	 * loaded, init throws SAXException and the constructor fails.
	 */
	private static final String DEFAULT_PARSER="org.apache.xerces.parsers.SAXParser";
	/**
	 * Feature values applied in init: no DTD validation, namespace processing on and no schema
	 * validation. Because namespaces are on, the element names that startElement and endElement
	 * compare are local names without a prefix.
	 */
	private static boolean SET_VALIDATION= false;
	private static boolean SET_NAMESPACES=true;
	private static boolean SET_SCHEMA_SUPPORT=false;
    private static final char ESCAPE_CHAR = '\\';
	
	/**
	 * Name of the operation element that is open, or empty when none is. startElement sets it
	 * after createOperation runs, and endElement resets it. createOperation uses it to decide
	 * whether a tag opens a new operation or belongs to the open one.
	 */
	protected String currentOperation="";
	
	/**
	 * Shared by AddResponse, DeleteResponse, ModifyResponse and CompareResponse; createOperation
	 * keeps one of them open at a time.
	 */
	protected Response LDAPResponse=null;
	/**
	 * Unmodified attributes of a result. An attr inside UnmodifiedAttributes creates
	 * ldapResultUnmodAttr and a fresh value list. Each closing value appends to that list, and the
	 * closing attr moves the values into the attribute and adds it to this list.
	 */
	protected Vector ldapResultUnmodAttrList=null;	
	protected Vector ldapResultUnmodAttrValueList=null;	
	protected Attribute ldapResultUnmodAttr=null;	
	
	
	//Request for adding an entry to a directory. 
	protected AddRequest addRequest=null;	
	
	//Request for bind operation
	protected BindRequest bindRequest=null;	
	
	/**
	 * Open bind response. It takes LDAPResult, referral and server SASL data through
	 * fillBindResponse.
	 */
	protected BindResponse bindResponse=null;	
	
	//Request for deleting an entry from a directory. 
	protected DeleteRequest deleteRequest=null;	
	
	//Request for modifying an entry to a directory. 
	protected ModifyRequest modifyRequest=null;	
	
	//Represents a modification to an attribute of an existing entry. Used 
	//in conjunction with ModifyRequest.
	protected Modification modification=null;	
	/**
	 * Values of the attr inside the open Modification. At the closing attr they are set on the
	 * modification's attribute, and the modification is then added to modifyRequest.
	 */
	protected Vector modificationAttrValueList=null;	

	
	protected CompareRequest compareRequest=null;
	protected SearchRequest searchRequest=null;
	
	/**
	 * Holds an And, Or or Not tree and its children. Each one is added together with a snapshot of
	 * the element-name stack that marks its position. It is set on searchRequest only when a
	 * Filter closes directly under SearchRequest.
	 */
	protected AggregateFilter aggrFilter=null;
	/**
	 * Filter parts built when their start tag opens and finished in endElement: Present takes its
	 * attribute name from AttributeName, and SubString collects SubstringFilter objects that hold
	 * Initial, Any and Final text.
	 */
	protected Present present=null;
	protected SubString subString=null;
    protected SubStringFilter subStringFilter=null;
	
	
	/**
	 * Entry-building state shared by AddRequest and SearchResponse. fillEntry creates these fields
	 * at entry and attr start tags, and endEntry hands the entry over and clears them all.
	 */
	protected SearchResponse searchResponse=null;
	protected Entry operationEntry=null;
	protected Vector entryObjectClassList=null;
	protected Vector entryAttributeList=null;
	protected Vector entryAttrValueList=null;
	protected Attribute entryAttribute=null;
	
	
    /**
     * Text of the innermost element. Because it is cleared at every start and end tag, an element
     * with children holds only the text that follows its last child; for
     * <objectclass><oc-value>top</oc-value>\n</objectclass> it holds just "\n" when objectclass
     * closes.
     */
    protected StringBuffer charContent=null;
    /**
     * Local names of open elements, with the innermost on top. Several methods pop one or two
     * names, peek and push them back in order to read a parent or grandparent without changing the
     * stack.
     */
    protected Stack elementNameStack=null;
    protected boolean bFatalError=false;
    /**
     * Result of the parse, created in init and filled by endElement; getMessage returns it.
     */
    protected Message LDAPmessages=null;
	
	
    protected XMLReader parser = null;
    protected Reader parseInput = null;
	
    /**
     * encoding records the charset used to decode the stream. lineEndString ends each trace line
     * in nl. bDebug starts false; when true, every callback also writes a trace through emit and
     * nl.
     */
    protected String encoding = "UTF-8";
    protected String lineEndString = "\n";
    protected boolean bDebug = false;

	/**
	 * Collects trace text until nl logs it and clears it.
	 */
	private StringBuffer debugBuf=new StringBuffer(256);
    

	
    /**
     * Decodes the stream as UTF-8. InputStreamReader throws UnsupportedEncodingException if that
     * charset is unavailable, and the exception is wrapped in a SAXException.
     */
    public DAMLSAXParser(InputStream inputSt) throws SAXException
    { 
    	try {
    		//set UTF-8 as default encoding
    		encoding="UTF-8";
			parseInput = new InputStreamReader(inputSt,encoding);
	    	init();
		} 
    	catch (UnsupportedEncodingException e) {
    		Logger.getInstance().logText(Level.DEBUG_MIN,this,"DAMLSAXParser","got UnsupportedEncodingException for UTF-8");
			throw new SAXException(e);
		}
    }

    /**
     * Decodes the stream with the charset named by ec; an unknown charset name surfaces as a
     * SAXException.
     */
    public DAMLSAXParser(InputStream inputSt, String  ec) throws SAXException
    { 
    	try {
    		encoding=ec;
			parseInput = new InputStreamReader(inputSt,encoding);
	    	init();
		} 
    	catch (UnsupportedEncodingException e) {
			throw new SAXException(e);
		}
    }    
    
    /**
     * The Reader already yields characters, so encoding is only recorded as UTF-8 and no decoding
     * is set up here.
     */
    public DAMLSAXParser(Reader iReader) throws SAXException
    { 
      encoding="UTF-8";
      parseInput = iReader;
      init();
    }

    
    /**
     * Closes the input and drops the reference. A close failure is ignored, and a second call
     * finds null and does nothing.
     */
    public void close() {
        try {
        	if(parseInput!=null) {
				Logger.getInstance().logText(Level.DEBUG_MAX,this,"close","closing parseInput");
        		parseInput.close();
        	}
        } catch (IOException e) { }
        parseInput = null;
    }

    /**
     * Parses the whole input in one call, driving the callbacks below; the operations it finds are
     * then available from getMessage.
     */
    public void doParse() throws SAXException, IOException { 
        if (parser == null) {
        	Logger.getInstance().logText(Level.DEBUG_MIN,this,"doParse","parser object is null");
        	throw new SAXException("[DAMLSAXParser.doParse] parser object is null");
        }
        try {
            // The InputSource carries a character stream, so the Reader's decoding applies and any
            // encoding in the XML declaration is not used to decode.
            parser.parse(new InputSource(parseInput));
        } catch (SAXParseException e) {
            // A parse error, fatal or not, is swallowed only when the stack top is LDAPResult
            // directly inside SearchResponse; Stack.search counts from the top starting at 1. Any
            // other position rethrows so callers still see malformed input.
            if (elementNameStack == null || elementNameStack.search("LDAPResult")!=1
                            || elementNameStack.search("SearchResponse")!=2) {
                throw e;
            }
            // The notice goes both to the trace buffer, which nl logs, and straight to the logger.
            String text;
            text = "DAMLSAXParser.doParse: Ignoring ParseException at "
                + getLocationString(  e )
                + " while processing <LDAPResult> during <SearchResponse>"
                + " (this is a known ADK bug due to missing </LDAPResult> tag)";
            emit( text );
            nl();
            Logger.getInstance().logText(Level.DEBUG_MID,this,"doParse",text);
            // endElement never sees its end, so the search response read so far is kept here.
            if (searchResponse != null)
                LDAPmessages.addOperation(searchResponse);
        }
    }
    
    /**
     * Creates the Message, text buffer and stack before the reader so that every callback finds
     * them in place. It then sets features and registers this object as handler. Called once from
     * each constructor.
     */
    private void init()  throws SAXException { 
    	LDAPmessages=new Message();
        charContent=new StringBuffer(1000);
        elementNameStack=new Stack();
        // Throws SAXException if the named reader class cannot be created.
        parser=XMLReaderFactory.createXMLReader(DEFAULT_PARSER);
		
        if (parser instanceof XMLReader) {
        	// A reader that does not recognise or support one of these features throws a
        	// SAXException subclass, which leaves the constructor.
        	parser.setFeature("http://xml.org/sax/features/validation", SET_VALIDATION);
        	parser.setFeature("http://xml.org/sax/features/namespaces", SET_NAMESPACES);
            parser.setFeature("http://apache.org/xml/features/validation/schema", SET_SCHEMA_SUPPORT);
            //do not resolve external entities or DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } else {
        	Logger.getInstance().logText(Level.DEBUG_MIN,this,"init","parser is not instanceof XMLReader");
        }
        // As content handler this object receives element and text events; as error handler it
        // receives warning, error and fatalError.
        parser.setContentHandler(this);
        parser.setErrorHandler(this);
    }    
   

    /**
     * Processing instructions are ignored during parsing; printProcessingInstruction is not called
     * from here.
     */
    public void processingInstruction(String target, String data)
                                      throws SAXException {
    }
    

    public void startDocument() throws SAXException {
        if (bDebug) {
            printStartDocument();
        }
    }

    public void endDocument() throws SAXException {
        if (bDebug) {
            printEndDocument();
        }
    }
    
    
    /**
     * The order matters. The text buffer is cleared and the name pushed first, so fill methods see
     * the new element on top. createOperation runs before currentOperation changes, so on
     * <AddRequest> currentOperation is still empty and a new AddRequest is made. Only afterwards
     * does currentOperation become "AddRequest", which routes later children to fillAddRequest.
     */
    public void startElement( String uri, String elementName,
                              String qName, Attributes attributes )throws SAXException {
        if (bDebug) {
            printStartElement(elementName, attributes);
        }
        
        charContent.setLength( 0 );
    	elementNameStack.push(elementName);
    	createOperation(elementName, attributes);
    	
    	if(elementName.equals("LDAPMessage")){
    		// An LDAPMessage without an ID attribute leaves the message ID untouched.
    		String id=attributes.getValue("ID");
    		if(id!=null){
    			LDAPmessages.setID(id);
    		}
    	}
    	else if(elementName.equals("AddRequest") || elementName.equals("AddResponse")
    		|| elementName.equals("DeleteRequest")|| elementName.equals("DeleteResponse")
    		|| elementName.equals("ModifyRequest")|| elementName.equals("ModifyResponse")
    		|| elementName.equals("CompareRequest")|| elementName.equals("CompareResponse")
    		|| elementName.equals("SearchRequest")|| elementName.equals("SearchResponse")
    		|| elementName.equals("BindRequest")|| elementName.equals("BindResponse")
    		)
    	{
    		// Only these twelve operation names change currentOperation; child elements leave it
    		// as it is.
    		currentOperation=elementName;
    	}
    }
    
    
    /**
     * Popping first means peek returns the parent of the closing element. For example, at
     * </oc-value> inside <objectclass> the top is "objectclass". Each finished operation is added
     * to the Message and its field reset, so a later operation of the same kind starts fresh.
     */
    public void endElement(String uri, String localName, String qName)throws SAXException {
        if (bDebug) {
            printEndElement(localName);
        } 
        if(!(elementNameStack.isEmpty())){
        	elementNameStack.pop();
        }
        // The end of LDAPMessage needs no work; its operations were added as each one closed.
        if(localName.equals("LDAPMessage")){
    		
        }else if(localName.equals("AddRequest") ){
        	LDAPmessages.addOperation(addRequest);
        	addRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("DeleteRequest")==0 ){
        	LDAPmessages.addOperation(deleteRequest);
        	deleteRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("ModifyRequest")==0){
        	LDAPmessages.addOperation(modifyRequest);
        	modifyRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("Modification")==0){
        	modification=null;
        }else if(localName.compareTo("CompareRequest")==0){
        	LDAPmessages.addOperation(compareRequest);
        	compareRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("SearchRequest")==0){
        	LDAPmessages.addOperation(searchRequest);
        	searchRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("BindRequest")==0){
        	LDAPmessages.addOperation(bindRequest);
        	bindRequest=null;
        	currentOperation="";
        }else if(localName.compareTo("BindResponse")==0){
        	LDAPmessages.addOperation(bindResponse);
        	bindResponse=null;
        	currentOperation="";
        }else if(localName.compareTo("SearchResponse")==0){
        	LDAPmessages.addOperation(searchResponse);
        	searchResponse=null;
        	currentOperation="";
        }else if(localName.compareTo("AddResponse")==0
        	  || localName.compareTo("DeleteResponse")==0 
        	  || localName.compareTo("ModifyResponse")==0
        	  || localName.compareTo("CompareResponse")==0
        ){ 
	    	LDAPmessages.addOperation(LDAPResponse);
	    	LDAPResponse=null;
	    	currentOperation="";
        }else if(localName.compareTo("Filter")==0){
        	
        	// A Filter wrapping a single simple filter has already been set on searchRequest at
        	// start time. Only an aggregate is attached here, and only when the Filter sits
        	// directly under SearchRequest. currentOperation is also cleared, so elements that
        	// open after the Filter inside SearchRequest no longer reach fillSearchRequest;
        	// endElement branches such as AttributeName do not depend on it.
        	if((((String)elementNameStack.peek()).compareTo("SearchRequest"))==0 //ora la Filter chiude l'aggregate filter
        			&& searchRequest!=null && aggrFilter!=null){
        		searchRequest.setFilter(aggrFilter);
        	}
        	
        	aggrFilter=null;
        	subStringFilter=null;
        	currentOperation="";
        }
        else if(localName.compareTo("oc-value")==0){
        	
        	// Each oc-value text is stored untrimmed, as one object class.
        	if((((String)elementNameStack.peek()).compareTo("objectclass")) == 0){
                if (entryObjectClassList == null) return;
                entryObjectClassList.addElement(charContent.toString());
			}
			       	
        }else if(localName.compareTo("objectclass")==0){
        	
        	if((((String)elementNameStack.peek()).compareTo("entry")) == 0){
                if (entryObjectClassList == null) return;
                // Direct text of objectclass is trimmed, and text that is only whitespace (such as
                // the newline left after an oc-value child) is not stored.
                String str = charContent.toString().trim(); 
                if(str.length() != 0)
                    entryObjectClassList.addElement(str);
    		}
        	
        }else if(localName.compareTo("Substring")==0){
        	// A Substring directly under Filter becomes the whole search filter. Under And, Or or
        	// Not it joins the aggregate with a copy of the stack, whose top is now that aggregate
        	// element.
        	String parentName=(String)elementNameStack.peek();
        	if(parentName.compareTo("Filter")==0){
	        	searchRequest.setFilter(subString);
	        	subString=null;
        	}else if(parentName.compareTo("And")==0 ||
        			 parentName.compareTo("Or")==0  ||
        			 parentName.compareTo("Not")==0 ){
                if (aggrFilter == null) return;
        		// The stack is cloned because it keeps changing; the aggregate keeps the copy as
        		// this filter's position.
        		aggrFilter.addFilter((Stack)elementNameStack.clone(),subString);
		    	subString=null;
        	}
        }else if(localName.compareTo("SubstringFilter")==0){
            if((((String)elementNameStack.peek()).compareTo("Substring")) == 0){
                if (subString == null) return;
                subString.addSubStringFilter(subStringFilter);
                subStringFilter = null;
            }
        }else if(localName.compareTo("Initial")==0 ||
    					localName.compareTo("Any")==0 ||
    					localName.compareTo("Final")==0 ){
                // Initial, Any and Final text is passed together with the element name, which
                // tells the substring filter which part it is.
                if((((String)elementNameStack.peek()).compareTo("SubstringFilter")) == 0){
                    if (subStringFilter == null) return;
                    subStringFilter.addInitialAnyFinal(localName, charContent.toString());
                }
        }else if(localName.compareTo("attr")==0){
			// The attr's parent decides the owner: entry, Modification or UnmodifiedAttributes.
			// Values were already gathered by the closing value tags.
			String parentName=(String)elementNameStack.peek();
			if(parentName.compareTo("entry")==0){
				entryAttribute.setValues(entryAttrValueList);
		    	entryAttributeList.addElement(entryAttribute);
			}else if(parentName.compareTo("Modification")==0){
                Attribute attribute = modification.getAttribute();
                if (attribute == null) return;
				attribute.setValues(modificationAttrValueList);
				modifyRequest.addModification(modification);
				modificationAttrValueList=null;
			}else if(parentName.compareTo("UnmodifiedAttributes")==0){
                if (ldapResultUnmodAttrList == null) return;
                ldapResultUnmodAttr.setValues(ldapResultUnmodAttrValueList);
                ldapResultUnmodAttrList.addElement(ldapResultUnmodAttr);
                ldapResultUnmodAttrValueList=null;
                ldapResultUnmodAttr=null;
			 }    		
		}else if(localName.compareTo("value")==0){
			// The value itself is already off the stack, so the top is "attr". Popping it and
			// peeking reads the attr's parent. For example, [.., entry, attr, value] becomes [..,
			// entry, attr], which gives "entry", and attr is then pushed back.
			String currentName=(String)elementNameStack.pop();//prendo l'ultimo livello
	        String parentName=(String)elementNameStack.peek(); 
	        elementNameStack.push(currentName);
        	if(parentName.compareTo("entry")==0){
                if (entryAttrValueList == null) return;
                entryAttrValueList.addElement(charContent.toString());
        	}else if(parentName.compareTo("Modification")==0){
                if (modificationAttrValueList == null) return;
                modificationAttrValueList.addElement(charContent.toString());
         	}else if(parentName.compareTo("UnmodifiedAttributes")==0){
                if (ldapResultUnmodAttrValueList == null) return;
                ldapResultUnmodAttrValueList.addElement(charContent.toString());
         	}
        }else if(localName.compareTo("AttributeName")==0){
        	// Directly under SearchRequest, the text names a requested attribute. Under Present it
        	// completes the Present filter.
        	String parentName=(String)elementNameStack.peek();
        	if(parentName.compareTo("SearchRequest")==0){
                if (searchRequest == null) return;
        		searchRequest.addAttrName(charContent.toString());
        	}else if(parentName.compareTo("Present")==0){
                if (present == null) return;
        		present.setAttributeName(charContent.toString());
        		// The stack top is Present here. nestedAggregateFilter looks at its parent and
        		// grandparent; for [SearchRequest, Filter, And, Present] it returns "And", and the
        		// Present is added to the aggregate rather than set as the whole filter.
        		if(nestedAggregateFilter()==null && (searchRequest!=null)){
            		searchRequest.setFilter(present);
        		}else{
                    if (aggrFilter == null) return;
                    // Present is popped so that the snapshot ends at the aggregate element, like
                    // the positions recorded for other children of that aggregate.
                    String now = (String)elementNameStack.pop();
                    aggrFilter.addFilter((Stack)elementNameStack.clone(),present);
                    elementNameStack.push(now);
        		}
        		present=null;
        	}        	
        }else if(localName.compareTo("entry")==0){
        	String parentName=(String)elementNameStack.peek();
        	// Entries are handed to an AddRequest or a SearchResponse; an entry under any other
        	// parent is left in the entry fields until the next one.
        	if(parentName.compareTo("AddRequest")==0){
        		endEntry(addRequest);
        	}else if(parentName.compareTo("SearchResponse")==0){
        		endEntry(searchResponse);
        	}
        }else if(localName.compareTo("UnmodifiedAttributes")==0){
        	// The list goes to whichever response is open, checked in this order: LDAPResponse,
        	// then bindResponse, then searchResponse.
        	if(LDAPResponse!=null){
        		LDAPResponse.setUnmodAttributes(ldapResultUnmodAttrList);
        	}else if(bindResponse!=null){
        		bindResponse.setUnmodAttributes(ldapResultUnmodAttrList);
        	}else{
                if (searchResponse == null) return;
                searchResponse.setUnmodAttributes(ldapResultUnmodAttrList);
        	}
        	ldapResultUnmodAttrList=null;
        }
        
        // Clearing here makes a parent element's text start after its last child.
        charContent.setLength( 0 );
    }

    
    /**
     * SAX may split one text run over several calls, so the text is appended rather than replaced.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (bDebug) {
            emit("[characters] \""+new String(ch,start,length)+"\"");
            nl();
        }
        charContent.append(ch,start,length);
    }
    
    /**
     * Whitespace is kept as ordinary text; the objectclass branch trims it later.
     */
    public void ignorableWhitespace( char[] ch, int start, int length)  throws SAXException {
    	if (bDebug) {
            emit("[ignorableWhitespace] \""+new String(ch,start,length)+"\"");
            nl();
        }
    	characters(ch,start,length);
    }
    

    /**
     * Warnings are only logged and parsing continues.
     */
    public void warning(SAXParseException e) throws SAXException {
        Logger.getInstance().logException(Level.DEBUG_MIN,this, "warning", e
                        , getLocationString(  e ) + " : " + e.getMessage());
    }

    /**
     * Rethrowing stops the parse, and the exception reaches doParse, which rethrows it unless the
     * stack sits at LDAPResult inside SearchResponse.
     */
    public void error(SAXParseException e) throws SAXException {
        Logger.getInstance().logException(Level.DEBUG_MIN,this, "error", e
                    , getLocationString(  e ) + " : " + e.getMessage());
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        Logger.getInstance().logException(Level.DEBUG_MIN,this,"fatalError",e
                    , getLocationString(  e ) + " : " + e.getMessage());
        // The flag records that a fatal error was reported; doParse still tolerates one at an
        // unclosed LDAPResult.
        bFatalError = true;
        throw e;
    }

    protected String getLocationString(SAXParseException e) {
        StringBuffer str = new StringBuffer(80);

        String systemId = e.getSystemId();
        if (systemId != null) {
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring( index + 1 );
            str.append( systemId );
        }
        str.append(':');
        str.append(e.getLineNumber());
        str.append(':');
        str.append(e.getColumnNumber());

        return str.toString();
    }    

    
    /**
     * The first branch that matches wins. A pair of branches per kind creates the operation when
     * its own tag opens and otherwise passes children to its fill method. Inside an open
     * AddRequest every element goes to fillAddRequest before any later test. DeleteRequest has no
     * fill branch, so a child of DeleteRequest falls through to the final log with "DeleteRequest"
     * named as invalid.
     */
    protected   void createOperation(String elementName, Attributes attributes) throws SAXException{
		if(currentOperation.compareTo("AddRequest")!=0 && elementName.compareTo("AddRequest")==0){
			addRequest=new AddRequest();
		}else if(currentOperation.compareTo("AddRequest") == 0){
			fillAddRequest( elementName,  attributes) ;
		}else if(elementName.compareTo("DeleteRequest")==0 ){
			deleteRequest=new DeleteRequest(attributes.getValue("DN"));
		}else if(currentOperation.compareTo("ModifyRequest")!=0 && elementName.compareTo("ModifyRequest")==0 ){
			modifyRequest=new ModifyRequest(attributes.getValue("DN"));
		}else if(currentOperation.compareTo("ModifyRequest")==0){
			fillModifyRequest(elementName, attributes);
		}else if(currentOperation.compareTo("CompareRequest")!=0 && elementName.compareTo("CompareRequest")==0 ){
			compareRequest=new CompareRequest(attributes.getValue("DN"));
		}else if(currentOperation.compareTo("CompareRequest")==0){
			fillCompareRequest(elementName, attributes);
		}else if(currentOperation.compareTo("SearchRequest")!=0 && elementName.compareTo("SearchRequest")==0 ){
			createSearchRequest(attributes);
		}else if(currentOperation.compareTo("SearchRequest")==0){
			fillSearchRequest(elementName, attributes);
		}else if(currentOperation.compareTo("BindRequest")!=0 && elementName.compareTo("BindRequest")==0 ){
			createBindRequest(attributes);
		}else if(currentOperation.compareTo("BindRequest")==0){
			fillBindRequest(elementName, attributes);
		}else if(currentOperation.compareTo("BindResponse")!=0 && elementName.compareTo("BindResponse")==0 ){
			bindResponse=new BindResponse();
		}else if(currentOperation.compareTo("BindResponse")==0){
			fillBindResponse(elementName, attributes);
		}else if(currentOperation.compareTo("SearchResponse")!=0 && elementName.compareTo("SearchResponse")==0 ){
			searchResponse=new SearchResponse();
		}else if(currentOperation.compareTo("SearchResponse")==0){
			fillSearchResponse(elementName, attributes);
		}else if(currentOperation.compareTo("AddResponse")!=0 && elementName.compareTo("AddResponse")==0 ){
			LDAPResponse=new Response("AddResponse");
		}else if(currentOperation.compareTo("ModifyResponse")!=0 && elementName.compareTo("ModifyResponse")==0 ){
			LDAPResponse=new Response("ModifyResponse");
		}else if(currentOperation.compareTo("DeleteResponse")!=0 && elementName.compareTo("DeleteResponse")==0 ){
			LDAPResponse=new Response("DeleteResponse");
		}else if(currentOperation.compareTo("CompareResponse")!=0 && elementName.compareTo("CompareResponse")==0 ){
			LDAPResponse=new Response("CompareResponse");
		
		}else if(currentOperation.compareTo("AddResponse")==0 
				|| currentOperation.compareTo("ModifyResponse")==0
				|| currentOperation.compareTo("DeleteResponse")==0
				|| currentOperation.compareTo("CompareResponse")==0 ){
			//DA SEPARARE I TRE CASI
			fillResponse(elementName, attributes, LDAPResponse);
		
		}else if (currentOperation.length()!=0){
	         Logger.getInstance().logText(Level.DEBUG_MIN,this,"createOperation"
                                         ,"Invalid DAML operation \""+currentOperation+"\"");
	      }
    }	
	
	/**
	 * Object classes and attributes are set only when there are any. The entry goes to a
	 * SearchResponse or an AddRequest, and every entry field is then cleared so the next entry
	 * starts empty. With a null operation, neither instanceof test matches and the entry is
	 * dropped.
	 */
	protected void endEntry(Operation operation){
		if((entryObjectClassList != null) && (!entryObjectClassList.isEmpty()))
	 		operationEntry.setObjectClasses(entryObjectClassList);
	 	if((entryAttributeList != null) && (!entryAttributeList.isEmpty()))
	    	operationEntry.setAttributes(entryAttributeList);
    	if(operation instanceof SearchResponse){
    		((SearchResponse)operation).insertEntry(operationEntry);
    	}
    	if(operation instanceof AddRequest){
    		((AddRequest)operation).setEntry(operationEntry);
    	}
		operationEntry=null;
		entryObjectClassList=null;
		entryAttributeList=null;
		entryAttribute=null;
		entryAttrValueList=null;
	}

	
	/**
	 * entry starts a new Entry with its dn attribute and empty lists. attr starts a new Attribute
	 * and its value list. Other element names are ignored.
	 */
	protected    void fillEntry(String elementName, Attributes attributes){
    	if(elementName.compareTo("entry")==0){
        	operationEntry=new Entry();
        	operationEntry.setDN(attributes.getValue("dn"));
        	entryObjectClassList=new Vector();
        	entryAttributeList=new Vector();
    	}
    	else if(elementName.compareTo("attr")==0){
    		entryAttribute=new Attribute();
    		entryAttribute.setName(attributes.getValue("name"));
			entryAttrValueList=new Vector();
    	}
    }
	/**
	 * LDAPResult sets the result code, matched DN and error message on the given response.
	 * UnmodifiedAttributes and attr start the unmodified-attribute state. An attr with an
	 * errorMessage gets it appended to its name; name "cn" and errorMessage "no such" give "cn:no
	 * such".
	 */
	protected void fillResponse(String elementName,Attributes attributes, Response response){
		if(elementName.compareTo("LDAPResult")==0){
        	response.setResultCode(attributes.getValue("resultCode"));
        	response.setMatchedDN(attributes.getValue("matchedDN"));
        	response.setErrMessage(attributes.getValue("errorMessage"));
    	}	
		if(elementName.compareTo("UnmodifiedAttributes")==0){
			ldapResultUnmodAttrList=new Vector();
    	}else if(elementName.compareTo("attr")==0){
    		ldapResultUnmodAttr=new Attribute();

    		String name = attributes.getValue("name");
    		String errName = attributes.getValue("errorMessage");
    		if ((errName != null) && (errName.length() != 0)) {
    			name += ':' + errName;
    		}
    		ldapResultUnmodAttr.setName(name);
			ldapResultUnmodAttrValueList=new Vector();
    	}
	}

	/**
	 * Children reach entry building only while an AddRequest exists.
	 */
	protected void fillAddRequest(String elementName, Attributes attributes){
		if(addRequest == null) return;
		fillEntry(elementName, attributes);
	}
    /**
     * Attributes are matched by qualified name. Without a Name attribute no BindRequest is made,
     * and fillBindRequest then ignores the children. A missing Version takes the default from
     * DsmlConstants.
     */
    private void createBindRequest(Attributes attributes) {
    	String name=null;
    	String version=null;
    	for(int i=0; i< attributes.getLength();i++){
    		if(attributes.getQName(i).compareTo("Name")==0)
    			name=attributes.getValue(i);
    		else if(attributes.getQName(i).compareTo("Version")==0)
    			version=attributes.getValue(i);
    	}
    	//Name is mandatory
    	if(name==null) return ;
    	if(version==null) version=DsmlConstants.BIND_REQUEST_VERSION_DEFAULT_VALUE;
    	bindRequest = new BindRequest(name, version);
	}
	/**
	 * SimpleAuthentication supplies the password. SASLCredentials supplies the mechanism and
	 * credentials, which are matched by qualified name in any order.
	 */
	protected    void fillBindRequest(String elementName, Attributes attributes){
		if(bindRequest == null) return;
		if(elementName.compareTo("SimpleAuthentication")==0){
    		// The Password is read in any position; an element without one sets no password.
    		if(attributes.getValue("Password")==null)
    			return;
    		bindRequest.setPassword(attributes.getValue("Password"));
    	}else if(elementName.compareTo("SASLCredentials")==0){
    		for(int i=0; i< attributes.getLength();i++){
    			if(attributes.getQName(i).compareTo("Mechanism")==0)
    				bindRequest.setMechanism(attributes.getValue(i));
    			else if(attributes.getQName(i).compareTo("Credentials")==0)
    				bindRequest.setCredentials(attributes.getValue(i));
    		}
    	}		
	}
	/**
	 * fillResponse handles LDAPResult and unmodified attributes first, then referral URLs
	 * ("Referal" as spelled) and the server SASL credentials are added.
	 */
	protected    void fillBindResponse(String elementName, Attributes attributes){
		if(bindResponse == null) return;
		fillResponse(elementName, attributes, bindResponse);
    	if(elementName.compareTo("Referal")==0){
    		bindResponse.addReferal(attributes.getValue("URL"));
    	}else if(elementName.compareTo("ServerSASLCredentials")==0){
            if (bindResponse == null) return;
    		bindResponse.setCredentials(attributes.getValue("Credentials"));
    	}
	}
	/**
	 * A Modification carries its Operation attribute. The attr inside it names the attribute and
	 * starts the value list, and is ignored if no Modification is open.
	 */
	protected void fillModifyRequest(String elementName,Attributes attributes){
		if(modifyRequest == null) return;
		if(elementName.compareTo("Modification")==0){
			modification=new Modification(attributes.getValue("Operation"));
		}else if(elementName.compareTo("attr")==0){
            if (modification == null) return;
			Attribute attribute=new Attribute();
			attribute.setName(attributes.getValue("name"));
			modification.setAttribute(attribute);
			modificationAttrValueList=new Vector();
		}
	}
	protected void fillCompareRequest(String elementName, Attributes attributes){
		if(compareRequest == null) return;
		//AttributeValueAssertion
		
    	if(elementName.compareTo("AttributeValueAssertion")==0){
			// At start time the new element is on top, so pop and peek read its parent. Only an
			// EqualityMatch parent sets the assertion; any other parent leaves it unset.
			String currentName=(String)elementNameStack.pop();//prendo l'ultimo livello
	        String parentName=(String)elementNameStack.peek(); 
	        elementNameStack.push(currentName);
	        String atName = attributes.getValue("AttributeName");
	        String atVal = attributes.getValue("AssertionValue");
    		if(parentName.compareTo("EqualityMatch")==0){
    			compareRequest.setAssertion(new EqualityMatch(atName, atVal));
 			}  	
    	}
	}
	/**
	 * BaseObject, Scope and DerefAlias are read by name. SizeLimit, TimeLimit and TypesOnly are
	 * found by qualified name and applied only when present. TypesOnly becomes true only for the
	 * exact text "true"; "TRUE" or "1" give false.
	 */
	private void    createSearchRequest(Attributes attributes){
		//BaseObject, Scope and DerefAlias are mandatory
		String baseObj=new String(attributes.getValue("BaseObject"));
		String scope=new String(attributes.getValue("Scope"));
		String derefAlias=new String(attributes.getValue("DerefAlias"));
		
		
	 	searchRequest=new SearchRequest(baseObj, scope, derefAlias);
	 	String sizeLimit=null;
	 	String timeLimit=null;
	 	String typesOnly=null;
    	for(int i=0; i< attributes.getLength();i++){
    		String qname=attributes.getQName(i);
    		if(qname.compareTo("SizeLimit")==0){
    			sizeLimit=attributes.getValue(i);
    		}
    		if(qname.compareTo("TimeLimit")==0){
    			timeLimit=attributes.getValue(i);
    		}
    		if(qname.compareTo("TypesOnly")==0){
    			typesOnly=attributes.getValue(i);
    		}
    	}
    	if(sizeLimit!=null){
    		searchRequest.setSizeLimit(sizeLimit);
    	}
    	if(timeLimit!=null){
    		searchRequest.setTimeLimit(timeLimit);
    	}
    	if(typesOnly!=null){
    		if(typesOnly.compareTo("true")==0)
    			searchRequest.setTypesOnly(new Boolean(true));
    		else
    			searchRequest.setTypesOnly(new Boolean(false));
	 	}
	}
    //in base al parentElement crea un filtro
    protected void fillSearchRequest(String elementName,Attributes attributes){
		// Builds the filter parts at their start tags. aggregateName is worked out once, before
		// the element is classified, and decides whether a finished filter becomes the whole
		// search filter or joins the open aggregate.
		if(searchRequest == null) return;
    	Filter filter=null;
		Boolean nestedAggr = new Boolean(false);
		Boolean userFilter = new Boolean(false);
		String aggregateName = nestedAggregateFilter();
		
		if(elementName.compareTo("And")==0){
			// The outermost aggregate starts a new AggregateFilter. Its root position is the stack
			// without the And itself, for example [.., SearchRequest, Filter].
			if(aggregateName == null) {
				aggrFilter =  new AggregateFilter();
				String now = (String)elementNameStack.pop();
				aggrFilter.addFilter((Stack)elementNameStack.clone(),new AndFilter());
				elementNameStack.push(now);							
			} else {
				//nested aggregate
				filter = new AndFilter();
				// An And inside another aggregate is added below as a child of the open
				// AggregateFilter rather than starting a new one.
				nestedAggr = Boolean.TRUE;
			}
        }else if(elementName.compareTo("Or")==0){
    		if(aggregateName == null) {
				aggrFilter =  new AggregateFilter();
				String now = (String)elementNameStack.pop();
    			aggrFilter.addFilter((Stack)elementNameStack.clone(),new OrFilter());
				elementNameStack.push(now);							
			} else {
				//nested aggregate
				filter = new OrFilter();
				nestedAggr = Boolean.TRUE;
			}
        }else if(elementName.compareTo("Not")==0){
        	if(aggregateName == null) {
				aggrFilter =  new AggregateFilter();
				String now = (String)elementNameStack.pop();
    			aggrFilter.addFilter((Stack)elementNameStack.clone(),new NotFilter());
				elementNameStack.push(now);							
        	} else {
				//nested aggregate
				filter = new NotFilter();
				nestedAggr = Boolean.TRUE;
				}
        	
        	
        }else if(elementName.compareTo("AttributeValueAssertion")==0){
			// The parent element chooses the comparison type ("AproximateMatch" as spelled). Any
			// other parent leaves filter null, so the method returns without adding anything.
			String currentName=(String)elementNameStack.pop();//prendo l'ultimo livello
	        String parentName=(String)elementNameStack.peek(); 
	        elementNameStack.push(currentName);
	        String atName = attributes.getValue("AttributeName");
	        String atVal = attributes.getValue("AssertionValue");
    		if(parentName.compareTo("EqualityMatch")==0){
    			filter = new EqualityMatch(atName, atVal);
 			}else if(parentName.compareTo("GreaterOrEqual")==0){
 				filter = new GreaterOrEqual(atName, atVal);
 			}else if(parentName.compareTo("LessOrEqual")==0){
 				filter = new LessOrEqual(atName, atVal);
 			}else if(parentName.compareTo("AproximateMatch")==0){
 				filter = new ApproximateMatch(atName, atVal);
 			}
    		// Marks a leaf assertion, whose position must skip both the assertion element and its
    		// wrapper.
    		userFilter = Boolean.TRUE;  	
    	}else if(elementName.compareTo("Substring")==0){
    		// Substring, SubstringFilter and Present are only created here and are completed and
    		// placed in endElement.
    		subString = new SubString();
    	}else if(elementName.compareTo("SubstringFilter")==0){
    		String attrName = attributes.getValue("AttributeName");
    		subStringFilter = new SubStringFilter(attrName);
    		
    	}else if(elementName.compareTo("Present")==0){
    		present = new Present();
    		
		} else if(elementName.compareTo("MatchingRuleAssertion")==0){
			String currentName=(String)elementNameStack.pop();//prendo l'ultimo livello
	        String parentName=(String)elementNameStack.peek(); 
	        elementNameStack.push(currentName);
		    // Only a MatchingRuleAssertion inside ExtensibleMatch becomes a filter. Optional
		    // attributes are applied when present, and DNAttributes defaults to "false".
		    if(parentName.compareTo("ExtensibleMatch")==0){
		    	String matchingRuleID = null;
		    	String type = null;
		    	String dnAttrib = null;
		    	filter = new MatchingRuleAssertion(attributes.getValue("MatchValue"));
		    	userFilter = Boolean.TRUE;
		    	for(int i=0; i< attributes.getLength();i++){
		    		if(attributes.getQName(i).compareTo("MatchingRuleID")==0)
		    			matchingRuleID=attributes.getValue(i);
		    		else if(attributes.getQName(i).compareTo("Type")==0)
		    			type=attributes.getValue(i);
		    		else if(attributes.getQName(i).compareTo("DNAttributes")==0)
		    			dnAttrib=attributes.getValue(i);
		    	}

		    	if(matchingRuleID!=null){
		    		 ((MatchingRuleAssertion)filter).setMatchingRuleID(matchingRuleID);
		    	}
		    	if(type!=null){
		    		 ((MatchingRuleAssertion)filter).setType(type);
		    	}
		    	if(dnAttrib!=null){
		    		 ((MatchingRuleAssertion)filter).setDnAttribute(dnAttrib);
		    	}else{
		    		 ((MatchingRuleAssertion)filter).setDnAttribute("false");
		    	}
		    	
		    }
    		
    	}

    	// Elements that built no filter, such as Filter or Substring, stop here.
    	if(filter == null ) {
    		return; 
    	}
 
    	if(aggregateName == null){
    		// Without an enclosing aggregate the filter is set directly and replaces any filter
    		// set before.
    		searchRequest.setFilter(filter);
    	} else {
    		if(aggrFilter == null) return;
			// The identity tests work because the flags hold the Boolean.TRUE instance only when
			// set; their starting values are separate new Boolean(false) objects.
			if(userFilter == Boolean.TRUE ) {
				// For a leaf, the assertion and its wrapper are popped. For example, [.., Filter,
				// And, EqualityMatch, AttributeValueAssertion] gives the snapshot [.., Filter,
				// And], and both names are then pushed back in order.
				String now = (String)elementNameStack.pop();
				String moreNow = (String)elementNameStack.pop();
				aggrFilter.addFilter((Stack)elementNameStack.clone(),filter);
				elementNameStack.push(moreNow);
				elementNameStack.push(now);
			} else if(nestedAggr == Boolean.TRUE ){
				// For a nested aggregate, only the aggregate's own name is popped, so an Or inside
				// And is recorded at [.., Filter, And].
				String now = (String)elementNameStack.pop();
				aggrFilter.addFilter((Stack)elementNameStack.clone(),filter);
				elementNameStack.push(now);				
			} else {
				aggrFilter.addFilter((Stack)elementNameStack.clone(),filter);
			}
	     }
 
	}
	
	//restituisce l'elemento padre del filtro nel caso in cui si tratti di Aggregate
	protected String nestedAggregateFilter(){
		// Reads the parent and grandparent of the top element and leaves the stack as it was. For
		// [.., And, EqualityMatch, AttributeValueAssertion] the parent is EqualityMatch and the
		// grandparent And, so "And" is returned. For [.., Filter, EqualityMatch] null is returned.
		// The stack needs at least three names, or Stack throws EmptyStackException.
		String last = (String)elementNameStack.pop();
		String secondLast = (String)elementNameStack.pop();
		String thirdLast = (String)elementNameStack.peek();
		elementNameStack.push(secondLast);
		elementNameStack.push(last);
		if ((secondLast.compareTo("And")==0) || (secondLast.compareTo("Or")==0) || (secondLast.compareTo("Not")==0)){
			return secondLast;
		}
		else if ((thirdLast.compareTo("And")==0) || (thirdLast.compareTo("Or")==0) || (thirdLast.compareTo("Not")==0)){
			return thirdLast;
		}
		return null;
	}
	
	/**
	 * Both helpers run for each element. An attr therefore creates both an unmodified-attribute
	 * and an entry attribute, and endElement keeps the one that matches the attr's parent.
	 */
	protected void fillSearchResponse(String elementName, Attributes attributes){
		if(searchResponse == null) return;
    	fillResponse(elementName, attributes, searchResponse);
    	fillEntry(elementName, attributes);
	}


    /**
     * Returns the Message filled so far; it holds every operation only after doParse has finished.
     */
    public Message getMessage() { return( LDAPmessages ); }
    
    
	/**
	 * Only buffers the text; nothing is logged until nl.
	 */
	protected void emit(String bf) throws SAXException
	{
		debugBuf.append(bf);
    }

    /**
     * Ends the line, logs the buffered trace and clears the buffer for the next line.
     */
    protected void nl() throws SAXException {
    	debugBuf.append(lineEndString);
		Logger.getInstance().logText(Level.DEBUG_MAX,this,"trace",debugBuf.toString());
		debugBuf.setLength(0);
    }

    protected void printStartElement(String elementName, Attributes attributes) throws SAXException
    {
    	emit("[printStartElement]" + "<" + elementName);
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
            	emit(" ");
            	emit(attributes.getQName(i)+"=\""+attributes.getValue(i)+"\"");
            }
        }
        emit(">");
     }

    /**
     * Called at the top of endElement, before the buffer is cleared, so the trace shows the
     * element's text.
     */
    protected void printEndElement( String elementName ) throws SAXException
    {
    	emit("[printEndElement]");
        if (charContent.length() > 0) {
        	emit(charContent.toString());
        }
        emit("</"+elementName+">");
        nl();
    }
 
    public void printProcessingInstruction(String target, String data) throws SAXException
    {
    	emit("[printProcessingInstruction]");
        emit("<?");
        emit(target);
        if (data != null && data.length() > 0) {
        	emit(" ");
        	emit(data);
        }
        emit("?>");
    }

    /**
     * The declaration in the trace always says UTF-8, whatever the encoding field holds.
     */
    public void printStartDocument() throws SAXException
    {
    	emit("[printStartDocument]"+"<?xml version='1.0'"  + " encoding='UTF-8'" + "?>");
        nl();
    }
    public void printEndDocument() throws SAXException {
    	emit("[printEndDocument]");
        nl();
    }

}
