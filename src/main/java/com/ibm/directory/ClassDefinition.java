package com.ibm.directory;

import java.util.Collection;
import java.util.Vector;

/**
 * Defines a schema object class.
 */
public class ClassDefinition
{
	/**
	 * The superior stays null when the class names none; SLAPDConfWriter then writes top.
	 */
	private                 String                          name                  = "";
	private                 String                          description           = "";
	private                 String                          oid                   = "";
	private                 String                          id                    = "";
	private                 String                          superior              = null;
	/**
	 * Both lists keep names in the order added, duplicates included.
	 */
	private                 Vector                          requiredAttributes    = new Vector();
	private                 Vector                          allowedAttributes     = new Vector();

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	public String getOid()
	{
		return oid;
	}

	public void setOid(String value)
	{
		oid = value;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String value)
	{
		id = value;
	}

	public String getSuperior()
	{
		return superior;
	}

	/**
	 * DSMLSAXParser passes null when the class element has no superior attribute.
	 */
	public void setSuperior(String value)
	{
		superior = value;
	}

	/**
	 * Get the names of the attributes an entry of this class must have.
	 */
	public Collection getRequiredAttributeNames()
	{
		// The Vector itself; adding to it is like addRequiredAttributeName.
		return requiredAttributes;
	}

	public void addRequiredAttributeName(String value)
	{
		requiredAttributes.addElement(value);
	}

	/**
	 * Get the names of the attributes an entry of this class may have.
	 */
	public Collection getAllowedAttributeNames()
	{
		// The Vector itself, as with the required names.
		return allowedAttributes;
	}

	public void addAllowedAttributeName(String value)
	{
		allowedAttributes.addElement(value);
	}
}
