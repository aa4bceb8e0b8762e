package com.ibm.directory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 * An Attribute stores the name of a directory attribute and a Vector of its values.
 */
public class Attribute implements Serializable
{
	private                 String                  name                     = "";
	/**
	 * Values keep their order and may be of any type that JNDI gives.
	 */
	private                 Vector                  values                   = new Vector();

	/**
	 * Construct an empty attribute.
	 */
	public Attribute() {}

	/**
	 * Construct the Attribute from a JNDI attribute, copying its ID and values.
	 */
	public Attribute(javax.naming.directory.Attribute jndiAttr) throws NamingException
	{
		name = jndiAttr.getID();
		NamingEnumeration e = jndiAttr.getAll();
		// hasMore may throw NamingException, which ends the copy half done.
		while (e.hasMore())
			values.addElement(e.next());
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get the values; the Vector itself is returned.
	 */
	public Collection getValues()
	{
		// Changes to the returned Vector change the attribute; DSMLSAXParser adds values this way.
		return values;
	}

	public void setValues(Collection values)
	{
		// Copies, so later changes to the argument do not reach the attribute.
		this.values = new Vector(values);
	}

	/**
	 * Replace all values with the one given.
	 */
	public void setValue(String value)
	{
		values = new Vector();
		values.addElement(value);
	}

	/**
	 * Get the attribute as a JNDI BasicAttribute.
	 */
	public javax.naming.directory.Attribute getAttribute()
	{
		// A new BasicAttribute each call; BasicAttribute.add skips a value equal to one already
		// added, so duplicates collapse.
		BasicAttribute attr = new BasicAttribute(name);
		for (int i = 0; i < values.size(); i++)
			attr.add(values.elementAt(i));
		return attr;
	}

	public String toString()
	{
		// For example "cn: [Alice Adams]".
		return name + ": " + values;
	}
}
