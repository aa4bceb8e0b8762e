package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.ldap.util.DNParserFactory;
import com.ibm.ldap.util.DNParserInterface;
import com.ibm.ldap.util.RDN;
import com.ibm.log.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.naming.NamingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class JSSESocketConnection implements SocketConnection {

    private static final String    EXCPT_CONNECT_EXCEPTION           =
        "com.ibm.daml.jndi.JSSESocketConnection.CONNECT_EXCEPTION";

    private static final String    EXCPT_INVALID_CIPHER_SUITES       =
        "com.ibm.daml.jndi.JSSESocketConnection.INVALID_CIPHER_SUITES";

    private static final String    EXCPT_CLOSE_IO_EXCEPTION          =
        "com.ibm.daml.jndi.JSSESocketConnection.CLOSE_IO_EXCEPTION";
    private static final String    EXCPT_PEER_UNVERIFIED             =
        "com.ibm.daml.jndi.JSSESocketConnection.PEER_UNVERIFIED";
    private static final String    EXCPT_PEER_CERT_NOT_VALID         =
        "com.ibm.daml.jndi.JSSESocketConnection.PEER_CERT_NOT_VALID";
    private static final String    EXCPT_PEER_CERT_NAME_VERIFY       =
        "com.ibm.daml.jndi.JSSESocketConnection.PEER_CERT_NAME_VERIFY";
    private static final String    ERR_JSSE_PROVIDER                 =
        "com.ibm.daml.jndi.JSSESocketConnection.JSSE_PROVIDER";
    private static final String    EXCPT_HANDSHAKE_FAILED            =
        "com.ibm.daml.jndi.JSSESocketConnection.HANDSHAKE_FAILED";
    private static final String    EXCPT_SSL_PEER_CERT_NOT_TRUSTED   =
        "com.ibm.daml.jndi.JSSESocketConnection.SSL_PEER_CERT_NOT_TRUSTED";
    private static final String    EXCPT_SSL_CLIENT_CERT_NOT_TRUSTED =
        "com.ibm.daml.jndi.JSSESocketConnection.SSL_CLIENT_CERT_NOT_TRUSTED";
    private static final String    ERR_CA_PATH                       =
        "com.ibm.daml.jndi.JSSESocketConnection.CA_PATH";
    private static final String    ERR_NOT_CA_CERT                   =
        "com.ibm.daml.jndi.JSSESocketConnection.NOT_CA_CERT";


    // following must match resource key in DAMLContext

    private static final String    KEY_STORE                   =
        "com.ibm.daml.jndi.DAMLContext.KEY_STORE";
    private static final String    KEY_STORE_PASSWORD          =
        "com.ibm.daml.jndi.DAMLContext.KEY_STORE_PASSWORD";
    private static final String    TRUST_STORE                 =
        "com.ibm.daml.jndi.DAMLContext.TRUST_STORE";
    private static final String    TRUST_STORE_PASSWORD        =
        "com.ibm.daml.jndi.DAMLContext.TRUST_STORE_PASSWORD";
    private static final String    SSL_PROTOCOL                =
        "com.ibm.daml.jndi.DAMLContext.SSL_PROTOCOL";
    private static final String    JSSE_PROVIDER               =
        "com.ibm.daml.jndi.DAMLContext.JSSE_PROVIDER";
    private static final String    HTTPS_CIPHERSUITES          =
        "com.ibm.daml.jndi.DAMLContext.HTTPS_CIPHERSUITES";
    public static final String     CLIENT_CERT_ALIAS           =
        "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_ALIAS";
    public static final String     VERIFY_PEER_CERT_NAME       =
        "com.ibm.daml.jndi.DAMLContext.VERIFY_PEER_CERT_NAME";

    public static final String     CA_CERT_DIR                 =
        "com.ibm.daml.jndi.DAMLContext.CA_CERT_DIR";
    public static final String     CLIENT_CERT                 =
        "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT";
    public static final String     CLIENT_CERT_KEY             =
        "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY";
    public static final String     CLIENT_CERT_KEY_PASSPHRASE  =
        "com.ibm.daml.jndi.DAMLContext.CLIENT_CERT_KEY_PASSPHASE";

    private static final String    DEFAULT_SSL_PROTOCOL        = "TLS";
    private static final String    IBM_JSSE_PROVIDER           = "IBMJSSE";
    private static final String    SUN_JSSE_PROVIDER           = "SunJSSE";

    private static final String    DEFAULT_JSSE_PROVIDER       = "IBMJSSE";
    private static final String    DEFAULT_JSSE_PROVIDER2      = "SunJSSE";

    // Use these static objects to manage the default provisioning
    private static SocketFactoryConfiguration  socketFactoryConfiguration        = null;
    private static Object                      DEFAULT_LOCK                      = new Object();
    private static boolean                     bFirstTime                        = true;

    private Hashtable                          environment                       = null;
    private SocketFactoryConfiguration         currentSocketFactoryConfiguration = null;
    private SSLSocket                          socket                            = null;

    // Allows the BasicConstraints check on CA certs to be disabled
    private static final String    CACERT_DISABLE_BASIC_CONSTRAINT_CHECK =
        "com.ibm.daml.jndi.DAMLContext.CACERT_DISABLE_BASIC_CONSTRAINT_CHECK";
    private boolean isValidateCACertBasicConstraint = true;

    /**
     * Inner class used to hold the configuration settings for each socket factory. This will determine whether a client
     * socket can use the default provisioning.
     */
    private class SocketFactoryConfiguration {
        private String  currentJsseProvider                   = null;
        private String  currentSSLProtocol                    = null;
        private boolean currentVerifyPeerCertName             = false;
        private String  currentClientAlias                    = null;

        private boolean currentUsingTrustStore                = false;
        private String  currentTrustStorePath                 = null;
        private char[]  currentTrustStorePassword             = null;
        private long    currentTrustStoreLastMod              = 0;

        private boolean currentUsingSeparateKeyStore          = false;
        private String  currentKsPath                         = null;
        private char[]  currentKeyStorePassword               = null;
        private long    currentKsLastMod                      = 0;

        private String  currentLegacyCAPath                   = null;
        private boolean currentUseLegacyCAPath                = false;
        private long    currentLegacyCaLastMod                = 0;

        private boolean currentUseLegacyClientCert            = false;
        private String  currentLegacyClientCertPath           = null;
        private String  currentLegacyClientKeyPath            = null;
        private long    currentLegacyClientKeyLastMod         = 0;
        private char[]  currentLegacyClientKeyPassword        = null;
        private long    currentLegacyClientCertLastMod        = 0;

        private SSLSocketFactory                   socketFactory                     = null;
        private TrustManager                       trustManager                      = null;
        private KeyManager                         keyManager                        = null;

        private SocketFactoryConfiguration() {
            // used by clone()
        }

        /**
         * This constructor will create a SocketFactoryConfiguration using current (local) settings for each of the
         * attributes. These attributes are an abbreviated set of the actual configuration parameters.
         *
         * @param environment
         *            The environment configuration information of the calling provider
         */
        SocketFactoryConfiguration(Hashtable environment) {
            // A provider from the environment is used as given. Otherwise IBMJSSE is preferred
            // over SunJSSE, and null is left if neither is installed.
            currentJsseProvider = (String) environment.get(JSSE_PROVIDER);
            if (currentJsseProvider == null) {
                // use either IBMJSSE or SunJSSE if present
                if (Security.getProvider(DEFAULT_JSSE_PROVIDER) != null) {
                    currentJsseProvider = DEFAULT_JSSE_PROVIDER;
                }
                else if (Security.getProvider(DEFAULT_JSSE_PROVIDER2) != null) {
                    currentJsseProvider = DEFAULT_JSSE_PROVIDER2;
                }
                // else ? -- leave at null so JSSE will pick whatever is configured in java.security
                // if this is null (highly unlikely), default provider will be used
            }
            // TLS is used when no protocol is configured.
            currentSSLProtocol = (String) environment.get(SSL_PROTOCOL);
            if (currentSSLProtocol == null) {
                currentSSLProtocol = DEFAULT_SSL_PROTOCOL;
            }
            currentClientAlias = (String) environment.get(CLIENT_CERT_ALIAS);
            // the peer's certificate name is checked unless VERIFY_PEER_CERT_NAME is set to other than true
            currentVerifyPeerCertName = DAMLHostnameVerifier.isVerifyPeerCertName(environment);

            // Set Trust Store values
            currentTrustStorePath = (String) environment.get(TRUST_STORE);
            // Lookup order: the environment, then javax.net.ssl.trustStore, then
            // java.home/lib/security/jssecacerts if it is a regular file, otherwise cacerts. The
            // cacerts path is chosen without checking that the file exists. A missing file fails
            // later, when the store is loaded.
            if (currentTrustStorePath == null) {
                currentTrustStorePath = System.getProperty("javax.net.ssl.trustStore");
                if (currentTrustStorePath == null) {
                    // check for jssecacerts first, then cacerts
                    String javaHomeSecurityDir = System.getProperty("java.home") + "/lib/security/";
                    currentTrustStorePath = javaHomeSecurityDir + "jssecacerts";
                    File f = new File(currentTrustStorePath);
                    if (!f.isFile()) {
                        currentTrustStorePath = javaHomeSecurityDir + "cacerts";
                    }
                    f = null;
                }
            }
            // An explicitly empty TRUST_STORE value is the only way to turn the trust store off. A
            // null value always falls back to the system property and then to the JRE files, so
            // the path is never null after that.
            currentUsingTrustStore = currentTrustStorePath != null && currentTrustStorePath.length() != 0;

            if (currentUsingTrustStore) {
                // we have a trust store -- look at the password, and try to load it
                String trustStorePassword = (String) environment.get(TRUST_STORE_PASSWORD);
                if (trustStorePassword == null) {
                    trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                    if (trustStorePassword == null) {
                        // no specified password -- use documented "changeit"
                        trustStorePassword = "changeit";
                    }
                }
                currentTrustStorePassword = trustStorePassword.toCharArray();
                // File.lastModified returns 0 for a missing file. The timestamp is part of equals,
                // so if the store file is rewritten, the next connection builds a new factory even
                // when the path is the same.
                currentTrustStoreLastMod = (new File(currentTrustStorePath)).lastModified();

            }

            // Set Key Store values
            currentKsPath = (String) environment.get(KEY_STORE);
            if (currentKsPath == null) {
                currentKsPath = System.getProperty("javax.net.ssl.keyStore");
            }
            // separate key store only if path is present and different from trust store
            currentUsingSeparateKeyStore = currentKsPath != null && !currentKsPath.equals(currentTrustStorePath);
            if (currentUsingSeparateKeyStore) {
                // we have a key store -- look at the password, and try to load it
                String ksPassword = (String) environment.get(KEY_STORE_PASSWORD);
                if (ksPassword == null) {
                    ksPassword = System.getProperty("javax.net.ssl.keyStorePassword");
                    if (ksPassword == null) {
                        // no specified password -- use documented "changeit"
                        ksPassword = "changeit";
                    }
                }
                currentKeyStorePassword = (ksPassword != null) ? ksPassword.toCharArray() : null;
                currentKsLastMod = (new File(currentKsPath)).lastModified();

            }

            // Set Legacy CA Cert Path values
            currentLegacyCAPath = (String) environment.get(CA_CERT_DIR);
            currentUseLegacyCAPath = (currentLegacyCAPath != null) && currentLegacyCAPath.length() > 0;

            if (currentUseLegacyCAPath) {
                // get CA cert path, we should be able to access it
                if (environment.containsKey(CLIENT_CERT_KEY_PASSPHRASE)) {
                    currentLegacyClientKeyPassword = ((String) environment.get(CLIENT_CERT_KEY_PASSPHRASE))
                        .toCharArray();
                }
                currentLegacyCaLastMod = (new File(currentLegacyCAPath)).lastModified();
            }

            // Set Legacy Client Cert values
            currentLegacyClientCertPath = (String) environment.get(CLIENT_CERT);
            currentUseLegacyClientCert = (currentLegacyClientCertPath != null)
                && (currentLegacyClientCertPath.length() > 0);

            if (currentUseLegacyClientCert) {
                // get both client cert and key paths, we should be able to access both
                currentLegacyClientKeyPath = (String) environment.get(CLIENT_CERT_KEY);
                if (environment.containsKey(CLIENT_CERT_KEY_PASSPHRASE)) {
                    currentLegacyClientKeyPassword = ((String) environment.get(CLIENT_CERT_KEY_PASSPHRASE))
                        .toCharArray();
                }
                currentLegacyClientCertLastMod = (new File(currentLegacyClientCertPath)).lastModified();
                currentLegacyClientKeyLastMod = (new File(currentLegacyClientKeyPath)).lastModified();
            }
        }

        /**
         * Set all of the configuration information ( primarily settings before acutal resorces ) for this socket
         * factory configuration.
         *
         * @param configuration
         *            The socket configuration holding the original values
         */
        void setConfiguration(SocketFactoryConfiguration configuration) {

            currentJsseProvider = configuration.getJsseProvider();
            currentSSLProtocol = configuration.getSslProtocol();
            currentVerifyPeerCertName = configuration.getVerifyPeerCertName();
            currentClientAlias = configuration.currentClientAlias;

            currentUsingTrustStore = configuration.getUsingTrustStore();
            if (currentUsingTrustStore) {
                currentTrustStorePath = configuration.getTrustStorePath();
                char[] nextTrustStorePassword = configuration.getTrustStorePassword();
                if (nextTrustStorePassword != null) {
                    currentTrustStorePassword = new char[nextTrustStorePassword.length];
                    System.arraycopy(nextTrustStorePassword, 0, currentTrustStorePassword, 0,
                        nextTrustStorePassword.length);
                }
                currentTrustStoreLastMod = configuration.getTrustStoreLastModified();
            }

            currentUsingSeparateKeyStore = configuration.getUsingSeparateKeyStore();
            if (currentUsingSeparateKeyStore) {
                currentKsPath = configuration.getKeyStorePath();
                char[] nextKsPassword = configuration.getKeyStorePassword();
                if (nextKsPassword != null) {
                    currentKeyStorePassword = new char[nextKsPassword.length];
                    System.arraycopy(nextKsPassword, 0, currentKeyStorePassword, 0, nextKsPassword.length);
                }
                currentKsLastMod = configuration.getKeyStoreLastModified();
            }

            currentUseLegacyCAPath = configuration.getUseLegacyCACertPath();
            if (currentUseLegacyCAPath) {
                currentLegacyCAPath = configuration.getLegacyCACertPath();
                currentLegacyCaLastMod = configuration.getLegacyCAPathLastModified();
            }

            currentUseLegacyClientCert = configuration.getUseLegacyClientCertPath();
            if (currentUseLegacyClientCert) {
                currentLegacyClientCertPath = configuration.getLegacyClientCertPath();
                currentLegacyClientKeyPath = configuration.getLegacyClientPrivateKeyPath();
                char[] lastPassword = configuration.getLegacyClientPrivateKeyPassword();
                if (lastPassword != null) {
                    currentLegacyClientKeyPassword = new char[lastPassword.length];
                    System.arraycopy(lastPassword, 0, currentLegacyClientKeyPassword, 0, lastPassword.length);
                }
                currentLegacyClientCertLastMod = configuration.getLegacyClientCertPathLastModified();
                currentLegacyClientKeyLastMod = configuration.getLegacyClientPrivateKeyLastModified();
            }
        }

        /**
         * Implements the same functionality as the standard clone method
         */
        public Object clone() {

            SocketFactoryConfiguration configuration = new SocketFactoryConfiguration();
            // setConfiguration copies the password arrays, so a clone never shares them with the
            // cached configuration.
            configuration.setConfiguration(this);

            configuration.socketFactory = this.socketFactory;
            configuration.trustManager = this.trustManager;
            configuration.keyManager = this.keyManager;

            // return the new SocketFactoryConfiguration
            return configuration;
        }

        /**
         * This method does a comparision of a previous socket configuration. If they match, the original socket
         * factory can be used.
         */
        public boolean equals(Object obj) {

            boolean matched = false;

            // verify that the object in question is of type SocketFactoryConfiguration
            if (!(obj instanceof SocketFactoryConfiguration)) {
                // invalid object - do not match
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "equals",
                    "Incorrect object type passed: " + ((obj != null) ? obj.getClass().getName() : "null"));
                return matched;
            }

            SocketFactoryConfiguration checkedFactory = (SocketFactoryConfiguration) obj;
            StringBuffer notMatchedList = new StringBuffer(80);

            // do a comparison of each attribute
            matched = true;
            // Each failing check adds a name to notMatchedList only so it can be logged. The
            // result is the AND of every check, combined near the end of this method.
            if (!checkedFactory.getSslProtocol().equals(getSslProtocol())) {
                matched = false;
                notMatchedList.append("SSL Protocol; ");
            }

            // This comparison must allow null. The provider stays null when neither default JSSE
            // provider is installed, and SSLContext then uses the platform default.
            if (checkedFactory.getJsseProvider() == null ? getJsseProvider() != null
                : !checkedFactory.getJsseProvider().equals(getJsseProvider())) {
                matched = false;
                notMatchedList.append("SSL Provider; ");
            }

            // the key manager of a factory chooses the client certificate of one alias only
            if (checkedFactory.currentClientAlias == null ? currentClientAlias != null
                : !checkedFactory.currentClientAlias.equals(currentClientAlias)) {
                matched = false;
                notMatchedList.append("Client Alias; ");
            }

            // This flag only changes the name check in validatePeerCertificate. Even so, a
            // difference still forces a new factory.
            boolean matchedVerifyName = (checkedFactory.getVerifyPeerCertName() == getVerifyPeerCertName());
            if(!matchedVerifyName) {
                notMatchedList.append("VERIFY_PEER_CERT_NAME; ");
            }

            // For the truststore, we need to compare more info -- if using trust store must have same path
            boolean matchedTrustStore = (checkedFactory.getUsingTrustStore() == getUsingTrustStore());
            // When the literal paths differ, the argument's path is made canonical and compared
            // again against this object's path as given. If canonicalization fails, the original
            // string is kept and the comparison fails. When the paths match, differing
            // lastModified values still count as a change.
            if (checkedFactory.getUsingTrustStore()) {
                String truststorePath = checkedFactory.getTrustStorePath();
                if (!truststorePath.equals(getTrustStorePath())) {
                    try {
                        truststorePath = (new File(truststorePath)).getCanonicalPath();
                    } catch (IOException ioe) {
                        // skip and use original path as matchedTrustStore will be false
                    }
                }
                if (!truststorePath.equals(getTrustStorePath())) {
                    matchedTrustStore = false;
                }
                else if (checkedFactory.getTrustStoreLastModified() != getTrustStoreLastModified()) {
                    // same trust store path by name -- lastModified value differs
                    matchedTrustStore = false;
                }
            }
            if (!matchedTrustStore) {
                notMatchedList.append("TrustStore; ");
            }

            // For the keystore, we need to compare more info -- if using a key store must have same path
            boolean matchedKeyStore = (checkedFactory.getUsingSeparateKeyStore() == getUsingSeparateKeyStore());
            // The key store follows the same rule as the trust store: literal path, then canonical
            // path, then lastModified.
            if (checkedFactory.getUsingSeparateKeyStore()) {
                String keyStorePath = checkedFactory.getKeyStorePath();
                if (!keyStorePath.equals(getKeyStorePath())) {
                    try {
                        keyStorePath = (new File(keyStorePath)).getCanonicalPath();
                    } catch (IOException ioe) {
                        // skip and use original path as matchedKeyStore will be false
                    }
                }
                if (!keyStorePath.equals(getKeyStorePath())) {
                    matchedKeyStore = false;
                }
                else if (checkedFactory.getKeyStoreLastModified() != getKeyStoreLastModified()) {
                    // same key store path by name -- lastModified value differs
                    matchedKeyStore = false;
                }
            }
            if (!matchedKeyStore) {
                notMatchedList.append("KeyStore; ");
            }

            boolean matchedLegacyCaPath = (checkedFactory.getUseLegacyCACertPath() == getUseLegacyCACertPath());

            // The legacy CA path is compared the same way. For a directory, its own lastModified
            // is used, not the timestamps of the files inside it.
            if (checkedFactory.getUseLegacyCACertPath()) {
                String legacyCAPath = checkedFactory.getLegacyCACertPath();
                if (!legacyCAPath.equals(getLegacyCACertPath())) {
                    try {
                        legacyCAPath = (new File(legacyCAPath)).getCanonicalPath();
                    } catch (IOException ioe) {
                        // skip and use original path as matchedLegacyCaPath will be false
                    }
                }
                if (!legacyCAPath.equals(getLegacyCACertPath())) {
                    matchedLegacyCaPath = false;
                }
                else if (checkedFactory.getLegacyCAPathLastModified() != getLegacyCAPathLastModified()) {
                    // same CA path by name -- lastModified value differs
                    matchedLegacyCaPath = false;
                }
            }
            if (!matchedLegacyCaPath) {
                notMatchedList.append("CA Path; ");
            }

            boolean matchedClientCertPath = (checkedFactory.getUseLegacyClientCertPath() == getUseLegacyClientCertPath());
            boolean matchedClientKeyPath = true;
            // The legacy client certificate and its key file are each compared by path and by
            // lastModified. The key path is only examined when the argument uses a legacy client
            // certificate.
            if (checkedFactory.getUseLegacyClientCertPath()) {
                String clientCertPath = checkedFactory.getLegacyClientCertPath();
                if (!clientCertPath.equals(getLegacyClientCertPath())) {
                    try {
                        clientCertPath = (new File(clientCertPath)).getCanonicalPath();
                    } catch (IOException ioe) {
                        // skip and use original path as matchedClientCertPath will be false
                    }
                }
                if (!clientCertPath.equals(getLegacyClientCertPath())) {
                    matchedClientCertPath = false;
                }
                else if (checkedFactory.getLegacyClientCertPathLastModified() != getLegacyClientCertPathLastModified()) {
                    // same client cert path by name -- lastModified value differs
                    matchedClientCertPath = false;
                }

                String clientKeyPath = checkedFactory.getLegacyClientPrivateKeyPath();
                if (!clientKeyPath.equals(getLegacyClientPrivateKeyPath())) {
                    try {
                        clientKeyPath = (new File(clientKeyPath)).getCanonicalPath();
                    } catch (IOException ioe) {
                        // skip and use original path as matchedClientKeyPath will be false
                    }
                }
                if (!clientKeyPath.equals(getLegacyClientPrivateKeyPath())) {
                    matchedClientKeyPath = false;
                }
                else {
                    // same client key path by name -- verify that lastModified value is the same
                    matchedClientKeyPath = checkedFactory.getLegacyClientPrivateKeyLastModified()
                        == getLegacyClientPrivateKeyLastModified();
                }

            }

            if (!matchedClientCertPath) {
                notMatchedList.append("Client Cert Path; ");
            }
            if (!matchedClientKeyPath) {
                notMatchedList.append("Client Private Key Path; ");
            }

            // if not OK, then need to create a new socket factory and set everything up
            matchedClientCertPath = (matched && matchedVerifyName && matchedTrustStore && matchedKeyStore && matchedLegacyCaPath
                && matchedClientCertPath && matchedClientKeyPath);

            if (!matchedClientCertPath) {
                // This trims the end of the list before logging. For example, "TrustStore; " has
                // length 12, and delete(10, 11) removes the ';' at index 10.
                if (notMatchedList.length() > 2) {
                    notMatchedList.delete(notMatchedList.length() - 2, notMatchedList.length() - 1);
                }
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "equals",
                    "Current socketFactory not compatible with current configuration settings. Differing settings: "
                        + notMatchedList);
            }

            // return the match result
            return matchedClientCertPath;
        }

        /**
         * Interface method to set the socketFactory attribute.
         *
         * @param socketFactory
         */
        void setSocketFactory(SSLSocketFactory socketFactory) {
            this.socketFactory = socketFactory;
        }

        /**
         * Interface method to get the socketFactory attribute.
         *
         * @return SSLSocketFactory
         */
        SSLSocketFactory getSocketFactory() {
            return this.socketFactory;
        }

        /**
         * Interface method to set the trustManager attribute.
         *
         * @param trustManager
         */
        void setTrustManager(TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        /**
         * Interface method to get the trustManager attribute.
         *
         * @return TrustManager
         */
        TrustManager getTrustManager() {
            return this.trustManager;
        }

        /**
         * Interface method to set the keyManager attribute.
         *
         * @param keyManager
         */
        void setKeyManager(KeyManager keyManager) {
            this.keyManager = keyManager;
        }

        /**
         * Interface method to get the keyManager attribute.
         *
         * @return KeyManager
         */
        KeyManager getKeyManager() {
            return this.keyManager;
        }

        /**
         * Interface method to get the currentJsseProvider attribute.
         *
         * @return String
         */
        String getJsseProvider() {
            return this.currentJsseProvider;
        }

        /**
         * Interface method to get the currentSSLProtocol attribute.
         *
         * @return String
         */
        String getSslProtocol() {
            return this.currentSSLProtocol;
        }

        /**
         * Interface method to get the currentVerifyPeerCertName attribute.
         *
         * @return boolean
         */
        boolean getVerifyPeerCertName() {
            return this.currentVerifyPeerCertName;
        }

        /**
         * Interface method to get the currentUsingTrustStore attribute.
         *
         * @return boolean
         */
        boolean getUsingTrustStore() {
            return this.currentUsingTrustStore;
        }

        /**
         * Interface method to get the currentTrustStorePath attribute.
         *
         * @return String
         */
        String getTrustStorePath() {
            return this.currentTrustStorePath;
        }

        /**
         * Interface method to get the currentTrustStorePassword attribute.
         *
         * @return char[]
         */
        char[] getTrustStorePassword() {
            return this.currentTrustStorePassword;
        }

        /**
         * Interface method to get the currentTrustStoreLastMod attribute.
         *
         * @return long
         */
        long getTrustStoreLastModified() {
            return this.currentTrustStoreLastMod;
        }

        /**
         * Interface method to get the currentUsingSeparateKeyStore attribute.
         *
         * @return boolean
         */
        boolean getUsingSeparateKeyStore() {
            return this.currentUsingSeparateKeyStore;
        }

        /**
         * Interface method to get the currentKsPath attribute.
         *
         * @return String
         */
        String getKeyStorePath() {
            return this.currentKsPath;
        }

        /**
         * Interface method to get the currentKeyStorePassword attribute.
         *
         * @return char[]
         */
        char[] getKeyStorePassword() {
            return this.currentKeyStorePassword;
        }

        /**
         * Interface method to get the currentKsLastMod attribute.
         *
         * @return long
         */
        long getKeyStoreLastModified() {
            return this.currentKsLastMod;
        }

        /**
         * Interface method to get the currentUseLegacyCAPath attribute.
         *
         * @return boolean
         */
        boolean getUseLegacyCACertPath() {
            return this.currentUseLegacyCAPath;
        }

        /**
         * Interface method to get the currentLegacyCAPath attribute.
         *
         * @return String
         */
        String getLegacyCACertPath() {
            return this.currentLegacyCAPath;
        }

        /**
         * Interface method to get the currentLegacyCaLastMod attribute.
         *
         * @return long
         */
        long getLegacyCAPathLastModified() {
            return this.currentLegacyCaLastMod;
        }

        /**
         * Interface method to get the currentUseLegacyClientCert attribute.
         *
         * @return boolean
         */
        boolean getUseLegacyClientCertPath() {
            return this.currentUseLegacyClientCert;
        }

        /**
         * Interface method to get the currentLegacyClientCertPath attribute.
         *
         * @return String
         */
        String getLegacyClientCertPath() {
            return this.currentLegacyClientCertPath;
        }

        /**
         * Interface method to get the currentLegacyClientKeyPath attribute.
         *
         * @return String
         */
        String getLegacyClientPrivateKeyPath() {
            return this.currentLegacyClientKeyPath;
        }

        /**
         * Interface method to get the currentLegacyClientKeyLastMod attribute.
         *
         * @return long
         */
        long getLegacyClientPrivateKeyLastModified() {
            return this.currentLegacyClientKeyLastMod;
        }

        /**
         * Interface method to get the currentLegacyClientKeyPassword attribute.
         *
         * @return char[]
         */
        char[] getLegacyClientPrivateKeyPassword() {
            return this.currentLegacyClientKeyPassword;
        }

        /**
         * Interface method to get the currentLegacyClientCertLastMod attribute.
         *
         * @return long
         */
        long getLegacyClientCertPathLastModified() {
            return this.currentLegacyClientCertLastMod;
        }

    }

    private JSSESocketConnection() {
    }

    /**
     * A null environment is replaced with an empty table, so every later lookup returns null and
     * the defaults apply.
     */
    public JSSESocketConnection(Hashtable environment) {
        if (environment != null)
            this.environment = environment;
        else {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "JSSESocketConnection", "null environment specified");
            this.environment = new Hashtable();
        }
    }

    /**
     * @return the socket
     */
    public Socket getSocket() {
        return socket;
    }

    public Socket connect(URL url) throws NamingException {

        // Calling connect again while a socket is held returns that same socket without checking
        // it. Only close or disconnect clears it, so a new connection can be made.
        if (socket != null) {
            // We are already connected, just return the current socket
            Logger.getInstance().logText(Level.DEBUG_MID, this, "connect", "Already connected -- returning current socket");
            return socket;
        }

        // get host and port from URL
        String host = url.getHost();
        // For a URL with no explicit port, url.getPort() yields -1. No default port is substituted
        // here.
        int port = url.getPort();
        String address =
            new StringBuffer().append(host).append(':').append(port).toString();

        try {
            Logger.getInstance().logText(Level.DEBUG_MID, this, "connect",
                new StringBuffer().append("SSL connect to ").append(host).append(", port ").append(port).toString());

            InetAddress hostInetAddr = InetAddress.getByName(host);

            // debug IPv6
            if (hostInetAddr instanceof Inet6Address) {
                Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",
                        new StringBuffer().append("IPv6 address ").append(hostInetAddr.toString()).toString());
            }

            // host and address can use either IPv4 or IPv6 addresses, as long
            // as there is client support for IPv6
            socket = (SSLSocket) getSSLSocketFactory().createSocket(hostInetAddr, port);

            // If debug, check the protocol provided by the socket
            if (bFirstTime && Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
                String[] enabledProt = socket.getEnabledProtocols();
                displayArray(Level.DEBUG_MAX, "connect", "enabled protocols", enabledProt);
            }

            // Check to see if we have a list of special cipher suites

            String requiredCipherSuites = (String) environment.get(HTTPS_CIPHERSUITES);
            if (requiredCipherSuites != null && requiredCipherSuites.length() != 0) {
                setEnabledCipherSuites(socket, requiredCipherSuites);
            }

            // check for client alias
            String clientAlias = (String) environment.get(CLIENT_CERT_ALIAS);
            // The alias is read again from this connection's environment and set on the shared key
            // manager before the handshake. getSession in validatePeerCertificate starts the
            // handshake, so this step must come before that call.
            if (clientAlias != null) {
                // verify that the key manager has been established
                KeyManager km = currentSocketFactoryConfiguration.getKeyManager();
                if (km != null && (km instanceof DAMLKeyManager)) {
                    ((DAMLKeyManager) km).setClientAlias(clientAlias);
                }
                else {
                    // invalid to have client cert alias and not have KeyStore
                    Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                        "Key Manager not defined - ignoring CLIENT_ALIAS");
                }
            }

            // first-time debug output is done
            bFirstTime = false;

            // get the ssl socket session and verify the remote peer
            validatePeerCertificate(host, address);
        } catch (DAMLCommunicationException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                new StringBuffer().append("DAMLCommunicationException: host \"").append(host).append("\", port ").append(
                    port).append(": ").append(e.getMessage()).toString());
            close();   // a socket that failed validation is closed and cleared, so a later connect starts again
            throw e;   // just rethrow the DAMLCommunicationException
        } catch (GeneralSecurityException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                new StringBuffer().append("GeneralSecurityException: host \"").append(host).append("\", port ").append(
                    port).append(": ").append(e.getMessage()).toString());
            throw new DAMLCommunicationException(EXCPT_CONNECT_EXCEPTION, new Object[] {e.getLocalizedMessage()}, e);
        } catch (IOException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                new StringBuffer().append("IOException: host \"").append(host).append("\", port ").append(port).append(
                    ": ").append(e.getMessage()).toString());
            throw new DAMLCommunicationException(EXCPT_CONNECT_EXCEPTION, new Object[] {e.getLocalizedMessage()}, e);
        } catch (Exception e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                new StringBuffer().append("Exception: host \"").append(host).append("\", port").append(port).append(
                    ": ").append(e.getMessage()).toString());
            throw new DAMLCommunicationException(EXCPT_CONNECT_EXCEPTION, new Object[] {e.getLocalizedMessage()}, e);
        }

        return socket;
    }

    /**
     * Configure cipher suites to use with socket. The default is set of cipher suites is chosen by the JSSE provider,
     * and should be sufficient except in unusual cases.
     *
     * @param socket
     *            socket to update.
     * @param cipherSuites
     *            list of cipher suites. Will be split into a list if it contains any ","
     * @exception DAMLCommunicationException
     *                Thrown if a required cipher suite is not supported by the provider.
     */

    private void setEnabledCipherSuites(SSLSocket socket, String cipherSuites) throws DAMLCommunicationException {

        Logger.getInstance().logText(Level.DEBUG_MAX, this, "setEnabledCipherSuites", 
                new StringBuffer().append("Required cipher suites = ").append(cipherSuites).toString());

        // Make sure any extra space in the list are removed
        String[] cipherSuiteList = cipherSuites.split("\\s*,\\s*");

        if (bFirstTime && Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            displayArray(Level.DEBUG_MAX, "setEnabledCipherSuites", "enabled cipher suites", cipherSuiteList);
        }

        // Assume all cipher suites are valid
        boolean invalidCipherSuite = false;

        // Any CS that fails to match up with a valid CS from the socket's list of CipherSuites is added to the
        // list of failing CS's to report back to the user.
        StringBuffer cipherSuitesNotAdded = new StringBuffer(cipherSuites.length());

        // get the list of supported cipher suites and put it in a HashSet for membership checking
        String[] supportedCipherSuites = socket.getSupportedCipherSuites();
        Set tmpSet = new HashSet(Arrays.asList(supportedCipherSuites));

        // Every requested suite must be supported. One unknown name rejects the whole list, and
        // the socket is not changed.
        for (int i = 0; i < cipherSuiteList.length; ++i) {

            // check the current cipher suite to see if it is supported
            if (!tmpSet.contains(cipherSuiteList[i])) {
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "setEnabledCipherSuites",
                    "Unsupported Cipher Suite \"" + cipherSuiteList[i] + "\"");
                // cipher suite is not supported by JSSE - add it to the error list
                if (cipherSuitesNotAdded.length() > 0) {
                    cipherSuitesNotAdded.append(",");
                }

                cipherSuitesNotAdded.append(cipherSuiteList[i]);
                invalidCipherSuite = true;
            }
        }

        // if there is a list of cipher suites that could not be added, or the list is empty, then there was an error.
        if (invalidCipherSuite || cipherSuiteList.length == 0) {
            throw new DAMLCommunicationException(EXCPT_INVALID_CIPHER_SUITES, new Object[] {cipherSuitesNotAdded.toString()});
        }

        // At this point, we should be OK to do the setEnabledCipherSuites call.
        socket.setEnabledCipherSuites(cipherSuiteList);
    }

    /**
     * The field is cleared even when closing throws, so a later connect opens a new socket instead
     * of returning the broken one.
     */
    public void close() throws NamingException {
        try {

            Logger.getInstance().logText(Level.DEBUG_MAX, this, "close", new StringBuffer().append("socket=").append(
                socket).append(" @").append(socket != null ? socket.hashCode() : -1).toString());

            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            socket = null;
            throw new DAMLCommunicationException(EXCPT_CLOSE_IO_EXCEPTION, new Object[] {e.getLocalizedMessage()}, e);
        }
    }

    public void disconnect() throws NamingException {
        close();
    }

    private SSLSocketFactory getSSLSocketFactory() throws NamingException, IOException, GeneralSecurityException {

        // Attempt to load the keystore and truststore information
        // there is no costly processing -- only environment is accessed, so OK to do this for each socket

        SocketFactoryConfiguration newFactoryConfiguration = new SocketFactoryConfiguration(environment);

        // Get the lock and allow this client (me) access -- lock will be released when leaving this code block
        synchronized (DEFAULT_LOCK) {

            SSLContext ctx = null;

            if ((socketFactoryConfiguration != null)) {
                // determine if the current socket factory can be used - returns true/false
                if (newFactoryConfiguration.equals(socketFactoryConfiguration)
                    && (socketFactoryConfiguration.getSocketFactory() != null)) {
                    Logger.getInstance().logText(Level.DEBUG_MAX, this, "getSSLSocketFactory", "Using current socketFactory");
                    // The clone copies the settings and the password arrays, but it shares the
                    // factory, trust manager and key manager objects with the cached
                    // configuration. Later calls can rewrite the static configuration in place,
                    // and this connection keeps its own view of the settings it connected with. It
                    // still uses the same manager instances.
                    this.currentSocketFactoryConfiguration = (SocketFactoryConfiguration) socketFactoryConfiguration.clone();
                    return this.currentSocketFactoryConfiguration.getSocketFactory();
                }
                else {
                    // current factory is not suitable, force creation of a new factory
                    Logger.getInstance().logText(Level.DEBUG_MIN, this, "getSSLSocketFactory",
                        "Current socketFactory not compatible with current configuration settings -- creating new one");
                    // Clearing the cache here has two effects further down. Both store paths get
                    // logged again, and the new configuration object itself becomes the cached
                    // one. Setting bFirstTime to true turns the one-time debug dumps back on for
                    // the next connection made with the new factory.
                    socketFactoryConfiguration = null;

                    bFirstTime = true;
                }
            }
            else {
                // there is no current factory -- need to initialize a new one
                Logger.getInstance().logText(Level.DEBUG_MID, this, "getSSLSocketFactory", "Creating new socketFactory");
            }

            // get the JSSE Provider and verify it is installed
            String jsseProvider = newFactoryConfiguration.getJsseProvider();

            // A configured provider that is not installed is only logged here.
            // SSLContext.getInstance with that name then throws a GeneralSecurityException, which
            // connect wraps.
            if (jsseProvider != null && Security.getProvider(jsseProvider) == null) {
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "getSSLSocketFactory",
                    "configured JSSE provider not installed: " + jsseProvider);
                // log an error message as a debugging aid
                Logger.getInstance().logMessage(Level.ERROR, this, "getSSLSocketFactory", ERR_JSSE_PROVIDER, jsseProvider);
            }
            else {
                Logger.getInstance().logText(Level.DEBUG_MAX, this, "getSSLSocketFactory",
                    "Using JSSE Provider: " + (jsseProvider != null ? jsseProvider : "default"));
            }

            // if enabled show all the providers who offer JSSE or JCE services, to help with debugging
            displayProvidersInfo("getSSLSocketFactory");

            // are we using a trust store
            KeyStore ksTrust = null;
            if (newFactoryConfiguration.getUsingTrustStore()) {

                // Make sure the trust store configuration settings are valid
                String trustStorePath = newFactoryConfiguration.getTrustStorePath();

                // a new configuration has been requested (the past config or first time)
                if ((socketFactoryConfiguration == null) || !(trustStorePath.equals(socketFactoryConfiguration.getTrustStorePath()))) {
                    Logger.getInstance().logText(
                        Level.DEBUG_MAX,
                        this,
                        "getSSLSocketFactory",
                        new StringBuffer().append("Using Trust Store path: ").append(trustStorePath).toString());
                }

                //  load the TrustStore - this is required and will cause an exception if not found
                ksTrust = loadKeyStore(trustStorePath, newFactoryConfiguration.getTrustStorePassword(), "Trust");
            }

            // When no trust store is in use, an empty keystore is made in memory. The trust
            // manager always gets a store, and legacy CA certificates can still be merged into it.
            // Loading a keystore from a null stream gives an empty keystore. Nothing is written
            // back to disk.
            if (ksTrust == null) {
                // no trust store path found - create an empty non-file-based keystore of the default type
                ksTrust = KeyStore.getInstance(KeyStore.getDefaultType());
                ksTrust.load(null, newFactoryConfiguration.getTrustStorePassword());
                Logger.getInstance().logText(Level.DEBUG_MAX, this, "getSSLSocketFactory",
                    "created empty memory Trust Store, type \"" + ksTrust.getType() + "\", provider \"" +
                    ksTrust.getProvider());
            }

            KeyStore ksClient = null;   // default to null
            char[] ksPassword = null;

            if (newFactoryConfiguration.getUsingSeparateKeyStore()) {

                // a separate key store has been specified
                String ksPath = newFactoryConfiguration.getKeyStorePath();

                // a new configuration has been requested (the past config or first time)
                if ((socketFactoryConfiguration == null) || !(ksPath.equals(socketFactoryConfiguration.getKeyStorePath()))) {
                    Logger.getInstance().logText(
                        Level.DEBUG_MAX,
                        this,
                        "getSSLSocketFactory",
                        new StringBuffer().append("Using Key Store path: ").append(ksPath).toString());
                }

                ksPassword = newFactoryConfiguration.getKeyStorePassword();

                // load the KeyStore as the one to use for the client alias
                ksClient = loadKeyStore(ksPath, ksPassword, "Key");
            }
            else {
                // no separate key store -- use trust store as key/cert store also
                ksClient = ksTrust;
                ksPassword = newFactoryConfiguration.getTrustStorePassword();
            }

            // handle legacy configuration -- add CA certs to ksTrust and the client cert to ksClient if needed

            // do we have a ca cert path?
            if (newFactoryConfiguration.getUseLegacyCACertPath()) {
                // get the CA cert path. We must have a path if we have CA_CERT_PATH
                String caCertPath = newFactoryConfiguration.getLegacyCACertPath();

                // log configuration to use
                Logger.getInstance().logText(
                    Level.DEBUG_MID,
                    this,
                    "getSSLSocketFactory",
                    new StringBuffer().append("Legacy certificate path option specified, merging CA certs from \"").append(
                        caCertPath).append("\" into memory Trust Store").toString());

                // Failures while loading CA certificates become ERR_CA_PATH with the path only.
                // The cause is logged, not attached to the exception.
                try {

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    // add the certs to the keystore
                    loadCACertsFromDir(ksTrust, cf, caCertPath);

                } catch (IOException e) {
                    // any IO errors -- edge cases only
                    Logger.getInstance().logText(Level.DEBUG_MIN, this, "getSSLSocketFactory",
                        "loading CA certs from \"" + caCertPath + "\": " + e.getMessage());
                    throw new DAMLCommunicationException(ERR_CA_PATH, new Object[] {caCertPath});
                } catch (KeyStoreException e) {
                    // any KeyStore errors -- edge cases only
                    Logger.getInstance().logException(Level.DEBUG_MIN, this, "getSSLSocketFactory", e,
                        "loading CA certs from " + caCertPath + "\": " + e.getMessage());
                    throw new DAMLCommunicationException(ERR_CA_PATH, new Object[] {caCertPath});
                } catch (CertificateException e) {
                    // any Certificate errors -- edge cases only
                    Logger.getInstance().logException(Level.DEBUG_MIN, this, "getSSLSocketFactory", e,
                        "loading CA certs from " + caCertPath + "\": " + e.getMessage());
                    throw new DAMLCommunicationException(ERR_CA_PATH, new Object[] {caCertPath});
                }
            }

            // load the legacy client certificate if configured

            if (newFactoryConfiguration.getUseLegacyClientCertPath()) {
                // load the legacy client cert into the KeyStore
                loadClientCertFile(ksClient, newFactoryConfiguration.getLegacyClientCertPath(),
                    newFactoryConfiguration.getLegacyClientPrivateKeyPath(),
                    newFactoryConfiguration.getLegacyClientPrivateKeyPassword(), ksPassword);
            }

            // Create our own trust managers

            // we use ksTrust for the trust stuff -- either the memory only keystore, or the actual Trust Store
            DAMLTrustManager trustManager = new DAMLTrustManager(ksTrust);

            // create the trust manager array
            TrustManager tm[] = new TrustManager[] {trustManager};

            // Create our own key manager (if we are providing client authentication)

            // use the loaded key store and its password
            DAMLKeyManager keyManager = new DAMLKeyManager(ksClient, ksPassword);

            KeyManager km[] = new KeyManager[] {keyManager};

            // Create the auth provider - get the provider from the configuration
            if (jsseProvider != null) {
                ctx = SSLContext.getInstance(newFactoryConfiguration.getSslProtocol(), jsseProvider);
            }
            else {
                ctx = SSLContext.getInstance(newFactoryConfiguration.getSslProtocol());
            }

            // init the SSL Context. The RND number can be null, it will get created by the provider
            ctx.init(km, tm, null);

            // create the SSL socket factory
            SSLSocketFactory sf = ctx.getSocketFactory();

            // use the socketFactoryConfiguration or create a new one
            if (socketFactoryConfiguration == null) {
                // static values don't exist - create pointer
                socketFactoryConfiguration = newFactoryConfiguration;
            }
            else {
                // static values exist, just adjust values
                socketFactoryConfiguration.setConfiguration(newFactoryConfiguration);
            }

            // store the new factory and managers in the socketFactoryConfiguration
            socketFactoryConfiguration.setSocketFactory(sf);
            socketFactoryConfiguration.setTrustManager(trustManager);
            socketFactoryConfiguration.setKeyManager(keyManager);

            Logger.getInstance().logText(Level.DEBUG_MAX, this, "getSSLSocketFactory", "New socketFactory has been created");

            // set the current factory values - we'll use this for now
            currentSocketFactoryConfiguration = (SocketFactoryConfiguration) socketFactoryConfiguration.clone();

        } // leave synchronized block - release lock

        // if enabled display the cipher suites that are supported/enabled - help debugging
        if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {

            // This runs outside the lock and reads only this connection's snapshot, so a rebuild
            // elsewhere does not change what is shown.
            String[] tmpArray =
                currentSocketFactoryConfiguration.getSocketFactory()
                    .getSupportedCipherSuites();
            displayArray(Level.DEBUG_MAX, "getSSLSocketFactory", "Cipher suites supported by provider", tmpArray);

            if (!environment.containsKey(HTTPS_CIPHERSUITES)) {
                tmpArray =
                    currentSocketFactoryConfiguration.getSocketFactory()
                        .getDefaultCipherSuites();
                displayArray(Level.DEBUG_MAX, "getSSLSocketFactory", "Cipher suites currently enabled", tmpArray);
            }
        }
        return currentSocketFactoryConfiguration.getSocketFactory();
    }

    /**
     * This method is solely intended to show Providers which offer JSSE or JCE services for use in this class and/or
     * its inner classes.
     *
     */
    private void displayProvidersInfo(String method) {
        if (!Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            // nothing to do
            return;
        }
        // get a list of the installed security providers
        Provider[] prov = Security.getProviders();
        displayArray(Level.DEBUG_MAX, method, "Available security providers", prov);

        // now show the specific crypto services for each provider
        // filter out those that are not likely to be relevant
        for (int i = 0; i < prov.length; i++) {
            String providerName = prov[i].getName();
            String providerUpName = providerName.toUpperCase();
            if (providerUpName.indexOf("JSSE") != -1 || providerUpName.indexOf("JCE") != -1) {
                displayProviderServices(Level.DEBUG_MAX, method, providerName);
            }
        }
    }

    private void displayProviderServices(Level level, String method, String providerName) {
        StringWriter sw = new StringWriter(1000);
        PrintWriter pw = new PrintWriter(sw);

        // Dump all service types implemented by the specified Provider
        Provider[] providers;
        // A null provider name lists the services of all installed providers together.
        if (providerName == null) {
            pw.println("Services provided by all providers:");
            providers = Security.getProviders();
        }
        else {
            pw.println("Services provided by " + providerName + ":");
            providers = new Provider[] {Security.getProvider(providerName)};
        }
        String[] serviceTypes = getProviderServiceTypes(providers);

        for (int i = 0; i < serviceTypes.length; i++) {
            // now check for the crypto services
            String serviceType = serviceTypes[i];
            String[] cryptoServices = getCryptoImplementations(serviceType, providers);
            for (int j = 0; j < cryptoServices.length; j++) {
                pw.println(serviceType + '[' + j + "] = " + cryptoServices[j]);
            }
        }

        pw.flush();
        Logger.getInstance().logText(level, this, method, sw.toString());
    }

    private void displayArray(Level level, String method, String name, Object[] array) {
        StringWriter sw = new StringWriter(1000);
        PrintWriter pw = new PrintWriter(sw);
        pw.println(name + ':');
        for (int i = 0; i < array.length; i++) {
            pw.println("  [" + i + "] = " + array[i]);
        }
        pw.flush();
        Logger.getInstance().logText(level, this, method, sw.toString());
    }

    private String[] getProviderServiceTypes(Provider[] providers) {
        // get the service names (e.g. Cipher, Alg.Alias.Cipher, KeyPairGenerator, etc.)
        Set tmpSet = new HashSet(31);
        for (int i = 0; i < providers.length; i++) {
            Set keys = providers[i].keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                // use the first token of the key attribute (*some* Provider entries could also contain
                // an attribute name for the 2nd token, which can be ignored)
                String key = ((String) iter.next()).split(" ")[0];
                String serviceType;
                if (key.startsWith("Alg.Alias.")) {
                    // if the string is Alg.Alias.X.Y where X is the service name, use
                    // "X (Alg.Alias)" (don't include Y - the algorithm)
                    String tmp = key.substring(10);
                    serviceType = tmp.substring(0, tmp.indexOf('.')) + " (Alg.Alias)";
                }
                else {
                    // otherwise just get X from service Name X.Algorithm
                    serviceType = key.substring(0, key.indexOf('.'));
                }
                tmpSet.add(serviceType);
            }
        }
        String[] result = new String[tmpSet.size()];
        return (String[]) tmpSet.toArray(result);
    }

    private String[] getCryptoImplementations(String serviceType, Provider[] providers) {
        // get the implemented crypto services for the specified serviceType
        SortedSet tmpSet = new TreeSet();
        for (int i = 0; i < providers.length; i++) {
            Set keys = providers[i].keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                // use the first token of the key attribute (*some* Provider entries could also contain
                // an attribute name for the 2nd token, which can be ignored)
                String key = ((String) iter.next()).split(" ")[0];
                String serviceName;
                if (key.startsWith(serviceType + ".")) {
                    // normal implementation name
                    serviceName = key.substring(serviceType.length() + 1);
                }
                else if (key.startsWith("Alg.Alias." + serviceType + ".")) {
                    // alias - show alias name and mark as Alias
                    serviceName =
                        key.substring(serviceType.length() + 11) + " (Alg.Alias)";
                }
                else {
                    // not matched for this servicetype
                    continue;
                }
                tmpSet.add(serviceName);
            }
        }
        String[] result = new String[tmpSet.size()];
        return (String[]) tmpSet.toArray(result);
    }

    private KeyStore loadKeyStore(String path, char[] password, String type) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(new FileInputStream(path), password);
        displayKeyStore(ks, path, type);
        return ks;
    }

    private void displayKeyStore(KeyStore ks, String path, String type) throws KeyStoreException {
        // Without DEBUG_MAX only the entry count is logged. The alias and certificate dumps follow
        // only at that level.
        if (!Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            Logger.getInstance().logText(
                Level.DEBUG_MID,
                this,
                "displayKeyStore",
                new StringBuffer().append("Number of entries loaded from ").append(type).append(" store \"")
                    .append(path).append("\" = ").append(ks.size()).toString());
            return;
        }

        StringWriter sw = new StringWriter(4000);
        PrintWriter pw = new PrintWriter(sw);

        pw.println(type + " Store \"" + path + "\", type \"" + ks.getType() + "\", provider \"" +
            ks.getProvider() + "\", number of entries = " + ks.size());
        // Find all of the aliases and enumerate them.
        Enumeration enumList = ks.aliases();
        while (enumList.hasMoreElements()) {
            String strAlias = (String) enumList.nextElement();
            if (ks.isKeyEntry(strAlias)) {
                // use getCertificateChain only for displaying Aliases with corresponding KeyStore entries
                Certificate[] cArray = ks.getCertificateChain(strAlias);
                if (cArray == null || cArray.length == 0) {
                    pw.println("Alias \"" + strAlias + "\" - key entry, but has no Certificate chain");
                }
            }
            else if (ks.isCertificateEntry(strAlias)) {
                Certificate cert = ks.getCertificate(strAlias);
                if (cert == null) {
                    pw.println("Alias \"" + strAlias + "\" - Trusted Cert entry, but has no Certificate chain");
                }
            }
            else {
                pw.println("Alias \"" + strAlias + "\" - entry type unknown");
            }
        }

        pw.flush();
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "displayKeyStore", sw.toString());

        // display the cert chains found
        enumList = ks.aliases();
        while (enumList.hasMoreElements()) {
            String strAlias = (String) enumList.nextElement();

            if (ks.isKeyEntry(strAlias)) {
                // use getCertificateChain only for displaying Aliases with corresponding KeyStore entries
                Certificate[] cArray = ks.getCertificateChain(strAlias);
                if (cArray != null && cArray.length > 0) {
                    displayCertChain("displayKeyStore", "Key alias \"" + strAlias + "\" certs", cArray);
                }
            }
            else if (ks.isCertificateEntry(strAlias)) {
                Certificate cert = ks.getCertificate(strAlias);
                if (cert != null) {
                    displayCert("displayKeyStore", "Trusted Cert alias \"" + strAlias + "\"", cert);
                }
            }
        }
    }

    private void loadClientCertFile(KeyStore ks, String certPath, String keyPath, char[] keyPwd, char[] ksPwd)
        throws IOException, GeneralSecurityException {
        // The entry count from before the load is kept so the log shows how many entries were
        // added. For example, 5 entries before and 6 after logs "loaded 1".
        int entries = ks.size();
        // create a cert factory to get the certificate chain from the PEM file
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // get the array of certificates. items are expected to be X509 certificates
        File fCert = new File(certPath);
        // The certificates are stored in file order as the chain of the client key.
        Certificate[] cArray = loadCertificates(fCert, cf, "client");

        // get the private key, use the certificate chain just read in
        loadPrivateKeyFromFile(ks, cArray, keyPath, keyPwd, ksPwd);

        Logger.getInstance().logText(
            Level.DEBUG_MID,
            this,
            "loadClientCertFile",
            new StringBuffer().append("loaded ").append(ks.size() - entries).append(" entries into memory KeyStore")
                .toString());
    }

    private Certificate[] loadCertificates(File fCerts, CertificateFactory cf, String type) throws IOException,
        CertificateException {
        Vector vCerts = new Vector();
        FileInputStream fis = new FileInputStream(fCerts);
        BufferedInputStream bis = new BufferedInputStream(fis);
        // Certificates are read until the stream is used up, so one file may hold several
        // certificates one after another. Reading several of them from one stream relies on
        // mark/reset, which BufferedInputStream provides.
        while (bis.available() > 0) {
            vCerts.add(cf.generateCertificate(bis));
        }
        bis.close();

        // set up the certificate array
        Certificate[] cArray = new Certificate[vCerts.size()];
        vCerts.toArray(cArray);

        // log the contents of the loaded certs
        displayCertChain("loadCertificates", type + " certificates loaded from " + fCerts.getAbsolutePath(), cArray);

        return cArray;
    }

    private void loadCACertsFromDir(KeyStore ksTrust, CertificateFactory cf, String dirName) throws IOException,
        KeyStoreException, CertificateException {

        boolean bAddedCA = false;   // assume nothing added

        // set up access to the cert dir
        File dir = new File(dirName);

        // The CA path may be a single file or a directory. Certificates from a single file get the
        // aliases "ca_cert_<j>". Certificates from directory file i get "ca_cert_<i>_<j>", so the
        // third file's first certificate is "ca_cert_2_0".
        if (dir.isFile()) {

            // load the certificate chain from the file
            Certificate[] cArray = loadCertificates(dir, cf, "CA");

            // validate that the certificate is a valid CA certificate only
            // Log any invalid ca certs but do not throw any exceptions
            // we definitely want to include the index of the given entry, log it
            for (int j = 0; j < cArray.length; j++) {
                // make sure the cert is valid and is flagged as a CA cert
                if (validateCACertInfo((X509Certificate) (cArray[j]), dirName + " cert" + "[" + j + "]")) {
                    // CA cert is valid, add it to the TrustStore
                    ksTrust.setCertificateEntry("ca_cert_" + j, cArray[j]);
                    bAddedCA = true;
                }
            }
        }
        else if (dir.isDirectory()) {

            // load all of the files in the legacy CA cert directory
            File[] files = dir.listFiles();
            // An empty or unreadable directory only logs an error. A path that is neither a file
            // nor a directory throws, and getSSLSocketFactory maps that to ERR_CA_PATH.
            if (files == null || files.length == 0) {
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "loadCACertsFromDir",
                    "no files in directory " + dir.getAbsolutePath());
                // log an error
                Logger.getInstance().logMessage(Level.ERROR, this, "loadCACertsFromDir", ERR_CA_PATH, dir.getAbsolutePath());
            }
            else {
                for (int i = 0; i < files.length; i++) {
                    // only process files, not any sub-directories
                    if (files[i].isFile()) {
                        Certificate[] cArray =
                            loadCertificates(files[i], cf, "CA cert file[" + i + "]");

                        // validate that the certificate is a valid CA certificate only
                        // Log any invalid ca certs but do not throw any exceptions
                        // we definitely want to include the index of the given entry, log it
                        for (int j = 0; j < cArray.length; j++) {
                            // make sure the cert is valid and is flagged as a CA cert
                            if (validateCACertInfo((X509Certificate) (cArray[j]), files[i].getAbsolutePath() +
                                " cert" + "[" + i + "]")) {
                                // CA cert is valid, add it to the TrustStore
                                ksTrust.setCertificateEntry("ca_cert_" + i + "_" + j, cArray[j]);
                                bAddedCA = true;
                            }
                        }
                    }
                    else {
                        Logger.getInstance().logText(Level.DEBUG_MID, this, "loadCACertsFromDir",
                            "skipping non-file entry " + files[i].getAbsolutePath());
                    }
                }
            }
        }
        else {
            // the CA path is an invalid path -- abort since the intended effect will not be achieved
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "loadCACertsFromDir",
                "CA path invalid \"" + dirName + "\"");

            // log an error and throw exception
            Logger.getInstance().logMessage(Level.ERROR, this, "loadCACertsFromDir", ERR_CA_PATH, dirName);
            throw new FileNotFoundException(dirName);
        }

        // if we added no CA certs, then log it as it will leave the state of the memory only keystore unchanged
        if (!bAddedCA) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "loadCACertsFromDir",
                "No valid CA certs found in CA path \"" + dirName + "\"");
        }
    }

    private void loadPrivateKeyFromFile(KeyStore ks, Certificate[] certs, String keyPath, char[] keyPwd, char[] ksPwd)
        throws IOException, GeneralSecurityException {

        // get the private key file, we expect an encrypted PKCS#8 private key
        InputStream is = new FileInputStream(keyPath);
        // available() is used as the file length, and the file is read in a single call. An empty
        // file or a short read raises an IOException.
        int keyInfoLen = is.available();
        byte[] keyInfo = new byte[keyInfoLen];
        if (keyInfoLen == 0 || is.read(keyInfo) != keyInfoLen) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "loadPrivateKeyFromFile",
                "Error reading private key file \"" + keyPath + "\"");
            throw new IOException("Error reading private key file");
        }
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "loadPrivateKeyFromFile",
            "analyzing private key file \"" + keyPath + "\", size " + keyInfoLen);

        // get the information about the encrypted key, extract the various fields
        EncryptedPrivateKeyInfo ePrivKeyInfo =
            new EncryptedPrivateKeyInfo(keyInfo);
        String ePrivKeyAlg = ePrivKeyInfo.getAlgName();
        PBEParameterSpec pbeParms =
            ePrivKeyInfo.getAlgParameters()
                .getParameterSpec(PBEParameterSpec.class);
        byte[] salt = pbeParms.getSalt();
        int iCount = pbeParms.getIterationCount();
        byte[] eKeyInfo = ePrivKeyInfo.getEncryptedData();

        Logger.getInstance().logText(Level.DEBUG_MAX, this, "loadPrivateKeyFromFile",
            "private Key Algorithm: " + ePrivKeyAlg);

        // we now have the key algorithm, the salt, the iteration count, and the encrypted key info

        // set up the PBE parameters and the key derived from the password
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iCount);
        // The same algorithm name both derives the key from the passphrase and decrypts. A wrong
        // passphrase usually fails in doFinal or in generatePrivate.
        Cipher pbeCipher = Cipher.getInstance(ePrivKeyAlg);
        SecretKeyFactory pbeKeyFactory =
            SecretKeyFactory.getInstance(ePrivKeyAlg);
        SecretKey pbeKey =
            pbeKeyFactory
                .generateSecret(new PBEKeySpec(keyPwd));

        // decrypt the key
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeSpec);
        byte[] privateKeyInfo = pbeCipher.doFinal(eKeyInfo);

        // create a plain (non-encrypted) key spec from the decrypted info
        KeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyInfo);

        // now convert this KeySpec into an actual PrivateKey object
        KeyFactory kf = KeyFactory.getInstance("RSA");

        PrivateKey pkey = kf.generatePrivate(keySpec);

        // now add the private key and related certificate chain to the KeyStore
        ks.setKeyEntry("client_key", pkey, ksPwd, certs);
    }

    private void validatePeerCertificate(String host, String socketAddress) throws NamingException {
        // get the session and verify we have a valid protocol and cipher suite
        SSLSession sess = socket.getSession();
        // In JSSE, a failed handshake does not throw from getSession. It returns a session with
        // protocol "NONE" or the cipher suite SSL_NULL_WITH_NULL_NULL, so the failure has to be
        // detected from those values.
        if (sess == null || ("NONE").equals(sess.getProtocol()) || ("SSL_NULL_WITH_NULL_NULL").equals(sess.getCipherSuite())) {
            // the handshake apparently failed
            // if there is an exception in the trust manager we want to get it and use it

            DAMLTrustManager xtm = null;
            CertificateException xtmServer = null;
            CertificateException xtmClient = null;

            // if we have a trust manager, get the implementation - then the related server/client exceptions
            if (currentSocketFactoryConfiguration.getTrustManager() instanceof DAMLTrustManager) {
                xtm = (DAMLTrustManager) currentSocketFactoryConfiguration.getTrustManager();
                if (!xtm.isServerTrusted()) {
                    xtmServer = xtm.getServerTrustedException();
                }
                if (xtm.isClientCertRequested() && !xtm.isClientTrusted()) {
                    xtmClient = xtm.getClientTrustedException();
                }
            }

            StringBuffer sbMsg = new StringBuffer(256);
            if (xtmServer != null || xtmClient != null) {

                if (xtmServer != null) {
                    sbMsg.append("Peer certificate not trusted: ").append(xtmServer.getMessage());
                }
                if (xtmClient != null) {
                    if (sbMsg.length() > 0) {
                        sbMsg.append(";\n ");
                    }
                    sbMsg.append("Peer does not trust our Client certificate: ").append(xtmClient.getMessage());
                }
            }
            // at this point if nothing was gleaned from the exceptions report an unknown reason
            if (sbMsg.length() == 0) {
                sbMsg.append("Reason unknown");
            }
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "Initial HandShake to " + socketAddress + " failed: " + sbMsg);

            // throw the best exception we can, giving priority to the server exception
            if (xtmServer != null) {
                throw new DAMLCommunicationException(EXCPT_SSL_PEER_CERT_NOT_TRUSTED, new Object[] {xtmServer.getLocalizedMessage(),
                    socketAddress});
            }
            if (xtmClient != null) {
                throw new DAMLCommunicationException(EXCPT_SSL_CLIENT_CERT_NOT_TRUSTED, new Object[] {xtmClient.getLocalizedMessage(),
                    socketAddress});
            }

            // no additional info just throw a general exception
            throw new DAMLCommunicationException(EXCPT_HANDSHAKE_FAILED, new Object[] {});
        }

        // the handshake succeeded -- log the session and validate the peer certificate
        StringBuffer buf = null;
        // print the Protocol, Cipher Suite and Host name just to log it
        Logger.getInstance().logText(
            Level.DEBUG_MAX,
            this,
            "validatePeerCertificate",
            new StringBuffer().append("Peer Host = ").append(sess.getPeerHost())
                .append(", Using Protocol = ").append(sess.getProtocol()).append(", Cipher Suite = ").append(
                    sess.getCipherSuite()).toString());

        X509Certificate cert = null;
        try {
            // debug info - see if we sent a client certificate based on client authentication
            // but don't log exceptions if we didn't send a local cert
            X509Certificate[] localCerts = (X509Certificate[]) sess.getLocalCertificates();
            // When no client certificate was sent, getLocalCertificates returns null. The first
            // entry is the certificate this side presented.
            if (localCerts != null) {
                // Note that the server will send the best match from its trusted CAs
                // our response will be from the list of keys within the configured KeyStore
                String clientCertSent = localCerts[0].getSubjectDN().getName();
                Logger.getInstance().logText(Level.DEBUG_MAX, this, "validatePeerCertificate",
                    "peer requested local cert, subjectDN: " + clientCertSent);
            }

            // getPeerCertificates throws SSLPeerUnverifiedException if the peer was not verified.
            // Otherwise index 0 holds the peer's own certificate, ahead of any CA certificates.
            cert = (X509Certificate) sess.getPeerCertificates()[0];

            if (cert == null) {
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                    "getPeerCertificates returned null");
                buf = new StringBuffer(128);
                buf.append("[validatePeerCertificate] No Peer Certificate received from remote host");
                throw new DAMLCommunicationException(buf.toString(), new String[0]);
            }
            displayCert("validatePeerCertificate", "Peer cert", cert);

            // verify peer cert name, unless VERIFY_PEER_CERT_NAME turns it off
            if (currentSocketFactoryConfiguration.getVerifyPeerCertName()) {
                // The name check runs before the validity check. So a certificate that is both
                // expired and has the wrong name is reported as a name mismatch.
                checkPeerCertName(host, cert.getSubjectDN().getName());
            }

            // validate cert, and throw exception if not valid
            cert.checkValidity();

        } catch (SSLPeerUnverifiedException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate", "SSLPeerUnverifiedException");
            throw new DAMLCommunicationException(EXCPT_PEER_UNVERIFIED, e);
        } catch (CertificateExpiredException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "Peer Certificate has Expired, Not After = " + cert.getNotAfter());
            throw new DAMLCommunicationException(EXCPT_PEER_CERT_NOT_VALID, e);
        } catch (CertificateNotYetValidException e) {
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "Peer Certificate is not yet valid, Not Before = " + cert.getNotBefore());
            throw new DAMLCommunicationException(EXCPT_PEER_CERT_NOT_VALID, e);
        }

    }

    /**
     * The host must equal the first CN of the subject DN, ignoring case. For example, host "Srv1"
     * matches CN "srv1", but not CN "srv1.local". Subject alternative names are not consulted.
     */
    private void checkPeerCertName(String peerAddress, String certName) throws DAMLCommunicationException {

        // get the name from the distinguished name found
        String peerCertName = getCNFromDN(certName);

        // the host name to verify is the DN spec'd peerCertName
        String verifiedPeerName = peerCertName;

        // the host name the caller asked for; the certificate must name it as given, without any DNS look-up
        String peerHostName = peerAddress;

        // set the initial boolean value to failure
        boolean peerCertMismatch = true;

        // now try to verify the names
        if (verifiedPeerName != null && peerHostName.equalsIgnoreCase(verifiedPeerName)) {
            peerCertMismatch = false;
        }

        // if the name was not found or not correct, then issue an exception
        if (peerCertMismatch) {
            Logger.getInstance().logText(
                Level.DEBUG_MIN,
                this,
                "checkPeerCertName",
                "peer Host Name \"" + peerHostName + "\" (" + peerAddress + ") != " + "name specified in subjectDN \"" +
                    verifiedPeerName + "\" (" + peerCertName + ")");
            throw new DAMLCommunicationException(EXCPT_PEER_CERT_NAME_VERIFY, new Object[] {peerHostName, verifiedPeerName});
        }

        return;
    }

    /**
     * Returns the value of the first RDN whose type is CN (case ignored), or null if there is
     * none. The DN is parsed with the shared DN parser, not split on commas.
     */
    private String getCNFromDN(String distinguishedName) {
        String commonName = null;    // default to not found

        // we now have the DN, see if there is a CN field within
        // use the common DN parser to get the rdn separated
        DNParserInterface dnParser = DNParserFactory.getDNParser();
        ArrayList rdnArray = dnParser.separateDN(dnParser.createDN(distinguishedName));

        // look for the first RDN entry with the "CN=" sub string
        for (int i = 0; i < rdnArray.size(); ++i) {
            // get the current RDN
            RDN rdn = (RDN) rdnArray.get(i);

            // look for the CN that occurs first within the DN
            if ("CN".equalsIgnoreCase(rdn.getAttributeType())) {
                // just get the value of the CN
                commonName = rdn.getAttributeValue();
                break;
            }
        }

        return commonName;
    }

    /**
     * validateCACertInfo - make sure the cert is flagged as a CA cert (BasicConstraints in X509 V3 certs, unless the
     * check is disabled) and that it is currently valid.
     *
     * @param cert
     *            X509Certificate - cert to test
     * @param id
     *            String id of certificate for logging
     *
     * @return boolean return true if we have a valid CA cert and should use it.
     */
    private boolean validateCACertInfo(X509Certificate cert, String id) {

        boolean bValidCACert = false;

        try {

            // Display the certificate info if enabled
            // this can be very verbose and only needs to be done during debug
            displayCert("validateCACertInfo", "CA Cert", cert);

            // get the value of CACERT_DISABLE_BASIC_CONSTRAINT_CHECK
            String disableCheckValue = (String) environment.get(CACERT_DISABLE_BASIC_CONSTRAINT_CHECK);
            // The flag is an instance field and is only rewritten when the setting is non-empty.
            // Boolean parsing treats only "true" (any case) as true, so any other non-empty value
            // keeps the check on.
            if ((disableCheckValue != null) && (disableCheckValue.length() > 0)) {
                // disable the flag based on the true/false value of what is given
                isValidateCACertBasicConstraint = !(new Boolean(disableCheckValue)).booleanValue();
            }

            // perform the validation if enabled, otherwise bypass
            if (isValidateCACertBasicConstraint) {
                // check for BasicConstraints for V3 certs only; v1 or v2 certs skip this check
                int certVersion = cert.getVersion();
                // getBasicConstraints returns -1 for a certificate that is not a CA. Only version
                // 3 certificates are rejected for that reason. Version 1 and 2 certificates pass
                // if they are within their validity dates.
                if (certVersion == 3 && cert.getBasicConstraints() == -1) {
                    Logger.getInstance().logText(Level.DEBUG_MIN, this, "validateCACertInfo",
                        "Not a CA certificate (BasicContraints field not set): " + id);

                    // set WARNING message for debugging aid
                    Logger.getInstance().logMessage(Level.WARN, this, "validateCACertInfo", ERR_NOT_CA_CERT, id);
                }
                else {
                    // make sure it is valid and return true (not expired, not could become valid in the future)
                    cert.checkValidity();

                    // at this point we have a valid ca cert
                    bValidCACert = true;
                }
            } else {
                // bypass validation
                cert.checkValidity();
                bValidCACert = true;
            }
        } catch (GeneralSecurityException e) {
            // at this point we have bValidCACert == false. The log message will be set below
        }

        if (!bValidCACert) {
            // log the fact that this cert was ignored
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validateCACertInfo",
                "not a valid CA cert -- ignored \"" + id + "\"");
        }

        return bValidCACert;

    }

    private void displayCert(String callingMethod, String certAlias, Certificate c) {
        // use a string buffer to allow writing of multiple lines
        if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            StringWriter sw = new StringWriter(1000);
            PrintWriter pw = new PrintWriter(sw);
            pw.println(certAlias + ":");
            writeCertInfo(" ", c, pw);
            pw.flush();
            Logger.getInstance().logText(Level.DEBUG_MAX, this, callingMethod, sw.toString());
        }
    }

    private void displayCertChain(String callingMethod, String chainName, Certificate[] cArray) {
        if (Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            StringWriter sw = new StringWriter(1000);
            PrintWriter pw = new PrintWriter(sw);
            pw.println(chainName + ":");

            if (cArray == null || cArray.length <= 0) {
                pw.println("  null certificate list");
            }
            else {
                for (int i = 0; i < cArray.length; i++) {
                    writeCertInfo("[" + i + "]", cArray[i], pw);
                }
            }
            pw.flush();
            Logger.getInstance().logText(Level.DEBUG_MAX, this, callingMethod, sw.toString());
        }
    }

    private void writeCertInfo(String id, Certificate c, PrintWriter pw) {
        if (c instanceof X509Certificate) {
            // get the X509 Certificate object
            X509Certificate x509 = (X509Certificate) c;

            pw.println(id + " X509 Version: v" + x509.getVersion());
            // The serial number is printed in hexadecimal.
            pw.println(id + " serial number: " +
            		   x509.getSerialNumber().toString(16));

            String subjName = x509.getSubjectDN().getName();
            String issuerName = x509.getIssuerDN().getName();

            pw.println(id + " subject: " + subjName);
            try {
            		writeAltNameField(x509.getSubjectAlternativeNames(),
                		id + " SubjectAltName: ", pw);
            } catch (CertificateParsingException e) {
                  pw.println("  SubjectAltName: <error in parsing field>");
            }

            pw.println(id + " issuer:  " + issuerName);
            try {
      		  writeAltNameField(x509.getIssuerAlternativeNames(), id +
      		    " IssuerAltName:  ", pw);
            } catch (CertificateParsingException e) {
                  pw.println("  IssuerAltName:  <error in parsing field>");
            }

            pw.println(id + " Validity: From: " + x509.getNotBefore() + "; To: " + x509.getNotAfter());

            // dump information related to basic constraints
            int bc = x509.getBasicConstraints();
            // A value other than -1 marks a CA. Integer.MAX_VALUE means the path length is not
            // limited.
            if (bc != -1) {
                // this cert is marked as a CA
                pw.println(id + " BasicConstraints: CA cert = true, pathLenConstraint = " +
                    (bc == Integer.MAX_VALUE ? "unlimited" : Integer.toString(bc)));
            }
            // The KeyUsage reveals which bits are set for the key

            boolean keyUsage[] = x509.getKeyUsage();
            if (keyUsage != null) {
                // set up the names of the possible key usage bits, indexed by bit number
                String[] bitNames = new String[] {
                        "digitalSignature", //0
                        "nonRepudiation", //1
                        "keyEncipherment", //2
                        "dataEncipherment", //3
                        "keyAgreement", //4
                        "keyCertSign", //5
                        "cRLSign", //6
                        "encipherOnly", //7
                        "decipherOnly", //8
                        };

                StringBuffer sb = new StringBuffer(128);
                // The index is the KeyUsage bit number. Bits past the nine named ones are shown as
                // "Bit_<k>".
                for (int k = 0; k < keyUsage.length; k++) {
                    if (keyUsage[k]) {
                        // the bit is set -- add it to the string
                        if (sb.length() != 0) {
                            sb.append(',');
                        }

                        // bits beyond the known names are shown by number
                        if (k < bitNames.length) {
                            sb.append(bitNames[k]);
                        }
                        else {
                            sb.append("Bit_").append(k);
                        }
                    }
                }
                pw.println(id + " KeyUsage: " + sb.toString());
            }
        }
    }

    private void writeAltNameField(Collection altNames, String id, PrintWriter pw) {

        // typeNames needs to match the defined values with index being the actual value
        String[] typeNames = new String[] {"otherName", //0
                "rfc822Name", //1
                "dNSName", //2
                "x400Address", //3
                "directoryName", //4
                "ediPartyName", //5
                "uniformResourceIdentifier", //6
                "iPAddress", //7
                "registeredID", //8
        };

        if (altNames != null) {
            for (Iterator iter = altNames.iterator(); iter.hasNext();) {
                List nameEntry = (List) iter.next();
                // Each entry is a two-element list: an Integer GeneralName tag, then the value.
                // The tag indexes typeNames, and an unknown tag prints as "Type_<n>".
                int type = ((Integer) nameEntry.get(0)).intValue();
                Object value = nameEntry.get(1);
                pw.print(id);
                if (type >= 0 && type < typeNames.length) {
                    pw.print(typeNames[type]);
                }
                else {
                    // not defined name ? -- do better than nothing
                    pw.print("Type_" + type);
                }
                pw.print(", \"");
                pw.print(value);
                pw.println("\"");
            }
        }
    }

    /**
     * Compares the settings from the given environment with the ones this connection connected
     * with. Before the first successful connect the snapshot is null, so the result is false.
     */
    public boolean validateSocketConfiguration(Hashtable environment) {

        boolean match = false;

        // create new SocketFactoryConfiguration from the parameters passed
        SocketFactoryConfiguration tmpSocketFactoryConfiguration = new SocketFactoryConfiguration(environment);

        // validate the factory from the environment against the currently buffered factory
        match = tmpSocketFactoryConfiguration.equals(currentSocketFactoryConfiguration);

        return match;
    }
}
