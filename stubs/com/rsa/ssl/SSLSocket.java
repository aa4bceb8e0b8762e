/*
 * Stand-in for the RSA toolkit (com.rsa.ssl): a client socket that connects and completes
 * the handshake when made, over a JSSE socket from an SSLContext built from the SSLParams. The
 * server's certificate must chain to one of the CA certificates; its name is not checked here.
 */
package com.rsa.ssl;

import com.rsa.certj.cert.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/**
 * The constructor builds a JSSE TLS context from the parameters: a trust store holding only the
 * added CA certificates, a key manager when a client key is set, and the parameters' random
 * generator. It then connects, enables every supported protocol at or above the lowest requested
 * version (version maps TLSv1.2 to 771), applies any cipher suites and runs the handshake, closing
 * the socket if that fails. The other methods delegate to the JSSE socket.
 */
public class SSLSocket extends Socket {

    private javax.net.ssl.SSLSocket socket;

    public SSLSocket(String host, int port, SSLParams params) throws IOException {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            for (int i = 0; i < params.caCertificates.size(); i++)
                trusted.setCertificateEntry("ca" + i, (Certificate) params.caCertificates.elementAt(i));
            TrustManagerFactory trustManagers = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            KeyManager[] keyManagers = null;
            if (params.key != null) {
                KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
                keys.load(null, null);
                keys.setKeyEntry("client", params.key, new char[0], params.chain);
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, new char[0]);
                keyManagers = factory.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers.getTrustManagers(), params.random);
            socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        try {
            if (params.versions != null) {
                int lowest = params.versions[0];
                for (int i = 1; i < params.versions.length; i++)
                    lowest = Math.min(lowest, params.versions[i]);
                String[] supported = socket.getSupportedProtocols();
                Vector enabled = new Vector();
                for (int i = 0; i < supported.length; i++)
                    if (version(supported[i]) >= lowest)
                        enabled.addElement(supported[i]);
                socket.setEnabledProtocols((String[]) enabled.toArray(new String[0]));
            }
            if (params.cipherSuites != null)
                socket.setEnabledCipherSuites(params.cipherSuites);
            socket.startHandshake();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        if (params.debug != 0)
            System.err.println("SSL: " + socket.getSession().getProtocol() + " "
                    + socket.getSession().getCipherSuite() + " with " + host + ":" + port);
    }

    /**
     * "SSLv3" is 768, "TLSv1" 769, "TLSv1.n" 769 + n; other names 0.
     */
    private static int version(String protocol) {
        if (protocol.equals("SSLv3"))
            return 768;
        if (protocol.equals("TLSv1"))
            return 769;
        if (protocol.startsWith("TLSv1."))
            return 769 + Integer.parseInt(protocol.substring(6));
        return 0;
    }

    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        Certificate[] peer = socket.getSession().getPeerCertificates();
        X509Certificate[] chain = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++)
            chain[i] = new X509Certificate((java.security.cert.X509Certificate) peer[i]);
        return chain;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public void close() throws IOException {
        socket.close();
    }
}
