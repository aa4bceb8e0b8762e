package com.ibm.directory;

import java.util.Vector;

public class Schema
{
	private Vector attributeTypes = new Vector();
	private Vector classDefs      = new Vector();

	public void add(AttributeTypeDefinition at)
	{
		attributeTypes.addElement(at);
	}

	public void add(ClassDefinition cD)
	{
		classDefs.addElement(cD);
	}

	public Vector getAttributeTypeDefinitions()
	{
		return attributeTypes;
	}

	public Vector getClassDefinitions()
	{
		return classDefs;
	}

	public void setAttributeTypeDefinitions(Vector defs)
	{
		if (defs != attributeTypes)
		{
			attributeTypes.clear();
		}
		// The old vector is emptied before it is replaced, so vectors returned earlier by the
		// getter become empty, unless defs is that vector. The stored copy is a shallow clone of
		// defs.
		attributeTypes = (Vector)defs.clone();
	}

	public void setClassDefinitions(Vector defs)
	{
		if (defs != classDefs)
		{
			classDefs.clear();
		}
		classDefs = (Vector)defs.clone();
	}

	public String toString()
	{
		return getClass().getName() + ": " + attributeTypes + " : " + classDefs;
	}
}
