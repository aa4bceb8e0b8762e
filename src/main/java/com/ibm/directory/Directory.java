package com.ibm.directory;

import java.util.Collection;
import java.util.Vector;

/**
 * A Directory holds a schema and the entries read with it, in the order they were added.
 */
public class Directory
{
	private Schema schema  = new Schema();
	/**
	 * Kept in the order entries were added, duplicates included.
	 */
	private Vector entries = new Vector();

	public Schema getSchema()
	{
		return schema;
	}

	public Collection getEntries()
	{
		// The Vector itself; changes to it change the directory.
		return entries;
	}

	public void addEntry(Entry entry)
	{
		entries.addElement(entry);
	}

	public String toString()
	{
		return getClass().getName() + ": " + schema + " : " + entries;
	}
}
