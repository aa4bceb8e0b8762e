/*
 * Holds a modify request: a DN string and an ordered list of Modification objects, each pairing an
 * operation type with an attribute. addModification appends to the list, and toString prints the
 * DN followed by every modification.
 */
package com.ibm.daml.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ModifyRequest extends Request implements Serializable
{
	private String DN = "";
	private Vector modifications = new Vector();
	
	public ModifyRequest(String DN)
	{
		this.DN = DN;
	}
	
	public String getDN()
	{
		return DN;
	}
	
	public void setDN(String DN)
	{
		this.DN = DN;
	}
	
	public void addModification(Modification modification)
	{
		modifications.addElement(modification);
	}
	
	/**
	 * Replaces the list with a copy of the given collection, so later changes to that collection
	 * do not reach this request.
	 */
	public void setModification(Collection modifications)
	{
		this.modifications = new Vector(modifications);
	}
	/**
	 * Returns the live list, so changes made through it alter this request.
	 */
	public Collection getModifications()
	{
		return modifications;
	}
	 
	public String toString(){
		StringBuffer sb = new StringBuffer("ModifyRequest:\nDN:\t").append(this.DN);
		Iterator i = modifications.iterator();
		while(i.hasNext()) {
			sb.append(' ').append(((Modification)i.next()).toString());
		}
		return sb.toString();
	}
}
