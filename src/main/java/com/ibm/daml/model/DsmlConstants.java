package com.ibm.daml.model;

/**
 * Contains the constant names of XML elements
 * that represent an LDAP request or an LDAP Response, 
 * and how these constants are treated.
 *
 */
public class DsmlConstants {

	/**
	 * The LDAPMessage root element of a DSML document.
	 */
	public static final String LDAP_MESSAGE = "LDAPMessage";
	
	/**
	 * The ID attribute of the LDAPMessage element.
	 */
	public static final String ID = "ID";
	
	/**
	 * The attribute element.
	 */
	public static final String ATTRIBUTE = "attr";
	
	/**
	 * The name attribute of the attribute element.
	 */
	public static final String ATTRIBUTE_NAME = "name";
	
	/**
	 * The ref attribute of the attribute element.
	 */
	public static final String ATTRIBUTE_REF = "ref";
	
	/**
	 * The value element for an attribute.
	 */
	public static final String ATTRIBUTE_VALUE = "value";
	
	/**
	 * The encoding attribute of an value element.
	 */
	public static final String ATTRIBUTE_VALUE_ENCODING = "encoding";
	
	/**
	 * The string allowed in the encoding attribute
	 * of an value element.
	 */
	public static final String ATTRIBUTE_VALUE_STRING = "";
	
	/**
	 * The representation of an AddRequest
	 */
	public static final String ADD_REQUEST = "AddRequest";
	
	/**
	 * The representation of an AddResponse operation.
	 */
	public static final String ADD_RESPONSE = "AddResponse";
	
	/**
	 * The representation of a BindRequest operation.
	 */
	public static final String BIND_REQUEST = "BindRequest";	
	
	/**
	 * The representation of the Name attribute in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_NAME = "Name";	
	
	/**
	 * The representation of the Version attribute in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_VERSION = "Version";	
	
	/**
	 * The representation of the SimpleAuthentication element
	 * in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_SIMPLE_AUTHENTICATION = "SimpleAuthentication";	
	
	/**
	 * The representation of the Password element in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_SIMPLE_AUTHENTICATION_PASSWORD = "Password";	
	
	/**
	 * The representation of the SASLCredentials element in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_SASL_CREDENTIALS = "SASLCredentials";	
	
	/**
	 * The representation of the SASLCredentials -> Mechanism element in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_SASL_CREDENTIALS_MECHANISM = "Mechanism";	

	/**
	 * The representation of the SASLCredentials -> Credentials element in a BindRequest operation.
	 */
	public static final String BIND_REQUEST_SASL_CREDENTIALS_CREDENTIALS = "Credentials";	
	
	/**
	 * The representation of the BindResponse root element of
	 * a Bind response operation.
	 */
	public static final String BIND_RESPONSE = "BindResponse";	
	
	/**
	 * The representation of the ServerSASL element in a BindResponse operation.
	 */
	public static final String BIND_RESPONSE_SERVER_SASL = "ServerSASLCredentials";	
	
	/**
	 * The representation of the ServerSASL-> Credentials element in a BindResponse operation.
	 */
	public static final String BIND_RESPONSE_SERVER_SASL_CREDENTIALS = "Credentials";	
	
	/**
	 * The representation of the root element of a
	 * DeleteRequest operation.
	 */
	public static final String DELETE_REQUEST = "DeleteRequest";	
	
	/**
	 * The representation of the DN in a DeleteRequest operation.
	 */
	public static final String DELETE_REQUEST_DN = "DN";	
	
	/**
	 * The representation of the root of a DeleteResponse.
	 */
	public static final String DELETE_RESPONSE = "DeleteResponse";	
	
	/**
	 * The representation of the root of a ResponseResponse.
	 */
	public static final String RESPONSE_RESPONSE = "ResponseResponse";	
	
	/**
	 * The representation of the root of the entry element.
	 */
	public static final String ENTRY = "entry";	
	
	/**
	 * The representation of the DN attribute of an entry format.
	 */
	public static final String ENTRY_DN = "dn";	
	
	
	/**
	 * The representation of an objectclass element.
	 */
	public static final String ENTRY_OBJECT_CLASS = "objectclass";	
	
	/**
	 * The representation of the ref attribute of an objectclass element.
	 */
	public static final String ENTRY_OBJECT_CLASS_REF = "ref";	
	
	/**
	 * The representation of the oc-value element of an entry.
	 */
	public static final String ENTRY_OBJECT_CLASS_OC_VALUE = "oc-value";	
	
	/**
	 * The representation of the ENTRY_OBJECT_CLASS_OC_VALUE_REF element.
	 */
	public static final String ENTRY_OBJECT_CLASS_OC_VALUE_REF = "ref";	
	
	/**
	 * The representation of an empty string in an ENTRY_OBJECT_CLASS_OC_VALUE_REF element.
	 */
	public static final String ENTRY_OBJECT_CLASS_OC_VALUE_REF_STRING = "";	
	
	/**
	 * The root element of every LDAP response operation in DSML.
	 */
	public static final String LDAP_RESULT = "LDAPResult";	
	
	/**
	 * The representation of the "resultCode" attribute in an
	 * LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE = "resultCode";	
	
	/**
	 * The representation of the "matchedDN" attribute in an
	 * LDAPResult element.
	 */
	public static final String LDAP_RESULT_DN = "matchedDN";	
	
	/**
	 * The representation of an "errorMessage" in an LDAPResult
	 * element.
	 */
	public static final String LDAP_RESULT_ERROR_MSG = "errorMessage";	
	
	/**
	 * The representation of an "Referal" element within an LDAPResult 
	 * element.
	 */
	public static final String LDAP_RESULT_REFERAL = "Referal";	
	
	/**
	 * The representation of a "URL" element within a "Referal" element 
	 * of an LDAPResult set of elements.
	 */
	public static final String LDAP_RESULT_REFERAL_URL = "URL";	
	
	/**
	 * The representation of an "UnmodifiedAttributes" element within an 
	 * LDAPResult element.
	 */
	public static final String LDAP_RESULT_UNMODIFIED_ATTR = "UnmodifiedAttributes";	
	
	
	
	/**
	 * The representation of the "success" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_SUCCESS = "success";	
	
	
	/**
	 * The representation of the "warning" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_WARNING = "warning";	// not a real return code
	
	/**
	 * The representation of the "failure" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_FAILURE = "failure";	// not a real return code	
	
	/**
	 * The representation of the "compareFalse" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_COMPARE_FALSE = "compareFalse";	
	
	/**
	 * The representation of the "compareTrue" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_COMPARE_TRUE = "compareTrue";	
	
	/**
	 * The representation of the "inappropriateAuthentication" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INAPPROPRIATE_AUTHENTICATION = "inappropriateAuthentication";	
	
	/**
	 * The representation of the "invalidCredentials" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INVALID_CREDENTIALS = "invalidCredentials";	

	/**
	 * The representation of the "schemaViolation" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_SCHEMA_VIOLATION = "schemaViolation";	
	
	/**
	 * The representation of the "invalidAttributeValue" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INVALID_ATTR_VALUE = "invalidAttributeValue";	
	
	/**
	 * The representation of the "invalidDNSyntax" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INVALID_DN = "invalidDNSyntax";	
	
	/**
	 * The representation of the "operationNotSupported" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_OPERATION_NOT_SUPPORTED = "operationNotSupported";	
	
	/**
	 * The representation of the "noSuchObject" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_NO_SUCH_OBJECT = "noSuchObject";	
	
	/**
	 * The representation of the "nameAlreadyBound" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_NAME_ALREADY_BOUND = "nameAlreadyBound";	
	
	/**
	 * The representation of the "noSuchAttribute" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_NO_SUCH_ATTR = "noSuchAttribute";	
	
	/**
	 * The representation of the "invalidSearchFilter" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INVALID_SEARCH_FILTER = "invalidSearchFilter";	
	
	/**
	 * The representation of the "invalidSearchControls" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_INVALID_SEARCH_CONTROLS = "invalidSearchControls";	

	/**
	 * The representation of the "sizeLimitExceeded" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_SIZE_LIMIT_EXCEEDED = "sizeLimitExceeded";	
	
	/**
	 * The representation of the "timeLimitExceeded" value of the "resultCode"
	 * attribute within an LDAPResult element.
	 */
	public static final String LDAP_RESULT_CODE_TIME_LIMIT_EXCEEDED = "timeLimitExceeded"; 	
	
	/**
	 * The representation of a "ModifyRequest" element.
	 */
	public static final String MODIFY_REQUEST = "ModifyRequest"; 	
	
	/**
	 * The representation of a "DN" element within a ModifyRequest element.
	 */
	public static final String MODIFY_REQUEST_DN = "DN"; 	
	
	/**
	 * The representation of a "Modification" element within a ModifyRequest element.
	 */
	public static final String MODIFY_REQUEST_MODIFICATION = "Modification"; 	
	
	/**
	 * The representation of a "Modification" element's "Operation" attribute 
	 * within a ModifyRequest element.
	 */
	public static final String MODIFY_REQUEST_MODIFICATION_OPERATION = "Operation"; 	
	
	/**
	 * The representation of a "MODIFY_RESPONSE" element.
	 */
	public static final String MODIFY_RESPONSE = "ModifyResponse"; 	
	
	/**
	 * The representation of a "COMPARE_REQUEST" element.
	 */
	public static final String COMPARE_REQUEST = "CompareRequest";
	
	/**
	 * The representation of a "DN" element within a COMPARE_REQUEST element.
	 */
	public static final String COMPARE_REQUEST_DN = "DN";

	/**
	 * The representation of a "COMPARE_RESPONSE" element.
	 */
	public static final String COMPARE_RESPONSE = "CompareResponse";
	
	/**
	 * The representation of a "SEARCH_REQUEST" element.
	 */
	public static final String SEARCH_REQUEST = "SearchRequest";
	
	/**
	 * The representation of a "BASE_OBJECT" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_BASE_OBJECT = "BaseObject";

	/**
	 * The representation of a "SEARCH_REQUEST_SCOPE" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_SCOPE = "Scope";

	/**
	 * The representation of a "SEARCH_REQUEST_DEREF_ALIAS" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_DEREF_ALIAS = "DerefAlias";

	/**
	 * The representation of a "SEARCH_REQUEST_SIZE_LIMIT" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_SIZE_LIMIT = "SizeLimit";

	/**
	 * The representation of a "SEARCH_REQUEST_TIME_LIMIT" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_TIME_LIMIT = "TimeLimit";

	/**
	 * The representation of a "SEARCH_REQUEST_TYPES_ONLY" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_TYPES_ONLY = "TypesOnly";

	/**
	 * The representation of a "SEARCH_REQUEST_ATTRIBUTE_NAME" element within a SearchRequest operation.
	 */
	public static final String SEARCH_REQUEST_ATTRIBUTE_NAME = "AttributeName";

	/**
	 * The representation of a "FILTER" element within a SearchRequest operation.
	 */
	public static final String FILTER = "Filter";

	/**
	 * The representation of an "AND" subelement within a "Filter" element.
	 */
	public static final String FILTER_AND = "And";

	/**
	 * The representation of an "OR" subelement within a "Filter" element.
	 */
	public static final String FILTER_OR = "Or";

	/**
	 * The representation of a "NOT" subelement within a "Filter" element.
	 */
	public static final String FILTER_NOT = "Not";

	/**
	 * The representation of a "EqualityMatch" subelement within a "Filter" element.
	 */
	public static final String FILTER_EQUALITY_MATCH = "EqualityMatch";

	/**
	 * The representation of a "Substring" subelement within a "Filter" element.
	 */
	public static final String FILTER_SUBSTRING = "Substring";

	/**
	 * The representation of a "GreaterOrEqual" subelement within a "Filter" element.
	 */
	public static final String FILTER_GREATER_OR_EQUAL = "GreaterOrEqual";

	/**
	 * The representation of a "LessOrEqual" subelement within a "Filter" element.
	 */
	public static final String FILTER_LESS_OR_EQUAL = "LessOrEqual";

	/**
	 * The representation of a "Present" subelement within a "Filter" element.
	 */
	public static final String FILTER_PRESENT = "Present";

	/**
	 * The representation of an "AproximateMatch" subelement within a "Filter" element.
	 */
	public static final String FILTER_APPROX_MATCH = "AproximateMatch";

	/**
	 * The representation of an "ExtensibleMatch" subelement within a "Filter" element.
	 */
	public static final String FILTER_EXT_MATCH = "ExtensibleMatch";

	/**
	 * The representation of an "AttributeValueAssertion" element within a 
	 * "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_ATTR_VALUE_ASST = "AttributeValueAssertion";

	/**
	 * The representation of a "SubstringFilter" element within a "Filter" 
	 * element of a SearchRequest.
	 */
	public static final String FILTER_SUBSTRING_FILTER = "SubstringFilter";

	/**
	 * The representation of an "MatchingRuleAssertion" element within a 
	 * "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_MATCH_RULE_ASST = "MatchingRuleAssertion";

	/**
	 * The representation of an "AttributeName" element within an 
	 * "AttributeValueAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_ATTR_VALUE_ASST_ATTR_NAME = "AttributeName";

	/**
	 * The representation of an "AssertionValue" element within an 
	 * "AttributeValueAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_ATTR_VALUE_ASST_ATTR_VALUE = "AssertionValue";

	/**
	 * The representation of an "MatchValue" element within an 
	 * "MatchingRuleAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_MATCH_RULE_ASST_MATCH_VALUE = "MatchValue";

	/**
	 * The representation of an "MatchingRuleID" element within an 
	 * "MatchingRuleAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_MATCH_RULE_ASST_MATCHING_RULE_ID = "MatchingRuleID";

	/**
	 * The representation of an "Type" element within an 
	 * "MatchingRuleAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_MATCH_RULE_ASST_TYPE = "Type";

	/**
	 * The representation of an "DNAttributes" element within an 
	 * "MatchingRuleAssertion" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_MATCH_RULE_ASST_DN_ATTR = "DNAttributes";

	/**
	 * The representation of an "AttributeName" element within an 
	 * "SubstringFilter" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_SUBSTRING_FILTER_ATTR_NAME = "AttributeName";

	/**
	 * The representation of an "Initial" element within an 
	 * "SubstringFilter" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_SUBSTRING_FILTER_INITIAL = "Initial";

	/**
	 * The representation of an "Any" element within an 
	 * "SubstringFilter" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_SUBSTRING_FILTER_ANY = "Any";

	/**
	 * The representation of an "Final" element within an 
	 * "SubstringFilter" element of a "Filter" element of a SearchRequest.
	 */
	public static final String FILTER_SUBSTRING_FILTER_FINAL = "Final";

	/**
	 * The representation of a "SEARCH_RESPONSE" element.
	 */
	public static final String SEARCH_RESPONSE = "SearchResponse";
	
	
	/**
	 * The default value for the "Version" element of the BindRequest
	 * if not supplied in the request. 
	 */
	public static final String BIND_REQUEST_VERSION_DEFAULT_VALUE = "3";
	
	/**
	 * The default value for the "DNAttributes" element of the MatchingRuleAssertion
	 * if not supplied in the request. 
	 */
	public static final String FILTER_MATCH_RULE_ASST_DN_ATTR_DEFAULT_VALUE = "false";
	
	
	/**
	 * The "true" value for the "TypesOnly" element of the SearchRequest
	 */
	public static final String SEARCH_REQUEST_TYPES_ONLY_TRUE = "true";

	/**
	 * The "false" value for the "TypesOnly" element of the SearchRequest
	 */
	public static final String SEARCH_REQUEST_TYPES_ONLY_FALSE = "false";

	/**
	 * This constructor is private, as no instances of this  object
	 * are allowed.
	 */
	private DsmlConstants() {    
	}
}
