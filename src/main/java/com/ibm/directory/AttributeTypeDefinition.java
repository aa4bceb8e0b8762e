package com.ibm.directory;

import java.util.Properties;

/**
 * Defines a schema attribute.
 */
public class AttributeTypeDefinition
{
	/**
	 * Every string field starts as an empty string and every flag as false, so an unset definition
	 * returns "" rather than null from its getters. Setters do no checks and store whatever they
	 * are given, including null.
	 */
	private                 String                          name                  = "";
	private                 String                          description           = "";
	private                 String                          syntax                = "";
	private                 String                          oid                   = "";
	private                 String                          id                    = "";
	private                 String                          superior              = "";
	private                 boolean                         obsolete              = false;
	private                 boolean                         singleValue           = false;
	private                 boolean                         userModification      = false;
	private                 String                          codeSet               = "";
	private                 String                          equality              = "";
	private                 String                          substring             = "";
	private                 Properties                      properties            = new Properties();

	/**
	 * Get the attribute name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the attribute name.
	 */
	public void setName(String value)
	{
		name = value;
	}

	/**
	 * Get the attribute description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set the attribute description.
	 */
	public void setDescription(String value)
	{
		description = value;
	}

	/**
	 * Get the syntax OID for the attribute type.
	 */
	public String getSyntax()
	{
		return syntax;
	}

	/**
	 * Set the syntax OID for the attribute type.
	 */
	public void setSyntax(String value)
	{
		syntax = value;
	}

	/**
	 * Get the attribute OID.
	 */
	public String getOid()
	{
		return oid;
	}

	/**
	 * Set the attribute OID.
	 */
	public void setOid(String value)
	{
		oid = value;
	}

	/**
	 * Get the attribute ID.
	 */
	public String getID()
	{
		return id;
	}

	/**
	 * Set the attribute ID.
	 */
	public void setID(String value)
	{
		// The ID is held apart from the OID; nothing here keeps the two in step.
		id = value;
	}

	/**
	 * Get the superior attribute name of which this is a subtype.
	 */
	public String getSuperior()
	{
		return superior;
	}

	/**
	 * Set the superior attribute name of which this is a subtype.
	 */
	public void setSuperior(String value)
	{
		superior = value;
	}

	/**
	 * Get the flag indicating if the attribute is obsolete.
	 */
	public boolean getObsolete()
	{
		return obsolete;
	}

	/**
	 * Set the flag indicating if the attribute is obsolete.
	 */
	public void setObsolete(boolean value)
	{
		obsolete = value;
	}

	/**
	 * Get the flag indicating if the attribute has a single value
	 */
	public boolean getSingleValue()
	{
		return singleValue;
	}

	/**
	 * Set the flag indicating if the attribute has a single value
	 */
	public void setSingleValue(boolean value)
	{
		singleValue = value;
	}

	/**
	 * Get the flag indicating if the user can modify the attribute.
	 */
	public boolean getUserModification()
	{
		return userModification;
	}

	/**
	 * Set the flag indicating if the user can modify the attribute.
	 */
	public void setUserModification(boolean value)
	{
		userModification = value;
	}

	/**
	 * Get the attribute code set.
	 */
	public String getCodeSet()
	{
		return codeSet;
	}

	/**
	 * Set the attribute code set.
	 */
	public void setCodeSet(String value)
	{
		codeSet = value;
	}

	/**
	 * Get the attribute equality.
	 */
	public String getEquality()
	{
		return equality;
	}

	/**
	 * Set the attribute equality.
	 */
	public void setEquality(String value)
	{
		equality = value;
	}

	/**
	 * Get the attribute substring.
	 */
	public String getSubstring()
	{
		return substring;
	}

	/**
	 * Set the attribute substring.
	 */
	public void setSubstring(String value)
	{
		substring = value;
	}

	/**
	 * Get the properties storing the enumeration values.
	 */
	public Properties getEnumProperties()
	{
		// Returns the held Properties itself, so changes made through it alter this definition.
		return properties;
	}

	/**
	 * Set the properties storing the enumeration values; the given properties are copied.
	 */
	public void setEnumProperties(Properties value)
	{
		// The clone is shallow: the map is new but keys and values are shared. Later changes to
		// the caller's Properties do not reach this definition. A null argument throws
		// NullPointerException.
		properties = (Properties)value.clone();
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer(getClass().getName());
		// Only name and description are shown, e.g. "com.ibm.directory.AttributeTypeDefinition(cn,
		// common name)".
		result.append("(" + name +", "+description + ")");
		return result.toString();
	}

}
