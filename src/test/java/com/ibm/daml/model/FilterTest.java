package com.ibm.daml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.daml.xml.DAMLWriter;

import java.io.StringReader;

import org.junit.Test;

public class FilterTest {

	@Test
	public void filterStringsTurnIntoFiltersAndBack() throws Exception {
		String[] filters = { "(&(objectclass=person)(cn=A*))", "(|(sn=x)(!(mail=*)))",
			"(uid>=m)", "(cn:caseExactMatch:=Al)" };
		Class[] kinds = { AndFilter.class, OrFilter.class, GreaterOrEqual.class, ExtensibleMatch.class };
		for (int i = 0; i < filters.length; i++) {
			Filter f = Filter.genFilterFromString(filters[i]);
			assertEquals(kinds[i], f.getClass());
			assertEquals(filters[i], Filter.genStringFromFilter(f));
		}
		NotFilter not = (NotFilter) ((OrFilter) Filter.genFilterFromString(filters[1])).getFilter().elementAt(0);
		assertEquals("mail", ((Present) not.getFilter().elementAt(0)).getAttributeName());
		ExtensibleMatch xm = (ExtensibleMatch) Filter.genFilterFromString(filters[3]);
		assertEquals("cn caseExactMatch Al false",
			xm.getType() + " " + xm.getMatchingRuleID() + " " + xm.getMatchValue() + " " + xm.getDnAttribtue());

		String[] bad = { "cn=x", "(cn=x", "(&(cn=x)(sn=y)" };
		for (int i = 0; i < bad.length; i++) {
			try {
				Filter.genFilterFromString(bad[i]);
				fail(bad[i]);
			} catch (FilterException e) {
				assertTrue(e.getMessage().indexOf("parenthesis") != -1);
			}
		}
	}

	/**
	 * An "&" of three operands keeps its operator, an extensible match with no type keeps its
	 * matching rule, and a substring filter read back by DAMLSAXParser is written whole.
	 */
	@Test
	public void operatorsMatchingRulesAndSubstringsAreKept() throws Exception {
		Filter three = Filter.genFilterFromString("(&(objectclass=inetOrgPerson)(sn=Adams)(mail=*))");
		assertEquals(AndFilter.class, three.getClass());
		assertEquals(3, ((AndFilter) three).getFilter().size());
		assertEquals("(&(objectclass=inetOrgPerson)(sn=Adams)(mail=*))", Filter.genStringFromFilter(three));

		ExtensibleMatch xm = (ExtensibleMatch) Filter.genFilterFromString("(:caseExactMatch:=Al)");
		assertEquals("caseExactMatch", xm.getMatchingRuleID());

		Message m = new Message();
		SearchRequest request = new SearchRequest("o=x", SearchRequest.WHOLE_SUBTREE_SCOPE, SearchRequest.NEVER_DEREF);
		request.setFilter(Filter.genFilterFromString("(&(cn=a*)(sn=*b))"));
		m.addOperation(request);
		DAMLWriter w = new DAMLWriter();
		w.write(m);
		DAMLSAXParser p = new DAMLSAXParser(new StringReader(w.toString()));
		p.doParse();
		Filter back = ((SearchRequest) p.getMessage().getOperations().elementAt(0)).getFilter();
		assertEquals("((&(cn=a*)(sn=*b)))", Filter.genStringFromFilter(back));
	}
}
