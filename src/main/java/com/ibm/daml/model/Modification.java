package com.ibm.daml.model;

import com.ibm.directory.Attribute;

import java.io.Serializable;
import java.util.Collection;

/**
 * A single change to apply to an attribute. The operation is expected to be ADD, REPLACE or
 * DELETE, but any string is accepted.
 */
public class Modification implements Serializable {

	/* type constants */
	public static final String ADD = "add";

	public static final String REPLACE = "replace";
	public static final String DELETE = "delete";
	
	/* properties */
	private String operation = "";
	private Attribute attr = null;

	/* constructors */
	/**
	 * Constructor for the <code>Modification</code> with a single value.
	 *
	 * @param 	operationType	      	the <code>String<code> object containing
	 *							the operation type.
	 * @param 	name		   	the <code>String<code> object containing
	 *							the attribute name.
	 * @param	value		    the <code>String</code> object containing
	 *								the value to be modified
	 */
	public Modification(String operationType, String name, String value)
	{
		this.operation = operationType;
		// Each constructor creates a fresh Attribute, so getAttribute never returns null unless
		// setAttribute is later given null.
		this.attr = new Attribute();
		this.attr.setValue(value);
		this.attr.setName(name);
	}
	
	/**
	 * Constructor for the <code>Modification</code> with several values.
	 *
	 * @param 	operationType	      	the <code>String<code> object containing
	 *							the operation type.
	 * @param 	name		   	the <code>String<code> object containing
	 *							the attribute name.
	 * @param	values		    the <code>Collection</code> object containing
	 *								the values to be modified
	 */
	public Modification(String operationType, String name, Collection values)
	{
		this.operation = operationType;
		this.attr = new Attribute();
		this.attr.setValues(values);
		this.attr.setName(name);
	}
	/**
	 * Constructor for the <code>Modification</code>. 
	 *
	 * @param 	operationType	      	the <code>String<code> object containing
	 *							the operation type.
	 * @param 	name		   	the <code>String<code> object containing
	 *							the attribute name.
	 */
	public Modification(String operationType, String name)
	{
		this.operation = operationType;
		this.attr = new Attribute();
		this.attr.setName(name);
	}
	/**
	 * Constructor for the <code>Modification</code>. 
	 *
	 * @param 	operationType	      	the <code>String<code> object containing
	 *							the operation type.
	 */					
	public Modification(String operationType)
	{
		this.operation = operationType;
		this.attr = new Attribute();
	}
	
	/* methods */
	/**
	 * Returns the operation type for this <code>Modification</code>.
	 *
	 * @return 	The operation type is returned.
	 */			
	public String getOperation()
	{
		return operation;
	}
	
	/**
	 * Returns the attribute contained in this <code>Modification</code>.
	 *
	 * @return 	The attribute is returned.
	 */				
	public Attribute getAttribute()
	{
		return attr;
	}
	
	/**
	 * Sets the operation type for this <code>Modification</code>.
	 *
	 * @param 	operationType		the <code>String<code> object containing
	 *							the operation type.
	 */			
	public void setOperation(String operationType)
	{
		this.operation = operationType;
	}
	
	/**
	 * Sets the attribute for this <code>Modification</code>.
	 *
	 * @param 	a		the <code>Attribute<code> object containing
	 *							the attribute.
	 */		
	public void setAttribute(Attribute a)
	{
		// The given attribute is stored as is, without copying, so later changes to it show up in
		// this modification.
		this.attr = a;
	}
	
public String toString() {
return 	new StringBuffer().append(getClass().getName())
	.append('(')
	.append(this.operation)
	.append(" | ")
	.append(this.attr)
	.append(')').toString();
}
	
}
