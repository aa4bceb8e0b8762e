package com.ibm.daml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
}
