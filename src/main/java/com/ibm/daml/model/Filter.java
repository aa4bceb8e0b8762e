/*
 * Converts between LDAP search filter strings and a tree of Filter objects. genFilterFromString
 * scans the text left to right with one stack: it pushes operator markers and parsed leaf items,
 * and folds them into AndFilter, OrFilter and NotFilter nodes whenever an operator's closing
 * parenthesis is reached. Leaf items are built inline or by getSubString and getExtMatchFilter,
 * with names and values decoded through escapeSeq2Char. genStringFromFilter walks a tree
 * recursively and writes names and values through char2EscapeSeq. The two escape helpers map
 * backslash, asterisk and both parentheses to hex escape sequences and back.
 */
package com.ibm.daml.model;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Only static helpers are shown here; the constants below are the operator and escape tokens that
 * parsing and printing share.
 */
public class Filter {

	private final static String EQUALITY = "=";
	private final static String EXTENSIBLE = ":=";
	private final static String EXT_MATCH_DN_MARKER = ":dn";
	private final static String EXT_MATCH_OID_SEPARATOR = ":";		
	private final static String APPROX = "~=";
	private final static String GREATER_THEN_EQ = ">=";
	private final static String LESS_THEN_EQ = "<=";
	private final static String PRESENT = "=*";
	private final static String AND = "&";
	private final static String OR = "|";
	private final static String NOT = "!";

	private final static String LEFT_PAREN = "(";
	private final static String RIGHT_PAREN = ")";
	private final static String WILD_CARD = "*";
	/**
	 * Pushed for a "(" that is directly followed by another "(", so that the group's closing ")"
	 * has an entry on the stack to match.
	 */
	private final static String EMPTY_FILTER_MARKER = "EMPTY_FILTER_MARKER";

	private final static String ASTERISK_ESCAPE_SEQ = "\\2A";
	private final static String ASTERISK = "*";
	private final static String LEFT_PAREN_ESCAPE_SEQ = "\\28";
	private final static String RIGHT_PAREN_ESCAPE_SEQ = "\\29";
	private final static String BACKSLASH_ESCAPE_SEQ = "\\5C";
	private final static String BACKSLASH = "\\";
	private final static String NUL_ESCAPE_SEQ = "\\00";
	private final static String NUL = "";

	/**
	 * Decodes the \2A, \28, \29, \5C and \00 sequences back into characters. Each pass replaces at
	 * most one occurrence of each sequence but \5C, and the loop repeats until a pass changes
	 * nothing. \5C is decoded after the loop, once from left to right, so the backslash it gives is
	 * not read again as the start of a sequence: "\5C28" becomes "\28".
	 */
	private static String escapeSeq2Char(String inval)
	{
		StringBuffer inputUtf16 = new StringBuffer(inval);
		int foundIndexCounter = 0;
		boolean atLeastOneReplaceFlag = true;

		// Example: "a\2A\2Ab" takes two passes to become "a**b", and a third pass finds nothing
		// and ends the loop.
		while (atLeastOneReplaceFlag) {
			atLeastOneReplaceFlag = false;
			foundIndexCounter = inputUtf16.toString().indexOf(ASTERISK_ESCAPE_SEQ);
			if (foundIndexCounter != -1 ) {
				StringBuffer postReplace = inputUtf16.replace(
					foundIndexCounter, foundIndexCounter + ASTERISK_ESCAPE_SEQ.length(), ASTERISK);
				if (postReplace != null)
				{
					inputUtf16 = postReplace;
					atLeastOneReplaceFlag = true;
				}
			}
			foundIndexCounter = inputUtf16.toString().indexOf(LEFT_PAREN_ESCAPE_SEQ);
			if (foundIndexCounter != -1 ) {
				StringBuffer postReplace = inputUtf16.replace(
					foundIndexCounter, foundIndexCounter + LEFT_PAREN_ESCAPE_SEQ.length(), LEFT_PAREN);
				if (postReplace != null)
				{
					inputUtf16 = postReplace;
					atLeastOneReplaceFlag = true;
				}
			}
			foundIndexCounter = inputUtf16.toString().indexOf(RIGHT_PAREN_ESCAPE_SEQ);
			if (foundIndexCounter != -1 ) {
				StringBuffer postReplace = inputUtf16.replace(
					foundIndexCounter, foundIndexCounter + RIGHT_PAREN_ESCAPE_SEQ.length(), RIGHT_PAREN);
				if (postReplace != null)
				{
					inputUtf16 = postReplace;
					atLeastOneReplaceFlag = true;
				}
			}
			foundIndexCounter = inputUtf16.toString().indexOf(NUL_ESCAPE_SEQ);
			if (foundIndexCounter != -1 ) {
				StringBuffer postReplace = inputUtf16.replace(
					foundIndexCounter, foundIndexCounter + NUL_ESCAPE_SEQ.length(), NUL);
				if (postReplace != null)
				{
					inputUtf16 = postReplace;
					atLeastOneReplaceFlag = true;
				}
			}
		}
		foundIndexCounter = inputUtf16.toString().indexOf(BACKSLASH_ESCAPE_SEQ);
		while (foundIndexCounter != -1 ) {
			inputUtf16.replace(
				foundIndexCounter, foundIndexCounter + BACKSLASH_ESCAPE_SEQ.length(), BACKSLASH);
			// The search resumes one past the backslash just written, so "\5C5C" becomes "\5C":
			// the decoded backslash is not joined with the following "5C" and decoded again.
			foundIndexCounter = inputUtf16.toString().indexOf(BACKSLASH_ESCAPE_SEQ, foundIndexCounter + BACKSLASH.length());
		}
		return(inputUtf16.toString());
	}

	/**
	 * Encodes backslash, asterisk and the parentheses as hex escape sequences; this is the reverse
	 * of escapeSeq2Char.
	 */
	private static String char2EscapeSeq(String inval)
	{
			int foundIndexCounter = 0;
			StringBuffer inputUtf8 = new StringBuffer(inval);
			StringBuffer postReplace = null;

			/* escape the existing back slashes first so the back
			   slashes of the sequences added below are not escaped again */
			while (foundIndexCounter != -1 &&
			       foundIndexCounter < inputUtf8.length()) {
					// Each search starts one past the previous hit, which after the replacement is
					// the "5" of the inserted "\5C", so "a\b" becomes "a\5Cb" and the new
					// backslash is not escaped again.
					foundIndexCounter = inputUtf8.toString().indexOf(BACKSLASH,
						foundIndexCounter);
					if (foundIndexCounter != -1) {
						foundIndexCounter++;
						postReplace = inputUtf8.replace(
							foundIndexCounter - 1, foundIndexCounter - 1 + BACKSLASH.length(),
						    BACKSLASH_ESCAPE_SEQ);
						if (postReplace != null)
							inputUtf8 = postReplace;
					}
			}

			// Each pass escapes one asterisk and one of each parenthesis. The inserted sequences
			// contain none of these characters, so the loop ends once all are replaced: "(x*)"
			// becomes "\28x\2A\29" in one pass.
			boolean atLeastOneChange = true;
			while (atLeastOneChange) {
				atLeastOneChange = false;
				foundIndexCounter = inputUtf8.toString().indexOf(ASTERISK);
				if (foundIndexCounter != -1 ) {
					postReplace = inputUtf8.replace(
						foundIndexCounter, foundIndexCounter + ASTERISK.length(), ASTERISK_ESCAPE_SEQ);
					if (postReplace != null)
					{
						inputUtf8 = postReplace;
						atLeastOneChange = true;
					}
				}
				foundIndexCounter = inputUtf8.toString().indexOf(LEFT_PAREN);
				if (foundIndexCounter != -1 ) {
					postReplace = inputUtf8.replace(
						foundIndexCounter, foundIndexCounter + LEFT_PAREN.length(), LEFT_PAREN_ESCAPE_SEQ);
					if (postReplace != null)
					{
						inputUtf8 = postReplace;
						atLeastOneChange = true;
					}
				}
				foundIndexCounter = inputUtf8.toString().indexOf(RIGHT_PAREN);
				if (foundIndexCounter != -1 ) {
					postReplace = inputUtf8.replace(
						foundIndexCounter, foundIndexCounter + RIGHT_PAREN.length(), RIGHT_PAREN_ESCAPE_SEQ);
					if (postReplace != null)
					{
						inputUtf8 = postReplace;
						atLeastOneChange = true;
					}
				}
			}
			return(inputUtf8.toString());
	}

	/**
	 * Parses an extensible-match item laid out as (type[:dn][:oid]:=value); where the type ends
	 * depends on whether ":dn" appears. Example: "(cn:dn:1.2.3:=val)" gives type "cn", dn
	 * attribute "true", matching rule "1.2.3" and value "val".
	 */
	private static ExtensibleMatch getExtMatchFilter(String inval) {

		int type_end = -1;
		String type = null;
		int firstColon = -1;
		int endParen = inval.indexOf(RIGHT_PAREN);
		int assertionValueStart = inval.indexOf(EXTENSIBLE);
		// The value runs from after the first ":=" to the first ")", so a ")" inside it can only
		// appear as \29, which is decoded just below.
		String assertionValue = inval.substring(assertionValueStart + EXTENSIBLE.length(), endParen);
		int dnMarkerStart = inval.indexOf(EXT_MATCH_DN_MARKER);

		assertionValue = escapeSeq2Char(assertionValue);
		ExtensibleMatch rtn_xm = new ExtensibleMatch(assertionValue);

		if (dnMarkerStart != -1 ) {
			/* found the dn marker; the type ends where the marker starts
			   and an optional oid may follow the marker */
			int afterMarkerIndex = dnMarkerStart + EXT_MATCH_DN_MARKER.length();
			// With ":dn" present, the oid separator is searched for only after the marker; in
			// "(cn:dn:=v)" this finds the colon of ":=".
			firstColon = inval.indexOf(EXT_MATCH_OID_SEPARATOR, afterMarkerIndex);
			rtn_xm.setDnAttribute("true");
			type_end = dnMarkerStart;
			type = inval.substring(1, type_end);
		} else {
			/* no dn marker, maybe there is the optional oid separator ':' */
			firstColon = inval.indexOf(EXT_MATCH_OID_SEPARATOR);
		}

		// The ":" found at the same index as ":=" is the separator's own colon, not an oid
		// separator. When no colon is found, firstColon is -1 and there is no oid.
		if ( firstColon != -1 && firstColon != assertionValueStart) {
			/* there is an optional oid, without having the
			   same position as the ':=' separator,
			   otherwise no optional oid is given on the wire !*/
			int matchingRuleIdStart = firstColon + 1;
			// The oid is the text from after its colon up to ":=", so "(cn:1.2:=v)" gives "1.2".
			// Unlike the type and value, it is not passed through escapeSeq2Char.
			String matchingRuleId = inval.substring(matchingRuleIdStart, assertionValueStart);
			rtn_xm.setMatchingRuleID(matchingRuleId);
		}
		if (firstColon == -1 && dnMarkerStart == -1){
			/* straight foward type */
			type_end  = assertionValueStart;
			type = inval.substring(1, type_end);
		} else if (firstColon != -1 && dnMarkerStart == -1){
			/* there is an optional oid, the type ends at its separator */
			type_end  = firstColon;
			// Without ":dn", the first colon ends the type. This also covers "(cn:=v)", where that
			// colon belongs to ":=" and the type is "cn".
			type = inval.substring(1, type_end);
		}
		if (type != null)
			rtn_xm.setType(escapeSeq2Char(type));

		return(rtn_xm);
	}


	/**
	 * Builds a substring filter from an item such as "(cn=ab*cd*ef)": the text before the first
	 * asterisk is INITIAL, the text between each two asterisks is an ANY, and the text after the
	 * last is FINAL.
	 */
	private static SubString getSubString(String inval)
	{

	String attributeName = null;

	int keywordIndexOr = -1;
	int keywordIndexEq = -1;
	int endParen = -1;

	endParen = inval.indexOf(RIGHT_PAREN);
	keywordIndexEq = inval.indexOf(EQUALITY);

	attributeName = inval.substring(1, keywordIndexEq);
	SubString subStr = new SubString();
	String utf8AttrName = escapeSeq2Char(attributeName);

	SubStringFilter ssf = new SubStringFilter(utf8AttrName);
	String initValue = null;
	String finalValue = null;
	String anyValue = null;
	String utf8Value = null;

	int firstAstIndex = inval.indexOf(ASTERISK, keywordIndexEq);
	int nextAstIndex = inval.indexOf(ASTERISK, firstAstIndex + 1);
	// With one asterisk, its position picks the case: right after "=" gives only FINAL ("(cn=*ab)"
	// gives "ab"), right before ")" gives only INITIAL ("(cn=ab*)" gives "ab"), and anywhere else
	// gives both ("(cn=ab*cd)").
	if ( nextAstIndex == -1)
	{
		if(firstAstIndex == (keywordIndexEq + 1) ) {
			keywordIndexOr = firstAstIndex + 1;
			finalValue = inval.substring(keywordIndexOr, endParen);
			utf8Value = escapeSeq2Char(finalValue);
			ssf.addInitialAnyFinal(SubStringFilter.FINAL, utf8Value);
		} else if (firstAstIndex == (endParen - 1)) {
			initValue = inval.substring(keywordIndexEq+1, firstAstIndex);
			utf8Value = escapeSeq2Char(initValue);
			ssf.addInitialAnyFinal(SubStringFilter.INITIAL, utf8Value);
		} else {
			initValue = inval.substring(keywordIndexEq+1, firstAstIndex);
			finalValue = inval.substring(firstAstIndex + 1, endParen);
			String utf8initValue = escapeSeq2Char(initValue);
			String utf8finalValue = escapeSeq2Char(finalValue);
			ssf.addInitialAnyFinal(SubStringFilter.INITIAL, utf8initValue);
			ssf.addInitialAnyFinal(SubStringFilter.FINAL, utf8finalValue);
		}
	}
	else
	{
		// With two or more asterisks, INITIAL and FINAL are both added even when empty.
		// "(cn=*ab*)" yields INITIAL "", ANY "ab" and FINAL "", which genStringFromFilter writes
		// back as "(cn=*ab*)".
		initValue = inval.substring(keywordIndexEq+1, firstAstIndex);
		anyValue = inval.substring(firstAstIndex + 1, nextAstIndex);
		finalValue = inval.substring(inval.lastIndexOf(ASTERISK, endParen) + 1, endParen);

		String utf8initValue = escapeSeq2Char(initValue);
		String utf8anyValue = escapeSeq2Char(anyValue);
		String utf8finalValue = escapeSeq2Char(finalValue);

		ssf.addInitialAnyFinal(SubStringFilter.INITIAL, utf8initValue);
		ssf.addInitialAnyFinal(SubStringFilter.ANY, utf8anyValue);
		// each further asterisk ends one more ANY
		while (inval.indexOf(ASTERISK, nextAstIndex + 1) != -1) {
			// For "(cn=a*b*c*d)", the first ANY is "b", this loop adds "c", and FINAL is "d",
			// taken after the last asterisk before ")".
			firstAstIndex = nextAstIndex;
			nextAstIndex = inval.indexOf(ASTERISK, firstAstIndex + 1);
			ssf.addInitialAnyFinal(SubStringFilter.ANY, escapeSeq2Char(inval.substring(firstAstIndex + 1, nextAstIndex)));
		}
		ssf.addInitialAnyFinal(SubStringFilter.FINAL, utf8finalValue);
	}
	subStr.addSubStringFilter(ssf);

	return(subStr);
	}


	/**
	 * Parses an LDAP search filter string into a Filter tree. The stack holds operator strings
	 * ("&", "|", "!"), EMPTY_FILTER_MARKER entries and parsed Filter objects. A simple item is
	 * parsed as soon as it is read; an operator node is built when its closing ")" is met. Throws
	 * FilterException for unbalanced parentheses, missing operands or unrecognised text.
	 */
	public static Filter genFilterFromString(String LDAPSearchFilter) throws FilterException
	{
		int keywordIndexEq = -1;
		int keywordIndexApprox = -1;
		int keywordIndexGreater = -1;
		int keywordIndexLess = -1;
		int keywordIndexAnyChar = -1;

		Present presentFilter;
		EqualityMatch equalityMatchFilter;
		ApproximateMatch approximateMatchFilter;
		GreaterOrEqual greaterOrEqualFilter;
		LessOrEqual lessOrEqualFilter;

		int openParenCounter = 0;
		int closeParenCounter = 0;
		Stack filters = new Stack();
		int parenIndex = -1;
		int index = 0;
		String attributeName = null;
		String assertionValue = null;
		Filter returnedFilter = null;

		char[] inputFilterList = null;
		boolean itemMissingFlag = false;
		Object nextValue = null;

		try
		{
			inputFilterList = LDAPSearchFilter.toCharArray();
			// Only the totals are compared, so ")(" passes this test; the scan below then rejects
			// it when the ")" finds the stack empty.
			for (int i = 0; i < inputFilterList.length; ++i) {
				switch (inputFilterList[i]) {
					case '(':
						++openParenCounter;
						break;
					case ')':
						++closeParenCounter;
						break;
				}
			}
			if (openParenCounter == 0 || closeParenCounter == 0 ||
				openParenCounter != closeParenCounter)
			{
				throw new FilterException("Error: Missing or unbalanced parenthesis.");
			}

			while (index < LDAPSearchFilter.length())
			{
				// Operator openings are tested before a plain "(" so that "(&" is not read as an
				// item whose attribute name starts with "&".
				if (LDAPSearchFilter.startsWith(LEFT_PAREN + AND, index))
				{
					filters.push(AND);
					index += LEFT_PAREN.length() + AND.length();
				}
				else if (LDAPSearchFilter.startsWith(LEFT_PAREN + OR, index))
				{
					filters.push(OR);
					index += LEFT_PAREN.length() + OR.length();
				}
				else if (LDAPSearchFilter.startsWith(LEFT_PAREN + NOT, index))
				{
					filters.push(NOT);
					index += LEFT_PAREN.length() + NOT.length();
				}
				else if (LDAPSearchFilter.startsWith(LEFT_PAREN, index))
				{
					/*
					 * Hadle the case "(...((foo=bar)(bar=foo))..."
					 */
					if (LDAPSearchFilter.startsWith(LEFT_PAREN, index + 1))
					{
						// Only one character is consumed, so the inner "(" is read again on the
						// next iteration as an item or operator.
						filters.push(EMPTY_FILTER_MARKER);
						index += LEFT_PAREN.length();
					}
					else
					{
						// A plain item runs to the first ")" after its "(", and index moves past
						// that ")". This is why the ")" branch below only sees closing parentheses
						// of operators and groups.
						parenIndex = LDAPSearchFilter.indexOf(RIGHT_PAREN, index);
						String substr = LDAPSearchFilter.substring(index, parenIndex + 1);

						index = parenIndex + RIGHT_PAREN.length();
						int endparen = substr.indexOf(RIGHT_PAREN);
						keywordIndexGreater = substr.indexOf(GREATER_THEN_EQ);
						// The comparison operators are tested in a fixed order: ">=", "<=", "~=",
						// ":=", and then "=". The two-character operators must be found before
						// "=", because each of them contains "=", and count only where their "="
						// is the item's first, not inside the value.
						if (keywordIndexGreater != -1 && keywordIndexGreater + 1 == substr.indexOf(EQUALITY))
						{
							attributeName = substr.substring(1, keywordIndexGreater);
							// keywordIndexGreater plus two skips ">="; APPROX is used only for its
							// length, which is also two.
							assertionValue = substr.substring(keywordIndexGreater + APPROX.length(), endparen);
							String utf8AttrName = escapeSeq2Char(attributeName);
							String utf8AssertVal = escapeSeq2Char(assertionValue);
							greaterOrEqualFilter = new GreaterOrEqual(utf8AttrName, utf8AssertVal);
							filters.push(greaterOrEqualFilter);
						}
						else
						{
							keywordIndexLess = substr.indexOf(LESS_THEN_EQ);
							if (keywordIndexLess != -1 && keywordIndexLess + 1 == substr.indexOf(EQUALITY))
							{
								attributeName = substr.substring(1, keywordIndexLess);
								assertionValue = substr.substring(keywordIndexLess + APPROX.length(), endparen);
								String utf8AttrName = escapeSeq2Char(attributeName);
								String utf8AssertVal = escapeSeq2Char(assertionValue);
								lessOrEqualFilter = new LessOrEqual(utf8AttrName, utf8AssertVal);
								filters.push(lessOrEqualFilter);
							}
							else
							{
								keywordIndexApprox = substr.indexOf(APPROX);
								if (keywordIndexApprox != -1 && keywordIndexApprox + 1 == substr.indexOf(EQUALITY))
								{
									attributeName = substr.substring(1, keywordIndexApprox);
									assertionValue = substr.substring(keywordIndexApprox + APPROX.length(), endparen);
									String utf8AttrName = escapeSeq2Char(attributeName);
									String utf8AssertVal = escapeSeq2Char(assertionValue);
									approximateMatchFilter = new ApproximateMatch(utf8AttrName, utf8AssertVal);
									filters.push(approximateMatchFilter);
								}
								else
								{
									int extMatchIndex = substr.indexOf(EXTENSIBLE);
									if (extMatchIndex != -1 && extMatchIndex + 1 == substr.indexOf(EQUALITY))
									{
										filters.push(getExtMatchFilter(substr));
									}
									else
									{
										keywordIndexEq = substr.indexOf(EQUALITY);
										if (keywordIndexEq != -1)
										{
											// An item is a presence test only when "=*)" directly
											// follows the first "=", as in "(cn=*)". Any other
											// asterisk after "=" makes it a substring filter.
											if (substr.startsWith((PRESENT + RIGHT_PAREN), keywordIndexEq))
											{
												attributeName = substr.substring(1, keywordIndexEq);
												presentFilter = new Present();
												presentFilter.setAttributeName(escapeSeq2Char(attributeName));
												filters.push(presentFilter);
											}
											else
											{
												keywordIndexAnyChar = substr.indexOf("*", keywordIndexEq);
												if (keywordIndexAnyChar != -1)
												{
													filters.push(getSubString(substr));
												}
												else
												{
													attributeName = substr.substring(1, keywordIndexEq);
													// keywordIndexEq + 1 skips the "=", so "(cn=abc)"
													// gives the value "abc".
													assertionValue = substr.substring(keywordIndexEq + APPROX.length() - 1, endparen);

													String utf8AttrName = escapeSeq2Char(attributeName);
													String utf8AssertVal = escapeSeq2Char(assertionValue);

													equalityMatchFilter = new EqualityMatch(utf8AttrName, utf8AssertVal);
													filters.push(equalityMatchFilter);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (LDAPSearchFilter.startsWith(RIGHT_PAREN, index))
				{
					// The stack top is the last operand, and the entry beneath it decides the
					// result. "!" makes a NotFilter, and a group marker is dropped with the
					// operand kept. "&" or "|" with two operands makes a two-child node, and a
					// third Filter beneath leads to the multiary case.
					index += RIGHT_PAREN.length();
					if (filters.empty())
					{
						throw new FilterException("Error: Attempt to pop an empty stack. LDAP search filter may be missing operand");
					}
					nextValue = filters.pop();
					if (nextValue instanceof String &&  (((String)nextValue).compareTo(EMPTY_FILTER_MARKER) == 0))
					{
						// A marker on top means its group held no filter, as in "(())", where the
						// empty item "()" pushes nothing; the marker is simply dropped.
						continue;
					}
					else if (filters.empty())
					{
						throw new FilterException("Error: Attempt to pop an empty stack. LDAP search filter may be missing operand");
					}
					Object firstHit = filters.pop();
					if (firstHit instanceof String && (((String)firstHit).compareTo(NOT) == 0))
					{
						NotFilter nf = new NotFilter();
						nf.addFilter((Filter)nextValue);
						filters.push(nf);
					}
					else if ( firstHit instanceof String && (((String)firstHit).compareTo(EMPTY_FILTER_MARKER) == 0))
					{
						// The operand sat alone in a group, as in "((a=1))", so the marker is
						// consumed and the operand stays on the stack for the enclosing ")".
						filters.push(nextValue);
					}
					else if (filters.empty())
					{
						throw new FilterException("Error: Attempt to pop an empty stack. LDAP search filter may be missing operand");
					}
					else  /*
						  (
						    (
						     (|
						     (cn=first)
						     (cn=second)
						    )

						     &
						     (telephoneNumber=*)
						    )
						  )
					  */
					{
						Object secondHit = filters.pop();
						if (secondHit instanceof String && (((String)secondHit).compareTo(AND) == 0))
						{
							// Children are added from the top down, so "(&(a=1)(b=2))" gives an
							// AndFilter holding b then a. genStringFromFilter prepends children,
							// so it writes a before b again.
							AndFilter af = new AndFilter();
							af.addFilter((Filter)nextValue);
							af.addFilter((Filter)firstHit);
							filters.push(af);
						}
						else if (secondHit instanceof String && (((String)secondHit).compareTo(OR) == 0))
						{
							OrFilter of = new OrFilter();
							of.addFilter((Filter)nextValue);
							of.addFilter((Filter)firstHit);
							filters.push(of);
						}
						else if (secondHit instanceof String && (((String)secondHit).compareTo(EMPTY_FILTER_MARKER) == 0))
						{
							/*
								(
								 (|
								 (cn=first)
								 (cn=second)
								)
								)
							  */
							filters.push(firstHit);
							// firstHit goes back first so the two operands keep their stack order.
							// The marker is consumed, and the next ")" combines them.
							filters.push(nextValue);
						}
						else
						{
							/*
							Not an And, Or or Not. Thus the operands are
							collected into one multiary filter, e.g.:
							(
							 (|
							 (cn=first)
							 (cn=second)
							 (firstName=third)
							)
							)
							*/
							itemMissingFlag = true;
							// When there are three or more operands, the stack is popped down to
							// the nearest "&" or "|". The operands are gathered into a
							// MultiaryOperFilter, then handed to an AndFilter or OrFilter for that
							// operator. A "!" found in this position is rejected.
							Object nextInList = null;
							MultiaryOperFilter mulOper = new MultiaryOperFilter();
							mulOper.addFilter((Filter)nextValue);
							mulOper.addFilter((Filter)firstHit);
							// Example: for "(|(a=1)(b=2)(c=3))", the ")" pops c as nextValue, b as
							// firstHit and a as secondHit, which leads here. The loop then pops
							// "|", giving an OrFilter with c, b, a.
							nextInList = secondHit;
							/* keep popping until the enclosing or / and is found */
							if (nextInList instanceof String &&
										  (((String) nextInList).compareTo(OR) == 0 ||
										   ((String) nextInList).compareTo(AND) == 0) )
							{
								itemMissingFlag = false;
							}
							else if (nextInList instanceof String && (((String) nextInList).compareTo(NOT) == 0))
							{
								/* a not is not allowed here */
								throw new FilterException("Error: received invalid LDAP search filter");
							}
							else
							{
								mulOper.addFilter((Filter)nextInList);
							}
							while(itemMissingFlag)
							{
								if (filters.empty())
								{
									throw new FilterException("Error: found closing right paren but item in stack out of order");
								}
								else
								{
									nextInList = filters.pop();
									if (nextInList instanceof String &&
												(((String) nextInList).compareTo(OR) == 0 ||
												 ((String)nextInList).compareTo(AND) == 0) )
									{
										itemMissingFlag = false;
									}
									else if (nextInList instanceof String &&
											 (((String)nextInList).compareTo(NOT) == 0))
									{
										/* a not is not allowed here */
										throw new FilterException("Error: received invalid LDAP search filter");
									}
									else
									{
										mulOper.addFilter((Filter)nextInList);
									}
								}
							}
							// nextInList is the "&" or "|" that ended the loop, because any other
							// operator string has already caused an exception.
							AggregateFilter operFilter = (((String) nextInList).compareTo(AND) == 0) ? new AndFilter() : new OrFilter();
							operFilter.getFilter().addAll(mulOper.getFilter());
							filters.push(operFilter);
							itemMissingFlag = false;
						}
					}
				}
				else
				{
					throw new FilterException("Error: received invalid LDAP search filter");

				}

			}
			// After the scan, the stack must hold exactly one Filter, the whole tree. An empty
			// stack makes pop throw, which the catch below reports.
			returnedFilter = (Filter) filters.pop();
			if (!filters.empty())
			{
				throw new FilterException("Error: LDAP search filter missing operand");
			}
			return returnedFilter;

			} catch (Exception e) {
			// Every exception from the parse is rethrown as a new FilterException that carries
			// only the message. This includes the FilterExceptions above and index or cast errors
			// on malformed input.
			throw new FilterException(e.getMessage());
			}

	}
	/**
	 * Serializes a Filter tree back into filter string syntax. The children of an aggregate are
	 * prepended, so they come out in reverse of their stored order.
	 */
	public static String genStringFromFilter(Filter inputfilter) throws FilterException {

		String LDAPSearchFilter = "";
		if (inputfilter instanceof AggregateFilter) {
			// Each child is serialized recursively and placed in front of the text so far.
			// Children [b, a] of an AndFilter give "(&(a=1)(b=2))".
			Enumeration enumeratedFilter = ((AggregateFilter)inputfilter).getFilter().elements();
			while (enumeratedFilter.hasMoreElements()) {
				LDAPSearchFilter = genStringFromFilter((Filter)enumeratedFilter.nextElement()) + LDAPSearchFilter;
			}
			// An aggregate that is none of these three types still gets its parentheses, but no
			// operator.
			if (inputfilter instanceof AndFilter) {
				LDAPSearchFilter = AND + LDAPSearchFilter;
			} else if (inputfilter instanceof NotFilter) {
				LDAPSearchFilter =  NOT + LDAPSearchFilter;
			} else if (inputfilter instanceof OrFilter) {
				LDAPSearchFilter =  OR + LDAPSearchFilter;
			}
			LDAPSearchFilter =  LEFT_PAREN + LDAPSearchFilter;
			LDAPSearchFilter =  LDAPSearchFilter + RIGHT_PAREN;
		} else if (inputfilter instanceof AttributeValueAssertion) {
			String attributeName = ((AttributeValueAssertion)inputfilter).getAttributeName();
			String assertionValue = ((AttributeValueAssertion)inputfilter).getAssertionValue();
			// Names and values are escaped before they are written, so an EqualityMatch value
			// "a*b" comes out as "(cn=a\2Ab)". It is read back as an equality match, not a
			// substring.
			String asciiStrAttr = char2EscapeSeq(attributeName);
			String asciiStrValue = char2EscapeSeq(assertionValue);
			LDAPSearchFilter =  LDAPSearchFilter + LEFT_PAREN;
			LDAPSearchFilter =  LDAPSearchFilter + asciiStrAttr;
			if (inputfilter instanceof ApproximateMatch) {
				LDAPSearchFilter =  LDAPSearchFilter + APPROX;
			} else if (inputfilter instanceof EqualityMatch) {
				LDAPSearchFilter =  LDAPSearchFilter + EQUALITY;
			} else if (inputfilter instanceof GreaterOrEqual) {
				LDAPSearchFilter =  LDAPSearchFilter + GREATER_THEN_EQ;
			} else  if (inputfilter instanceof LessOrEqual) {
				LDAPSearchFilter =  LDAPSearchFilter + LESS_THEN_EQ;
			}
			LDAPSearchFilter =  LDAPSearchFilter + asciiStrValue;
			LDAPSearchFilter =  LDAPSearchFilter + RIGHT_PAREN;
		} else if (inputfilter instanceof ExtensibleMatch) {
			LDAPSearchFilter =  LDAPSearchFilter + LEFT_PAREN;
			String assertionValue = ((ExtensibleMatch)inputfilter).getMatchValue();
			String matchingruleid = ((ExtensibleMatch)inputfilter).getMatchingRuleID();
			String type = ((ExtensibleMatch)inputfilter).getType();
			String dnattribute = ((ExtensibleMatch)inputfilter).getDnAttribtue();

			// The output follows the layout getExtMatchFilter reads: type "cn", dn "true", rule
			// "1.2.3" and value "val" give "(cn:dn:1.2.3:=val)".
			String asciiStrValue = char2EscapeSeq(assertionValue);
			String asciiStrOid = char2EscapeSeq(matchingruleid);
			String asciiStrType = char2EscapeSeq(type);
			String asciiStrDn = char2EscapeSeq(dnattribute);
			if (asciiStrType != null && asciiStrType.length() != 0) {
				LDAPSearchFilter =  LDAPSearchFilter + asciiStrType;
	   		}
			// The dn marker is written only when the stored string equals "true" ignoring case, as
			// Boolean(String) decides; getExtMatchFilter stores exactly "true".
			Boolean shouldDnBePutOn = new Boolean(asciiStrDn);
			if (shouldDnBePutOn.equals(new Boolean(true))) {
				LDAPSearchFilter =  LDAPSearchFilter + EXT_MATCH_DN_MARKER;
			}
			if (asciiStrOid != null && asciiStrOid.length() != 0) {
				LDAPSearchFilter =  LDAPSearchFilter + EXT_MATCH_OID_SEPARATOR;
				LDAPSearchFilter =  LDAPSearchFilter + asciiStrOid;
			}
			// When the match value is empty, ":=" is still written.
			LDAPSearchFilter =  LDAPSearchFilter + EXTENSIBLE;
			if (asciiStrValue != null && asciiStrValue.length() != 0) {
				LDAPSearchFilter =  LDAPSearchFilter + asciiStrValue;
			}
			LDAPSearchFilter =  LDAPSearchFilter + RIGHT_PAREN;
		} else if (inputfilter instanceof Present) {
			String attributeName = ((Present)inputfilter).getAttributeName();
			String asciiStrAttr = char2EscapeSeq(attributeName);
			LDAPSearchFilter =  LDAPSearchFilter + LEFT_PAREN;
			LDAPSearchFilter =  LDAPSearchFilter + asciiStrAttr;
			LDAPSearchFilter =  LDAPSearchFilter + PRESENT;
			LDAPSearchFilter =  LDAPSearchFilter + RIGHT_PAREN;
		} else if (inputfilter instanceof SubString) {
			// Each SubStringFilter becomes its own parenthesized item; getSubString always puts
			// exactly one into a SubString.
			Enumeration enumerateSubStringFilters = ((SubString)inputfilter).getSubStringFilter().elements();
			while (enumerateSubStringFilters.hasMoreElements()) {
				LDAPSearchFilter =  LDAPSearchFilter + LEFT_PAREN;
				SubStringFilter  subStringFilter = (SubStringFilter) enumerateSubStringFilters.nextElement();
				String attrName = subStringFilter.getAttributeName();
				String asciiStrAttr = char2EscapeSeq(attrName);
				LDAPSearchFilter =  LDAPSearchFilter + asciiStrAttr;
				LDAPSearchFilter =  LDAPSearchFilter + EQUALITY;

				Vector filterTypes = subStringFilter.getSubStringFilterType();
				Vector assertionValues = subStringFilter.getInitialAnyFinal();
				/* if multiple internal nodes, there should be as many
				   subStringFilterTypes as values */
				Enumeration filterTypeEnum = filterTypes.elements();
				Enumeration assertValueEnum = assertionValues.elements();
				boolean initialSeen = false;
				boolean anySeen = false;
				// Types and values are paired by position, and the loop stops at the end of the
				// shorter vector.
				while (filterTypeEnum.hasMoreElements() && assertValueEnum.hasMoreElements() ) {

					String filtertype = (String) filterTypeEnum.nextElement();
					String filterValueUtf16 = (String) assertValueEnum.nextElement();

					String filterValue = char2EscapeSeq(filterValueUtf16);
					// A leading "*" is written only when no earlier part already ended with one.
					if (filtertype.equals(SubStringFilter.INITIAL)) {
						// INITIAL "ab", ANY "cd" and FINAL "ef" are written as "ab*", "cd*" and
						// "ef", giving "(cn=ab*cd*ef)"; ANY "cd" alone gives "(cn=*cd*)".
						LDAPSearchFilter =  LDAPSearchFilter + filterValue;
						LDAPSearchFilter =  LDAPSearchFilter + ASTERISK;
						initialSeen = true;
					} else if (filtertype.equals(SubStringFilter.ANY)) {
						if (!initialSeen)
							LDAPSearchFilter =  LDAPSearchFilter + ASTERISK;
						LDAPSearchFilter =  LDAPSearchFilter + filterValue;
						LDAPSearchFilter =  LDAPSearchFilter + ASTERISK;
						anySeen = true;
					} else if (filtertype.equals(SubStringFilter.FINAL)) {
						if (!initialSeen && !anySeen)
							LDAPSearchFilter =  LDAPSearchFilter + ASTERISK;
						LDAPSearchFilter =  LDAPSearchFilter + filterValue;
					}
				}
				LDAPSearchFilter =  LDAPSearchFilter + RIGHT_PAREN;
			}
		}
		return LDAPSearchFilter;
	}
}
