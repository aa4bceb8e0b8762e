/*
 * Records substring match parts for one attribute name as two parallel vectors, where each
 * addInitialAnyFinal call appends a type label and its value at the same index.
 */
package com.ibm.daml.model;

import java.util.Vector;

public class SubStringFilter
{
	private String attributeName;
	private Vector initialAnyFinal;
	public static final String INITIAL = new String("Initial");
	public static final String ANY = new String("Any");
	public static final String FINAL = new String ("Final");
	private Vector subStringFilterType; 
		
	public SubStringFilter ()
	{
		attributeName = new String();
		initialAnyFinal = new Vector();
		subStringFilterType = new Vector();
	}
	
	public SubStringFilter ( String attributeName)
	{
		this.attributeName = new String( attributeName );
		initialAnyFinal = new Vector();
		subStringFilterType = new Vector();
	}
	
	public void setAttributeName( String attributeName)
	{
		this.attributeName = attributeName;
        }

	public String getAttributeName()
	{
		return attributeName;
	}
	
	public Vector getInitialAnyFinal()
	{
		return initialAnyFinal;
	}
	
	public Vector getSubStringFilterType()
	{
		return subStringFilterType;
	}

	/**
	 * Both vectors grow together, so the label at index i (for example INITIAL) names the role of
	 * the value at index i; appending to only one would misalign them.
	 */
	public void addInitialAnyFinal( String type, String value) 
	{
		subStringFilterType.addElement( type );
		initialAnyFinal.addElement( value );
	}
}
