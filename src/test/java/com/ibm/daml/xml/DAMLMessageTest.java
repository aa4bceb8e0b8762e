/*
 * Round-trips LDAP messages through DAMLWriter and DAMLSAXParser: write turns a Message into XML,
 * read parses XML back into a Message, and attr builds the attributes used in entries. The first
 * two tests build each request kind and each response kind, write them, read them back and compare
 * their fields. The last two give the parser hand-written XML, to check attribute order within an
 * element and an element left unclosed.
 */
package com.ibm.daml.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.AggregateFilter;
import com.ibm.daml.model.AndFilter;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.BindResponse;
import com.ibm.daml.model.CompareRequest;
import com.ibm.daml.model.DeleteRequest;
import com.ibm.daml.model.EqualityMatch;
import com.ibm.daml.model.Filter;
import com.ibm.daml.model.GreaterOrEqual;
import com.ibm.daml.model.MatchingRuleAssertion;
import com.ibm.daml.model.Message;
import com.ibm.daml.model.Modification;
import com.ibm.daml.model.ModifyRequest;
import com.ibm.daml.model.OrFilter;
import com.ibm.daml.model.Response;
import com.ibm.daml.model.SearchRequest;
import com.ibm.daml.model.SearchResponse;
import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class DAMLMessageTest {

	private static String write(Message m) throws Exception {
		DAMLWriter w = new DAMLWriter();
		w.write(m);
		return w.toString();
	}

	private static Message read(String xml) throws Exception {
		DAMLSAXParser p = new DAMLSAXParser(new StringReader(xml));
		p.doParse();
		return p.getMessage();
	}

	/**
	 * The value list is the fixed-size view that Arrays.asList gives over the array.
	 */
	private static Attribute attr(String name, String[] values) {
		Attribute a = new Attribute();
		a.setName(name);
		a.setValues(Arrays.asList(values));
		return a;
	}

	@Test
	public void everyRequestIsWrittenAndReadBack() throws Exception {
		// Nine operations go in, in this order: bind, add, modify, delete, compare, then four
		// searches; the indexes checked after reading depend on this order.
		Message m = new Message("7");
		m.addOperation(new BindRequest("cn=admin", "2.0", "secret"));
		// The value "A <b>" holds markup characters, and it must come back unchanged after the XML
		// round trip.
		m.addOperation(new AddRequest("uid=a,o=x", Arrays.asList(new Object[] {
			attr("cn", new String[] { "Al", "A <b>" }) }), Arrays.asList(new String[] { "person" })));
		ModifyRequest mod = new ModifyRequest("uid=a,o=x");
		mod.addModification(new Modification(Modification.ADD, "mail", "a@x"));
		mod.addModification(new Modification(Modification.REPLACE, "sn", Arrays.asList(new String[] { "B", "C" })));
		// There is one modification of each kind; the third, a DELETE given only an attribute
		// name, is read back at index 2 and must report the operation delete.
		mod.addModification(new Modification(Modification.DELETE, "cn"));
		m.addOperation(mod);
		m.addOperation(new DeleteRequest("uid=a,o=x"));
		m.addOperation(new CompareRequest("uid=a,o=x", Filter.genFilterFromString("(cn=Al)")));
		// Each search gets one filter: an And, an Or that holds a Not, a greater-or-equal, and an
		// extensible match, in the same order as kinds below.
		String[] filters = { "(&(objectclass=person)(cn=A*))", "(|(sn=x)(!(mail=*)))",
			"(uid>=m)", "(cn:caseExactMatch:=Al)" };
		for (int i = 0; i < filters.length; i++) {
			SearchRequest s = new SearchRequest("o=x", SearchRequest.WHOLE_SUBTREE_SCOPE, SearchRequest.NEVER_DEREF);
			s.setFilter(Filter.genFilterFromString(filters[i]));
			s.addAttrName("cn");
			m.addOperation(s);
		}

		String xml = write(m);
		Message back = read(xml);
		// written again, the message read back gives the same XML (but for indentation): the same
		// operations, dns, attributes and filters
		assertEquals(xml.replaceAll("\n\t+", "\n"), write(back).replaceAll("\n\t+", "\n"));
		Vector ops = back.getOperations();
		// Nine is the bind, add, modify, delete and compare requests plus the four searches.
		assertEquals(9, ops.size());
		assertEquals("7", back.getId());
		assertEquals("secret", ((BindRequest) ops.elementAt(0)).getPassword());
		Entry e = ((AddRequest) ops.elementAt(1)).getEntry();
		assertEquals("uid=a,o=x [person] [cn: [Al, A <b>]]", e.getDN() + " " + e.getObjectClasses() + " " + e.getAttributes());
		// The modifications are read through toArray, so index 2 relies on the collection keeping
		// the order in which they were added.
		assertEquals("delete", ((Modification) ((ModifyRequest) ops.elementAt(2)).getModifications().toArray()[2]).getOperation());
		assertEquals("uid=a,o=x", ((DeleteRequest) ops.elementAt(3)).getDn());
		EqualityMatch eq = (EqualityMatch) ((CompareRequest) ops.elementAt(4)).getAssertion();
		assertEquals("cn=Al", eq.getAttributeName() + "=" + eq.getAssertionValue());
		// The extensible match built from a string is read back as a MatchingRuleAssertion, so the
		// last expected class is not ExtensibleMatch.
		Class[] kinds = { AndFilter.class, OrFilter.class, GreaterOrEqual.class, MatchingRuleAssertion.class };
		for (int i = 0; i < kinds.length; i++) {
			// The searches start at index 5, after the five other requests.
			Filter f = ((SearchRequest) ops.elementAt(5 + i)).getFilter();
			// an And, Or or Not at the top is read into a plain AggregateFilter that holds it
			if (f.getClass() == AggregateFilter.class)
				f = (Filter) ((AggregateFilter) f).getFilter().elementAt(0);
			assertEquals(kinds[i], f.getClass());
		}
	}

	@Test
	public void everyResponseIsWrittenAndReadBack() throws Exception {
		Message m = new Message();
		BindResponse bind = new BindResponse();
		bind.setResultCode("success");
		m.addOperation(bind);
		// The first and third arguments come back as the result code and the error message, and
		// the unmodified attributes come back as their list.
		Response add = new Response("warning", "uid=a,o=x", "not all set", new Vector());
		add.setResponseType("AddResponse");
		add.setUnmodAttributes(Arrays.asList(new Object[] { attr("mail", new String[] { "a@x" }) }));
		m.addOperation(add);
		// types and codes are parallel arrays; each Response built in this loop is checked after
		// reading against the entry with the same index.
		String[] types = { "ModifyResponse", "DeleteResponse", "CompareResponse" };
		String[] codes = { "noSuchObject", "success", "compareTrue" };
		for (int i = 0; i < types.length; i++) {
			Response r = new Response(types[i]);
			r.setResultCode(codes[i]);
			m.addOperation(r);
		}
		SearchResponse search = new SearchResponse("success", "");
		search.insertEntry(new Entry("uid=a,o=x", Arrays.asList(new String[] { "person" }),
			Arrays.asList(new Object[] { attr("cn", new String[] { "Al" }) })));
		// This entry is built without attributes; only its DN is checked after reading.
		search.insertEntry(new Entry("uid=b,o=x", Arrays.asList(new String[] { "person" })));
		m.addOperation(search);

		Vector ops = read(write(m)).getOperations();
		// Six is the bind response, the add response, the three built in the loop and the search
		// response.
		assertEquals(6, ops.size());
		assertTrue(ops.elementAt(0) instanceof BindResponse);
		Response r = (Response) ops.elementAt(1);
		assertEquals("AddResponse warning not all set", r.getResponseType() + " " + r.getResultCode() + " " + r.getErrMessage());
		assertEquals("[mail: [a@x]]", r.getUnmodAttributes().toString());
		for (int i = 0; i < types.length; i++) {
			r = (Response) ops.elementAt(2 + i);
			assertEquals(types[i] + " " + codes[i], r.getResponseType() + " " + r.getResultCode());
		}
		SearchResponse sr = (SearchResponse) ops.elementAt(5);
		assertEquals("success", sr.getResultCode());
		assertEquals(2, sr.getEntries().size());
		Entry e = (Entry) sr.getEntries().elementAt(0);
		assertEquals("uid=a,o=x [person] [cn: [Al]]", e.getDN() + " " + e.getObjectClasses() + " " + e.getAttributes());
		assertEquals("uid=b,o=x", ((Entry) sr.getEntries().elementAt(1)).getDN());
	}

	@Test
	public void simpleAuthenticationPasswordIsReadInAnyPosition() throws Exception {
		// In the first SimpleAuthentication, Scheme comes before Password, and the second element
		// has no attributes at all; pw must still be taken from the first, and the second bind
		// must still be read.
		Vector ops = read("<LDAPMessage><BindRequest Name=\"cn=a\"><SimpleAuthentication Scheme=\"x\" Password=\"pw\"/>"
			+ "</BindRequest><BindRequest Name=\"cn=b\"><SimpleAuthentication/></BindRequest></LDAPMessage>").getOperations();
		assertEquals("pw", ((BindRequest) ops.elementAt(0)).getPassword());
		assertEquals("cn=b", ((BindRequest) ops.elementAt(1)).getName());
	}

	/** A search response whose LDAPResult is left unclosed is read, as doParse means it to be. */
	@Test
	public void searchResponseWithUnclosedResultIsRead() throws Exception {
		// The LDAPResult start tag is never closed before </SearchResponse>, yet "success 1"
		// requires that both the result code and the single entry are read.
		Vector ops = read("<LDAPMessage><SearchResponse><entry dn=\"uid=a,o=x\"/>"
			+ "<LDAPResult resultCode=\"success\"></SearchResponse></LDAPMessage>").getOperations();
		SearchResponse sr = (SearchResponse) ops.elementAt(0);
		assertEquals("success 1", sr.getResultCode() + " " + sr.getEntries().size());
	}
}
