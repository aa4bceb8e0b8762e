/*
 * Stand-in for the RSA toolkit (com.rsa.ssl): reading certificates and keys from files,
 * handed on to the JDK's CertificateFactory and KeyFactory.
 */
package com.rsa.ssl;

import com.rsa.certj.cert.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class SSLUtils {

    public static X509Certificate loadCertificate(String fileName) throws IOException {
        return loadCertificate(new File(fileName));
    }

    /**
     * Reads an X.509 certificate, DER (or PEM, as the JDK reads both).
     */
    public static X509Certificate loadCertificate(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(in));
        } catch (GeneralSecurityException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /**
     * Reads an unencrypted RSA private key, DER PKCS#8.
     */
    public static PrivateKey loadKey(String fileName) throws IOException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(new File(fileName).toPath())));
        } catch (GeneralSecurityException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        }
    }
}
