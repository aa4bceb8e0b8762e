/*
 * Stand-in for the binding to the native ERMA agent library, and for the RACF host that the
 * library reaches over FTP or ESP. The users and groups of the host are kept in memory for the
 * life of the process, shared by every context; the starting ones are read at the first
 * connection from the file named by the system property "erma.data" (format in README). Handles
 * are numbers for objects kept in a table; 0 means failure, and lastStatusCode() tells why. The
 * PDU disk cache of the library is not kept: every answer comes from memory.
 */
package com.ibm.erma;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class ERMAWrapper {

	/** handle -> object: a Hashtable of properties (context, connection), a Pdu (also a result), an Entry or an Attr */
	private static Hashtable handles = new Hashtable();
	private static long lastHandle = 0;

	/** the host: name -> Node, null until the first connection */
	private static TreeMap users = null;
	private static TreeMap groups = null;

	private static int status = 0;
	private static String missing = null;
	private static String protocolError = null;
	private static String debugFile = null;	// null while debug is off

	/** Something handed out by handle: a PDU holds entries in parts, an entry attributes. */
	private static class Part {
		long handle = 0;
		Vector parts = new Vector();
		int code = 0;		// condition code of a PDU or attribute
		String text = null;	// and its text
	}

	private static class Pdu extends Part {
		int type;
	}

	private static class Entry extends Part {
		String type;
		String name;
	}

	private static class Attr extends Part {
		String name;
		Vector values = new Vector();
		int op = 0;
	}

	/** A user or group of the host. */
	private static class Node {
		Hashtable attributes = new Hashtable();	// name -> Vector of values
		Vector connects = new Vector();		// of Hashtable: "GROUP" -> group name, setting -> value
	}

	public ERMAWrapper() {
	}

	/* no PDU disk cache is kept */
	public static void ErmPduCachePath(String path) {
	}

	public static void ErmPduCacheLimit(int limit) {
	}

	/* context */

	public static long contextCreate() {
		return keep(new Hashtable());
	}

	public static boolean contextAddPropertyValue(long context, String name, String value) {
		((Hashtable) get(context)).put(name, value);
		return true;
	}

	public static void contextDestroy(long context) {
		free(context);
	}

	/* connection */

	public static synchronized long connectionCreate(long context) {
		Hashtable properties = (Hashtable) get(context);
		String protocol = (String) properties.get("PROTOCOL");
		if (protocol == null || !(protocol.equalsIgnoreCase("FTP") || protocol.equalsIgnoreCase("ESP"))) {
			missing = "PROTOCOL";
		} else if (properties.get("NODENAME") == null) {
			missing = "NODENAME";
		} else {
			missing = null;
		}
		if (missing != null) {
			status = 7;
			return 0;
		}
		if (users == null) {
			try {
				load();
			} catch (IOException e) {
				users = null;
				status = 20;
				protocolError = e.toString();
				return 0;
			}
		}
		return keep(properties.clone());
	}

	public static void connectionDestroy(long connection) {
		free(connection);
	}

	/** Commits a delete PDU: each of its users is removed. */
	public static synchronized long connectionCommit(long connection, long pdu) {
		Pdu request = (Pdu) get(pdu);
		if (request.type != 3) {
			status = 2;
			return 0;
		}
		Pdu response = new Pdu();
		for (Iterator i = request.parts.iterator(); i.hasNext();) {
			Entry user = echo(response, (Entry) i.next());
			if (users.remove(user.name) == null) {
				fail(response, "user " + user.name + " is not defined");
			}
			debug("delete", user, response);
		}
		return handle(response);
	}

	/* PDU */

	public static long pduCreate(int type, int reserved) {
		Pdu pdu = new Pdu();
		pdu.type = type;
		return handle(pdu);
	}

	public static boolean pduAddEntry(long pdu, long entry) {
		((Part) get(pdu)).parts.add(get(entry));
		return true;
	}

	public static void pduDestroy(long pdu) {
		free(pdu);
	}

	public static int pduNumEntries(long pdu) {
		return ((Part) get(pdu)).parts.size();
	}

	public static long pduGetEntry(long pdu, int index) {
		return at(pdu, index);
	}

	public static int pduGetConditionCode(long pdu) {
		return ((Part) get(pdu)).code;
	}

	public static String pduGetConditionCodeString(long pdu) {
		return ((Part) get(pdu)).text;
	}

	/* entry */

	public static long entryCreate(String type, String name) {
		Entry entry = new Entry();
		entry.type = type;
		entry.name = name;
		return handle(entry);
	}

	public static boolean entryAddAttribute(long entry, long attribute) {
		((Part) get(entry)).parts.add(get(attribute));
		return true;
	}

	public static boolean entryAddAttributeValue(long entry, String name, String value) {
		long attribute = entryGetAttributeByName(entry, name);
		if (attribute == 0) {
			attribute = attributeCreate(name, null);
			entryAddAttribute(entry, attribute);
		}
		return attributeAddValue(attribute, value);
	}

	public static void entryDestroy(long entry) {
		free(entry);
	}

	public static String entryGetType(long entry) {
		return ((Entry) get(entry)).type;
	}

	public static String entryGetName(long entry) {
		return ((Entry) get(entry)).name;
	}

	public static int entryNumAttributes(long entry) {
		return ((Part) get(entry)).parts.size();
	}

	public static long entryGetAttribute(long entry, int index) {
		return at(entry, index);
	}

	public static long entryGetAttributeByName(long entry, String name) {
		for (Iterator i = ((Part) get(entry)).parts.iterator(); i.hasNext();) {
			Attr attribute = (Attr) i.next();
			if (attribute.name.equals(name)) {
				return handle(attribute);
			}
		}
		return 0;
	}

	/* attribute */

	public static long attributeCreate(String name, String value) {
		Attr attribute = new Attr();
		attribute.name = name;
		if (value != null) {
			attribute.values.add(value);
		}
		return handle(attribute);
	}

	/** 1 adds the values, 2 replaces the attribute with them, 3 removes them (all, if none). */
	public static void attributeSetOperation(long attribute, int op) {
		((Attr) get(attribute)).op = op;
	}

	public static int attributeGetOperation(long attribute) {
		return ((Attr) get(attribute)).op;
	}

	public static boolean attributeAddValue(long attribute, String value) {
		((Attr) get(attribute)).values.add(value);
		return true;
	}

	public static void attributeDestroy(long attribute) {
		free(attribute);
	}

	public static String attributeGetName(long attribute) {
		return ((Attr) get(attribute)).name;
	}

	public static int attributeNumValues(long attribute) {
		return ((Attr) get(attribute)).values.size();
	}

	public static String attributeGetValue(long attribute, int index) {
		Vector values = ((Attr) get(attribute)).values;
		return (index < values.size()) ? (String) values.get(index) : "";
	}

	public static String attributeValue(long attribute) {
		return attributeGetValue(attribute, 0);
	}

	public static int attributeGetConditionCode(long attribute) {
		return ((Part) get(attribute)).code;
	}

	public static String attributeGetConditionCodeString(long attribute) {
		return ((Part) get(attribute)).text;
	}

	/* result: a result is its response PDU, which outlives the connection */

	public static long resultGetPdu(long result) {
		return result;
	}

	public static void resultDestroy(long result) {
		free(result);
	}

	/* operations: the response PDU echoes the request entry as entry 0 */

	public static synchronized long add(long connection, long entry) {
		Pdu response = new Pdu();
		Entry request = echo(response, (Entry) get(entry));
		if (users.containsKey(request.name)) {
			fail(response, "user " + request.name + " is already defined");
		} else {
			Node user = new Node();
			apply(user, request, response);
			// as on the host, the user who adds a user owns it unless an owner is given
			String owner = (String) ((Hashtable) get(connection)).get("USERNAME");
			if (owner != null && !user.attributes.containsKey("OWNER")) {
				user.attributes.put("OWNER", new Vector(Collections.singleton(owner)));
			}
			users.put(request.name, user);
		}
		debug("add", request, response);
		return handle(response);
	}

	/** The USER "PING" is the ping: it succeeds and changes nothing. */
	public static synchronized long modify(long connection, long entry) {
		Pdu response = new Pdu();
		Entry request = echo(response, (Entry) get(entry));
		Node user = (Node) users.get(request.name);
		if (!request.name.equals("PING")) {
			if (user == null) {
				fail(response, "user " + request.name + " is not defined");
			} else {
				apply(user, request, response);
			}
		}
		debug("modify", request, response);
		return handle(response);
	}

	/** Answers with all groups, then all users; the request entry is not read further. */
	public static synchronized long search(long connection, int reserved, long hReserved, long entry) {
		Pdu response = new Pdu();
		Entry request = echo(response, (Entry) get(entry));
		for (Iterator i = groups.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			out(response, "GROUP", name, (Node) groups.get(name));
		}
		for (Iterator i = users.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			out(response, "USER", name, (Node) users.get(name));
		}
		debug("search", request, response);
		return handle(response);
	}

	/* status and debug */

	public static int lastStatusCode() {
		return status;
	}

	public static String statusCodeStr(int code) {
		switch (code) {
		case 2:
			return "only delete PDUs can be committed";
		case 7:
			return "missing protocol property or value";
		case 20:
			return "protocol specific error";
		default:
			return "status " + code;
		}
	}

	public static String missingProperty() {
		return missing;
	}

	public static String protocolSpecificError() {
		return protocolError;
	}

	/** While on, each request and its condition code are appended to logFile. */
	public static void setDebug(boolean on, String logFile) {
		debugFile = on ? logFile : null;
	}

	/* inside */

	private static synchronized long keep(Object o) {
		handles.put(Long.valueOf(++lastHandle), o);
		return lastHandle;
	}

	private static long handle(Part part) {
		if (part.handle == 0) {
			part.handle = keep(part);
		}
		return part.handle;
	}

	private static Object get(long handle) {
		return handles.get(Long.valueOf(handle));
	}

	private static void free(long handle) {
		Object o = handles.remove(Long.valueOf(handle));
		if (o instanceof Part) {
			for (Iterator i = ((Part) o).parts.iterator(); i.hasNext();) {
				free(((Part) i.next()).handle);
			}
		}
	}

	private static long at(long handle, int index) {
		Vector parts = ((Part) get(handle)).parts;
		return (index >= 0 && index < parts.size()) ? handle((Part) parts.get(index)) : 0;
	}

	private static Attr attr(Entry entry, String name, Collection values) {
		Attr attribute = new Attr();
		attribute.name = name;
		attribute.values.addAll(values);
		entry.parts.add(attribute);
		return attribute;
	}

	/** Adds a copy of the request entry to the response, where its attributes take their condition codes. */
	private static Entry echo(Pdu response, Entry request) {
		Entry copy = new Entry();
		copy.type = request.type;
		copy.name = request.name;
		for (Iterator i = request.parts.iterator(); i.hasNext();) {
			Attr attribute = (Attr) i.next();
			attr(copy, attribute.name, attribute.values).op = attribute.op;
		}
		response.parts.add(copy);
		return copy;
	}

	private static void fail(Pdu response, String text) {
		response.code = 8;
		response.text = text;
	}

	/**
	 * Applies the attributes of a request to a user or group. CONNECT_GROUP starts a connect of
	 * the user to that group (op 3 removes it); the CONNECT_ attributes after it set the
	 * connect: NOX=YES sets X to NO, REVOKE or RESUME set REVOKED to YES or NO, or, given a date
	 * mm/dd/yy, set REVOKE_DATE or RESUME_DATE (kept as yyyymmdd).
	 */
	private static void apply(Node node, Entry request, Pdu response) {
		Hashtable connect = null;
		for (Iterator i = request.parts.iterator(); i.hasNext();) {
			Attr a = (Attr) i.next();
			String value = a.values.isEmpty() ? "" : (String) a.values.get(0);
			if (a.name.equals("CONNECT_GROUP")) {
				connect = null;
				for (Iterator c = node.connects.iterator(); c.hasNext();) {
					Hashtable known = (Hashtable) c.next();
					if (value.equals(known.get("GROUP"))) {
						connect = known;
					}
				}
				if (!groups.containsKey(value)) {
					a.code = 8;
					a.text = "group " + value + " is not defined";
				} else if (a.op == 3) {
					node.connects.remove(connect);
					connect = null;
				} else if (connect == null) {
					connect = new Hashtable();
					connect.put("GROUP", value);
					node.connects.add(connect);
				}
			} else if (a.name.startsWith("CONNECT_")) {
				String setting = a.name.substring("CONNECT_".length());
				boolean state = setting.equals("REVOKE") || setting.equals("RESUME");
				if (connect == null) {
					if (a.op != 3) {
						a.code = 8;
						a.text = "no group connect for " + a.name;
					}
				} else if (state && value.equals("YES")) {
					connect.put("REVOKED", setting.equals("REVOKE") ? "YES" : "NO");
				} else if (state) {
					Date date = new SimpleDateFormat("MM/dd/yy").parse(value, new ParsePosition(0));
					connect.put(setting + "_DATE", new SimpleDateFormat("yyyyMMdd").format(date));
				} else if (setting.startsWith("NO") && value.equals("YES")) {
					connect.put(setting.substring(2), "NO");
				} else {
					connect.put(setting, value);
				}
			} else {
				Vector values = (Vector) node.attributes.get(a.name);
				if (values == null || (a.op != 1 && (a.op != 3 || a.values.isEmpty()))) {
					values = new Vector();
				}
				if (a.op == 3) {
					values.removeAll(a.values);
				} else {
					for (Iterator v = a.values.iterator(); v.hasNext();) {
						Object one = v.next();
						if (!values.contains(one)) {
							values.add(one);
						}
					}
				}
				if (values.isEmpty()) {
					node.attributes.remove(a.name);
				} else {
					node.attributes.put(a.name, values);
				}
			}
			if (a.code != 0 && response.code == 0) {
				response.code = 4;
				response.text = "attribute " + a.name + ": " + a.text;
			}
		}
	}

	/** Adds a user or group to a search response; each connect is CONNECT_ENTRY=group followed by its settings. */
	private static void out(Pdu response, String type, String name, Node node) {
		Entry entry = new Entry();
		entry.type = type;
		entry.name = name;
		for (Enumeration k = node.attributes.keys(); k.hasMoreElements();) {
			String key = (String) k.nextElement();
			attr(entry, key, (Vector) node.attributes.get(key));
		}
		for (Iterator c = node.connects.iterator(); c.hasNext();) {
			Hashtable connect = (Hashtable) c.next();
			attr(entry, "CONNECT_ENTRY", Collections.singleton(connect.get("GROUP")));
			for (Enumeration k = connect.keys(); k.hasMoreElements();) {
				String key = (String) k.nextElement();
				if (!key.equals("GROUP")) {
					attr(entry, "CONNECT_" + key, Collections.singleton(connect.get(key)));
				}
			}
		}
		response.parts.add(entry);
	}

	private static void debug(String operation, Entry request, Pdu response) {
		if (debugFile == null) {
			return;
		}
		try {
			FileWriter log = new FileWriter(debugFile, true);
			log.write(operation + " " + request.type + " " + request.name + ": condition code "
					+ response.code + (response.text == null ? "" : ", " + response.text) + "\n");
			log.close();
		} catch (IOException e) {
			// the log is for debugging only: the request has been answered
		}
	}

	/**
	 * Reads the starting groups and users: one a line, "GROUP name" or "USER name", then
	 * "; ATTRIBUTE=value" pairs, taken as an add; lines starting with # are skipped.
	 */
	private static void load() throws IOException {
		users = new TreeMap();
		groups = new TreeMap();
		String file = System.getProperty("erma.data");
		if (file == null) {
			return;
		}
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] fields = line.split(";");
				String[] head = fields[0].trim().split("\\s+");
				if (head.length < 2 || head[0].startsWith("#")) {
					continue;
				}
				Entry request = new Entry();
				for (int i = 1; i < fields.length; i++) {
					int eq = fields[i].indexOf('=');
					attr(request, fields[i].substring(0, eq).trim(),
							Collections.singleton(fields[i].substring(eq + 1).trim())).op = 1;
				}
				Node node = new Node();
				apply(node, request, new Pdu());
				(head[0].equals("GROUP") ? groups : users).put(head[1], node);
			}
		} finally {
			in.close();
		}
	}
}
