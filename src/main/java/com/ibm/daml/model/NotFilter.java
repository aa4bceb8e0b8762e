package com.ibm.daml.model;

/**
 * The "!" filter over the child filters it holds.
 */
public class NotFilter extends AggregateFilter {
	/**
	 * No state of its own; the child is kept by AggregateFilter.
	 */
	public NotFilter() {
		super();
	}
}
