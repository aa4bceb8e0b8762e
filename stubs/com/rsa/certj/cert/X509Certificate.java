/*
 * Stand-in for the RSA toolkit (com.rsa.certj.cert), which no registry serves: an X.509
 * certificate, over the JDK's java.security.cert.X509Certificate.
 */
package com.rsa.certj.cert;

public class X509Certificate {

    private java.security.cert.X509Certificate certificate;

    public X509Certificate(java.security.cert.X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * The JDK certificate this one stands for.
     */
    public java.security.cert.X509Certificate getCertificate() {
        return certificate;
    }

    public X500Name getSubjectName() {
        return new X500Name(certificate.getSubjectX500Principal());
    }
}
