/*
 * Stand-in for a DAML agent, the remote end of the DAML provider, which cannot be had here. It
 * takes DAML messages in HTTP POSTs, does each operation on entries it keeps in memory, and
 * answers with a DAML message. Start it with:
 *   java -cp "target/classes:target/lib/*" com.ibm.daml.agent.DAMLAgent <port> <principal> <password> [https [need-client-cert]]
 * With "https" it serves HTTPS with the key store named by -Djavax.net.ssl.keyStore; with
 * "need-client-cert" too, clients must send a certificate that -Djavax.net.ssl.trustStore trusts.
 */
package com.ibm.daml.agent;

import com.ibm.daml.model.AddRequest;
import com.ibm.daml.model.AggregateFilter;
import com.ibm.daml.model.AttributeValueAssertion;
import com.ibm.daml.model.BindRequest;
import com.ibm.daml.model.BindResponse;
import com.ibm.daml.model.CompareRequest;
import com.ibm.daml.model.DeleteRequest;
import com.ibm.daml.model.Filter;
import com.ibm.daml.model.GreaterOrEqual;
import com.ibm.daml.model.LessOrEqual;
import com.ibm.daml.model.Message;
import com.ibm.daml.model.Modification;
import com.ibm.daml.model.ModifyRequest;
import com.ibm.daml.model.NotFilter;
import com.ibm.daml.model.Operation;
import com.ibm.daml.model.OrFilter;
import com.ibm.daml.model.Present;
import com.ibm.daml.model.Response;
import com.ibm.daml.model.SearchRequest;
import com.ibm.daml.model.SearchResponse;
import com.ibm.daml.model.SubString;
import com.ibm.daml.model.SubStringFilter;
import com.ibm.daml.xml.DAMLSAXParser;
import com.ibm.daml.xml.DAMLWriter;
import com.ibm.directory.Attribute;
import com.ibm.directory.Entry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class DAMLAgent implements Runnable {

	private ServerSocket serverSocket;
	private String principal;
	private String password;
	/** The entries, by LdapName, so that DNs compare as LDAP does. */
	private Hashtable entries = new Hashtable();

	public DAMLAgent(ServerSocket serverSocket, String principal, String password) {
		this.serverSocket = serverSocket;
		this.principal = principal;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket serverSocket = (args.length > 3 && args[3].equals("https") ? SSLServerSocketFactory.getDefault()
			: ServerSocketFactory.getDefault()).createServerSocket(Integer.parseInt(args[0]), 50,
			InetAddress.getLoopbackAddress());
		if (args.length > 4 && args[4].equals("need-client-cert"))
			((SSLServerSocket) serverSocket).setNeedClientAuth(true);
		System.out.println("DAML agent listening on " + serverSocket.getLocalSocketAddress());
		new DAMLAgent(serverSocket, args[1], args[2]).run();
	}

	/**
	 * Serves each connection on a thread of its own, until the server socket is closed.
	 */
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// the server socket was closed
		}
	}

	/**
	 * Answers the requests of one connection, one after the other, until the client closes it.
	 */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				// header lines end with LF or CRLF; only Content-length is read
				int length = 0;
				String line;
				while ((line = readLine(in)) != null && line.length() != 0) {
					if (line.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(line.substring(15).trim());
				}
				if (line == null)
					break;
				byte[] body = new byte[length];
				new DataInputStream(in).readFully(body);

				DAMLSAXParser parser = new DAMLSAXParser(new ByteArrayInputStream(body));
				parser.doParse();
				DAMLWriter writer = new DAMLWriter();
				writer.write(answer(parser.getMessage()));
				byte[] reply = writer.toString().getBytes("UTF-8");
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-length: "
					+ reply.length + "\r\n\r\n").getBytes("UTF-8"));
				out.write(reply);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1)
				return null;
			if (b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}

	/**
	 * Answers each operation of the message in turn. The operations after a bind with a wrong name
	 * or password, or with no bind before them, are refused.
	 */
	protected synchronized Message answer(Message request) {
		Message reply = new Message(request.getId());
		boolean bound = false;
		for (Enumeration e = request.getOperations().elements(); e.hasMoreElements();) {
			Operation op = (Operation) e.nextElement();
			String type = op.getClass().getSimpleName().replaceFirst("Request$", "Response");
			Response response = (op instanceof SearchRequest) ? new SearchResponse()
				: (op instanceof BindRequest) ? new BindResponse() : new Response(type);
			if (op instanceof BindRequest) {
				BindRequest bind = (BindRequest) op;
				bound = principal.equals(bind.getName()) && password.equals(bind.getPassword());
				result(response, bound ? "success" : "invalidCredentials", bound ? "" : "wrong name or password");
			} else if (!bound) {
				result(response, "inappropriateAuthentication", "no bind before " + type);
			} else {
				try {
					perform(op, response);
				} catch (InvalidNameException x) {
					result(response, "invalidDNSyntax", x.getMessage());
				}
			}
			reply.addOperation(response);
		}
		return reply;
	}

	private static void result(Response response, String code, String message) {
		response.setResultCode(code);
		response.setErrMessage(message);
	}

	private void perform(Operation op, Response response) throws InvalidNameException {
		if (op instanceof AddRequest) {
			Entry entry = ((AddRequest) op).getEntry();
			LdapName name = new LdapName(entry.getDN());
			if (entries.containsKey(name)) {
				result(response, "nameAlreadyBound", entry.getDN() + " exists");
				return;
			}
			entries.put(name, entry);
		} else if (op instanceof ModifyRequest) {
			Entry entry = (Entry) entries.get(new LdapName(((ModifyRequest) op).getDN()));
			if (entry == null) {
				result(response, "noSuchObject", ((ModifyRequest) op).getDN() + " not found");
				return;
			}
			for (Iterator i = ((ModifyRequest) op).getModifications().iterator(); i.hasNext();)
				modify(entry, (Modification) i.next());
		} else if (op instanceof DeleteRequest) {
			if (entries.remove(new LdapName(((DeleteRequest) op).getDn())) == null) {
				result(response, "noSuchObject", ((DeleteRequest) op).getDn() + " not found");
				return;
			}
		} else if (op instanceof CompareRequest) {
			CompareRequest compare = (CompareRequest) op;
			Entry entry = (Entry) entries.get(new LdapName(compare.getDN()));
			if (entry == null) {
				result(response, "noSuchObject", compare.getDN() + " not found");
				return;
			}
			result(response, matches(entry, compare.getAssertion()) ? "compareTrue" : "compareFalse", "");
			return;
		} else if (op instanceof SearchRequest) {
			search((SearchRequest) op, (SearchResponse) response);
		}
		result(response, "success", "");
	}

	private static void modify(Entry entry, Modification mod) {
		Attribute change = mod.getAttribute();
		Attribute old = entry.getAttribute(change.getName());
		if (Modification.REPLACE.equals(mod.getOperation()) || old == null) {
			entry.removeAttribute(change.getName());
			if (!Modification.DELETE.equals(mod.getOperation()) && !change.getValues().isEmpty())
				entry.addAttribute(change);
		} else if (Modification.ADD.equals(mod.getOperation())) {
			for (Iterator i = change.getValues().iterator(); i.hasNext();) {
				Object value = i.next();
				if (!old.getValues().contains(value))
					old.getValues().add(value);
			}
		} else if (change.getValues().isEmpty()) {
			entry.removeAttribute(change.getName());
		} else {
			old.getValues().removeAll(change.getValues());
			if (old.getValues().isEmpty())
				entry.removeAttribute(change.getName());
		}
	}

	/**
	 * Puts in the response the entries that the scope takes in; a BaseObject search reads the base
	 * entry whatever the filter.
	 */
	private void search(SearchRequest search, SearchResponse response) throws InvalidNameException {
		LdapName base = new LdapName(search.getBaseObject());
		String scope = search.getScope();
		for (Enumeration e = entries.keys(); e.hasMoreElements();) {
			LdapName name = (LdapName) e.nextElement();
			Entry entry = (Entry) entries.get(name);
			if (SearchRequest.BASE_OBJECT_SCOPE.equals(scope) ? name.equals(base)
				: name.startsWith(base) && (SearchRequest.WHOLE_SUBTREE_SCOPE.equals(scope)
					|| name.size() == base.size() + 1) && matches(entry, search.getFilter()))
				response.insertEntry(entry);
		}
	}

	private static Collection values(Entry entry, String name) {
		if ("objectclass".equalsIgnoreCase(name))
			return entry.getObjectClasses();
		Attribute attr = entry.getAttribute(name);
		return (attr == null) ? new Vector() : attr.getValues();
	}

	/**
	 * Values compare ignoring case; an approximate match is taken as an equality match.
	 */
	private static boolean matches(Entry entry, Filter filter) {
		if (filter instanceof AggregateFilter) {
			// the parser holds an And, Or or Not at the top of a filter in a plain AggregateFilter
			Vector children = ((AggregateFilter) filter).getFilter();
			if (filter instanceof NotFilter)
				return !matches(entry, (Filter) children.elementAt(0));
			boolean or = filter instanceof OrFilter;
			for (int i = 0; i < children.size(); i++) {
				if (matches(entry, (Filter) children.elementAt(i)) == or)
					return or;
			}
			return !or;
		} else if (filter instanceof AttributeValueAssertion) {
			AttributeValueAssertion ava = (AttributeValueAssertion) filter;
			for (Iterator i = values(entry, ava.getAttributeName()).iterator(); i.hasNext();) {
				int c = i.next().toString().compareToIgnoreCase(ava.getAssertionValue());
				if ((filter instanceof GreaterOrEqual) ? c >= 0 : (filter instanceof LessOrEqual) ? c <= 0 : c == 0)
					return true;
			}
			return false;
		} else if (filter instanceof Present) {
			return !values(entry, ((Present) filter).getAttributeName()).isEmpty();
		} else if (filter instanceof SubString) {
			Vector parts = ((SubString) filter).getSubStringFilter();
			for (int i = 0; i < parts.size(); i++) {
				if (!matches(entry, (SubStringFilter) parts.elementAt(i)))
					return false;
			}
			return true;
		}
		// an empty filter takes in every entry
		return filter.getClass() == Filter.class;
	}

	private static boolean matches(Entry entry, SubStringFilter filter) {
		for (Iterator v = values(entry, filter.getAttributeName()).iterator(); v.hasNext();) {
			String value = v.next().toString().toLowerCase();
			int at = 0;
			boolean ok = true;
			for (int i = 0; ok && i < filter.getInitialAnyFinal().size(); i++) {
				String type = (String) filter.getSubStringFilterType().elementAt(i);
				String part = ((String) filter.getInitialAnyFinal().elementAt(i)).toLowerCase();
				if (SubStringFilter.INITIAL.equals(type)) {
					ok = value.startsWith(part);
					at = part.length();
				} else if (SubStringFilter.ANY.equals(type)) {
					at = value.indexOf(part, at);
					ok = at != -1;
					at += part.length();
				} else {
					ok = value.length() - part.length() >= at && value.endsWith(part);
				}
			}
			if (ok)
				return true;
		}
		return false;
	}
}
