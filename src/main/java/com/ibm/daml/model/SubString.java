/*
 * Filter holding an ordered list of SubStringFilter elements, appended one by one or replaced
 * wholesale by the caller's own Vector.
 */
package com.ibm.daml.model;

import java.util.Vector;

public class SubString extends Filter
{
	private Vector subStringFilter;

	public SubString()
	{
		subStringFilter = new Vector();
	}

	public void addSubStringFilter( SubStringFilter sf )
	{
		subStringFilter.addElement(sf);
	}
	public Vector getSubStringFilter()
	{
		return subStringFilter;
	}

	public void setSubStringFilter( Vector ssf )
	{
		subStringFilter = ssf;
	}
}
