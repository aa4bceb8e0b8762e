/*
 * Stand-in for the RSA toolkit (com.rsa.ssl): the settings that an SSLSocket is made
 * with; SSLSocket hands them on to a JSSE SSLContext.
 */
package com.rsa.ssl;

import com.rsa.certj.cert.X509Certificate;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Vector;

public class SSLParams {

    int debug;
    int[] versions;
    String[] cipherSuites;
    SecureRandom random = new SecureRandom();
    Vector caCertificates = new Vector();
    java.security.cert.X509Certificate[] chain;
    PrivateKey key;

    /**
     * Any level but 0 makes SSLSocket print the protocol, cipher suite and peer it got.
     */
    public void setDebug(int level) {
        debug = level;
    }

    /**
     * Protocol versions as major * 256 + minor: 768 SSL 3.0, 769 TLS 1.0, 771 TLS 1.2. The JDK's
     * protocols from the lowest version given upwards are enabled.
     */
    public void setVersions(int[] versions) {
        this.versions = versions;
    }

    /**
     * The JDK's own providers do the work, whatever the device.
     */
    public void setDevice(String device) {
    }

    public void setCipherSuites(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /**
     * Adds the seed to the generator that the SSL handshake uses.
     */
    public void seedRandom(byte[] seed) {
        random.setSeed(seed);
    }

    public void addCACertificate(X509Certificate certificate) {
        caCertificates.addElement(certificate.getCertificate());
    }

    /**
     * A JSSE client sends the certificate given to addCertificateChainAndKey whenever the server
     * asks for one, so there is nothing to set.
     */
    public void setClientAuthentication(int mode) {
    }

    /**
     * The key is one that SSLUtils.loadKey read, so unencrypted; the passphrase is not needed.
     */
    public void addCertificateChainAndKey(X509Certificate[] certificates, PrivateKey key, char[] passphrase) {
        chain = new java.security.cert.X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++)
            chain[i] = certificates[i].getCertificate();
        this.key = key;
    }
}
