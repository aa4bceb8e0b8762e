package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * DAML Key manager:
 * X509KeyManager that delegates to the default/system key manager built on our key store,
 * and logs the choices made when the peer asks for a client certificate.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DAMLKeyManager implements X509KeyManager {
	
	// Message ID logged at ERROR when no default key manager could be built; the algorithm name is
	// its only token.
	private static final String ERR_DEFAULT_KEY_MANAGER  = "com.ibm.daml.jndi.DAMLKeyManager.DEFAULT_KEY_MANAGER";
	
	private KeyStore keyStore = null;
	private char[] keyStorePassword = null;
	// Stays null if the store was null or the factory failed; every delegating method then returns
	// null instead of throwing.
	private X509KeyManager defaultKeyManager = null; // default/system key manager for delegation
	// Matched case-insensitively against candidate aliases in chooseClientAlias; null means no
	// preference.
	private String requiredClientAlias = null;       // from a client certificate Alias, if required
	
	// With no key store there is no delegate, so every lookup on this instance yields null.
	public DAMLKeyManager() {
	}

	// The password is kept only for own_getClientAliases, which reads keys straight from the
	// store.
	public DAMLKeyManager(KeyStore keyStore, char[] keyStorePassword) {
		if (keyStore != null) {
			this.keyStore = keyStore;
			this.keyStorePassword = keyStorePassword;
			
			// Find out who the default/system Key Manager is, so that we can delegate some calls to
			// it
			final String defaultKeyManagerAlg = KeyManagerFactory.getDefaultAlgorithm();
			
			// Each failure is logged at debug level only; the single ERROR is written below once
			// the delegate is found missing.
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultKeyManagerAlg);
				kmf.init(keyStore, keyStorePassword);
				// Only the first key manager is used; the cast assumes the default factory's first
				// manager is an X509KeyManager.
				this.defaultKeyManager = (X509KeyManager) kmf.getKeyManagers()[0];
				// No need to store KeyManagerFactory, we'll only use the KeyManager
		
			} catch (NoSuchAlgorithmException e) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "DAMLKeyManager", e, "NoSuchAlgorithmException");
			} catch (KeyStoreException e) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "DAMLKeyManager", e, "KeyStoreException");
			} catch (UnrecoverableKeyException e) {
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "DAMLKeyManager", e, 
						"UnrecoverableKeyException (wrong key store password?)");
			}
			
			// Construction still succeeds without a delegate, so this log line is the only sign
			// that no certificate will ever be chosen.
			if (this.defaultKeyManager == null) {
				Logger.getInstance().logMessage(Level.ERROR, this, "DAMLKeyManager", 
					ERR_DEFAULT_KEY_MANAGER, defaultKeyManagerAlg);
			}
		}
	}
	
	/**
	 * Set the required client certificate Alias, which is used to configure a particular certificate
	 * when multiple certificates qualify as client certificates.
	 */
	public void setClientAlias(String clientAlias) {
		// Takes effect on the next handshake; null restores plain first-match selection.
		this.requiredClientAlias = clientAlias;
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "setClientAlias", "alias="+clientAlias);
	}

	/**
	 * Get the matching client aliases for the required algorithm (i.e. key type, e.g. "RSA")
	 * and issuers, as reported by the default Key Manager.
	 * 
	 * @param keyType key algorithm type name.
	 * @param issuers a list of the CA issuer names from the client certificates that the peer
	 *                will accept, or null if it will accept any.
	 * @return an array of alias strings, or null if there is no default Key Manager or it
	 *         returned null.
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// A null from the delegate is returned as is, not turned into an empty array, so callers
		// must check both cases.
		String[] ownCertChoices = defaultKeyManager == null ? null : defaultKeyManager.getClientAliases(keyType, issuers);
		if (ownCertChoices == null || ownCertChoices.length == 0) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
				   new StringBuffer().append("keyType=")
				   .append(keyType)
				   .append(", returning ")
				   .append(ownCertChoices==null?"null":"empty")
				   .append(" list")
				   .toString());
		} else {
			// One log line per alias at the finest level; only the empty or null case is logged at
			// DEBUG_MIN.
			for (int i = 0; i < ownCertChoices.length; i++) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "getClientAliases", 
					new StringBuffer().append("keyType=")
					.append(keyType)
					.append(", returning alias [")
					.append(i)
					.append("] : ")
					.append(ownCertChoices[i])
					.toString());
			}
		}
		return ownCertChoices;
	}
	
	/**
	 * Own implementation of getClientAliases: collects key entries from our key store whose
	 * private key can be opened with our key store password, whose algorithm matches the key
	 * type, and which have a currently valid certificate issued by one of the peer's trusted
	 * issuers (any issuer if none are given).
	 */
	private String[] own_getClientAliases(String keyType, Principal[] issuers) {
		// Not called; getClientAliases delegates instead.
		Vector certs = new Vector();
		try {
			// The alias enumeration is where a KeyStoreException from an unloaded store surfaces;
			// the whole scan is then abandoned with an empty result.
			for (Enumeration keyEnum = keyStore.aliases(); keyEnum.hasMoreElements(); ) {
				String keyEntryName = (String)keyEnum.nextElement();
				
				// Is Key Entry (has both private & public key)?
				if (keyStore.isKeyEntry(keyEntryName)) {
                    // ensure there is a cert chain
                    X509Certificate[] certChain = getCertificateChain(keyEntryName);
                    // The chain comes from the delegate, so with no default key manager every
                    // entry is skipped here.
                    if (certChain != null) {
                    	try {
                    		// Can we get at the private key, and the algorithm type matches?
                    		Key key = keyStore.getKey(keyEntryName, this.keyStorePassword);
                    		// The key type is compared exactly against the key's algorithm, so
                    		// "rsa" would not match "RSA".
                    		if (key != null && keyType.equals(key.getAlgorithm())) {
        						boolean gotMatchingCert = false;
        						
        						// Case: any Issuer okay:
        						if (issuers == null) {
        							// A null issuer list accepts the alias without any validity
        							// check; an empty list accepts nothing.
        							gotMatchingCert = true;
        						}
        						else {
        							// Check each Certificate in chain against the peer's accepted Issuers
        							for (int certIndx = 0; certIndx < certChain.length; certIndx++) {
        								try {
        									// Checked against the current time; an expired or
        									// not-yet-valid certificate skips only its own issuer
        									// check, and the rest of the chain is still tried.
        									certChain[certIndx].checkValidity();

        									// The issuer, not the subject, of every chain
        									// certificate is matched, so a chain issued by an
        									// intermediate the peer trusts also qualifies.
        									X500Principal certIssuer = certChain[certIndx].getIssuerX500Principal();
        									
        									// Now compare against peer's trusted issuers
        									for (int pt = 0; pt < issuers.length; pt++) {
        										// Can we exactly match?
        										if (certIssuer.equals(issuers[pt])) {
                									Logger.getInstance().logText(Level.DEBUG_MAX, this, "getClientAliases", 
                											new StringBuffer().append("Alias \"")
               										   .append(keyEntryName)
               										   .append("\" cert[")
               										   .append(certIndx)
                									   .append("] issuer matches peer trusted issuer[")
               										   .append(pt)
                									   .append("]")
               										   .toString());
        											gotMatchingCert = true;
        											// Only the issuer loop is left; later certificates
        											// in the chain are still examined, which is harmless
        											// because the flag is already set.
        											break; // out of our peer trusted issuers loop
        										}
        									}
        								} catch (CertificateExpiredException cee) {
            								Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
            										new StringBuffer().append("Alias \"")
            										.append(keyEntryName)
            										.append(", certificate has expired: ")
            										.append(cee.getMessage())
            										.toString());
                                    	} catch (CertificateNotYetValidException cnyve) {
            								Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
            										new StringBuffer().append("Alias \"")
            										.append(keyEntryName)
            										.append(", certificate not yet valid: ")
            										.append(cnyve.getMessage())
            										.toString());
                                    	}
        							}
        						}
        						
        						if (gotMatchingCert) {
        							certs.add(keyEntryName);
        						}
                    		}
                    	} catch (NoSuchAlgorithmException nsae) {
							Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
									new StringBuffer().append("Alias \"")
									.append(keyEntryName)
									.append("\", Exception getting Key: ")
									.append(nsae.getMessage())
									.toString());
                    	} catch (UnrecoverableKeyException uke) {
							Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
									new StringBuffer().append("Alias \"")
									.append(keyEntryName)
									.append("\", Exception getting Key (e.g. password incorrect): ")
									.append(uke.getMessage())
									.toString());
                    	}
                    } else {
						Logger.getInstance().logText(Level.DEBUG_MAX, this, "getClientAliases", 
								new StringBuffer().append("Alias \"")
								.append(keyEntryName)
								.append("\" does not contain any certificates")
								.toString());
                    }
                }
			}
		} catch (KeyStoreException kse) { // keyStore.aliases
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "getClientAliases", 
				new StringBuffer().append("Exception enumerating aliases (Key Store not initialized (loaded)): ")
				.append(kse.getMessage())
				.toString());
		}
		// Always returns an array, empty when nothing matched, never null.
		return (String[])certs.toArray(new String[certs.size()]);
	}
	
	/**
	 * Delegates to the default Key Manager and logs the result.
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		// Same behaviour as getClientAliases, applied to server aliases.
		String[] ownCertChoices = defaultKeyManager == null ? null : defaultKeyManager.getServerAliases(keyType, issuers);
		if (ownCertChoices == null || ownCertChoices.length == 0) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "getServerAliases", 
				   new StringBuffer().append("keyType=")
				   .append(keyType)
				   .append(", returning ")
				   .append(ownCertChoices==null?"null":"empty")
				   .append(" list")
				   .toString());
		} else {
			for (int i = 0; i < ownCertChoices.length; i++) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "getServerAliases", 
					new StringBuffer().append("keyType=")
					.append(keyType)
					.append(", returning alias [")
					.append(i)
					.append("] : ")
					.append(ownCertChoices[i])
					.toString());
			}
		}
		return ownCertChoices;
	}

	/**
	 * Choose an acceptable client certificate alias from our list of key-certificate pair 
	 * aliases from our key store.
	 * 
	 * Our implementation first tries to find certs that meet the issuer (peer CA list) requirement,
	 * and then, unless the required alias was found, uses the default key manager's choice.
	 * 
	 * @return A String containing the alias.
	 */
	public String chooseClientAlias(String [] keyTypes, Principal[] issuers, Socket socket) 
	{
		// The dump is built only when DEBUG_MAX is enabled; keyTypes is assumed non-null both here
		// and in the loop below.
		if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
			StringWriter strWriter = new StringWriter(1000);
			PrintWriter pw = new PrintWriter(strWriter);
			pw.print("peer has asked for our client certificate, keyType=[");
			for (int i = 0; i < keyTypes.length; i++) {
				if (i != 0)
					pw.print(',');
				pw.print(keyTypes[i]);
			}
			pw.println("]");
			if (issuers != null) {
				for (int i = 0; i < issuers.length; i++) {
					pw.println(new StringBuffer().append("peer trusted issuer [")
					   .append(i)
					   .append("] \"")
					   .append(issuers[i])
					   .append("\"")
					   .toString());
				}
			} else
				pw.println("peer will accept any issuer");
	        pw.flush();
			
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "chooseClientAlias", strWriter);
		}
		
		// Get list of acceptable key pair aliases for the first key type that has a cert issued
		// by a peer trusted issuer. This becomes our tentative choice.
		String certChoice = null;
		// Key types are tried in the peer's order; the first one that yields a choice wins.
		for (int i = 0; i < keyTypes.length; i++) {
			String certs[] = this.getClientAliases(keyTypes[i], issuers);
			if (certs == null || certs.length <= 0) {
				Logger.getInstance().logText(Level.DEBUG_MID, this, "chooseClientAlias", 
						new StringBuffer().append("No certificates found in our Key Store for key algorithm type ")
						.append(keyTypes[i])
						.append(" that were issued by one of the peers trusted issuers")
						.toString());
			} else {
				// If a specific alias has been configured, use it if it is in our list of
				// acceptable aliases
				if (this.requiredClientAlias != null) {
					// If the required alias is not among this key type's candidates, certChoice
					// stays null and the next key type is tried.
					for (int a = 0; a < certs.length; a++) {
						// case-insensitive match
						if (this.requiredClientAlias.equalsIgnoreCase(certs[a])) {
							certChoice = certs[a];
							break;
						}
					}					
				}
				else {
					// No preference, get first qualifying certificate
					certChoice = certs[0];
				}
				
				if (certChoice != null) {
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "chooseClientAlias", 
							new StringBuffer().append("Using alias \"")
	   						   .append(certChoice)
	   						   .append("\", key algorithm Type ")
	   						   .append(keyTypes[i])
	   						   .toString());
					break;
				}					
			}
		} // for each key algorithm type we will accept
		
		String defaultCertChoice = null;
		// The delegate is consulted unless a required alias was found; with no required alias its
		// answer overrides ours whenever the two differ.
		if (this.requiredClientAlias == null || certChoice == null) {
			// delegate to default Key Manager to choose
			if (this.defaultKeyManager != null) {
				defaultCertChoice = this.defaultKeyManager.chooseClientAlias(keyTypes, issuers, socket);
			}
			if (certChoice != null || defaultCertChoice != null) {
				// Reference comparison: two equal aliases held in different String objects still
				// count as different here, and only the log message changes.
				if (certChoice != defaultCertChoice) {
					if (this.requiredClientAlias != null) {
						Logger.getInstance().logText(Level.DEBUG_MIN, this, "chooseClientAlias", 
								new StringBuffer().append("Required certificate alias \"")
	   						       .append(this.requiredClientAlias)
	   						       .append("\" is not a trusted client certificate for one of the required key algorithm ")
								   .append("types -- using default Key Manager's choice \"")
	   						       .append(defaultCertChoice)
	   						       .append("\"")
	   						       .toString());
					}
					else {
						Logger.getInstance().logText(Level.DEBUG_MIN, this, "chooseClientAlias",
								new StringBuffer().append("default Key Manager chose a different alias \"")
								.append(defaultCertChoice)
								.append("\" than expected alias \"")
								.append(certChoice)
								.append("\" -- using default Key Manager's choice")
								.toString());							
					}
					// Can set null when the delegate found nothing, even if our own scan produced
					// a candidate.
					certChoice = defaultCertChoice; 
				}
			} else {
				Logger.getInstance().logText(Level.DEBUG_MIN, this, "chooseClientAlias", 
			        "Unable to locate any acceptable client certificate in our key store that is trusted by peer");
			}		    
		}
		
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "chooseClientAlias", 
				new StringBuffer().append("returning alias=")
				.append(certChoice)
				.toString());
		
		return certChoice;
	}


	/**
	 * Our implementation simply delegates to the default Key Manager.
	 * 
	 * @return A String containing the alias.
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) 
	{
		String certChoice = null;
		
		// delegate to default Key Manager
		if (this.defaultKeyManager != null) {
			certChoice = this.defaultKeyManager.chooseServerAlias(keyType, issuers, socket);
		}
	
		// displayArray logs only at DEBUG_MID or finer, so this outer check just avoids building
		// the heading string.
		if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
			displayArray("chooseServerAlias",
					new StringBuffer().append("Returning alias=")
					.append(certChoice)
				    .append(" for KeyType=")
					.append(keyType)
					.append(", Issuers:")
					.append((issuers == null || issuers.length == 0 ? " null list" : ""))
					.toString(),
				issuers);
		}

		return certChoice;
	}
	

	/**
	 * Delegates to the default Key Manager and logs the returned chain.
	 * 
	 * @return the X509Certificate chain for the alias
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		
		// Also called by own_getClientAliases, so a missing delegate makes every alias look
		// chain-less there.
		X509Certificate[] certChain = defaultKeyManager == null ? null : defaultKeyManager.getCertificateChain(alias);

		if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
			displayCertChain("getCertificateChain", new StringBuffer()
					.append("alias=")
					.append(alias)
					.append(", returning list length=")
					.append(certChain==null?-1:certChain.length)
					.toString(),
					certChain);
		}

		return certChain;
	}


	/**
	 * Our implementation delegates to the default Key Manager:
	 * @return The Private key corresponding to the alias
	 */
	public PrivateKey getPrivateKey(String alias) 
	{
		PrivateKey keyResult = defaultKeyManager == null ? null : defaultKeyManager.getPrivateKey(alias);
		
		// A null key is not logged, so a failed lookup leaves no trace at this level.
		if (keyResult != null) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "getPrivateKey", 
					new StringBuffer().append("alias=")
					.append(alias)
					.append(", returning key: Algorithm=")
					.append(keyResult.getAlgorithm())
					.append(", format=")
					.append(keyResult.getFormat())
					.toString());
		}
		
		return keyResult;
	}

	
	/**
	 * Display contents of a certificate chain to the log.
	 * @param methodName method name to log under
	 * @param comment heading line
	 * @param certs certificates, may be null
	 */
	private void displayCertChain(String methodName, String comment, X509Certificate[] certs)
	{
		// Logs at DEBUG_MID even when the caller checked DEBUG_MAX; both checks must pass for
		// output.
		if (!Logger.getInstance().isEnabled(this, Level.DEBUG_MID))
			return;
		
		StringWriter strWriter = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(strWriter);
		pw.println(new StringBuffer().append(comment).append(":").toString());
		if (certs != null) {
			for (int i = 0; i < certs.length; i++) {
				X509Certificate cert = certs[i];
				// A null element in certs would throw here; only a null array is tolerated.
				String subject = cert.getSubjectDN().getName();
				String issuer = cert.getIssuerDN().getName();
				pw.println(new StringBuffer().append("[")
						.append(i)
						.append("] subject: ")
						.append(subject)
						.toString());
				pw.println(new StringBuffer().append("[")
						.append(i)
						.append("] issuer:  ")
						.append(issuer)
						.toString());
				pw.println(new StringBuffer().append("[")
						.append(i)
						.append("] Validity: From: ")
						.append(cert.getNotBefore())
						.append("; To: ")
						.append(cert.getNotAfter())
						.toString());
			}
		}
        pw.flush();
		Logger.getInstance().logText(Level.DEBUG_MID, this, methodName, strWriter.toString());
	}
	
	/**
	 * Display contents of an Array to the log.
	 * @param methodName method name to log under
	 * @param comment heading line
	 * @param values any array, may be null
	 */
	private void displayArray(String methodName, String comment, Object[] values)
	{
		// Returns early, so building the message costs nothing when DEBUG_MID is off.
		if (! Logger.getInstance().isEnabled(this, Level.DEBUG_MID))
			return;

		StringWriter strWriter = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(strWriter);
		pw.println(new StringBuffer().append(comment).append(":").toString());
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				pw.println(new StringBuffer().append("  [")
					   .append(i)
					   .append("] = ")
					   .append(values[i])
					   .toString());
			}
		}
        pw.flush();
		Logger.getInstance().logText(Level.DEBUG_MID, this, methodName, strWriter.toString());
	}
}
