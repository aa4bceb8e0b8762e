package com.ibm.daml.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Holds the outcome of an operation; every constructor leaves the referral and
 * unmodified-attribute vectors non-null, so callers can add to them without checks.
 */
public class Response extends Operation implements Serializable
{
	private String matchedDN;
	private String resultCode;  // represents the code 
						// not the error message see below
	private String errorMessage;
	private String responseType;
	private Vector referal = null; 
	private Vector unmodAttributes = null;      

	public Response()
	{
		matchedDN = "";
		errorMessage = "";
		resultCode = "";
		responseType = "";
		// Empty vectors rather than null let addReferal and getUnmodAttributes work on a freshly
		// built response.
		referal = new Vector();
		unmodAttributes = new Vector();
	}

	/**
	  * This constructor initializes the matchedDN to emptyString(""), 
	  * errorMessage to emptyString(""), resultCode to emptyString(""),
	  * responseType to responseType and
	  * unmodAttributes to emptyVector
	  */
	
	public Response(String responseType)
	{
		matchedDN = "";
		errorMessage = "";
		resultCode = ""; 
		this.responseType = responseType;
		referal = new Vector();
		unmodAttributes = new Vector();
	}

	/**
	  * This constructor initializes the matchedDN to matchedDN, 
	  * errorMessage to emptyString(""), resultCode to rc and responseType
	  * to "" and also it initializes blank referals and unmodified attributes
	  */

	public Response(String rc, String matchedDN)
	{
		// Error message and response type start as "" so the getters return a string even when
		// only a code and DN are known.
		this.matchedDN = matchedDN;
		this.errorMessage = "";
		this.resultCode = rc; 
		this.responseType = "";
		referal = new Vector();
		unmodAttributes = new Vector();
	}

	/**
	  * This constructor initializes the matchedDN to matchedDN, 
	  * errorMessage to errorMessage, resultCode to rc, referal to 
	  * referal and responseType to emptyString(""). 
	  */

	public Response(String rc, String matchedDN, String errMessage, 
		Vector referal)
	{
		resultCode = rc;
		this.matchedDN = matchedDN; 
		this.errorMessage = errMessage; 
		// This empty vector is replaced two lines down; a null referal argument throws
		// NullPointerException at the clone.
		this.referal = new Vector();
		this.responseType = "";
		// The shallow clone means later changes to the caller's vector are not seen here, though
		// the referral strings themselves are shared.
		this.referal = (Vector) referal.clone();
		unmodAttributes = new Vector();

	}

	/**
	  * The Response class's success checks whether the result code
	  * is "success" (ignoring case).
	  * 
	  * @return   returns true if the operation is succesfull
	  */
	public boolean success()
	{
		// A null result code, possible through setResultCode or a constructor, makes this throw
		// NullPointerException.
		return resultCode.equalsIgnoreCase("success");
	}

	/**
	  * This function returns the type of the Response fields. 
	  */
	public String getResponseType()
	{
		return responseType;
	}

	/**
	  * This function returns the result code for an operation
	  */
	public String getResultCode()
	{
		return resultCode;
	}

	/**
	  * This function returns the DN for an operation
	  */
	public String getDN() 
	{
		return matchedDN;
	}

	/**
	  * This function returns the error message for 
	  * unsuccessfull operations
	  */
 
	public String getErrMessage() 
	{
		return errorMessage; 
	}
	
	/**
	  * This function adds a new referal to the reponse.
	  */
	public void addReferal(String ref)
	{
		referal.addElement(ref);
	}

	/**
	  * This function sets type of the Response. 
	  * Default is ""
	  */
	public void setResponseType(String rType)
	{
		responseType = rType;
	}

	/**
	  * This function sets result code for reponse 
	  */

	public void setResultCode(String rc)
	{
		resultCode = rc;
	}

	/**
	  * This function sets the matched DN for response
	  */
	public void setMatchedDN(String dn)
	{
		matchedDN = dn;
	}

	/**
	  * This function sets the error message
	  */
	public void setErrMessage(String errMess)
	{
		errorMessage = errMess;
	}
	/**
	  * Return the collection of unmodified attributes from the Response
	  * OutParameters : unmodifiedAttributes
	  */

	 public Collection getUnmodAttributes()
	 {
		 // The live vector is returned, so changes made through it alter this response.
		 return unmodAttributes;     
	 }
	
	 /**
	  * Take a list of unmodified attributes as an in parameter and 
	  * process it
	  *
	  * int Parameters : list of unmodified attributes
	  */
	
	public void setUnmodAttributes(List unmodAttrName)
	{
		// Copies the list, so later edits to the caller's list do not reach this response; a null
		// list throws NullPointerException.
		unmodAttributes = new Vector(unmodAttrName);
	} 
	
	
}
