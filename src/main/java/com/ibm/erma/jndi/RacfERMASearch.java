package com.ibm.erma.jndi;

import com.ibm.erma.ERMAWrapper;
import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

/**
 * Enumerates a RACF PDU as JNDI search results, optionally limited to users and groups under a
 * comma-separated list of managed root groups. Entries must be grouped by type, all GROUP entries
 * in one block and all USER entries in the other, because both range searches are binary searches
 * over that split.
 */
class RacfERMASearch extends ERMASearch {

	private static final String CONNECT_GROUP_ATTR_PREFIX = "CONNECT_";

	private static final String CONNECT_GROUP_ATTR_NAME = CONNECT_GROUP_ATTR_PREFIX + "ENTRY";

	private static final String RACF_OWNER = "OWNER";

	private static final String RACF_GROUP_SUBGROUPS = "GROUP_SUBGROUP_NAME";

	private boolean bDetailedLogging = false;	// if true, print complete search result returned (also enables some other logs)

	/*
	 * managed root information
	 */
	private String managedRoots = null;		// comma-separated list of managed roots
	private boolean bOwnerManaged = false;		// if true search for managed users using owner attribute
	private boolean bExtraPassRequired = false;	// true if PDU contains USER entries before GROUP entries, which requires a second pass through PDU "reordering" the results
	private int entryEndIndex;	// end index of the current pass; needed (not total PDU numEntries) when we have to reorder PDU entries

	// second pass information when reordering USER and GROUP entries: start/end pdu indices
	private int startPass2Index;	// start index for second (extra) pass
	private int endPass2Index;	// end index for second (extra) pass

	// GROUP entries information: start/end pdu indices
	private int groupEntryStartIndex = 0;	// index of first GROUP entry in PDU
	private int groupEntryEndIndex = 0;	// index of last GROUP entry in PDU

	private Map	groupNamesMap = null;	// hash map: key = group name, value = GroupInfo object

	private Vector	rootNames = null;	// Vector of String objects containing names of managed root groups
	private int currentRootGroupIndex;	// index of root group being processed in Vector rootNames

	// statistics: number of managed (returned) users and maximum tree depth under each root group
	private int[] rootGroupUserCounts = null;
	private int[] rootGroupMaxDepth = null;

	// TEMPORARY: set the following to dump the actual RACF group information to separate file "racfGroups.txt" (for debugging group data)
	private boolean bDumpGroups = false;		// to enable dump of racf group/owner data to "racfGroups.txt"
	private boolean bUnmanagedBranch = false;	// if true, we hit an OWNER != PARENT and are taking the unmanaged branch of the tree
	private String dumpFilename = "racfGroups.txt";
	private PrintWriter dumpOut = null;

	// statistics: managed groups and managed/unmanaged users
	private int nManagedGroups = 0;		// total number of managed groups (located via traverseGroups())
	private int nManagedUsers = 0;
	private int nUnmanagedUsers = 0;

	private int nGroupLevel = 0;		// current group tree level for traverseGroups()


	/**
	 * Identify a subset of RACF users and groups inside a PDU.
	 * <p>
	 * If a list of managed roots was passed in, then locate managed users and groups.
	 * <p>
	 * If no list of managed roots was defined, then no searching for groups in our managed trees.
	 * Instead, a single pass covers all entries up to the end of the PDU.
	 */
	public RacfERMASearch(ERMAWrapper wrapper, long ermaResult, boolean isDebugEnabled, String subVarPrefixes, String managedRoots, boolean bOwnerManaged) {
		// The superclass sets ermaPdu and the starting entryIndex that this constructor and the
		// range search read.
		super(wrapper, ermaResult);

		// With no PDU the range fields stay at their defaults, and nextElement returns null on its
		// own zero check.
		if (ermaPdu == 0) {
			return;
		}

		this.bDetailedLogging = isDebugEnabled;

		// save root group names:
		this.managedRoots = managedRoots;
		this.bOwnerManaged = bOwnerManaged;
		if ((this.managedRoots == null) || (this.managedRoots.trim().length() == 0)) {
			// Without managed roots there is one pass from entryIndex to the last entry, with no
			// reordering and no filtering, because rootNames stays null.
			entryEndIndex = ERMAWrapper.pduNumEntries(ermaPdu) - 1;
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "RacfERMASearch", "no managed roots defined, returning whole group list");
			return;
		}
		if (bDumpGroups) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "RacfERMASearch", "dumping group data to file " + dumpFilename);
			try {
				dumpOut = new PrintWriter(new BufferedWriter(new FileWriter(dumpFilename)));
			} catch (IOException e) {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "RacfERMASearch", "open racfGroups.txt for output failed");
			}
		}

		// This must run before locateManagedGroups, which builds its map from the group range
		// found here.
		locatePduUserGroupRanges();		// find transition point between USER/GROUP entries

		locateManagedGroups();			// locate managed GROUP entries

	} // end RacfERMASearch constructor



	/**
	 * locatePduUserGroupRanges locates the PDU index ranges containing USER and GROUP entries.
	 *
	 *	If the first entry is a GROUP, the groups come first, followed by the users, and a single pass
	 *	through the PDU returns the entries in the required order.
	 *
	 *	Otherwise the users come first, followed by the groups.  In this case the GROUP range is returned
	 *	in a first pass, and the USER range in front of it in a second (extra) pass.
	 */
	private void locatePduUserGroupRanges()
	{
		long startTime = System.currentTimeMillis();

		int pduNumEntries = ERMAWrapper.pduNumEntries(ermaPdu);
		/*
		 * 1. Check first entry @ entryIndex
		 */
		long pduEntry = 0;

		// The assignment inside the condition runs only when there is at least one entry. A failed
		// fetch is treated like a USER entry, so the first branch is taken. When the PDU is empty
		// the else branch runs, and the group range it finds holds only entryIndex, where no entry
		// exists, so locateManagedGroups maps no group.
		if(pduNumEntries > entryIndex
			&& (((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, entryIndex)) == 0)
			|| ! "GROUP".equals(ERMAWrapper.entryGetType(pduEntry))))		// first entry is not a GROUP
		{
			/*
			 * first entry type is not GROUP -- locate start of GROUP entries: search for USER/GROUP transition point
			 * Set GROUP range from there to end, then the USER range in front of it for the second pass
			 */
			int rangeStart = entryIndex + 1;		// skip entryIndex we just looked at
			// The search stops with rangeStart at the first GROUP index. Example: with entries U U
			// U G G and entryIndex 0, the range 1:4 narrows through 3:4 to 3:3, so groups are at
			// 3:4 and users at 0:2. If no GROUP exists, rangeStart ends on the last index, which
			// is then treated as a group.
			int rangeEnd = pduNumEntries - 1;
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", "locating start of pdu GROUP entries, search range=" + rangeStart + ":" + rangeEnd);

			while (rangeStart < rangeEnd) {
				// move to middle of search range between rangeStart and rangeEnd
				int searchIndex = rangeStart + (rangeEnd - rangeStart)/2;
				long entry = 0;

				// get entry at mid-search-range index
				if ((entry = ERMAWrapper.pduGetEntry(ermaPdu, searchIndex)) == 0) {
					Logger.getInstance().logText(Level.DEBUG_MIN, this, "locatePduUserGroupRanges", "error getting PDU entry " + searchIndex);
					// After a failed fetch the search stops early, and the current rangeStart is
					// taken as the boundary even though it may be wrong.
					break;
				}

				// check returned entry type: range must always contain start of GROUP entries, so ...
				if("GROUP".equals(ERMAWrapper.entryGetType(entry))) {
					// if entry is GROUP, then we overshot the USER/GROUP transition point - adjust end to current search index
					rangeEnd = searchIndex;
				} else {
					// else entry is USER, so transition point must be > current search index
					rangeStart = searchIndex + 1;
				}
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", "[" + searchIndex + "] type " + ERMAWrapper.entryGetType(entry) + ", new search range = " + rangeStart + ":" + rangeEnd);
			}

			// The GROUP range is returned first. nextElement then jumps back to startPass2Index
			// for the users, so groups always come out before users.
			groupEntryStartIndex = rangeStart;		// first GROUP entry index
			groupEntryEndIndex = pduNumEntries - 1;		// last GROUP entry index

			// first pass covers the GROUP range, second pass the USER range in front of it
			startPass2Index = entryIndex;
			endPass2Index = groupEntryStartIndex - 1;
			entryIndex = groupEntryStartIndex;
			entryEndIndex = groupEntryEndIndex;

			bExtraPassRequired = true;
		} else {
			/*
			 * first entry type is GROUP -- locate groupEntryEndIndex (GROUP/USER transition point):
			 * search for start of the USER entries between entryIndex+1 and pduNumEntries-1.
			 */
			Logger.getInstance().logText(Level.DEBUG_MID, this, "locatePduUserGroupRanges", "index " + entryIndex + " type=GROUP, no reorder required");
			// Mirror of the search above, but rangeEnd starts one past the last index: rangeStart
			// ends at the first USER index, or at pduNumEntries when all entries are groups.
			int rangeStart = entryIndex + 1;			// skip entryIndex we just looked at
			int rangeEnd = pduNumEntries;
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", "locating start of pdu USER entries, search range=" + rangeStart + ":" + rangeEnd);

			while (rangeStart < rangeEnd) {
				int searchIndex = rangeStart + (rangeEnd - rangeStart)/2;
				long entry = 0;

				// get entry at mid-search-range index
				if ((entry = ERMAWrapper.pduGetEntry(ermaPdu, searchIndex)) == 0) {
					Logger.getInstance().logText(Level.DEBUG_MIN, this, "locatePduUserGroupRanges", "error getting PDU entry " + searchIndex);
					break;
				}

				// check returned entry type: range must always contain start of USER entries, so ...
				if("USER".equals(ERMAWrapper.entryGetType(entry))) {
					// if entry is USER, then we overshot the GROUP/USER transition point - adjust end to current search index
					rangeEnd = searchIndex;
				} else {
					// else entry is GROUP, so transition point must be > current search index
					rangeStart = searchIndex + 1;
				}
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", " [" + searchIndex + "] type " + ERMAWrapper.entryGetType(entry) + ", new search range = " + rangeStart + ":" + rangeEnd);
			}

			groupEntryStartIndex = entryIndex;		// first GROUP entry index
			groupEntryEndIndex = rangeStart - 1;		// last GROUP entry index

			// The single pass runs to the end of the PDU, so the start and end pass-2 values are
			// only logged.
			entryEndIndex = pduNumEntries - 1;		// end of GROUP/USER range = end of PDU entry list

			// USER range (informational only: no second pass)
			startPass2Index = rangeStart;		// first USER entry index
			endPass2Index = pduNumEntries - 1;	// last USER entry index

			bExtraPassRequired = false;
		}

		long endTime = System.currentTimeMillis();	// measure time to locate USER/GROUP transition point in the PDU
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", "pdu numEntries = " + pduNumEntries + "; GROUP entries = index " + groupEntryStartIndex + ":" + groupEntryEndIndex + "; USER entries = " + startPass2Index + ":" + endPass2Index);
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "locatePduUserGroupRanges", "time (ms): locate user/group ranges = " + (endTime - startTime));

		return;

	} // end locatePduUserGroupRanges


	/**
	 * Parse comma-separated list of managed root names into a vector.
	 */
	private Vector parseCommaList(String commaList)
	{
		Vector list = new Vector(30);

		// Adjacent commas give an empty name, but a trailing comma adds nothing because the loop
		// stops at the string length. Names are trimmed, so "A, B" yields "B". A value made
		// only of commas, such as ",,", gives a list of empty names; a leading comma gives one
		// empty first name.
		for (int i = 0, p; i < commaList.length(); i = p + 1) {
			p = commaList.indexOf(',', i);
			if (p == -1) p = commaList.length();
			list.add(commaList.substring(i, p).trim());
		}
		return list;
	}


	/**
	 * locateManagedGroups locates group entries which are at or below one of our managed root groups.
	 *	<p>
	 *	We create a hash map of all the group entries and then descend the tree, starting at each root group, marking
	 *	managed group entries along the way.
	 */
	private void locateManagedGroups() {

		// check that we have groups to traverse (short-circuit check; nextElement tests for rootNames != null):
		if (! ((groupEntryStartIndex <= groupEntryEndIndex) && (managedRoots != null) && (managedRoots.length() != 0)) ) {
			return;
		}

		// get rootNames vector from managedRoots string
		rootNames = parseCommaList(managedRoots);

		if (rootNames.size() == 0) {
			rootNames = null;
			return;
		}

		/*
		 * The following converts any % in the root group names to $
		 */

		for (int i =0; i < rootNames.size(); i++) {
			// Root names may use % where the RACF group name holds $. For example "SYS%A" becomes
			// "SYS$A" before it is looked up in the map.
			StringBuffer commonName = new StringBuffer((String)rootNames.get(i));
			/*
			 * scan the commonName buffer replacing % with $
			 */
			for (int m =0; m < commonName.length(); m++) {
				if (commonName.charAt(m) == '%') commonName.replace(m, m + 1, "$");
			}
			rootNames.set(i, commonName.toString());
		}

		long startTime = System.currentTimeMillis();

		/*
		 * 1. Create group map: key=groupName, value=GroupInfo object
		 */
		groupNamesMap = new HashMap((int)((groupEntryEndIndex - groupEntryStartIndex + 1)/0.75));

		// The capacity is the entry count divided by the default load factor, so the map never
		// rehashes while it is filled.
		for(int index = groupEntryStartIndex; index <= groupEntryEndIndex; index++) {
			long pduEntry = 0;

			// get names of next group entry in pdu
			if ((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, index)) == 0) {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "locateManagedGroups", "building map: error getting PDU entry " + index);
				continue;
			}

			if (! "GROUP".equals(ERMAWrapper.entryGetType(pduEntry))) {		// paranoia?
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "locateManagedGroups", "Group range=" + groupEntryStartIndex + ':' + groupEntryEndIndex + ", but entry " + index + " type \"" + ERMAWrapper.entryGetType(pduEntry) + "\" != GROUP");
				continue;
			}

			// create GroupInfo object and add to groupNamesMap; the group index is stored relative to groupEntryStartIndex
			String groupName = ERMAWrapper.entryGetName(pduEntry);
			// If a group name appears twice, the later entry replaces the earlier one in the map.
			groupNamesMap.put(groupName, new GroupInfo(groupName, index - groupEntryStartIndex));
		}

		long midTime = System.currentTimeMillis();

		/*
		 * 2. Identify managed groups
		 */
		rootGroupUserCounts = new int[rootNames.size()];		// root group statistics used only for log
		rootGroupMaxDepth = new int[rootNames.size()];
		// traverse group tree for each root (traverseGroups reads currentRootGroupIndex)
		for(currentRootGroupIndex = 0; currentRootGroupIndex < rootNames.size(); currentRootGroupIndex++) {
			String groupName = (String)rootNames.get(currentRootGroupIndex);
			if (bDetailedLogging) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "locateManagedGroups", "searching group tree for root group " + groupName);
			}

			// nGroupLevel is reset per root because traverseGroups relies on the field, not a
			// parameter, for depth.
			int msize = nManagedGroups;
			nGroupLevel = 0;
			// Groups reachable from several roots are traversed again. They keep the last root's
			// index and are counted in nManagedGroups once per visit, so the totals can exceed the
			// group count. A subgroup cycle among managed groups would recurse without end.
			traverseGroups(null, groupName);
			Logger.getInstance().logText(Level.DEBUG_MID, this, "locateManagedGroups", "number of managed groups for root group \"" + groupName + "\" = " + (nManagedGroups - msize));
		}

		Logger.getInstance().logText(Level.DEBUG_MAX, this, "locateManagedGroups", "number of managed groups = " + nManagedGroups + ", unmanaged = " + (groupEntryEndIndex - groupEntryStartIndex + 1 - nManagedGroups));
		long endTime = System.currentTimeMillis();
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "locateManagedGroups", "time (ms): create map = " + (midTime - startTime) + ", traverseGroups = " + (endTime - midTime));

		return;
	}


	/**
	 * Traverse passed group and, if it is managed, its subgroups recursively.
	 * <p>
	 * A group is managed if it is a root group or its owner is its parent group, and no group above it is unmanaged.
	 */
	private void traverseGroups(String parentName, String groupName) {

		// A name missing from the map, such as a mistyped root name, is only logged and the
		// subtree is skipped.
		GroupInfo grp = (GroupInfo)groupNamesMap.get(groupName);

		if (grp != null) {
			// mark group as being on our tree of interest:
			grp.setRootGroupIndex(currentRootGroupIndex);
			// mark group level
			grp.setLevel(nGroupLevel);

			// update maximum group depth for this tree if needed:
			if (nGroupLevel > rootGroupMaxDepth[currentRootGroupIndex]) {
				rootGroupMaxDepth[currentRootGroupIndex] = nGroupLevel;
			}

			// get group entry from PDU and investigate attributes
			long pduEntry = 0;
			int index = grp.getGroupIndex();

			// get group entry from PDU
			if (((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, groupEntryStartIndex + index)) == 0) || ! "GROUP".equals(ERMAWrapper.entryGetType(pduEntry))) {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "traverseGroups", (pduEntry == 0 ? "error getting" : "type != GROUP:") + " PDU entry " + (groupEntryStartIndex + index) + ", groupname \"" + groupName + "\", parent group = \"" + parentName + "\"");
				return;
			}
			// bUnmanagedBranch is shared state during recursion. Saving it here and restoring it
			// below confines an unmanaged mark to this group's subtree, so sibling branches are
			// not affected.
			boolean lastUnmanaged = bUnmanagedBranch;

			// get owner information:
			String groupOwnerName = null;
			long groupOwnerAttr = ERMAWrapper.entryGetAttributeByName(pduEntry, RACF_OWNER);
			if (groupOwnerAttr != 0) {
				groupOwnerName = ERMAWrapper.attributeValue(groupOwnerAttr);
			}
			// save owner and parent name in GroupInfo object:
			grp.setOwner(groupOwnerName);
			grp.setParent(parentName);

			if (bDetailedLogging) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "traverseGroups", "level " + nGroupLevel + " group[" + index + "] name " + groupName + ", parent = " + parentName + ", owner = " + (groupOwnerName == null ? "<no OWNER attr>" : groupOwnerName));
			}

			/*
			 * If we're not already on an unmanaged branch, then to be considered managed the group's owner must be the parent group
			 */
			if (!bUnmanagedBranch && ((parentName == null) || (groupOwnerName != null && parentName.equals(groupOwnerName)))) {
				// The flag is never cleared, so a group reached as managed from any root stays
				// managed.
				grp.setIsManaged(true);
				nManagedGroups++;
			} else {
				// group is no longer managed:
				bUnmanagedBranch = true;
				if (bDetailedLogging) {
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "traverseGroups", "PDU entry " + (groupEntryStartIndex + index) + " owner != parent: index=" + index + ", groupname \"" + groupName + "\", parent group = \"" + parentName + "\", owner = \"" + (groupOwnerName == null ? "<no OWNER attr>" : groupOwnerName) + "\"");
				}
			}

			// get managed group's subgroups
			if (grp.getIsManaged() || bDumpGroups) {
				// locate attribute for group's subgroups ...

				long attr = 0;
				int nGroupAttrValues = 0;

				attr = ERMAWrapper.entryGetAttributeByName(pduEntry, RACF_GROUP_SUBGROUPS);
				if (attr != 0) {
					nGroupAttrValues = ERMAWrapper.attributeNumValues(attr);
				}
				if (bDetailedLogging) {
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "traverseGroups", "group " + groupName + (bUnmanagedBranch ? " is NOT" : " is") + " managed, # subgroups = " + nGroupAttrValues);
				}

				// if there are subgroups, call traverseGroups recursively for each subgroup ...
				if (nGroupAttrValues != 0) {
					for (int i = 0; i < nGroupAttrValues; i++) {
						// get next subgroup name and traverse subtree under this subgroup
						String subgroupName = ERMAWrapper.attributeGetValue(attr, i);
						// nGroupLevel is raised around each recursive call so a child records its
						// parent's level + 1. It is restored afterward so siblings share the same
						// level.
						nGroupLevel++;
						traverseGroups(groupName, subgroupName);
						nGroupLevel--;
					}
				}
			}
			// restore managed status after group tree recursion return:
			bUnmanagedBranch = lastUnmanaged;
		} else {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "traverseGroups", "failed to find groupname \"" + groupName + "\" in map, parent group = \"" + parentName + "\"");
		}

		return;
	}



	/**
	 * RacfERMASearch.nextElement()
	 * <p>
	 * Gets the next entry from the PDU returned by erma and returns it as a JNDI SearchResult.
	 * When managed roots are defined, group entries outside the managed trees and users not
	 * belonging to a managed group are skipped.  Returns null if no further entry was found.
	 */
	public Object nextElement()
	{
		boolean done = false;
		Attributes attributes = new BasicAttributes();
		SearchResult result = null;

		/* check if end of enumeration */
		if (ermaPdu == 0) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "erma PDU = 0");
			return null;
		}

		/* process each element of pdu */
		while (!done && (entryIndex <= entryEndIndex)) {
			long pduEntry = 0;

			// get next entry in pdu
			if ((pduEntry = ERMAWrapper.pduGetEntry(ermaPdu, entryIndex++)) == 0) {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "PDU Get Entry [" + (entryIndex-1) + "] failed");
			} else {

				// get name and type of next entry in pdu
				String entryName = ERMAWrapper.entryGetName(pduEntry);
				String entryType = ERMAWrapper.entryGetType(pduEntry);

				if ((entryName != null) && (entryType != null)) {

					// if root group(s) defined, skip group entries that aren't located in any managed tree:
					if ((rootNames != null) && ("GROUP".equals(entryType))) {
						// get hashMap GroupInfo for this group entry, and do debug logging:
						GroupInfo grp = (GroupInfo)groupNamesMap.get(entryName);
						if (bDumpGroups) {
							// write racf group layout info to file "racfGroups.txt"
							dumpOut.print(grp.getName());
							dumpOut.print(' ');
							dumpOut.print(grp.getOwner());
							dumpOut.print(' ');
							dumpOut.print(grp.getParent());
							dumpOut.println();
						}

						// group found in the map but not managed: don't return it -- skip entry
						if ((grp != null) && !grp.getIsManaged()) {
							// end of pass 1 reached: start pass 2 over the USER entries in front of the GROUP range
							if ((entryIndex > entryEndIndex) && bExtraPassRequired) {
								Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "end of pass 1 (next index=" + entryIndex + "), starting pass 2 @ index = " + startPass2Index + ", end = " + endPass2Index);
								entryIndex = startPass2Index;
								entryEndIndex = endPass2Index;
								bExtraPassRequired = false;
							}
							continue;	// while(...) loop
						}
					}

					Collection connectAttrGroups = new Vector(20);

					int numAttributes = ERMAWrapper.entryNumAttributes(pduEntry);

					/* process each attribute */
					// users are omitted unless found under a managed group (all are returned when no managed roots are defined)
					boolean omittedUserEntry = (rootNames != null);
					boolean userOwnerAttrExists = false;

					for (int pos = 0; pos < numAttributes; pos++)
					{
						/* Get next attribute */
						long pduEntryAttr = ERMAWrapper.entryGetAttribute(pduEntry, pos);

						if (pduEntryAttr == 0) {
							Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "erma entryGetAttribute failed, Entry [" + (entryIndex-1) + "] attribIndex " + pos);
							continue;
						}

						// get next attribute name and values ...
						String attrName = ERMAWrapper.attributeGetName(pduEntryAttr);
						int nAttrValues = ERMAWrapper.attributeNumValues(pduEntryAttr);
						int nAttrSubvars = 0;

						/*
						 * the PDU may have an attribute with 0 values, in which case we skip and ignore it.
						 */
						if (nAttrValues <= 0) {
							Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "ignoring attr[" + pos + "] with no value, name=" + attrName);
							continue;
						}

						/*
						 * Create JAVA Schema attribute object
						 */
						Attribute connectAttr = new BasicAttribute(attrName);

						// RACF CONNECT_ATTR  handling
						if ((nAttrSubvars == 0) && (attrName.startsWith(CONNECT_GROUP_ATTR_PREFIX))) {
							// The helper consumes this CONNECT_ENTRY and its following CONNECT_
							// sub-attributes. It returns the last index it used, so the loop's
							// pos++ resumes after them. Its values go into this one attribute.
							pos = storeExpandedSubEntry(connectAttr, pduEntry, pos, connectAttrGroups);
						} else {
							// check users with OWNER managed roots: skip user if not in managed tree:
							if (bOwnerManaged && (rootNames != null) && attrName.equals(RACF_OWNER) && ("USER".equals(entryType))) {
								/*
								 * Users have a single RACF OWNER attribute.  GroupInfo:  key = group name, value = GroupInfo object
								 */
								userOwnerAttrExists = true;
								// Owner mode decides from the first OWNER value alone. On a
								// managed owner the user is counted immediately, before the
								// remaining attributes are read.
								String groupName = (nAttrValues > 0) ? ERMAWrapper.attributeGetValue(pduEntryAttr, 0) : "";
								GroupInfo grp = (GroupInfo)groupNamesMap.get(groupName);
								if ((grp != null) && grp.getIsManaged()) {
									// group is in managed tree, so count the user
									grp.incUserCount();
									rootGroupUserCounts[grp.getRootGroupIndex()] += 1;

									omittedUserEntry = false;
								} else {
									if (grp == null) {
										Logger.getInstance().logText(Level.DEBUG_MID, this, "nextElement", "user entry " + entryName + ", owner not found in group map: " + groupName + " (probably is a user)");
									}
									// owner is not a managed group: the user is skipped (not returned)
									omittedUserEntry = true;
									// The break stops attribute processing. The user is then
									// dropped in the USER block below.
									break;
								}
							}

							/*
							 * process attribute value(s)
							 */
							for (int i = 0; i < nAttrValues; i++) {
								String	attrValue = ERMAWrapper.attributeGetValue(pduEntryAttr, i);

								// add value to attribute if not empty string:
								if (attrValue.length() != 0) {
									connectAttr.add(attrValue);
								}

								// log a warning if we have subvars: not-yet-implemented:
								if (nAttrSubvars > 0) {
									Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "entry[" + entryIndex + "], name " + entryName + ": sub-variable entries in recon data not implemented");
								}
							} // for next attribute value

						} // if/else CONNECT_ attribute


						// add next attribute to SUN/JNDI attribute object, unless all its values were empty
						if (connectAttr.size() > 0) {
							attributes.put(connectAttr);
						}

					} // for each attribute


					// check for remaining USER-specific handling here
					if ("USER".equals(entryType)) {

						// without OWNER managed roots, a user is managed if connected to a managed group
						if (!bOwnerManaged && (rootNames != null)) {
							// A user connected to several managed groups is counted once per group
							// in the statistics, but returned once.
							for (Iterator g = connectAttrGroups.iterator(); g.hasNext();) {
								String groupName = (String)g.next();

								GroupInfo grp = (GroupInfo)groupNamesMap.get(groupName);

								if ((grp != null) && grp.getIsManaged()) {
									// group is in managed tree, so the user is returned
									omittedUserEntry = false;
									grp.incUserCount();
									rootGroupUserCounts[grp.getRootGroupIndex()] += 1;
								} else if (grp == null) {
									Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "user entry " + entryName + ", connect group not found in map: " + groupName);
								}
							}
						}

						if (omittedUserEntry) {
							nUnmanagedUsers++;

							if (bOwnerManaged && !userOwnerAttrExists) {
								Logger.getInstance().logText(Level.DEBUG_MIN, this, "nextElement", "no OWNER attribute found for user entry " + entryName);
							}
							if (bDetailedLogging) {
								Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "Skipping Unmanaged user Name = " + entryName);
							}
							// The attribute set is reset so a skipped user's attributes do not
							// leak into the next returned entry.
							attributes = new BasicAttributes();		// re-initialize attributes collection
							continue;
						}
					} // for objectclass = USER post-processing/testing

					// return managed user entry or group entry within a managed tree
					if ("USER".equals(entryType)) {
						nManagedUsers++;
					}
					done = true;
					result = new SearchResult(entryName, null, null);

					// set attributes
					attributes.put(OBJECT_CLASS, entryType);

					// assign values to SearchResult object
					result.setClassName(entryType);
					result.setAttributes(attributes);

					Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "returning SearchResult: entry[" + entryIndex + "] Name=" + entryName + ", type=" + entryType);
					if (bDetailedLogging) {
						Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", result.toString());
					}
				}
			}

			// end of pass 1 reached: start pass 2 over the USER entries in front of the GROUP range
			if ((entryIndex > entryEndIndex) && bExtraPassRequired) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "end of pass 1 (next index=" + entryIndex + "), starting pass 2 @ index = " + startPass2Index + ", end = " + endPass2Index);
				entryIndex = startPass2Index;
				entryEndIndex = endPass2Index;
				bExtraPassRequired = false;
			}
		} // end while !done loop processing ermaPdu

		// This runs only after every range is done. The last result found, if any, is still
		// returned, and later calls return null.
		if (entryIndex > entryEndIndex) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "ermaPdu = " + ermaPdu + ", entryIndex = " + entryIndex + " > entryEndIndex: close results");
			if (nUnmanagedUsers > 0) {
				Logger.getInstance().logText(Level.DEBUG_MID, this, "nextElement", "number of unmanaged (not returned) users = " + nUnmanagedUsers + ", number of managed users returned = " + nManagedUsers);

				// log summary user/group information for each root:
				for(int i = 0; i < rootNames.size(); i++) {
					String groupName = (String)rootNames.get(i);
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "number of managed users under root group " + groupName + " = " + rootGroupUserCounts[i]);
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "nextElement", "maximum group tree depth for this root = " + rootGroupMaxDepth[i]);
				}
			}

			endOfEnumeration = true;
			close();
		}

		return (result);
	}



	/**
	 * free internal resources
	 */
	public void close() {

		if (bDumpGroups) {
			// dumpOut is null when opening the file failed, even while bDumpGroups is set.
			dumpOut.close();
		}
		super.close();
	}


	/**
	 * storeExpandedSubEntry
	 * <p>
	 * Combines the CONNECT_ENTRY attribute at startingIndex and the following CONNECT_xxx attributes into one XML
	 * value per connect group, adds the values to attr and the group names to connectAttrGroups.
	 * Returns the index of the last attribute processed.
	 */
	private int storeExpandedSubEntry(Attribute attr, long pduEntry, int startingIndex, Collection connectAttrGroups)
	{
		String entryName = ERMAWrapper.entryGetName(pduEntry);
		long ermaAttr = 0;
		StringBuffer attrName = new StringBuffer(32);
		StringBuffer attrValue = new StringBuffer(256);


		// get number of attributes of the entry
		int numAttrValues = ERMAWrapper.entryNumAttributes(pduEntry);

		// get first attribute
		if ((ermaAttr = ERMAWrapper.entryGetAttribute(pduEntry, startingIndex)) == 0) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry",
				"erma entry " + entryName +
				((numAttrValues > 0) ? (", error getting attribute index " + startingIndex) : " attribute count = 0, entry ignored"));

			// Returning startingIndex lets the caller's loop move to the next attribute without
			// consuming more.
			return (startingIndex);
		}

		int nStartAttrValues = getSingleValuedAttribute(ermaAttr, attrName, attrValue, entryName);

		if (!CONNECT_GROUP_ATTR_NAME.equals(attrName.toString())) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry",
				"erma entry " + entryName + ", attribute[" + startingIndex  + "] name \"" + attrName + "\", expecting " + CONNECT_GROUP_ATTR_NAME + ", entry ignored");

			return (startingIndex);
		}

		if (nStartAttrValues == 0) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry",
				"entry " + entryName + ", start attr[" + startingIndex  + "] name \"" + attrName + "\" nAttrVals = 0, ignoring attribute");
			return (startingIndex);
		}



		// temporary collection for multi-valued side-variable attributes:
		Set multiValuedAttrs = new TreeSet();

		String groupName = attrValue.toString();

		// scan next attributes, building xml string as we go
		int endingIndex = 0;
		int groupEntryHeaderLength = CONNECT_GROUP_ATTR_PREFIX.length();

		// Each CONNECT_ENTRY value starts a new group. The CONNECT_ attributes after it describe
		// that group until the next CONNECT_ENTRY or the first non-CONNECT_ attribute.
		for (int i = startingIndex + 1; i < numAttrValues; i++) {

			// get next attribute
			if ((ermaAttr = ERMAWrapper.entryGetAttribute(pduEntry, i)) == 0) {
				continue;
			}

			int nAttrValues = getSingleValuedAttribute(ermaAttr, attrName, attrValue, entryName);

			String nextName = attrName.toString();

			if (!nextName.startsWith(CONNECT_GROUP_ATTR_PREFIX)) {
				// this attribute is not a connect attribute: the caller processes it normally
				endingIndex = i;
				break;
			} else if (CONNECT_GROUP_ATTR_NAME.equals(nextName)) {
				// next group: create string entity for the previous connect entry
				String subEntryValue = groupXMLValue(CONNECT_GROUP_ATTR_NAME, groupName, multiValuedAttrs);
				attr.add(subEntryValue);
				connectAttrGroups.add(groupName);

				if (bDetailedLogging) {
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry", "entry " + entryName + " attrib[" + startingIndex + ":" + (i - 1) + "] name = " + CONNECT_GROUP_ATTR_NAME + ", value = " + subEntryValue);
				}

				// init to new group entry:
				groupName = attrValue.toString();
				multiValuedAttrs.clear();
			} else if (nAttrValues == 0) {
				// we have a sub-attribute with no values: ignore it
				continue;
			} else {
				// we have a sub-attribute: its first value is used
				// get attribute object name (CONNECT_ prefix removed):
				String objectAttr = nextName.substring(groupEntryHeaderLength);

				// get attribute object value:
				String objectValue = attrValue.toString();

				// transform object value to JNDI notation:
				if (objectValue.equals("YES")) {
					objectValue = "TRUE";
				} else if (objectValue.equals("NO")) {
					objectValue = "FALSE";
				}

				// This expands the short RACF access names CONTR and UPDAT. Other UACC values pass
				// through without XML escaping.
				if (objectAttr.equals("UACC")) {
					if (objectValue.equals("CONTR")) {
						objectValue = "CONTROL";
					} else if (objectValue.equals("UPDAT")) {
						objectValue = "UPDATE";
					}
				} else if (objectAttr.equals("REVOKE_DATE") || objectAttr.equals("RESUME_DATE")) {
					// we have a date attribute: transform to mm/dd/yy: first check format:
					if (objectValue.length() >= 8) {
						// The value's digits map as positions 2-3 to the year, 4-5 to the month
						// and 6-7 to the day. Example: "20240315" becomes "03/15/24". Any
						// characters beyond 8 are ignored.
						objectValue = objectValue.substring(4, 6) + '/' +		// mm
								 objectValue.substring(6, 8) + '/' +		// dd
								 objectValue.substring(2, 4);			// yy
					} else {
						objectAttr = null;
					}

					if (objectAttr == null) {
						// bad date: this subvar is discarded below.
						Logger.getInstance().logText(Level.DEBUG_MIN, this, "storeExpandedSubEntry", "entry " + entryName + " attrib[" + startingIndex + "SubVar[" + (i - 1) + "] " + " name = " + nextName + ", value = \"" + objectValue + "\" -- bad date format, skipping subVar");
					}
				} else {
					// escape XML special characters in the value
					StringBuffer escaped = new StringBuffer(objectValue.length() + 10);
					for (int c = 0; c < objectValue.length(); c++) {
						switch (objectValue.charAt(c)) {
							case '"':
								escaped.append("&quot;");
								break;
							case '&':
								escaped.append("&amp;");
								break;
							case '\'':
								escaped.append("&apos;");
								break;
							case '<':
								escaped.append("&lt;");
								break;
							case '>':
								escaped.append("&gt;");
								break;
							default:
								escaped.append(objectValue.charAt(c));
								break;
						}
					}
					objectValue = escaped.toString();
				}

				if (objectAttr == null) {
					continue;		// skip this group subvar's name and value set -- continue processing this group entry
				}

				// Make XML representation of the sub-attribute
				StringBuffer mvalue = new StringBuffer(64);
				mvalue.append('<');
				mvalue.append(objectAttr);
				mvalue.append('>');
				mvalue.append(objectValue);
				mvalue.append("</");
				mvalue.append(objectAttr);
				mvalue.append('>');

				// A TreeSet sorts the elements by their full XML string and drops exact
				// duplicates. The output order is therefore alphabetical, not the PDU order.
				multiValuedAttrs.add(mvalue.toString());		// add string to set (auto-sorts added xml into tree order)

			}

		} // for loop: scan and process attributes i

		// if the scan reached the end of the entry, the last attribute processed is numAttrValues - 1
		if (endingIndex == 0) endingIndex = numAttrValues;

		// store the last connect entry
		String subEntryValue = groupXMLValue(CONNECT_GROUP_ATTR_NAME, groupName, multiValuedAttrs);
		attr.add(subEntryValue);
		connectAttrGroups.add(groupName);

		if (bDetailedLogging) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry", "entry " + entryName + " attrib[" + startingIndex + ":" + (endingIndex - 1) + "] name = " + CONNECT_GROUP_ATTR_NAME + ", value = " + subEntryValue);
		}

		return (endingIndex - 1);
	}




	/**
	 * getSingleValuedAttribute
	 * <p>
	 *	Stores the attribute name and its first value in the passed buffers and returns the number of values.
	 */
	private int getSingleValuedAttribute(long ermaAttr, StringBuffer attrName, StringBuffer attrValue, String entryName)
	{
		// clear reusable string buffers
		attrValue.setLength(0);
		attrName.setLength(0);

		attrName.append(ERMAWrapper.attributeGetName(ermaAttr));

		int numAttrValues = ERMAWrapper.attributeNumValues(ermaAttr);

		// Only the first value is kept. Extra values are listed in the log only when DEBUG_MAX is
		// enabled.
		if (numAttrValues > 0) {
			attrValue.append(ERMAWrapper.attributeGetValue(ermaAttr, 0));		// first attribute value is used if > 1
		}


		if (numAttrValues != 1 && Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
			StringBuffer ignoredValues = new StringBuffer(128);

			for (int i = 1; i < numAttrValues; i++) {
				ignoredValues.append(' ');
				ignoredValues.append(ERMAWrapper.attributeGetValue(ermaAttr, i));
			}

			Logger.getInstance().logText(Level.DEBUG_MAX, this, "storeExpandedSubEntry",
				"entry " + entryName + ", attr " + attrName.toString() + ": numAttrValues (" + numAttrValues + ") != 1, " +
				((numAttrValues == 0) ? ("ignoring attribute") : ("using first value " + attrValue + "; ignoring" + ignoredValues.toString())));

		}

		// caution: this value can be zero in normal processing
		return numAttrValues;
	}


	/**
	 * Builds <xmlLabel name="groupName">children</xmlLabel>. The group name is inserted without
	 * escaping. The children are already-formed XML strings in set order.
	 */
	private String groupXMLValue(String xmlLabel, String groupName, Set multiValuedAttrs) {

		StringBuffer attrValue = new StringBuffer(256);

		attrValue.append('<');
		attrValue.append(xmlLabel);
		attrValue.append(" name=\"");
		attrValue.append(groupName);
		attrValue.append("\">");

		// add ordered set (side-variable) entries from tree set to XML string:
		for (Iterator k = multiValuedAttrs.iterator(); k.hasNext();) {
			attrValue.append((String)k.next());
		}

		attrValue.append("</");
		attrValue.append(xmlLabel);
		attrValue.append('>');
		return attrValue.toString();
	}





	/**
	 *	GroupInfo CLASS
	 */
	private class GroupInfo {
		private String groupName = null;
		private String ownerName = null;
		private String parentName = null;
		private int groupIndex = 0;			// index of this group entry relative to groupEntryStartIndex
		private int rootGroupIndex = 0;			// index into root group vector for root group from which this group was reached
		private int userCount = 0;			// number of user objects in this group
		/**
		 * The level stays -1 for groups never reached from any root.
		 */
		private int groupLevel = -1;			// level of this group in traverseGroups(): root group is level 0
		private boolean isManaged = false;		// true if this group is part of a managed root

		public GroupInfo(String groupName, int groupIndex) {
			this.groupName = groupName;
			this.groupIndex = groupIndex;
		};

		public String getName() {
			return this.groupName;
		}

		public void setIsManaged(boolean bManaged) { this.isManaged = bManaged; }
		public boolean getIsManaged() { return this.isManaged; }

		public int getGroupIndex() { return this.groupIndex; }

		public void setRootGroupIndex(int rootGroupIndex) { this.rootGroupIndex = rootGroupIndex; }
		public int getRootGroupIndex() { return this.rootGroupIndex; }

		public void incUserCount() { userCount++; }
		public int getUserCount() { return this.userCount; }

		public void setLevel(int level) { this.groupLevel = level; }
		public int getLevel() { return this.groupLevel; }

		public void setOwner(String ownerName) { this.ownerName = ownerName; }
		public String getOwner() { return this.ownerName; }

		public void setParent(String parentName) { this.parentName = parentName; }
		public String getParent() { return this.parentName; }

	} // end GroupInfo nested inner class


} // end RacfERMASearch
