package com.ibm.erma.jndi;

import com.ibm.erma.ERMAWrapper;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

/* ERMASearch implements NamingEnumeration(I) over the entries of an
 * erma result, returning each entry as a SearchResult. */
public class ERMASearch implements NamingEnumeration {

    private static final String UNABLE_TO_GET_NEXT =
		"com.ibm.erma.jndi.ERMASearch.UNABLE_TO_GET_NEXT";

    /**
     * A zero handle means there is no result. close() also sets it back to zero, so closing twice
     * is harmless.
     */
    private long ermaResult = 0; /* erma result handle for this search operation */
    protected ERMAWrapper erma = null;       /* erma wrapper for communication */
    protected long ermaPdu = 0;        /* erma pdu containing raw results */
    protected int entryIndex = 0;    /* current index into raw results */

    protected boolean endOfEnumeration = false;

    protected static final String OBJECT_CLASS = "objectclass";

/* constructor
 *
 * @param   erma            erma wrapper object
 * @param   ermaResult      handle to erma result
 */
    public ERMASearch(ERMAWrapper erma, long ermaResult) {
        this.erma = erma;
        this.ermaResult = ermaResult;
        // With a zero result, ermaPdu stays zero. The enumeration then reports no elements, and
        // nextElement returns null.
        if (ermaResult == 0) {
            return;
        }
        ermaPdu = ERMAWrapper.resultGetPdu(ermaResult);
        entryIndex = 0;
		/* If the entry (RECON) is present at pdu entry 0, increment the entry index.
		 * We don't want the entry (RECON) to be returned in the search result. */
		long pduEntry;
		// Only entry 0 is checked. A USER entry named RECON is skipped by starting the index at 1.
		if ((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, 0)) != 0) {
            String entryType = ERMAWrapper.entryGetType(pduEntry);
            String entryName = ERMAWrapper.entryGetName(pduEntry);
			if ("USER".equals(entryType) && "RECON".equals(entryName)) {
				entryIndex++;
			}
		}

        Logger.getInstance().logText(Level.DEBUG_MID, this,
        		"ERMASearch",
                "ermaPdu = " + ermaPdu
                + ", pduNumEntries = " + ((ermaPdu == 0) ? "<PDU = 0>" : String.valueOf(ERMAWrapper.pduNumEntries(ermaPdu)))
                + ", startIndex = " + entryIndex);

    }

    /* constructor
     *
     * @param   erma            erma wrapper object
     * @param   ermaResult      handle to erma result
     * @param   subVarPrefixes  ignored
     */
        public ERMASearch(ERMAWrapper erma, long ermaResult, String subVarPrefixes) {
            // The subVarPrefixes argument is not used.
            this(erma, ermaResult);
        }

/* close()  - part of NamingEnumeration interface */
    public void close() {
        Logger.getInstance().logText(Level.DEBUG_MAX, this,
                                     "close",
                                     "ermaResult = " + ermaResult);
        // The result is destroyed once and both handles are zeroed. Later hasMore calls then
        // return false without touching the freed pdu.
        if (ermaResult != 0) {
            ERMAWrapper.resultDestroy(ermaResult);
            ermaResult = 0;
            ermaPdu = 0;
        }
    }

/* hasMore()  - part of NamingEnumeration interface */
    public boolean hasMore () {
        return this.hasMoreElements();
    }

/* next()  - part of NamingEnumeration interface */
    public Object next ()
    throws NamingException {
        Object element = this.nextElement();
        // A null element after the last entry ends the enumeration quietly. A null while entries
        // remained unread is reported as an error.
        if ( element == null && !endOfEnumeration ) {
            throw new ERMANamingException(UNABLE_TO_GET_NEXT, new Object[0]);
        }
        return element;
    }

/* nextElement()  - part of Enumeration interface */
    public Object nextElement () {
        boolean done = false;
        int numEntries = (ermaPdu == 0) ? 0 : ERMAWrapper.pduNumEntries(ermaPdu);
        BasicAttributes attrs;
        BasicAttribute attr;
        long pduEntry = 0;
        long pduAttr = 0;
        String entryName = null;
        String entryType = null;
        String attrName = null;
        String attrValue = null;
        SearchResult result = null;

        if (ermaPdu == 0) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this,
                                         "nextElement",
                                         "erma PDU = 0");
            return null;
        }

        // One attribute set is built for each call. The loop stops after the first usable entry,
        // so entries are not mixed together.
        attrs = new BasicAttributes();      // empty
        while (!done && entryIndex < numEntries) {

            // The index is advanced even on failure, so a bad entry is skipped and not retried
            // forever.
            if ((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, entryIndex++)) == 0) {
                    Logger.getInstance().logText(Level.DEBUG_MIN, this,
                                                 "nextElement",
                                                 "PDU Get Entry [" + (entryIndex-1) + "] failed");

                continue;   // Can't do more for this entry, go to next one
            }

            entryName = ERMAWrapper.entryGetName(pduEntry);
            entryType = ERMAWrapper.entryGetType(pduEntry);
            if (entryName == null || entryType == null) {
                continue;   // Can't do much with an entry without name or type
            }

            /* For every erma entry, create an JNDI Attribute from each erma Attribute and add it to JNDI
             * Attributes */
            int numAttributes = ERMAWrapper.entryNumAttributes(pduEntry);
            // Attributes that fail to load are skipped. The entry is still returned with whatever
            // attributes were read.
            for (int attr_n = 0; attr_n < numAttributes; attr_n++) {
                if ((pduAttr = ERMAWrapper.entryGetAttribute(pduEntry, attr_n)) == 0) {
                        Logger.getInstance().logText(Level.DEBUG_MIN, this,
                                                     "nextElement",
                                                     "erma entryGetAttribute failed, Entry [" + (entryIndex-1) + "] attribIndex " + attr_n );

                    continue;
                }

                attrName = ERMAWrapper.attributeGetName(pduAttr);
                int numValues = ERMAWrapper.attributeNumValues(pduAttr);
                /* Attribute with no values are not allowed in JNDI. So if the count of values is
                 * zero, we ignore the attribute. */
                if (numValues > 0) {
                    attr = new BasicAttribute(attrName);

                    for (int value_n = 0; value_n < numValues; value_n++) {
                        attrValue = ERMAWrapper.attributeGetValue(pduAttr, value_n);
                        // Empty strings are dropped. An attribute whose values are all empty is
                        // left out, as it would have no values.
                        if (attrValue.length() == 0) {
                            // empty value: ignore
                            continue;
                        }
                        attr.add(attrValue);
                    }

                   if (attr.size() > 0) {
                       attrs.put(attr);
                   }
                }
                else {
                        Logger.getInstance().logText(Level.DEBUG_MID, this,
                                                     "nextElement",
                                                     "ignoring attr[" + attr_n + "] with no value, name=" + attrName );
                }
            }

            result = new SearchResult(entryName, null, null);
            // The entry type is exposed as the objectclass attribute. It replaces any attribute
            // with that name read from the entry.
            attrs.put(OBJECT_CLASS, entryType);
            result.setClassName(entryType);
            result.setAttributes(attrs);

                Logger.getInstance().logText(Level.DEBUG_MAX, this,
                                             "nextElement",
                                             "returning SearchResult: userName=" + entryName + ", objectclass=" + entryType );

            done = true;
        }
        // This checks the index after the last entry is consumed. For example, with 3 entries,
        // reading index 2 makes entryIndex 3, and the results are freed at once so ermaPdu becomes
        // 0.
        if (entryIndex == ERMAWrapper.pduNumEntries(ermaPdu)) {
                Logger.getInstance().logText(Level.DEBUG_MAX, this,
                                             "nextElement",
                                             "ermaPdu = " + ermaPdu
                                             + ", entryIndex = " + entryIndex + " == pduNumEntries: close results");
            /* all entries consumed: release the results */
            endOfEnumeration = true;
            this.close();
        }
        return result;
    }

    public boolean hasMoreElements () {
        // This check is false after close(), because close() zeroes ermaPdu.
        boolean hasMore = (ermaPdu != 0 && entryIndex < ERMAWrapper.pduNumEntries(ermaPdu));
        if (!hasMore) {
                Logger.getInstance().logText(Level.DEBUG_MAX, this,
                                             "hasMoreElements",
                                             "returning false");
            if (ermaPdu != 0) {
                    Logger.getInstance().logText(Level.DEBUG_MAX, this,
                                                 "hasMoreElements",
                                                 "pdu=" + ermaPdu
                                                 + ", entryIndex = " + entryIndex
                                                 + ", pduNumEntries = " + ERMAWrapper.pduNumEntries(ermaPdu));
            }
        }
        return hasMore;
    }
}
