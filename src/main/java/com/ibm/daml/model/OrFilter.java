package com.ibm.daml.model;

/**
 * The "|" filter over the child filters it holds.
 */
public class OrFilter extends AggregateFilter {
	/**
	 * No state of its own; the children are kept by AggregateFilter.
	 */
	public OrFilter() {
		super();
	}
}
