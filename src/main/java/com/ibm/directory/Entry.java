package com.ibm.directory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * A Entry stores the data for a Entry in the LDAP directory as a Vector of Attribute objects and a Vector of an objectClasses.
 */
public class Entry implements Cloneable, Serializable
{
	private                 String                  dn                       = "";
	private                 Vector                  objectClasses            = new Vector();
	private                 Vector                  attributes               = new Vector();
	private static final String OC_TAG = "objectclass";
	/**
	 * Construct an empty entry.
	 */
	public Entry() {}

	/**
	 * Construct the Entry specifying its dn.
	 * @param dn DN of the entry
	 * @param objectClasses Collection of object classes that make up the entry
	 * @param attributes Collection of attributes that make up the entry
	 */
	public Entry(String dn, Collection objectClasses, Collection attributes)
	{
		this.dn = dn;
		// Both collections are copied into new vectors, so later changes to the caller's
		// collections do not affect the entry.
		this.objectClasses = new Vector(objectClasses);
		this.attributes = new Vector(attributes);
	}
	/**
	 * Construct the Entry specifying its dn and objectClasses.
	 * @param dn DN of the entry
	 * @param objectClasses Collection of object classes that make up the entry
	 */
	public Entry(String dn, Collection objectClasses)
	{
		this.dn = dn;
		this.objectClasses = new Vector(objectClasses);
		// The field initializer has already run, so this copies an empty vector and the entry
		// starts with no attributes.
		this.attributes = new Vector(attributes);
	}
	public Entry(SearchResult sr)
	{
		// Any failure, including one while reading the attributes, is rethrown as an unchecked
		// RuntimeException carrying the original exception's text.
		try
		{
			dn = sr.getName();
			objectClasses = new Vector();
			// The result's class name becomes the first object class. Objectclass attributes added
			// below merge in after it without duplicates.
			objectClasses.addElement(sr.getClassName());
			attributes = new Vector();
			NamingEnumeration attrs = sr.getAttributes().getAll();
			while (attrs.hasMore())
			{
				javax.naming.directory.Attribute jndiAttr = (javax.naming.directory.Attribute)attrs.next();
				this.addAttribute(new Attribute(jndiAttr));
			}
		}
		catch (Exception e) { throw new RuntimeException(e.toString()); }

	}

	/**
	 * Get the DN of the entry.
	 */
	public String getDN()
	{
		return dn;
	}

	/**
	 * Set the DN of the entry.
	 */
	public void setDN(String dn)
	{
		this.dn = dn;
	}

	/**
	 * Get the object classes names associated this entry.  The entry is an instance of a directory class, containing related attributes.
	 */
	public Collection getObjectClasses()
	{
		// Returns the live vector; changes made through it alter the entry and bypass the
		// duplicate check in addObjectClass.
		return objectClasses;
	}

	/**
	 * Set the object classes names associated this entry.  The entry is an instance of a directory class, containing related attributes.
	 * @param objectClasses Collection of object classes names associated this entry
	 */
	public void setObjectClasses(Collection objectClasses)
	{
		this.objectClasses = new Vector(objectClasses);
	}

	/**
	 * Set the object class.
	 */
	public void setObjectClass(String objectClass)
	{
		objectClasses = new Vector();
		objectClasses.addElement(objectClass);
	}

	/**
	 *  Add the name of object class  associated this entry.  The entry is an instance of a directory class, containing related attributes.
	 *  @param objectClass Object class name associated this entry
	 */
	public void addObjectClass(String objectClass)
	{
		// The comparison is case-insensitive, so "Person" is not added when "person" is present.
		if (!this.hasObjectClass(objectClass))
			objectClasses.addElement(objectClass);
	}

	/**
	 * Get the object class.
	 */
	public String getObjectClass()
	{
		// An entry with no object classes gives "" rather than null.
		if (objectClasses.size() > 0)
		{
			return (String)objectClasses.elementAt(0);
		}
		else
		{
			return "";
		}
	}

	public boolean hasObjectClass(String oc)
	{
		Iterator it = objectClasses.iterator();
		while (it.hasNext())
		{
			String tmp = (String)it.next();
			if (tmp.equalsIgnoreCase(oc))
				return true;
		}
		return false;
	}
	/**
	 * Get the attributes of the entry.
	 */
	public Collection getAttributes()
	{
		return attributes;
	}

	/**
	 * Get the Attribute for the specified name.
	 */
	public Attribute getAttribute(String attrName)
	{
		Attribute result = null;

		Iterator attributeIter = attributes.iterator();
		while (attributeIter.hasNext())
		{
			Attribute nextAttribute = (Attribute)attributeIter.next();
			if (nextAttribute.getName().equalsIgnoreCase(attrName))
			{
				// The first case-insensitive match wins; null means there is no attribute of that
				// name.
				result = nextAttribute;
				break;
			}
		}

		return result;
	}

	/**
	 * Remove the attribute from the entry
	 * @param attrName name of the attribute that will be removed
	 */
	public void removeAttribute(String attrName)
	{
		// Builds a new vector without any case-insensitive match. A collection obtained earlier
		// from getAttributes still holds the removed attributes.
		Vector vec = new Vector();
		Iterator attributeIter = attributes.iterator();
		while (attributeIter.hasNext())
		{
			Attribute nextAttribute = (Attribute)attributeIter.next();
			if (!(nextAttribute.getName().equalsIgnoreCase(attrName)))
			{
				vec.addElement(nextAttribute);
			}
		}

		attributes = vec;
	}

	/**
	 * Set the entry attributes.
	 */
	public void setAttributes(List attrs)
	{
		// Appends to the existing attributes rather than replacing them. An attribute named
		// objectclass, in any case, is split into object class names instead of being stored.
		Iterator it = attrs.iterator();
		while (it.hasNext())
		{
			Attribute a = (Attribute)it.next();
			if (a.getName().toLowerCase().equals(OC_TAG))
			{
				Iterator i = a.getValues().iterator();
				while (i.hasNext())
					this.addObjectClass(i.next().toString());
			}
			else
				attributes.addElement(a);
		}
	}

	/**
	 * Set the entry attributes.
	 */
	public void setAttributes(Collection attrs)
	{
		Iterator it = attrs.iterator();
		while (it.hasNext())
		{
			Attribute a = (Attribute)it.next();
			if (a.getName().toLowerCase().equals(OC_TAG))
			{
				Iterator i = a.getValues().iterator();
				while (i.hasNext())
					this.addObjectClass(i.next().toString());
			}
			else
				attributes.addElement(a);
		}
	}

	public void setAttributeValue(String attrName, String attrValue)
	{
		// Every matching attribute gets the value; when none match, nothing is added.
		Iterator attributeIter = attributes.iterator();
		while (attributeIter.hasNext())
		{
			Attribute nextAttribute = (Attribute)attributeIter.next();
			if (nextAttribute.getName().toLowerCase().equals(attrName.toLowerCase()))
			{
				nextAttribute.setValue(attrValue);
			}
		}
	}

	/**
	 * Add an attribute to the entry.
	 * @param attr to add.
	 */
	public void addAttribute(Attribute attr)
	{
		// Objectclass values go to the object class list, so getAttribute does not return them.
		if (attr.getName().toLowerCase().equals(OC_TAG))
		{
			Iterator i = attr.getValues().iterator();
			while (i.hasNext())
				this.addObjectClass(i.next().toString());
		}
		else
			attributes.addElement(attr);
	}
	/**
	 * Returns the a string representation of the entry.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer(this.getClass().getName() + "\t: " + dn + "\t");
		Iterator objectClassIter = objectClasses.iterator();
		while (objectClassIter.hasNext())
			s.append("\t" + objectClassIter.next());
		Iterator it;
		if (attributes != null)
		{
			it = attributes.iterator();
			while (it.hasNext())
			{
				s.append(" " + it.next());
			}
		}
		return s.toString();
	}
}
