package com.ibm.daml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.daml.xml.DAMLWriter;

import java.io.StringReader;
import java.util.Stack;

import org.junit.Test;

public class FilterTest {

	@Test
	public void filterStringsTurnIntoFiltersAndBack() throws Exception {
		// Each string must come back character for character from the filter built from it.
		String[] filters = { "(&(objectclass=person)(cn=A*))", "(|(sn=x)(!(mail=*)))",
			"(uid>=m)", "(cn:caseExactMatch:=Al)" };
		Class[] kinds = { AndFilter.class, OrFilter.class, GreaterOrEqual.class, ExtensibleMatch.class };
		for (int i = 0; i < filters.length; i++) {
			Filter f = Filter.genFilterFromString(filters[i]);
			assertEquals(kinds[i], f.getClass());
			assertEquals(filters[i], Filter.genStringFromFilter(f));
		}
		// The Not, written second in the Or, is element 0: children are stored newest first.
		NotFilter not = (NotFilter) ((OrFilter) Filter.genFilterFromString(filters[1])).getFilter().elementAt(0);
		assertEquals("mail", ((Present) not.getFilter().elementAt(0)).getAttributeName());
		ExtensibleMatch xm = (ExtensibleMatch) Filter.genFilterFromString(filters[3]);
		// There is no ":dn" in the string, so the last field is false.
		assertEquals("cn caseExactMatch Al false",
			xm.getType() + " " + xm.getMatchingRuleID() + " " + xm.getMatchValue() + " " + xm.getDnAttribtue());

		// Each string lacks a closing parenthesis or a whole pair, so the error names
		// "parenthesis".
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

		// The extra outer parentheses come from the top-level And being read into a plain
		// AggregateFilter that holds it.
		assertEquals("((&(cn=a*)(sn=*b)))", Filter.genStringFromFilter(readBack("(&(cn=a*)(sn=*b))")));
	}

	/** The filter of a search request written by DAMLWriter and read back by DAMLSAXParser. */
	private static Filter readBack(String filter) throws Exception {
		Message m = new Message();
		SearchRequest request = new SearchRequest("o=x", SearchRequest.WHOLE_SUBTREE_SCOPE, SearchRequest.NEVER_DEREF);
		request.setFilter(Filter.genFilterFromString(filter));
		m.addOperation(request);
		DAMLWriter w = new DAMLWriter();
		w.write(m);
		DAMLSAXParser p = new DAMLSAXParser(new StringReader(w.toString()));
		p.doParse();
		return ((SearchRequest) p.getMessage().getOperations().elementAt(0)).getFilter();
	}

	/**
	 * An escaped backslash is decoded once, and each asterisk of a substring filter ends a part.
	 */
	@Test
	public void escapesAndWildcardsAreReadOnce() throws Exception {
		// The Java literal is a\5C28b. \5C decodes to one backslash, giving a\28b. The \28 it
		// forms is not decoded again.
		EqualityMatch eq = (EqualityMatch) Filter.genFilterFromString("(description=a\\5C28b)");
		assertEquals("a\\28b", eq.getAssertionValue());

		// Three asterisks split "a*b*c*d" into four parts: a Initial, b and c Any, d Final.
		SubStringFilter ssf = (SubStringFilter) ((SubString) Filter.genFilterFromString("(cn=a*b*c*d)"))
			.getSubStringFilter().elementAt(0);
		assertEquals("[Initial, Any, Any, Final] [a, b, c, d]",
			ssf.getSubStringFilterType() + " " + ssf.getInitialAnyFinal());
	}

	/**
	 * A filter read by DAMLSAXParser goes into the open aggregate, not an earlier one of the same
	 * kind; a filter whose chain ends at a leaf or matches no child is still added.
	 */
	@Test
	public void aggregateFiltersKeepEveryChildInItsPlace() throws Exception {
		// Both Ors have the same kind, yet each must keep its own two children.
		assertEquals("((&(|(cn=a)(sn=b))(|(cn=c)(sn=d))))",
			Filter.genStringFromFilter(readBack("(&(|(cn=a)(sn=b))(|(cn=c)(sn=d)))")));

		AggregateFilter agg = new AggregateFilter();
		agg.addFilter(new EqualityMatch("cn", "a"));
		Stack chain = new Stack();
		chain.push("Filter");
		chain.push("EqualityMatch");
		// This chain ends at a leaf, not an aggregate, yet the filter is still added.
		agg.addFilter(chain, new EqualityMatch("sn", "b"));
		chain.push("Filter");
		chain.push("Or");
		// "Or" names no child of agg, yet the filter is still added.
		agg.addFilter(chain, new EqualityMatch("uid", "c"));
		// Children come out newest first: the last added, uid=c, is written first.
		assertEquals("((uid=c)(sn=b)(cn=a))", Filter.genStringFromFilter(agg));
	}
}
