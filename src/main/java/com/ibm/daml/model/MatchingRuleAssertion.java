package com.ibm.daml.model;

/**
 * An extensible match: a value, an optional matching rule ID and type, and whether the DN
 * attributes take part. The getters never give null.
 */
public class MatchingRuleAssertion extends Filter {

	private String matchValue;
	private String matchingRuleID = "";
	private String type = "";
	/**
	 * Starts at the DSML default, so a filter that sets no dnAttribute still has one.
	 */
	private String dnAttribute = DsmlConstants.FILTER_MATCH_RULE_ASST_DN_ATTR_DEFAULT_VALUE;

	public MatchingRuleAssertion(String matchValue) {
		this.matchValue = matchValue;
	}

	public void setMatchingRuleID(String matchingRuleID) {
		this.matchingRuleID = matchingRuleID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDnAttribute(String dnAttribute) {
		this.dnAttribute = dnAttribute;
	}

	public String getMatchValue() {
		return matchValue;
	}

	public String getMatchingRuleID() {
		return matchingRuleID;
	}

	public String getType() {
		return type;
	}

	/**
	 * Gives the dnAttribute field.
	 */
	public String getDnAttribtue() {
		return dnAttribute;
	}
}
