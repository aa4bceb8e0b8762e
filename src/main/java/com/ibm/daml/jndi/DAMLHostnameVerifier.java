package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.ldap.util.DNParserFactory;
import com.ibm.ldap.util.DNParserInterface;
import com.ibm.ldap.util.RDN;
import com.ibm.log.Level;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Provides application callback for hostname verification after SSL handshaking is done.
 *
 * @see javax.net.ssl.HostnameVerifier
 */
public class DAMLHostnameVerifier implements HostnameVerifier {
	// Environment property telling whether the name specified in the peer
	// certificate should match the peer's host name
	public static final String VERIFY_PEER_CERT_NAME = "com.ibm.daml.jndi.DAMLContext.VERIFY_PEER_CERT_NAME";

	private final static String CLASS_NAME = DAMLHostnameVerifier.class.getName();

	private boolean bVerifyName;

	public DAMLHostnameVerifier(Hashtable env) {
		bVerifyName = isVerifyPeerCertName(env);
	}

	/**
	 * Whether the certificate name is checked, for this verifier and the TLS socket connections.
	 */
	static boolean isVerifyPeerCertName(Hashtable env) {
		// Retrieve VERIFY_PEER_CERT_NAME from the environment
		Object verifyName = env.get(VERIFY_PEER_CERT_NAME);
		// Verification is on by default: it is off only when the property is a string other than
		// "true" (ignoring case). A non-String value causes a ClassCastException.
		return (verifyName == null) || Boolean.valueOf((String)verifyName).booleanValue();
	}

	/**
	 * Verify the certificate name against the name specified in the host URL.
	 * @param host     host target of this connection
	 * @param session  SSL session used on this connection
	 * @return true if the name specified in the peer certificate matches the peer's host name,
	 *         or if that check is not requested.
	 *         false if no SSL Session or the check fails.
	 */
	public boolean verify(String host, SSLSession session) {
		boolean bTrace = Logger.getInstance().isEnabled(CLASS_NAME, Level.DEBUG_MAX);

		// nothing to check and nothing to trace
		if (!bVerifyName && !bTrace) {
			// With both the check and tracing off, even a null session is accepted.
			return true;
		}

		if (session == null) {
			Logger.getInstance().logText(Level.DEBUG_MIN, CLASS_NAME, "verify",
					"SSL Session is null, Host = " + host);
			// Reached only when verification or tracing is on; a missing session always fails
			// here.
			return false;
		}

		if (bTrace) {
			Logger.getInstance().logText(Level.DEBUG_MAX, CLASS_NAME, "verify",
				"Certificate host = " + host + ", " +
				"Peer Host = " + session.getPeerHost() + ", " +
				"Using Protocol = " + session.getProtocol() + ", " +
				"Cipher Suite = " + session.getCipherSuite());
		}

		try {
			if (bTrace) {
				X509Certificate [] locCerts = (X509Certificate[]) session.getLocalCertificates();
				if (locCerts != null) {
					String subjectDN = locCerts[0].getSubjectDN().getName();
					Logger.getInstance().logText(Level.DEBUG_MAX, CLASS_NAME, "verify",
						"peer requested local cert, subjectDN: " + subjectDN);
				}
			}

			// Only the first certificate, the peer's own, is checked; the rest of the chain is
			// ignored.
			X509Certificate peerCert = (X509Certificate) session.getPeerCertificates()[0];

			if (peerCert == null) {
				Logger.getInstance().logText(Level.DEBUG_MIN, CLASS_NAME, "verify",
						"getPeerCertificates returned null");
				return false;
			}

			if (bTrace) {
				displayCert("verify", "Peer cert", peerCert);
			}

			if (bVerifyName) {
				String subjectDN = peerCert.getSubjectDN().getName();
				// The name is checked against the session's peer host, not the host argument
				// passed in.
				checkPeerCertName(session.getPeerHost(), subjectDN);
			} else {
				Logger.getInstance().logText(Level.DEBUG_MAX, CLASS_NAME, "verify",
				"Verify Peer Cert Name option suppressed");
			}
			
			// Also reached when only tracing is on and the name check is suppressed.
			return true;
		} catch (SSLPeerUnverifiedException e) {
			Logger.getInstance().logText(Level.DEBUG_MIN, CLASS_NAME, "verify",
			"SSLPeerUnverifiedException");
		} catch (DAMLCommunicationException e) {
			Logger.getInstance().logText(Level.DEBUG_MIN, CLASS_NAME, "verify",
			"Peer Certificate name does not natch perr's name");
		}

		return false;
	}

	/*
	 * Compare the peer's name with the name(s) specified in the certificate.
	 * @param peerHost   peer's address in the connections
	 * @param subjectDN  subject specified in the peer certificate
	 * @throws DAMLCommunicationException if the peer host name does not match the
	 *         name in peer cert.
	 */
	private void checkPeerCertName(String peerHost, String subjectDN)
		throws DAMLCommunicationException
	{
		String subjectCN = getCNFromDN(subjectDN);
		String subjectHost = subjectCN;
		String peerHostName = "Unknown";
		boolean bMismatch = true;

		try {
			peerHostName = InetAddress.getByName(peerHost).getCanonicalHostName();
			if (subjectCN != null && Character.isDigit(subjectCN.charAt(0))) {
				// if first characted of subjecHost is a number we assume is an IPAddr
				subjectHost = InetAddress.getByName(subjectCN).getCanonicalHostName();
			}

			// Both sides are canonical host names compared ignoring case; a DN with no CN always
			// mismatches.
			if (subjectCN != null && peerHostName.equalsIgnoreCase(subjectHost)) {
				bMismatch = false;
			}
		} catch (UnknownHostException e) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "checkPeerCertName",
			"Error resolving peer Host Name \"" + peerHostName + "\"" +
			" or cert subject host name \"" + subjectHost + "\"");
		}

		if (bMismatch) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "checkPeerCertName",
				"peer Host Name \"" + peerHostName + "\" (" + peerHost + ")" +
				" != name specified in subjectDN \"" + subjectHost + "\" (" + subjectCN + ")");

			// A resolution failure leaves bMismatch true, so lookup errors are rejected like a
			// name mismatch.
			throw new DAMLCommunicationException("PEER_CERT_NAME_VERIFY", new Object[0]);
		}
	}

	/*
	 * Extract the CN portion from the subjectDN of the peer certificate.
	 * @param subjectDN  subject DN sent by the peer. 
	 * @return   CN field inside the dn.
	 */
	private String getCNFromDN(String subjectDN) {
		String CNField = null;
		DNParserInterface dnParser = DNParserFactory.getDNParser();
		ArrayList aDNVec = dnParser.separateDN(dnParser.createDN(subjectDN));

		for (int i=0;i <aDNVec.size(); i++ ) {
			RDN r = (RDN) aDNVec.get(i);
			// The first CN found in DN order is used; any later CNs are ignored.
			if ("CN".equalsIgnoreCase(r.getAttributeType()) ) {
				CNField = r.getAttributeValue();
				break;
			}
		}

		return CNField;
	}

	/** 
	 * Displays the internals of an X.509 certificate.
	 */
	private void displayCert(String method, String txt, Certificate cert) {
		if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {

			StringWriter sWriter = new StringWriter(1000);
			PrintWriter pWriter = new PrintWriter(sWriter);

			pWriter.println(txt+":");

			String indent = " ";
			writeCertInfo(indent, cert, pWriter);
	
			pWriter.flush();
			Logger.getInstance().logText(Level.DEBUG_MAX, this, method, sWriter.toString());
		}
	}

	private void writeCertInfo(String indent, Certificate cert, PrintWriter pr) {
		if (cert instanceof X509Certificate) {
			X509Certificate x509 = (X509Certificate) cert;
			pr.println(indent + " X509 Version: v" + x509.getVersion());
			String subject = x509.getSubjectDN().getName();
			String issuer = x509.getIssuerDN().getName();
			pr.println(indent + " subject: " + subject);
			try {
				writeAltNameField(x509.getSubjectAlternativeNames(),
					indent + " SubjectAltName: ", pr);
			} catch (CertificateParsingException ze) {
				pr.println("  SubjectAltName: <error in parsing field>");
			}

			pr.println(indent + " issuer:  " + issuer);
			try {
				writeAltNameField(x509.getIssuerAlternativeNames(),
					indent + " IssuerAltName:  ", pr);
			} catch (CertificateParsingException ze) {
				pr.println("  IssuerAltName:  <error in parsing field>");
			}

			pr.println(indent + " Validity: From: " + x509.getNotBefore() + "; To: " + x509.getNotAfter());


			int bc = x509.getBasicConstraints();
				// -1 means the certificate is not a CA; Integer.MAX_VALUE means no path length
				// limit.
				if (bc != -1) {
					pr.println(indent + " BasicConstraints: CA cert = true, pathLenConstraint = "
						+ ((bc == Integer.MAX_VALUE) ? "unlimited" : Integer.toString(bc)));
				}
	
				boolean ku[] = x509.getKeyUsage();
				if (ku != null) {
					String kuStrings[] = {
						"digitalSignature",
						"nonRepudiation",
						"keyEncipherment",
						"dataEncipherment",
						"keyAgreement",
						"keyCertSign",
						"cRLSign",
						"encipherOnly",
						"decipherOnly"
					};

					StringBuffer kuS = new StringBuffer(128);
					for (int i = 0; i < ku.length; i++) {
						if (ku[i]) {
							if (kuS.length() != 0) 
								kuS.append(',');
							// Key usage arrays can be longer than the nine named bits; extra bits
							// are printed by index, for example "Bit_9".
							if (i < kuStrings.length)
								kuS.append(kuStrings[i]);
							else
								kuS.append("Bit_").append(i);
						}
					}
					pr.println(indent + " KeyUsage: " + kuS);
				}
		}
 	}

	/*
	 * Support for Subject/IssuerAltNames.
	 * Note that the getSubject/IssuerAlternativeNames() methods return new copies
	 * of underlying data, so modifications here are not "dangerous".
	 */
	private void writeAltNameField(Collection altNameColl, String whichField, PrintWriter pr)
	{	
		String names[] = {
			"otherName",		// index 0
			"rfc822Name",		// index 1
			"dNSName",		// index 2
			"x400Address",		// index 3
			"directoryName",	// etc
			"ediPartyName",
			"uniformResourceIdentifier",
			"iPAddress",
			"registeredID"
		};

		if (altNameColl != null) {
			for (Iterator it = altNameColl.iterator(); it.hasNext(); ) {
				List aName = (List) it.next();

				// the Integer here is a type ID
				int nameType = ((Integer) aName.get(0)).intValue();

				// the Object value here is either a String or byte []
				Object value = aName.get(1);

				// want to print out the type name
				pr.print(whichField);
				// Type IDs outside 0..8 are printed as "Type_n" instead of indexing past the
				// array.
				if ((nameType >= 0) && (nameType < names.length)) {
					pr.print(names[nameType]);
				} else {
					pr.print("Type_" + nameType);
				}
				pr.print(", \"");

				// want to print out the value, quoted, with no escapes
				pr.print(value);
				pr.println("\"");
			}
		}
	}
}
