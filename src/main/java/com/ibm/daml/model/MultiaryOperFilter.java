package com.ibm.daml.model;

/**
 * Three or more operands of an "&" or "|" filter, without the operator.
 */
public class MultiaryOperFilter extends AggregateFilter {
	/**
	 * No state of its own; the operands are kept by AggregateFilter.
	 */
	public MultiaryOperFilter() {
		super();
	}
}
