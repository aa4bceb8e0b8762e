package com.ibm.daml.model;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the DAML message. It holds a list of operations.
 */
public class Message {
	
    /**
     * The id defaults to "0" when none is given.
     */
    private String id = "0";
	private Vector operations = new Vector();
	
	public Message() {
	}
	
	public Message(String id) {
		this.id = id;
	}
	/**
	 * Returns the id of this <code>Message</code>.
	 *
	 * @return 	The id of this <code>Message</code>.
	 */	
	public String getId()
	{
		return id;
	}
	
	/**
	 * Sets the id of this <code>Message</code>.
	 *
	 * @param 	id	     the <code>String<code> object containing
	 *							the id.
	 */		
	public void setID (String id)
	{	
		this.id = id;
	}
	
	/**
	 * Returns the bind request for this message. If there are more than one,
	 * only the first will be returned.
	 *
	 * @return 	The <code>BindRequest</code> is returned, or null if there is none.
	 */	

	public Operation getBindRequest()
	{
		Enumeration ops = operations.elements();
		Operation o = null;
		while (ops.hasMoreElements()) {
			o = (Operation)ops.nextElement();
			if(o instanceof BindRequest)
				return o;
		}
		return null;
	}


	/**
	 * Returns  the operations stored in this <code>Message</code>.
	 *
	 * @return 	The stored operations  are returned.
	 */	
	
	public Vector getOperations()
	{
		// This returns the live list, so changes made by the caller affect the message.
		return operations;
	}

	/**
	 * Sets the operations for this <code>Message</code>.
	 *
	 * @param 	ops	     the <code>Collection</code> object containing
	 *							the operations.
	 */		
	public void setOperations(Collection ops)
	{	
		// The given collection is copied into a new Vector, so later changes to it are not seen
		// here.
		operations = new Vector(ops);
	}
	
	/**
	 * Replaces all existing operations with just this one.
	 */
	public void setOperations(Operation op)
	{
		operations = new Vector();
		operations.addElement(op);
	}
	/**
	 * Adds an <code>Operation</code> to the end of the current list of operations.
	 *
	 * @param 	op	     the <code>Operation</code> to be added.
	 */		
	public void addOperation(Operation op)
	{
		operations.addElement(op);
	}
	
	
	/**
	 * Inserts an <code>Operation</code> to the beginning of the current list of operations.
	 *
	 * @param 	op	     the <code>Operation</code> to be inserted.
	 */		
	public void insertOperation(Operation op)
	{
		// Moves every existing operation one position later in the list.
		operations.insertElementAt(op, 0);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getName());
		if(operations==null)return sb.toString();
		sb.append(" " + this.id + " [" );
		Iterator e = operations.iterator();
		while(e.hasNext()) {
			Object o = e.next();
			sb.append(o.toString());
		}
		sb.append("]");
		return sb.toString();
	}
}
