package com.ibm.daml.model;

import java.util.Vector;

/**
 * Limits are kept as strings; an empty string means no limit was set, and typesOnly starts false.
 */
public class SearchRequest extends Request
{
	private Filter filter;
	private Vector attrName;
	private String baseObject;
	private String scope;
	private String sizeLimit;
	private String timeLimit;
	private String derefAlias;
	private Boolean typesOnly;
	/**
	 * The scope and dereference constants are plain strings; the setters accept any value and do
	 * not check against them.
	 */
	public static final String BASE_OBJECT_SCOPE = "BaseObject";
	public static final String SINGLE_LEVEL_SCOPE ="SingleLevel";
	public static final String WHOLE_SUBTREE_SCOPE = "WholeSubtree";
	public static final String NEVER_DEREF = "NeverDerefAliases";
	public static final String IN_SEARCHING_DEREF = "DerefInSearching";
	public static final String FINDING_BASE_OBJECT_DEREF = "DerefFindingBaseObj"; 
	public static final String ALWAYS_DEREF = "DerefAlways";

	public SearchRequest( String baseObject, String scope, String derefAlias)
	{
		attrName = new Vector();
		// Copying each argument with new String throws NullPointerException if any of the three is
		// null, so all must be given.
		this.baseObject = new String( baseObject );
		this.scope = new String( scope );
		this.derefAlias = new String( derefAlias );
		// A fresh empty Filter is in place until setFilter replaces it, so getFilter never returns
		// null for a new request.
		filter = new Filter();
		this.sizeLimit = new String("");
		this.timeLimit = new String("");
		this.typesOnly = new Boolean(false);   
	}

	/**
	  * Methods to get the various class variables value
	  */
	/**
	  * This method is used to get filters of search
	  *
	  * OutParameters : search criteria
	  */
	public Filter getFilter()
	{
		return filter;
	}

	/**
	  * This method will return the names of the attributes requested
	  * in the search result entries
	  *
	  * OutParameters : attribute names
	  */
	public Vector getAttrName()
	{
		// Returns the live vector; addAttrName and outside changes both show up in it.
		return attrName;
	}
	
	/**
	  * This method will return base object for searching operation
	  *
	  * OutParameters : base object
	  */
	
	public String getBaseObject()
	{
		return baseObject;
	}
	/**
	  * This method will return the search scope
	  *
	  * OutParameters : search scope
	  */
	public String getScope()
	{
		return scope;
	}
	/**
	  * This method will return the alias dereferencing option
	  * 
	  * OutParameters : alias dereferencing option
	  */
	public String getDerefAlias()
	{
		return derefAlias;
	}
        
	

	/**
	  * This method is used to get the size limit of the search results
	  *
	  * OutParameters : result size limit
	  */
	public String getSizeLimit()
	{
		return sizeLimit;
	}
	
	/**
	  * This method is return search time limit
	  *
	  * OutParameters : search time limit
	  */
	public String getTimeLimit()
	{
		return timeLimit;
	}

	/**
	  * This method is used to get search type (attributes or attributetype+value)
	  * OutParameters : Boolean
	  */

        public Boolean getTypesOnly()
	{
		return typesOnly;
	}
	

	/**
	  * Methods to set the various class variable values
	  */
	
	/**
	  * This method is used to set the filters for search request
	  * 
	  * int paramaters : user search criteria
	  */
	public void setFilter( Filter filter )
	{
		// Unlike the constructor this accepts null, after which getFilter returns null.
		this.filter = filter;
	}
	
	
	/**
	  * This method is used to take the collection of attributes needed in search 
	  * int paramaters : Attribute list
	  */

	public void setAttrName( Vector attrName )
	{
		// Stores a shallow copy, so later changes to the caller's vector are not seen; null throws
		// NullPointerException.
		this.attrName = (Vector) attrName.clone();     
	}

	/**
	  * This method is used to set the base object for search request
	  *
	  * int parameters : base object
	  */
	public void setBaseObject( String baseObject )
	{
		// No copy or null check here, unlike the constructor.
		this.baseObject = baseObject;
	}
	
	/**
	  * This method is used to set search scope
	  * 
	  * int paramaters : scope individual,onelevel,subtree
	  */
	public void setScope( String scope )
	{
		this.scope = scope;
	}

	
		
	/**
	  * This method is used to set the alias dereferencing option
	  *
	  * int parameters : alias dereferencing option
	  */
	public void setDerefAlias( String derefAlias )
	{
		this.derefAlias = derefAlias;
	}

	
	/**
	  * This method is used to set the size limit of search results.
	  *
	  * int parameters : result size maximum
	  */

	public void setSizeLimit( String sizeLimit)
	{
		this.sizeLimit = sizeLimit; 
	}


	/**
	  * This method is used to set the time limit of search
	  *
	  * int parameters : search time limit
	  */
	public void setTimeLimit( String timeLimit )
	{
		this.timeLimit = timeLimit; 
	}
	/**
	  * This method is used to set type for search (attr type only or attr type+value
	  * int paramaters: Boolean
	  */

	public void setTypesOnly( Boolean typesOnly )
	{
		this.typesOnly = typesOnly;
	}

	
	/**
	  * Addition functions
	  */
    
	/**
	  * This method is used to add an attribute to the list of attributes
	  * desired to be present in the search result entries
	  *
	  * int paramaters : attribute name
	  */
	public void addAttrName( String attrName )
	{
		this.attrName.addElement( attrName );
	}
}
