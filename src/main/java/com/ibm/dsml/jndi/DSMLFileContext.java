/*
 * Exposes a DSML file as a read-only JNDI directory context whose searches stream entries parsed
 * from that file. The constructor copies the environment and reads the file name once, and test()
 * reads the file to the end to show it can be opened and decoded as UTF-8. Each search opens a
 * fresh reader, starts a ParsingThread that fills a DSMLStore, and returns a DsmlEnumeration that
 * drains the same store on the caller's thread. The enumeration turns stored Entry objects into
 * SearchResults and rethrows stored exceptions. Most other operations throw
 * OperationNotSupportedException, while bind, unbind and close do nothing.
 */
package com.ibm.dsml.jndi;

import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;
import com.ibm.dsml.xml.DSMLStore;
import com.ibm.dsml.xml.DSMLToStoreSAXParser;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DSMLFileContext implements DirContext {
	
	/**
	 * Message ID given to DSMLInvalidNameException, which formats it with the file name as its
	 * only token when its message is read.
	 */
	private final static String INVALID_DSML_FILE = 
		"com.ibm.dsml.jndi.DSMLFileContext.INVALID_DSML_FILE";
	
	/**
	 * The DSML filename (required)
	 */
	public final static String DSML_FILE_NAME = 
		"com.ibm.dsml.jndi.DSMLFileContext.DSML_FILE_NAME";
	
	/**
	 * Charset name used by openFile, so the file is decoded as UTF-8 whatever the platform default
	 * is.
	 */
	private final static String UTF8 = "utf-8";
	
	/**
	 * Initial environment.
	 */
	private Hashtable environment;
	
	/**
	 * The DSML filename.
	 */
	private String dsmlFileName = "";
	
	/**
	 * The caller's table is cloned, a shallow Hashtable copy, so later changes to that table do
	 * not reach this context; a null table gives an empty environment.
	 */
	public DSMLFileContext ( Hashtable env ) {
		if ( env != null ) {
			environment = ( Hashtable ) env.clone ();
		}
		else {
			environment = new Hashtable ( 5, 0.75f );
		}
		Logger logger = Logger.getInstance ( environment );
		logger.logText(Level.DEBUG_MAX, this, "DSMLFileContext", 
			"DSML logging initialized");
		
		//	Get the DSML filename
		dsmlFileName = ( String ) environment.get ( DSML_FILE_NAME );
		// A missing name becomes "" rather than null, so openFile later reports it as an invalid
		// name instead of failing on a null path.
		if ( dsmlFileName == null ) {
			dsmlFileName = "";
		}
	}
	
	/**
	 * Reads the whole file line by line and discards the content, only to prove it can be opened
	 * and decoded. The reader is closed once its end is read.
	 */
	public void test () throws NamingException {
		// openFile throws before the loop starts if the file is missing or cannot be opened, so
		// the loop only runs on a readable file.
		BufferedReader reader = new BufferedReader ( openFile ( dsmlFileName ) );
		String previousLine = null;
		int lineNumber = 0;
		// lineNumber counts read attempts. For a two-line file there are three reads, and the
		// third returns null, closes the reader and ends the loop.
		do {
			try {
				lineNumber++;
				previousLine = reader.readLine ();
				if ( previousLine == null ) {
					reader.close ();
				}
			}
			catch ( IOException e ) {
				// When a read fails, previousLine still holds the last line read successfully,
				// because the failed assignment never happened, so the log shows where decoding
				// stopped.
				Logger.getInstance ().logText ( Level.DEBUG_MIN, this, "test", 
					"IOException " +
					e.getClass () +
					" message: " +
					e.getMessage () +
					"; line no: " +
					lineNumber +
					", previous line: " +
					previousLine
				);
				// The IOException is wrapped so callers such as the factory see a NamingException
				// that keeps the original as its cause.
				throw new DSMLFileNamingException ( e.getMessage (), e );
			}
		} 
		while ( previousLine != null );
	}
	
	/**
	 * Returns an open UTF-8 reader that the caller must close. A path that is not a regular file
	 * is rejected before anything is opened.
	 */
	private Reader openFile ( String dsmlFileName ) 
		throws NamingException {
		try {
			File file = new File ( dsmlFileName );
			if ( !file.isFile () ) {
				Logger.getInstance ().logText(Level.DEBUG_MIN, this, "openFile", 
					"Invalid DSML filename \"" +
					dsmlFileName +
					"\""
				);
				// An empty name, or a path that exists but is not a regular file such as a
				// directory, gives DSMLInvalidNameException. A path that does not exist gives
				// DSMLFileNotFoundException. For example "/tmp" takes the first branch and
				// "/tmp/none.xml" the second.
				if ( dsmlFileName.length () == 0 ||
					file.exists () ) {
					Object [] arguments = { dsmlFileName };
					throw new DSMLInvalidNameException (
						INVALID_DSML_FILE, 
						arguments
					);
				}
				else {
					throw new DSMLFileNotFoundException ( dsmlFileName );
				}
			}
			// Only IOExceptions from here, including an unsupported charset, reach the catch
			// below; the naming exceptions thrown above are not IOExceptions and pass through
			// unchanged.
			FileInputStream fis = new FileInputStream ( file );
			return new InputStreamReader ( fis, UTF8 );
		}
		catch ( IOException e ) {
			Logger.getInstance ().logText(Level.DEBUG_MIN, this, "openFile", 
				"Error opening input file: " +
				e.getMessage ()
			);
			// The IOException is reduced to a plain NamingException carrying only its message.
			throw new NamingException ( e.getMessage () );
		}
	}
	
	/**
	 * @see javax.naming.Context#addToEnvironment(java.lang.String propName, java.lang.Object propVal)
	 */
	public Object addToEnvironment ( String propName, Object propVal )
        throws NamingException { 
		if ( environment == null ) {
			environment = new Hashtable ( 5, 0.75f );
		}
		// Returns the previous value for the key, or null, as Hashtable.put does.
		return environment.put ( propName, propVal );
	}

	/** 
	 * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
	 */
	public void bind ( Name name, Object obj )
		throws NamingException {
		//	Not implemented
	}

	/** 
	 * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
	 */
	public void bind ( String name, Object obj )
		throws NamingException {
		//	Not implemented
	}

	/** 
	 * @see javax.naming.directory.DirContext#bind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes) 
	 */
	public void bind ( Name name, Object obj, Attributes attributes )
		throws NamingException {
		//	Not implemented
	}

	/** 
	 * @see javax.naming.directory.DirContext#bind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes) 
	 */
	public void bind ( String name, Object obj, Attributes attributes)
		throws NamingException {
		//	Not implemented
	}

	/** 
	 * @see javax.naming.Context#close()
	 */
	public void close ()
		throws NamingException {
		//	Not needed
	}

	/** 
	 * @see javax.naming.Context#composeName(javax.naming.Name, javax.naming.Name)
	 */
	public Name composeName ( Name name, Name prefix )
		throws NamingException {
		// The prefix is cloned so the caller's Name is not changed. With prefix "a/b" and name
		// "c", the result is "a/b/c".
		Name result = ( Name )prefix.clone ();
		result.addAll ( name );
		return result;
	}

	/** 
	 * @see javax.naming.Context#composeName(java.lang.String, java.lang.String)
	 */
	public String composeName ( String name, String prefix )
		throws NamingException {
		// Both strings are parsed as CompositeNames, so "/" separates components, and a malformed
		// string throws InvalidNameException.
		Name result = composeName ( 
			new CompositeName ( name ), 
			new CompositeName ( prefix )
		);
		return result.toString ();
	}

	/** 
	 * @see javax.naming.Context#createSubcontext(javax.naming.Name)
	 */
	public Context createSubcontext(Name name )
		throws NamingException {
		// Every createSubcontext overload ends in the String and Attributes form, which always
		// throws.
		return createSubcontext ( name.toString () );
	}

	/** 
	 * @see javax.naming.Context#createSubcontext(java.lang.String)
	 */
	public Context createSubcontext( String name )
		throws NamingException {
		return createSubcontext ( name, ( Attributes ) null );
	}

	/** 
	 * @see javax.naming.directory.DirContext#createSubcontext(javax.naming.Name, javax.naming.directory.Attributes) 
	 */
	public DirContext createSubcontext( Name name, Attributes attributes )
		throws NamingException {
		return createSubcontext ( name.toString (), attributes );
	}

	/** 
	 * @see javax.naming.directory.DirContext#createSubcontext(java.lang.String, javax.naming.directory.Attributes) 
	 */
	public DirContext createSubcontext(String name, Attributes attributes )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"createSubcontext not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
	 */
	public void destroySubcontext( Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"destroySubcontext not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#destroySubcontext(java.lang.String)
	 */
	public void destroySubcontext( String name )
		throws NamingException {
		// String forms of the unsupported operations parse the name first, so a malformed name
		// gives InvalidNameException before OperationNotSupportedException.
		destroySubcontext( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#getAttributes(javax.naming.Name) 
	 */
	public Attributes getAttributes(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#getAttributes(javax.naming.Name, java.lang.String[]) 
	 */
	public Attributes getAttributes( Name name, String[] attrIds )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#getAttributes(java.lang.String) 
	 */
	public Attributes getAttributes(String name )
		throws NamingException {
		return getAttributes( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#getAttributes(java.lang.String, java.lang.String[]) 
	 */
	public Attributes getAttributes( String name, String[] attrIds )
		throws NamingException {
		return getAttributes( new CompositeName ( name ), attrIds );
	}

	/** 
	 * @see javax.naming.Context#getEnvironment()
	 */
	public Hashtable getEnvironment()
		throws NamingException {

		if ( environment == null ) {
			return new Hashtable ( 5, 0.75f );
		}
		else {
			// A clone is returned, so a caller changing it does not change this context's
			// environment.
			return ( Hashtable ) environment.clone ();
		}
	}

	/** 
	 * @see javax.naming.Context#getNameInNamespace()
	 */
	public String getNameInNamespace()
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getNameInNamespace not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#getNameParser(javax.naming.Name)
	 */
	public NameParser getNameParser(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getNameParser not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#getNameParser(java.lang.String)
	 */
	public NameParser getNameParser(String name )
		throws NamingException {
		return getNameParser ( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#getSchema(javax.naming.Name) 
	 */
	public DirContext getSchema(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getSchema not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#getSchema(java.lang.String) 
	 */
	public DirContext getSchema(String name )
		throws NamingException {
		return getSchema( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#getSchemaClassDefinition(javax.naming.Name) 
	 */
	public DirContext getSchemaClassDefinition( Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"getSchemaClassDefinition not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#getSchemaClassDefinition(java.lang.String) 
	 */
	public DirContext getSchemaClassDefinition(String name )
		throws NamingException {
		return getSchemaClassDefinition ( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.Context#listBindings(javax.naming.Name)
	 */
	public NamingEnumeration listBindings(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"listBindings not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#listBindings(java.lang.String)
	 */
	public NamingEnumeration listBindings(String name )
		throws NamingException {
		return listBindings ( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.Context#lookup(javax.naming.Name)
	 */
	public Object lookup(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"lookup not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#lookup(java.lang.String)
	 */
	public Object lookup(String name )
		throws NamingException {
		return lookup( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.Context#lookupLink(javax.naming.Name)
	 */
	public Object lookupLink(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"lookupLink not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#lookupLink(java.lang.String)
	 */
	public Object lookupLink(String name )
		throws NamingException {
		return lookupLink( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.Context#list(javax.naming.Name)
	 */
	public NamingEnumeration list(Name name )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"list not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#list(java.lang.String)
	 */
	public NamingEnumeration list(String name )
		throws NamingException {
		return list ( new CompositeName ( name ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#modifyAttributes(javax.naming.Name, int, javax.naming.directory.Attributes)
	 */
	public void modifyAttributes( Name name, int modOp, 
	    Attributes attributes )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"modifyAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#modifyAttributes(javax.naming.Name, javax.naming.directory.ModificationItem[])
	 */
	public void modifyAttributes( Name name, ModificationItem[] mods )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"modifyAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#modifyAttributes(java.lang.String, int, javax.naming.directory.Attributes) 
	 */
	public void modifyAttributes( String name, int modOp, 
	    Attributes attributes )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"modifyAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#modifyAttributes(java.lang.String, javax.naming.directory.ModificationItem[]) 
	 */
	public void modifyAttributes( String name, ModificationItem[] mods )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"modifyAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
	 */
	public void rebind(Name name, Object obj )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"modifyAttributes not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
	 */
	public void rebind(String name, Object obj )
		throws NamingException {
		rebind ( new CompositeName ( name ), obj );
	}

	/** 
	 * @see javax.naming.directory.DirContext#rebind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes) 
	 */
	public void rebind( Name name, Object obj, Attributes attributes )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"rebind not supported" 
		);
	}

	/** 
	 * @see javax.naming.directory.DirContext#rebind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes) 
	 */
	public void rebind(String name, Object obj, Attributes attributes )
		throws NamingException {
		rebind ( new CompositeName ( name ), obj, attributes );
	}

	/** 
	 * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
	 */
	public Object removeFromEnvironment(String propName )
		throws NamingException {
		if ( environment == null ) {
			return null;
		}
		
		// Returns the removed value, or null if the key was absent.
		return environment.remove ( propName );
	}

	/** 
	 * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
	 */
	public void rename(Name oldName, Name newName )
		throws NamingException {
		throw new OperationNotSupportedException ( 
			"rename not supported" 
		);
	}

	/** 
	 * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
	 */
	public void rename(String oldName, String newName )
		throws NamingException {
		rename ( new CompositeName ( oldName ), new CompositeName ( newName ) );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name, javax.naming.directory.Attributes) 
	 */
	public NamingEnumeration search( Name name, Attributes matchingAttributes )
		throws NamingException {
		// Every search overload ends in searchLocal. Name forms pass name.toString(), and matching
		// attributes, filter arguments and search controls are not passed on.
		return search ( name, matchingAttributes, null );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name, javax.naming.directory.Attributes, java.lang.String[]) 
	 */
	public NamingEnumeration search( Name name, Attributes matchingAttributes, 
	    String[] attributesToReturn )
		throws NamingException {
		return searchLocal ( name.toString(), attributesToReturn, null );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name, java.lang.String, java.lang.Object[], javax.naming.directory.SearchControls) 
	 */
	public NamingEnumeration search( Name name, String filter, 
		Object[] filterArgs, SearchControls cons )
		throws NamingException {
		return searchLocal ( name.toString(), null, filter );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(javax.naming.Name, java.lang.String, javax.naming.directory.SearchControls) 
	 */
	public NamingEnumeration search( Name name, String filter, 
	    SearchControls cons )
		throws NamingException {
		return searchLocal ( name.toString(), null, filter );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(java.lang.String, javax.naming.directory.Attributes) 
	 */
	public NamingEnumeration search( String name, Attributes matchingAttributes )
		throws NamingException {
		return searchLocal ( name, null, null );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(java.lang.String, javax.naming.directory.Attributes, java.lang.String[]) 
	 */
	public NamingEnumeration search( String name, Attributes matchingAttributes, 
	    String[] attributesToReturn )
		throws NamingException {
		return searchLocal ( name, attributesToReturn, null );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(java.lang.String, java.lang.String, java.lang.Object[], javax.naming.directory.SearchControls) 
	 */
	public NamingEnumeration search( String name, String filterExpr, 
	    Object[] filterArgs, SearchControls cons )
		throws NamingException {
		return searchLocal ( name, null, filterExpr );
	}

	/** 
	 * @see javax.naming.directory.DirContext#search(java.lang.String, java.lang.String, javax.naming.directory.SearchControls) 
	 */
	public NamingEnumeration search( String name, String filterExpr, 
	    SearchControls cons )
		throws NamingException {
		return searchLocal ( name, null, filterExpr );
	}
	
	/**
	 * Every call opens the file again and parses it from the start, so two searches never share a
	 * reader or a store. Errors from openFile are thrown here on the caller's thread, before any
	 * parsing thread exists.
	 */
	private NamingEnumeration searchLocal ( String name, 
		String[] attributesToReturn, String filter ) 
		throws NamingException {
		Logger.getInstance ().logText(Level.DEBUG_MAX, this, "searchLocal", 
			"DSML Input File: " + 
			dsmlFileName
		);
		
		Reader reader = openFile ( dsmlFileName );
		DSMLStore store = new DSMLStore ( 100 );
		
		// The thread is started before the enumeration is returned, so the caller can consume
		// entries while parsing continues. The store is the only object the two threads share.
		new ParsingThread ( this, reader, store ).start ();
        return new DsmlEnumeration ( store );
	}

	/** 
	 * @see javax.naming.Context#unbind(javax.naming.Name)
	 */
	public void unbind(Name name )
		throws NamingException {
		//	Not implemented
	}

	/** 
	 * @see javax.naming.Context#unbind(java.lang.String)
	 */
	public void unbind(String name )
		throws NamingException {
		//	Not implemented
	}

	/**
	 * Runs the SAX parser over the reader and puts its output into the store. A
	 * DSMLNamingException from the parser is only logged here, after which the thread ends.
	 */
	private static class ParsingThread extends Thread { 
	    	/**
	    	 * Set by the constructor but not read by run.
	    	 */
	    	private final DSMLFileContext theContext;
	        Reader reader; 
	        DSMLStore store;
	
	        public ParsingThread(DSMLFileContext context, 
	                Reader reader, DSMLStore inputStore) {
	        	theContext = context;
	            this.reader = reader; 
	            this.store = inputStore;            
	        }
	
	        public void run() 
	        { 
	            try
	            {
	                new DSMLToStoreSAXParser ( reader, store ).parse();
	            }
	            catch (DSMLNamingException e)
	            {
	        		Logger.getInstance().logText( Level.DEBUG_MIN, this, "run",
	        			"Exception: " + e.getMessage() );
	            }
	        } 
	} 	
	
	/**
	 * Reads results from a store that a ParsingThread fills at the same time. It holds no position
	 * of its own, so each next call takes whatever the store yields next.
	 */
	private class DsmlEnumeration implements NamingEnumeration {
		DSMLStore store = null;
		
		DsmlEnumeration (DSMLStore store) {
			this.store = store;
		}
		
	    public boolean hasMore() throws NamingException {
	        // The result is true while parsing has not finished or items remain buffered, so
	        // entries left after the parser finishes are still drained. With done true and size 2
	        // it returns true, and with done true and size 0 it returns false.
	        return !store.getDone() || store.size() > 0;
	    }
	    
	    public Object next () throws NamingException {
	    	// The store can yield null, an Exception or an Entry. Null is passed straight to the
	    	// caller, and any other type fails the Entry cast with ClassCastException.
	    	Object result = store.get();
	    		    	
			if ( result == null )
				return null;
			
			if ( result instanceof Exception) {
				Exception e = ( Exception ) result;
				Logger.getInstance().logText( Level.DEBUG_MIN, this, "next",
    				"re-throwing pending exception (current store size = " +
    				store.size() + "): " + 
                    e.getMessage());
				
				// A NamingException is rethrown as it is. Any other exception is wrapped so next
				// keeps its NamingException contract and the original stays the cause.
				if (e instanceof NamingException) { 
					throw (NamingException) e; 
				} 
				else { 
					throw new DSMLNamingException(e.getMessage(), e); 
				}
			}
			else{
	        	Entry entry = ( Entry ) result;
	        	return getSR (entry);
			}
	    }
	    
	    /**
	     * Closes the store and logs its metrics. The null check lets close run safely on an
	     * enumeration whose store was never set.
	     */
	    public void close ( ) { 
	    	if ( store != null) {
	    	    store.close();
	            store.logMetrics();
	    	}
	    }
	    
	    /** 
		 * @see java.util.Enumeration#hasMoreElements()
		 */
	    public boolean hasMoreElements(){
	    	try {
				// Enumeration methods cannot throw checked exceptions, so any failure from hasMore
				// is reported as false, which ends a caller's loop.
				return hasMore();
			} catch (Exception e) {
				return false;
			}
	    }
	    
	    /** 
		 * @see java.util.Enumeration#nextElement()
		 */
	    public Object nextElement (){
	    	try{
	    		// On failure the stack trace is printed and null is returned, so Enumeration
	    		// callers get a null element instead of an exception.
	    		return next ();
	    	}catch(Exception e){
	    		e.printStackTrace ();
	    		return null;
	    	}	    	
	    }
	    
	    /**
	     * The entry's DN becomes the result name and its first object class the class name. The
	     * bound object is null, and each attribute is converted through getAttribute().
	     */
	    private SearchResult getSR (Entry entry) {
	    	SearchResult sr = new SearchResult (
	    		entry.getDN (),
	    		entry.getObjectClass (),
	    		null,
	    		null
	    	);
	    	// The no-argument BasicAttributes treats attribute IDs as case-sensitive, and put
	    	// replaces an attribute that has the same ID. If two entry attributes convert to the
	    	// same ID, the last one wins.
	    	BasicAttributes basicAttributes = new BasicAttributes ();
	    	for (
	    		Iterator i = entry.getAttributes ().iterator ();
	    		i.hasNext ();
	    	) {
	    		Attribute attribute = ( Attribute ) i.next ();
	    		// getAttribute() must return a javax.naming.directory.Attribute, since that is the
	    		// only single-argument put on BasicAttributes.
	    		basicAttributes.put ( attribute.getAttribute () );
	    	}
	    	// This replaces the null attributes passed to the SearchResult constructor above.
	    	sr.setAttributes ( basicAttributes );
	    	return sr;
	    }
	}
}
