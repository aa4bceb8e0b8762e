package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.ldap.util.DNParserFactory;
import com.ibm.ldap.util.DNParserInterface;
import com.ibm.ldap.util.RDN;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * DefaultJSSESocketConnection class.  This implementation connects via SSL to a DAML Directory Server.
 * This implementation makes use of the "Java Secure Socket Extension" (JSSE) to perform the SSL communication.
 * </p>
 */
class DefaultJSSESocketConnection implements SocketConnection {
    
    /**
     * Used when the URL carries no explicit port.
     */
    private static final int     DEFAULT_PORT_NUM                    = 45580;
    private static final String  EXCPT_CONNECT_EXCEPTION             = "com.ibm.daml.jndi.JSSESocketConnection.CONNECT_EXCEPTION";
    private static final String  EXCPT_CLOSE_IO_EXCEPTION            = "com.ibm.daml.jndi.JSSESocketConnection.CLOSE_IO_EXCEPTION";
    private static final String  EXCPT_PEER_UNVERIFIED               = "com.ibm.daml.jndi.JSSESocketConnection.PEER_UNVERIFIED";
    private static final String  EXCPT_PEER_CERT_NOT_VALID           = "com.ibm.daml.jndi.JSSESocketConnection.PEER_CERT_NOT_VALID";
    private static final String  EXCPT_PEER_CERT_NAME_VERIFY         = "com.ibm.daml.jndi.JSSESocketConnection.PEER_CERT_NAME_VERIFY";
    
    public static final String   VERIFY_PEER_CERT_NAME               = "com.ibm.daml.jndi.DAMLContext.VERIFY_PEER_CERT_NAME";

    private static boolean       bFirstTime                          = true;
    
    private boolean              currentVerifyPeerCertName           = false;

    /**
     * This boolean represents whether we should compare the Subject DN of the peer's
     * service certificate to the Server Host as specified in the URL.
     */
    private boolean              bVerifyPeerCertName           = false;

    private Hashtable       environment                         = null;
    
    // SSLSocket used to connect to and communicate with the DAML Directory server.
    private SSLSocket            socket                              = null;

    // this constructor should never be directly invoked...
    private DefaultJSSESocketConnection() {
    }

    /**
     * Creates a connection using the given environment settings.
     * @param env        the environment settings provided by the caller.
     */
    public DefaultJSSESocketConnection( Hashtable env){
        // A null environment is replaced by an empty table, so later lookups always have a table
        // to read.
        if (env != null){
            environment = env;
        } else {
         Logger.getInstance().logText(Level.DEBUG_MIN, this,
            "DefaultJSSESocketConnection", "null environment specified");
         environment = new Hashtable();
        }
        // checked unless VERIFY_PEER_CERT_NAME is set to other than true
        bVerifyPeerCertName = DAMLHostnameVerifier.isVerifyPeerCertName( environment );
    }
    
    /**
     * returns the {@link java.net.Socket java.net.Socket}.
     * @return the Socket this implementation is using to connect to the remote host.
     */
    public Socket getSocket(){
        return socket;
    }
    /**
     * connects to a DAML Directory Server.
     * @param url    the RFC2255 encoded URL that identifies the host to connect to.
     * @return the socket used to connect to the server
     * @throws NamingException if should be throw by the Connection.
     */
    public Socket connect( URL url) throws NamingException {
        /*
         * If already connected, then don't reconnect.
         */
        if (socket != null){
            // An open socket is returned as is, and the URL passed in is ignored. Reaching a
            // different server requires close first.
            Logger.getInstance().logText(Level.DEBUG_MID, this, "connect", "Already connected");
            return socket;
        }
        /*
         * Grab the url.gethost(), or URL, that we will be contacting.
         */
        String host = url.getHost();
        // getPort returns -1 when the URL gives no port. A URL with no port therefore connects to
        // 45580.
        int port = url.getPort();
        if (port == -1){
        	port = DEFAULT_PORT_NUM;
        }
        /*
         * Connect this program to the specified host using an SSL socket.
         */
        try{
            Logger.getInstance().logText(Level.DEBUG_MID, this, "connect",
                "SSL connect to " + host +", port " + port);

            /* Resolve the host to an address before creating the socket. */
            InetAddress ia = InetAddress.getByName(host);
            if (ia instanceof Inet6Address) {
               Logger.getInstance().logText(Level.DEBUG_MAX, this, "connect",
               "IPv6 address " + ia.toString());
            }

            socket = (SSLSocket)getSSLSocketFactory().createSocket(ia, port);
            
            // This logged output will be helpful for debugging in the future!
            if (bFirstTime && Logger.getInstance().isEnabled(this, Level.DEBUG_MAX))
               displayArray(Level.DEBUG_MAX, "connect", "enabled protocols",
                         socket.getEnabledProtocols());
            // The flag is static and is cleared once the first socket has been created, whether or
            // not validation then passes. The diagnostic listings therefore appear once per loaded
            // class. If createSocket throws, the flag stays set and the next attempt logs them
            // again.
            bFirstTime = false;
            // The host as written in the URL is checked, not the resolved address.
            validatePeerCertificate(host);
            // This is reached only after validation passes, so the recorded setting is false until
            // the first successful connect. validateSocketConfiguration compares against this
            // value, not against bVerifyPeerCertName.
            currentVerifyPeerCertName = bVerifyPeerCertName;

        }catch(DAMLCommunicationException dcex){
            close();        // a socket that failed validation is closed and cleared, so a later connect starts again
            throw dcex;
        }catch(GeneralSecurityException gsex){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                "GeneralSecurityException: "+ "host \"" + host + "\", port "+port + ": " + gsex.getMessage());
            // These failures come from resolving the host or creating the socket. Both happen
            // before the socket field is assigned, so there is nothing to close here.
            throw new DAMLCommunicationException( EXCPT_CONNECT_EXCEPTION, gsex);
        }catch(IOException ioex){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "connect",
                "IOException: "+ "host \"" + host + "\", port "+port + ": " + ioex.getMessage());
            throw new DAMLCommunicationException( EXCPT_CONNECT_EXCEPTION, ioex);
        }
        return socket;
    }

    /**
     * closes the connection to the DAMLDirectory Server.
     * @throws NamingException  if the connection was not successfully closed.
     */
    public void close() throws NamingException {
        // This is the REAL closed socket!
        try{
            // The hash code tells connection instances apart in the log; -1 means no socket is
            // open.
            Logger.getInstance().logText(Level.DEBUG_MAX, this, "close", "socket="+socket+
                " @"+(socket != null ? socket.hashCode() : -1));
            // A second close finds the field null and does nothing.
            if (socket != null){
                socket.close();
                socket = null;      // mark it as closed!!!
            }
        }catch(Exception ex){
            // The field is cleared even when close fails, so the next connect builds a new socket
            // instead of returning the broken one.
            socket = null;          // don't do this twice.
            throw new DAMLCommunicationException( EXCPT_CLOSE_IO_EXCEPTION,ex);
        }
    }

    /**
     * disconnects from a DAML Directory Server.
     * This method simply calls the {@link #close close} method.
     * @throws NamingException  if the connection was not successfully closed.
     */
    public void disconnect() throws NamingException {
        close();
    }
    
    /**
     * validates that the passed in configuration is consistent with how we are currently
     * configured.
     * @return <b>true</b> if the config is valid, <b>false</b> if not.
     */
    public boolean validateSocketConfiguration( Hashtable env){
        // Only the peer-cert-name flag is compared; other differences in the environment do not
        // make this connection unusable. Before any successful connect the recorded value is
        // false, so an environment that asks for verification returns false.
        boolean verifyPeer = DAMLHostnameVerifier.isVerifyPeerCertName( env );
        if (verifyPeer != currentVerifyPeerCertName)
            return false;
        return true;
    }
    
    private SSLSocketFactory getSSLSocketFactory() throws IOException,GeneralSecurityException {
        // This uses the process-wide default SSL configuration; nothing from the environment table
        // is applied to the factory.
        SSLSocketFactory sslfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        /* display diagnostic information, if enabled...                                          */
        /* ---                                                                                    */
        if (bFirstTime && Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            displayArray(Level.DEBUG_MAX, "getSSLSocketFactory", "Cipher suites " +
                "supported by provider", sslfactory.getSupportedCipherSuites()
            );
            displayArray(Level.DEBUG_MAX, "getSSLSocketFactory", "Cipher suites " +
                "currently enabled", sslfactory.getDefaultCipherSuites()
            );
        }
        return sslfactory;
    }
    /* Displays a list of strings to the Logger facility.                                         */
    /* ---                                                                                        */
    private void displayArray(Level level, String methodName, String label,
        Object[] array)
    {
        // 1000 is only the initial capacity; the buffer grows as needed.
        StringWriter stringWriter = new StringWriter(1000);
        PrintWriter  pw           = new PrintWriter   (stringWriter);
        pw.println("" + label + ":");
        for (int i=0; i < array.length; i++) {
            pw.println("  [" + i + "] = " + array[i]);
        }
        pw.flush();
        Logger.getInstance().logText(level, this, methodName, stringWriter.toString());
    }
    
    /**
     * This method confirms that we trust the entity that we are connecting to
     * based on its provided certificate.
     * 
     * @param host the host name given in the input URL.
     * @throws NamingException if an error occurs comparing certificate contents with
     *  values provided in the input URL.
     *
     */
    private void validatePeerCertificate(String host) throws NamingException{

        // getSession starts the handshake if it has not happened yet. After a failed handshake,
        // getPeerCertificates throws SSLPeerUnverifiedException, which is reported as
        // PEER_UNVERIFIED.
        SSLSession sess = socket.getSession();
        if (sess == null){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
            "socket.SSL Session is null");
            return;
        }
        
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "validatePeerCertificate",
         "Peer Host = " + sess.getPeerHost() + ", Using Protocol = " +
         sess.getProtocol() + ", Cipher Suite = " + sess.getCipherSuite());
     
        X509Certificate cert = null;
        try{
            // This is non-null only when the server requested client authentication. Element 0 is
            // our own end-entity certificate.
            X509Certificate [] localCerts = (X509Certificate[])sess.getLocalCertificates();
            if (localCerts != null){
                String lSubject = localCerts[0].getSubjectDN().getName();
                Logger.getInstance().logText(Level.DEBUG_MAX, this,
                    "validatePeerCertificate","peer requested local cert, we returned subjectDN: "+
                    lSubject);
            }
            
            // Element 0 is the peer's own certificate; any chain certificates follow it.
            Certificate [] certs = sess.getPeerCertificates();
            cert = (X509Certificate)certs[0];
            if (cert == null){
                Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                    "getPeerCertificates returned null");
                throw new DAMLCommunicationException("[validatePeerCertificate] No Peer Certificate received from remote host", new String[]{});
            }

            displayCert("validatePeerCertificate", "Peer cert", cert );
            
            // The name check runs before checkValidity. A certificate that is both expired and
            // misnamed is therefore reported as a name mismatch.
            if (bVerifyPeerCertName){
                checkPeerCertName(host,cert.getSubjectDN().getName());
    
            }
            // Validity is checked against the current time. The catch blocks below can read cert's
            // dates because cert is non-null once this line is reached.
            cert.checkValidity(); 
            
        }catch(SSLPeerUnverifiedException sslpuex){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "SSLPeerUnverifiedException");
            
            throw new DAMLCommunicationException( EXCPT_PEER_UNVERIFIED, sslpuex);
        }catch(CertificateExpiredException ceex){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "Peer Certificate has Expired, Not After = "+ cert.getNotAfter());
            throw new DAMLCommunicationException( EXCPT_PEER_CERT_NOT_VALID,ceex);
        }catch(CertificateNotYetValidException cnex){
            Logger.getInstance().logText(Level.DEBUG_MIN, this, "validatePeerCertificate",
                "Peer Certificate is not yet valid, Not Before = "+cert.getNotBefore());
            throw new DAMLCommunicationException( EXCPT_PEER_CERT_NOT_VALID,cnex);
        }
    }

    /**
     * This method is responsible for comparing the names specified in the
     * X.509 Certificate and by the peer's URL.  This is to help identify
     * an invalid certificate being returned by a server we are trying to
     * connect to.
     * <br>
     * N.B. Currently throws an Exception if the names don't match.
     * 
     * @param peerHostName The Host name of the peer we are attempting to connect to.
     * @param certDN The Distinguished Name as specified in the peer's Certificate.
     * 
     * @throws DAMLCommunicationException if there is a mismatch between the
     * Host Name provided, and the Subject's Distinguished Name.
     * 
     */
    private void checkPeerCertName(String peerHostName, String certDN)throws DAMLCommunicationException{

        boolean bErrorOnResolve = false;
        // the host name as the caller gave it; the CN must name it as given, without any DNS look-up
        String peerHostCName = peerHostName;
        String peerHostCName_DN;
        // This is null when the subject has no CN, and that is treated as a mismatch.
        String CN_DN = getCNFromDN(certDN);
        peerHostCName_DN = CN_DN;
        // The match is an exact, case-insensitive comparison of the URL host with the first CN.
        // There is no wildcard handling, and subjectAltName is not consulted. For example, host
        // "DirSrv.example.com" matches CN "dirsrv.example.com", but CN "*.example.com" does not. A
        // URL given as an IP literal needs a CN holding that same literal.
        if (CN_DN != null && peerHostCName.equalsIgnoreCase(peerHostCName_DN)){
            bErrorOnResolve = false;
        } else {
            bErrorOnResolve = true;
        }
        if (bErrorOnResolve){
            Logger.getInstance().logText(Level.DEBUG_MIN, this,
                "checkPeerCertName","peer Host Name \"" + peerHostCName + "\" ("+peerHostName+")"+
                " != name specified in subjectDN \"" + peerHostCName_DN +"\" ("+CN_DN+")");
            
            /*
             * At this point we throw an exception because we did some certificate
             * verification that was requested.
             */
            throw new DAMLCommunicationException( EXCPT_PEER_CERT_NAME_VERIFY,
                new Object[]{peerHostCName, peerHostCName_DN}
                );
        }
    }

    /**
     * parses the Common Name(CN) from the distinguished name string.
     * @return the CN or NULL, if no CN was found.
     */
    private String getCNFromDN(String subjectDN){
        DNParserInterface dnParser = DNParserFactory.getDNParser();
        ArrayList rdns = dnParser.separateDN(dnParser.createDN(subjectDN));

        // Only the first CN returned by the parser is used; any later CN values are ignored.
        for (int i=0;i<rdns.size();i++){
            RDN rdn = (RDN)rdns.get(i);
            if ("CN".equalsIgnoreCase(rdn.getAttributeType())){
                return rdn.getAttributeValue();
            }
        }
        return null;
    }


    /**
     * provides a generic way to display certificate information.
     * This method is just a wrapper around the
     * {@link #writeCertInfo writeCertInfo} method, in that it 
     * verifies that DEBUG_MAX logging is enabled, before invoking
     * the <code>writeCertInfo</code> method.
     *
     * @param methodName     the invoking method  name.
     * @param label          a string that will be display over the certificate information.
     * @param cert           the certificate information itself.
     */
    private void displayCert(String methodName, String label, Certificate cert){
        // Returning early avoids formatting the certificate when the output would be discarded.
        if (!Logger.getInstance().isEnabled(this, Level.DEBUG_MAX)) {
            return;
        }
        // create a PrintWriter output for the writeCertInfo method.
        StringWriter strWriter = new StringWriter( 1000);
        PrintWriter pw = new PrintWriter( strWriter);
        pw.println( "" + label + ":");
        writeCertInfo(" ", cert, pw);
        // flush the stream and send its output to the Logger.
        pw.flush();
        Logger.getInstance().logText( Level.DEBUG_MAX, this, methodName, strWriter.toString());
    }
    
    /**
     * Writes to the specified output stream information about the provided certificate data.
     * <p>
     * This method is a generic way to publish/display X.509 certificate information.  Currently
     * support is provided for certificate types of X.509.
     * </p>
     * @param indent    the indent to use.
     * @param cert      the certificate information to decode and write to the PrintWriter
     * @param pw        the PrintWriter that provides the destination for the certificate information.
     */
    private void writeCertInfo(String indent, Certificate cert, PrintWriter pw){
        if (cert instanceof X509Certificate){
            X509Certificate xcert = (X509Certificate)cert;
            pw.println(indent+" X509 Version: v"+xcert.getVersion());
            String subjectStr = xcert.getSubjectDN().getName();
            String issuerStr = xcert.getIssuerDN().getName();
            pw.println(indent+" subject: "+subjectStr);
            try {
                writeAltNameField(xcert.getSubjectAlternativeNames(), "" +indent+" SubjectAltName: ", pw);
            }catch( CertificateParsingException cpex){
                pw.println("  SubjectAltName: <error in parsing field>");
            }
            pw.println(indent+" issuer:  "+issuerStr);
            try {
                writeAltNameField(xcert.getIssuerAlternativeNames(), "" +indent+" IssuerAltName:  ", pw);
            }catch( CertificateParsingException cpex){
                pw.println("  IssuerAltName:  <error in parsing field>");
            }
            pw.println(indent+" Validity: From: "+xcert.getNotBefore() + "; To: "+xcert.getNotAfter());
            int pathLen = xcert.getBasicConstraints();
            // -1 means the certificate is not a CA; Integer.MAX_VALUE means no path-length limit.
            if (pathLen!= -1){
                pw.println( indent +" BasicConstraints: CA cert = true, pathLenConstraint = " +
                    ((pathLen==Integer.MAX_VALUE) ? "unlimited" : Integer.toString(pathLen)));
            }
            boolean[] arKeyUsage = xcert.getKeyUsage();
            if (arKeyUsage != null) {
                // The names are in the bit order of the X.509 KeyUsage extension, bits 0 to 8. For
                // example, {true,false,true} prints "digitalSignature,keyEncipherment". Any bit
                // beyond index 8 prints as "Bit_n".
                final String keyUsageNames[] = {"digitalSignature",
                  "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
                  "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
                StringBuffer sb = new StringBuffer(128);
                for (int jj=0; jj<arKeyUsage.length; jj++) {
                    if (arKeyUsage[jj]) {
                        if (sb.length() != 0)
                            sb.append(',');
                        if (jj < keyUsageNames.length)
                            sb.append( keyUsageNames[jj]);
                        else
                            sb.append("Bit_")
                              .append( jj);
                    }
                }
                pw.println( indent +" KeyUsage: " + sb);
            }
        }
    }
    
    
    /**
     * This method iterates through a collection of AltName data and writes it to the given PrintWriter.
     * The AltName data is assumed to follow the X.509 standard.  The first part of each List
     * object is the AltName type code, which indicates the type of data in the second part
     * of the List object.  The second part of the List object consists of the data that is
     * identified by that type code.
     *
     * @param altNames the Collection of AltName data field.
     * @param fld      the AltName field title
     * @param pw       the PrintWriter to output the AltName field contents to.
     */
    private void writeAltNameField(Collection altNames, String fld, PrintWriter pw){
        // The index is the GeneralName tag number, 0 to 8, found in element 0 of each
        // alternative-name list. For example, type 2 prints "dNSName". Any other number prints as
        // "Type_n".
        final String aTypeName[]={"otherName","rfc822Name","dNSName","x400Address",
                "directoryName","ediPartyName","uniformResourceIdentifier",
                "iPAddress","registeredID"};

        // The collection is null when the certificate has no such extension, and then nothing is
        // written.
        if (altNames != null){
            // process each element of the Collection
            for (Iterator iterator = altNames.iterator(); iterator.hasNext();){
                // Each entry is a two-element list: an Integer type followed by the name value.
                List sanelement = (List)iterator.next();
                int type = ((Integer)sanelement.get(0)).intValue();
                Object value = sanelement.get(1);
                pw.print(fld);
                if (type >=0 && type < aTypeName.length){
                    pw.print(aTypeName[type]);
                }else {
                    pw.print("Type_"+type);
                }
                pw.print(", \"");
                pw.print(value);
                pw.println("\"");
            }
        }
    }
}
