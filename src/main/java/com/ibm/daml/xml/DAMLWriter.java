/*
 * Turns an LDAP message model into indented XML text, kept in the in-memory buffer inherited from
 * StringWriter. write(Message) emits the LDAPMessage root and hands each operation to
 * writeOperation. That method picks a printer by runtime type; each printer builds lines from
 * xmlTag, xmlTagEnd and xmlTagAttr and emits them through println. Nesting is shown by an
 * indentation string passed down the calls, one TAB per level, with operations starting at one
 * tab. Filters recurse through printFilter and printAggregateFilter, and every element text and
 * attribute value goes through xmlEscape.
 */
package com.ibm.daml.xml;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.AggregateFilter;
import com.ibm.daml.model.AndFilter;
import com.ibm.daml.model.ApproximateMatch;
import com.ibm.daml.model.AttributeValueAssertion;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.BindResponse;
import com.ibm.daml.model.CompareRequest;
import com.ibm.daml.model.DeleteRequest;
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
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The only shared state is the inherited StringWriter buffer, so each write(Message) call appends
 * to whatever earlier calls left there. The result is read through StringWriter.toString.
 */
public class DAMLWriter extends StringWriter {

	/** A tab character used as the indentation unit */
	private static final String TAB = "\t";
	
	/**
	 * Trasnforms and writes a XML LDAP Presentation Specification
	 * @param message
	 */
	public void write(Message message) throws IOException {
		// A null message leaves the buffer untouched; not even the root tags are written.
		if(message == null) return;

		// Prints the LDAP message title		
		String id = message.getId();	
		// The root tag gets empty indentation, so it starts at column zero. The ID goes through
		// xmlTagAttr, so a null id gives ID="" and quotes or angle brackets are escaped; id "7"
		// gives <LDAPMessage ID="7">.
		String tag = xmlTag("LDAPMessage",xmlTagAttr("ID",id),"");		
		println(tag);

		// Retrieves the operations to write
		Enumeration operations = message.getOperations().elements();

		// Print the info when nedeed
		while(operations.hasMoreElements()) {
			// Each element is cast to Operation, so anything else in the vector throws
			// ClassCastException. Every operation is preceded by a blank line.
			Operation operation = (Operation) operations.nextElement();
			println();
			writeOperation(operation);
		}

		println();
		tag = xmlTagEnd("LDAPMessage","");		
		println(tag);
		
		this.flush();
	}
	
	/**
	 * This method is the table of contents to print LDAP operations info.
	 */
	private void writeOperation(Operation operation) {
		// The generic Response branch must stay last. SearchResponse is passed to printResponse as
		// a Response, so if that branch came earlier a search response would lose its entries. An
		// operation matching none of these types writes nothing.
		if(operation instanceof AddRequest)
			printAddRequest(operation);

		else if(operation instanceof BindRequest)
			printBindRequest(operation);

		else if(operation instanceof BindResponse)
			printBindResponse(operation);
		
		else if(operation instanceof DeleteRequest)
			printDeleteRequest(operation);

		else if(operation instanceof ModifyRequest)
			printModifyRequest(operation);

		else if(operation instanceof CompareRequest)
			printCompareRequest(operation);
					
		else if(operation instanceof SearchRequest) 
			printSearchRequest(operation);

		else if(operation instanceof SearchResponse)
			printSearchResponse(operation);

		else if(operation instanceof Response) {
			// The response type string itself becomes the element name; for example,
			// "ModifyResponse" yields <ModifyResponse> at one tab with LDAPResult at two. A null
			// or empty type is only logged at DEBUG_MIN, leaving just the blank line that write
			// already emitted.
			String responseType = ((Response) operation).getResponseType();
			if (responseType != null && responseType.length() > 0) {
				println(xmlTag(responseType,null,TAB));
				printResponse((Response) operation, TAB+TAB);
				println(xmlTagEnd(responseType,TAB));
			} else
				Logger.getInstance().logText(
					Level.DEBUG_MIN,
					this,
					"writeOperation",
					"null/empty Response type: resultCode \""
						+ ((Response) operation).getResultCode()
						+ "\", errorMsg \""
						+ ((Response) operation).getErrMessage()
						+ "\"");
		}
	}

	/**
	 * Prints to the DSML standard output the information related with an add
	 * LDAP request  
	 */
	private void printAddRequest(Operation operation) {		
		// The entry is printed two tabs deep, one level inside the one-tab AddRequest element.
		Entry entry = ((AddRequest) operation).getEntry();
		println(xmlTag("AddRequest",null,TAB));
		printEntry(entry, TAB+TAB);
		println(xmlTagEnd("AddRequest",TAB));		
	}
	
	private void printEntry(Entry entry,String indentation) {
		// The entry must be non-null because getDN is called on it directly; the DN is escaped as
		// an attribute value.
		println(xmlTag("entry",xmlTagAttr("dn",entry.getDN()),indentation));
			
		Vector attribs;
		String localIndentation = indentation+TAB;
			
		// Prints de the object classes in the entry
		attribs = (Vector) entry.getObjectClasses();
		// getObjectClasses must return a non-null Vector, given the cast and the isEmpty call. An
		// empty vector omits the objectclass element entirely.
		if(!attribs.isEmpty()) {
			println(xmlTag("objectclass",null,localIndentation));
			StringBuffer buffer = new StringBuffer(256);
			
			String superLocalIndentation = localIndentation+TAB;
			Enumeration elements = attribs.elements();
			
			while(elements.hasMoreElements()) {
				// The buffer is reused for every value, so clearing it first keeps earlier values
				// from piling onto the next line.
				buffer.setLength(0);
				// The closing tag is passed null indentation so it stays on the same line, e.g.
				// three tabs then <oc-value>top</oc-value>.
				buffer
					.append(xmlTag("oc-value",null,superLocalIndentation))
					.append(xmlEscape(elements.nextElement().toString()))
					.append(xmlTagEnd("oc-value",null));
				println(buffer);
			}
			
			println(xmlTagEnd("objectclass",localIndentation));
		} // end if
			
			
		// Prints de the attributes in the entry			
		attribs = (Vector) entry.getAttributes();
		// Attributes sit at the same depth as objectclass, one level inside entry; null elements
		// are skipped by printAttribute.
		if(!attribs.isEmpty()) {	
			for (Enumeration elements = attribs.elements(); elements.hasMoreElements();) {
				printAttribute(
					(Attribute) elements.nextElement(),
					localIndentation);
			} // end for
		} // end if
		
		println(xmlTagEnd("entry",indentation));
	}
	
	private void printAttribute(Attribute attribute,String indentation) {					
		// A null attribute writes nothing. This lets printModifyRequest pass a Modification's
		// attribute without checking it first.
		if(null == attribute) return;
		println(xmlTag("attr",xmlTagAttr("name",attribute.getName()),indentation));

		StringBuffer buffer = new StringBuffer(256);
		String localIndentation = indentation+TAB;

		// getValues must return a Vector. Each value's toString is escaped onto its own line, and
		// an attribute with no values still yields an empty attr element pair.
		for(Enumeration values = ((Vector) attribute.getValues()).elements(); values.hasMoreElements();) {				
			buffer.setLength(0);
			buffer
				.append(xmlTag("value",null,localIndentation))
				.append(xmlEscape(values.nextElement().toString()))
				.append(xmlTagEnd("value",null));
			println(buffer.toString());
		}				
		println(xmlTagEnd("attr",indentation));
	}

	/**
	 * Prints to the DSML the information related with a bind LDAP request
	 */
	private void printBindRequest(Operation operation) {
		BindRequest bindReq = (BindRequest) operation; 
		// Name and Version are always written, as empty quotes when null. The two strings can be
		// concatenated directly because each xmlTagAttr result begins with a space.
		String attributes = xmlTagAttr("Name",bindReq.getName())+
			xmlTagAttr("Version",bindReq.getVersion());
					
		println(xmlTag("BindRequest",attributes,TAB));

		String localIndentation = TAB+TAB;
		
		// SASL wins when both flags are set. When neither is set, BindRequest holds no credential
		// element at all.
		if (bindReq.isSASLCredential()) {
			// SASL Credential
			String mechanism = xmlTagAttr("Mechanism",bindReq.getMechanism());
			String credentials = bindReq.getCredentials();
			// Mechanism is always emitted, while Credentials is added only when non-empty, so an
			// empty credential string never shows up as Credentials="".
			if(credentials != null && credentials.length() != 0) {
				mechanism += xmlTagAttr("Credentials",credentials);
			}
			
			println(xmlTag("SASLCredentials",mechanism,localIndentation));
			println(xmlTagEnd("SASLCredentials",localIndentation));
		} else if(bindReq.isSimpleAuthentication()) {
			// Simple Authentication
			println(xmlTag("SimpleAuthentication",xmlTagAttr("Password",bindReq.getPassword()),localIndentation));
			println(xmlTagEnd("SimpleAuthentication",localIndentation));
		}
		
		println(xmlTagEnd("BindRequest",TAB));
	}

	/**
	 * Prints a bind LDAP response operation 
	 */
	private void printBindResponse(Operation operation) {
		println(xmlTag("BindResponse",null,TAB));
		// LDAPResult always comes first inside BindResponse, followed by the optional
		// ServerSASLCredentials element at the same depth.
		printResponse((Response) operation, TAB+TAB);

		String credentials = ((BindResponse) operation).getCredentials();
		if(credentials != null && credentials.length() != 0) {

			String attributes = xmlTagAttr("Credentials",credentials);
			String localIndentation = TAB+TAB;

			println(xmlTag("ServerSASLCredentials",attributes,localIndentation));
			println(xmlTagEnd("ServerSASLCredentials",localIndentation));					
		}

		println(xmlTagEnd("BindResponse",TAB));
	}
	
	/**
	 * Transforms and prints a delete LDAP request operation	 
	 */
	private void printDeleteRequest(Operation operation) {
		String dn = ((DeleteRequest) operation).getDn();
		// A delete request has no children, so its opening and closing tags fall on consecutive
		// lines.
		println(xmlTag("DeleteRequest",xmlTagAttr("DN",dn),TAB));
		println(xmlTagEnd("DeleteRequest",TAB));
	}

	/**
	 * Transforms and prints a modify request operation
	 */
	private void printModifyRequest(Operation operation) {
		String dn = ((ModifyRequest) operation).getDN();
		println(xmlTag("ModifyRequest",xmlTagAttr("DN",dn),TAB));
		
		// The collection must be non-null. Each Modification gets an Operation attribute and holds
		// its attribute at three tabs; a null attribute leaves the Modification element empty.
		Collection modifications = ((ModifyRequest) operation).getModifications();							
		
		String localIndentation = TAB+TAB;					
		String superLocalIndentation = localIndentation+TAB;
		
		for(Iterator i = modifications.iterator();i.hasNext();) {
			Modification mod = (Modification) i.next();
			println(xmlTag("Modification",xmlTagAttr("Operation",mod.getOperation()),localIndentation));
			printAttribute(mod.getAttribute(),superLocalIndentation);
			println(xmlTagEnd("Modification",localIndentation));
		} // end for     
	 
		println(xmlTagEnd("ModifyRequest",TAB));
	}

	/**
	 * This method prints a compare LDAP request operation
	 */
	private void printCompareRequest(Operation operation) {

		// get attributes to print.
		CompareRequest compareRequest = (CompareRequest) operation;
		String dn = compareRequest.getDN();
		Filter assertion = compareRequest.getAssertion();

		println(xmlTag("CompareRequest",xmlTagAttr("DN",dn),TAB));
		// printFilter adds one TAB itself, so passing TAB places the assertion at two tabs,
		// directly inside CompareRequest, with no Filter wrapper as search uses.
		printFilter(TAB, assertion);
		println(xmlTagEnd("CompareRequest",TAB));
			
	}

	/**
	 * This method conforms a search LDAP request operation
	 */
	private void printSearchRequest(Operation operation) {
		
		// get the attributes to print
		SearchRequest searchRequest = (SearchRequest) operation;

		StringBuffer buffer = new StringBuffer(256);
		buffer
			.append(xmlTagAttr("BaseObject",searchRequest.getBaseObject()))
			.append(xmlTagAttr("Scope",searchRequest.getScope()))
			.append(xmlTagAttr("DerefAlias",searchRequest.getDerefAlias()));
		
		// SizeLimit and TimeLimit are dropped when null or empty. BaseObject, Scope and DerefAlias
		// are always written, with empty quotes for null.
		String sizeLimit = searchRequest.getSizeLimit();
		if(sizeLimit != null && sizeLimit.length() != 0) {
			buffer.append(xmlTagAttr("SizeLimit",sizeLimit));
		}
		
		String timeLimit = searchRequest.getTimeLimit();		
		if(timeLimit != null && timeLimit.length() != 0) {
			buffer.append(xmlTagAttr("TimeLimit",timeLimit));
		}
		
		// getTypesOnly must be non-null, because toString is called on it directly.
		buffer.append(xmlTagAttr("TypesOnly",searchRequest.getTypesOnly().toString()));		
		println(xmlTag("SearchRequest",buffer.toString(),TAB));
				
		String localIndentation = TAB+TAB;
		
		// print filter
		Filter filter = searchRequest.getFilter();
		// The Filter wrapper sits at two tabs. Since printFilter adds a tab, the top-level filter
		// element lands at three.
		if(filter != null) {
			println(xmlTag("Filter",null,localIndentation));
			printFilter(localIndentation, filter);
			println(xmlTagEnd("Filter",localIndentation));			
		}

		// print attributes
		Enumeration names = searchRequest.getAttrName().elements();
		// Each requested attribute name is written as one escaped line; an empty vector produces
		// no AttributeName elements.
		while(names.hasMoreElements()) {
			println(xmlTag("AttributeName",null,localIndentation)
			+xmlEscape(names.nextElement().toString())
			+xmlTagEnd("AttributeName",null));
		}
			
		println(xmlTagEnd("SearchRequest",TAB));
	}

	/**
	 * Prints the LDAP filter related with the
	 * search operation.Filter
	 */
	private void printFilter(String indentation,Filter filter) {
		// A null filter writes nothing. Each recursion level adds exactly one TAB, and a filter of
		// none of the listed kinds produces no output.
		if(null == filter) return;

		String localIndentation = indentation+TAB;
		
		if (filter instanceof MatchingRuleAssertion) 
			printMatchingRuleAssertionFilter(localIndentation,(MatchingRuleAssertion) filter);
		else if (filter instanceof AttributeValueAssertion)
			printAttributeValueAssertionFilter(localIndentation,(AttributeValueAssertion) filter);
		else if (filter instanceof Present)
			printPresentFilter(localIndentation,(Present) filter);
		else if (filter instanceof SubString)
			printSubStringFilter(localIndentation,(SubString) filter);
		else if (filter instanceof AggregateFilter)
			printAggregateFilter(localIndentation,(AggregateFilter) filter);
	}

	/**
	 * Prints the operator from the aggregate filter
	 */
	private void printAggregateFilter(String indentation, AggregateFilter filter) {
		// For an aggregate that is not And, Or or Not, name stays null. Its children are then
		// printed with no wrapping connector element.
		String name = null;
		
		if (filter instanceof AndFilter) name = "And";
		else if (filter instanceof OrFilter) name = "Or";
		else if (filter instanceof NotFilter) name = "Not";

		if(name != null) {
			println(xmlTag(name,null,indentation));
		} // end if
		
		Vector listFilter = filter.getFilter();
		if (listFilter != null) {
			// Children get the connector's own indentation, and printFilter adds one tab. For
			// example, an And at three tabs puts its EqualityMatch children at four and their
			// AttributeValueAssertion at five.
			for (int i = 0; i < listFilter.size(); i++) {
				printFilter(indentation,
					(Filter) listFilter.elementAt(i));
			}
		}

		// Closes the filter connector.
		if(name != null) {
			println(xmlTagEnd(name,indentation));
		} // end if
			
	}

	/**
	 * Transforms and conforms a filter related with an extensible match 
	 */
	private void printMatchingRuleAssertionFilter(String indentation,MatchingRuleAssertion matching) {
		println(xmlTag("ExtensibleMatch",null,indentation));

		String matchValue = matching.getMatchValue();
		String matchingRule = matching.getMatchingRuleID();
		String type = matching.getType();
		String dnAttributes = matching.getDnAttribtue();

		String localIndentation = indentation+TAB;
		StringBuffer buffer = new StringBuffer(256);
	
		// Each of the four attributes is left out when null, unlike most other elements, which
		// write empty quotes; an empty string is still written as an empty value.
		if (matchValue != null) {
			buffer.append(xmlTagAttr("MatchValue",matchValue));
		}
		if (matchingRule != null) {
			buffer.append(xmlTagAttr("MatchingRuleID",matchingRule));
		}
		if (type != null) {
			buffer.append(xmlTagAttr("Type",type));
		}
		if (dnAttributes != null) {
			buffer.append(xmlTagAttr("DNAttributes",dnAttributes));
		}
		
		// The assertion is an empty element one level inside ExtensibleMatch, carrying all its
		// data as attributes.
		println(xmlTag("MatchingRuleAssertion",buffer.toString(),localIndentation));
		println(xmlTagEnd("MatchingRuleAssertion",localIndentation));			
		println(xmlTagEnd("ExtensibleMatch",indentation));			
	}

	/**
	 * Transform and conforms a filter the related
	 * with an attribute value assertion
	 */
	private void printAttributeValueAssertionFilter(String indentation,
		AttributeValueAssertion filter) {
		
		// get the attributes in the assertion filter 

		String tagname = null;
		
		// Make the use case selection.
		if (filter instanceof EqualityMatch)
			tagname = "EqualityMatch";
		else if (filter instanceof GreaterOrEqual)
			tagname = "GreaterOrEqual";
		else if (filter instanceof LessOrEqual)
			tagname = "LessOrEqual";
		else if (filter instanceof ApproximateMatch)
			tagname = "AproximateMatch";

		println(xmlTag(tagname,null,indentation));
		
		String localIndentation = indentation+TAB;
		// Both values go through xmlTagAttr, so null becomes empty quotes. The name and value are
		// attributes of the inner element rather than text content.
		String attributes = xmlTagAttr("AttributeName",filter.getAttributeName())+
			xmlTagAttr("AssertionValue",filter.getAssertionValue());
		
		println(xmlTag("AttributeValueAssertion",attributes,localIndentation));
		println(xmlTagEnd("AttributeValueAssertion",localIndentation));			
		println(xmlTagEnd(tagname,indentation));
	}

	/**
	 * Transforms a filter related with a sub-string
	 * match filter			
	 */
	private void printSubStringFilter(String indentation, SubString filter) {
		println(xmlTag("Substring",null,indentation));
		// The substring filter vector must be non-null, since elements() is called on it directly.
		Vector listFilter = filter.getSubStringFilter();	
		
		String localIndentation = indentation+TAB;					
		String superLocalIndentation = localIndentation+TAB;					
		
		for(Enumeration elements = listFilter.elements(); elements.hasMoreElements();) {
			SubStringFilter subStringFilter = (SubStringFilter) elements.nextElement();
		
			println(xmlTag("SubstringFilter",xmlTagAttr("AttributeName",subStringFilter.getAttributeName()),localIndentation));
			
			Vector subStringFilterTypes = subStringFilter.getSubStringFilterType();
			Vector subStringFilterValues = subStringFilter.getInitialAnyFinal();
			
			// Types and values are paired by position, and the loop stops at the shorter vector,
			// so surplus entries in either vector are not written. Each type string becomes a tag
			// name; type "initial" with value "ab" gives <initial>ab</initial>.
			for (Enumeration subFilterTypes = subStringFilterTypes.elements(),subFilterValues = subStringFilterValues.elements();
				subFilterTypes.hasMoreElements() && subFilterValues.hasMoreElements();) {
				String subFilterType = (String) subFilterTypes.nextElement();
				println(xmlTag(subFilterType,null,superLocalIndentation)
					+xmlEscape((String) subFilterValues.nextElement())
					+xmlTagEnd(subFilterType,null));
			}
			
			println(xmlTagEnd("SubstringFilter",localIndentation));					
		}
		
		println(xmlTagEnd("Substring",indentation));
	}

	/**
	 * Transforms a search filter with an 
	 * attribute present condition
	 */
	private void printPresentFilter(String indentation,Present filter) {

		// get required asttributes
		String localIndentation = indentation+TAB;
		// AttributeName is written two levels below Present rather than one, because
		// superLocalIndentation adds two tabs to the Present indentation.
		String superLocalIndentation = localIndentation+TAB;
		
		println(xmlTag("Present",null,indentation));
		println(xmlTag("AttributeName",null,superLocalIndentation)
		+xmlEscape(filter.getAttributeName())
		+xmlTagEnd("AttributeName",null));
		println(xmlTagEnd("Present",indentation));
	}

	/**
	 * Transforms the responses for a search operation.
	 */
	private void printSearchResponse(Operation operation) {
		Enumeration entries;
		String localIndentation = TAB+TAB;
		
		SearchResponse searchResponse = (SearchResponse) operation;
		
		// Print Search Response			
		println(xmlTag("SearchResponse",null,TAB));
		// LDAPResult comes first, then each found entry at the same two-tab depth.
		printResponse(searchResponse, localIndentation);
    		
		// getEntries must return a non-null vector, and each element is cast to Entry.
		entries = searchResponse.getEntries().elements();
		
		// process the entries found
		while (entries.hasMoreElements()) {
			printEntry((Entry) entries.nextElement(), localIndentation);
		} // end while

		println(xmlTagEnd("SearchResponse",TAB));			
	}

	/**
	 * Prints the attributes that uses DSML for 
	 * describing responses
	 */
	private void printResponse(Response response,String indentation) {
		StringBuffer buffer = new StringBuffer(256);

		// resultCode and matchedDN are always present, even when empty, while errorMessage is
		// added only when non-empty.
		buffer
			.append(xmlTagAttr("resultCode",response.getResultCode()))
			.append(xmlTagAttr("matchedDN",response.getDN()));
		
		String errMessage = response.getErrMessage();
		if(errMessage != null && errMessage.length() != 0) {
			buffer.append(xmlTagAttr("errorMessage",errMessage));		
		}
						
		println(xmlTag("LDAPResult",buffer.toString(),indentation));
							
    	String localIndentation = indentation+TAB;
            
    	// The collection must be non-null, since isEmpty is called on it. When it is empty, the
    	// UnmodifiedAttributes wrapper is omitted.
    	Collection unmodAttributes = response.getUnmodAttributes();
    		
		if(!unmodAttributes.isEmpty()) {				
			println(xmlTag("UnmodifiedAttributes",null,localIndentation));
			String superLocalIndentation = localIndentation+TAB;
			
			for(Iterator i = unmodAttributes.iterator();i.hasNext();) {
				printAttribute((Attribute) i.next(),superLocalIndentation);
			}
				
			println(xmlTagEnd("UnmodifiedAttributes",localIndentation));
		} // end if    		
		
		println(xmlTagEnd("LDAPResult",indentation));
	}

	//======================
	// STRING TRANSFORMATION	
	//======================

	/**
	 * Opens a xml tag as a string
	 */
	private String xmlTag(String tagName,String attributes,String indentation) {
		// Only an opening tag is built here; the caller closes it with xmlTagEnd, either on the
		// same line or after child lines.
		StringBuffer buffer = new StringBuffer(256);
		
		if(indentation != null) buffer.append(indentation);		
		buffer.append('<').append(tagName);

		if(attributes != null && attributes.length() != 0)	{
			// Strings from xmlTagAttr already start with a space, so none is added. For example,
			// xmlTag("attr", " name=\"cn\"", "\t") gives a tab then <attr name="cn">, and a raw
			// attribute string gets a single space prepended.
			if(attributes.charAt(0) != ' ') {
				buffer.append(' ');
			}
			buffer.append(attributes);
		}

		buffer.append('>');
		return buffer.toString();
	}
	
	/**
	 * Writes the context to close a xml tag int a XML document
	 * 
	 */
	private String xmlTagEnd(String tagName,String indentation) {
		StringBuffer buffer = new StringBuffer(64);
		// Callers pass null to close an element on the same line as its text, e.g.
		// <value>x</value>.
		if(indentation != null) {			
			buffer.append(indentation);
		}
		buffer.append("</").append(tagName).append('>');
		return buffer.toString();
	}

	/**
	 * Adds a attribute string to the xml context.	 
	 */
	private String xmlTagAttr(String attr_name,String attr_value) {
		// Only the value is escaped, not the name, and a null value becomes an empty one. For
		// example, xmlTagAttr("DN", "a\"b") yields  DN="a&quot;b" with a leading space.
		StringBuffer buffer = new StringBuffer(256);
		buffer
			.append(' ')
			.append(attr_name)
			.append("=\"")
			.append((attr_value == null) ? "" : xmlEscape(attr_value))
			.append('"');

		return buffer.toString();
	}
	
	/**
	 * Tools to transform a string to allow it manages into a XML document
	 * 
	 */
	private String xmlEscape(String data) {
		// data must be non-null, since toCharArray would otherwise throw NullPointerException.
		char[] chars = data.toCharArray();
		// The capacity matches the input length; each entity replacement makes the buffer grow
		// past it.
		StringBuffer buffer = new StringBuffer(chars.length);

		for(int i=0; i < chars.length; i++)
		switch(chars[i]) {
			case '<': buffer.append("&lt;");
			break;
				
			case '>': buffer.append("&gt;");
			break;
			
			case '\'': buffer.append("&apos;");
			break;
				
			case '"': buffer.append("&quot;");
			break;
					
			case '&': buffer.append("&amp;");
			break;

			default: 
            // Every character is either copied, replaced by one entity, or replaced by "?" when
            // Character.isDefined is false. For example "a<b" becomes "a&lt;b" and "x&y" becomes
            // "x&amp;y".
            if(Character.isDefined(chars[i])) {
				buffer.append(chars[i]);
             } else
				buffer.append("?");
			
		} // end switch


		return buffer.toString();		
	}

	//=============================
	//  OUTPUT
	//=============================
	private void print(String message) {
		write(message);
	}
	
	private void println(String message) {
		// Lines always end with "\n", whatever the platform's line separator, and the text goes
		// straight into the inherited buffer.
		write(message);
		write("\n");
	}

	/**
	 * The StringBuffer is converted to a String once, then written as a single line.
	 */
	private void println(StringBuffer buffer) {
		println(buffer.toString());
	}

	private void println() {
		// This writes only a newline; write uses it for the blank lines around each operation.
		write("\n");
	}
	
} // end class DAMLWriter
