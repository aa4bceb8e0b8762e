package com.ibm.daml.model;

/**
 * The extensible match that Filter.genFilterFromString builds; all of its state lives in
 * MatchingRuleAssertion.
 */
public class ExtensibleMatch extends MatchingRuleAssertion {
	/**
	 * The rule ID and type start as "" until set.
	 */
	public ExtensibleMatch(String matchValue) {
		super(matchValue);
	}
}
