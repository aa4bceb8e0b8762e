/*
 * Decides TLS certificate trust by delegating to the platform's default X509 trust manager, built
 * from a given key store. It records the outcome of the latest client and server checks so that
 * callers can query them after a handshake. If the constructor cannot obtain a delegate, the
 * failure is only logged, and every later check throws. Each check logs the presented chain and
 * resets its own result fields. It then sets a flag on success, or stores and rethrows the
 * exception on failure. The remaining accessors only read those fields.
 */
package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public
class DAMLTrustManager
  implements X509TrustManager
{
  //
  // attributes
  //
  private X509TrustManager defaultTrustManager      = null;
  /**
   * These hold the results of the most recent server and client checks. Each check clears its own
   * flag and exception on entry, so they never describe an earlier chain.
   */
  private boolean          bIsServerTrusted         = false;
  private boolean          bIsClientTrusted         = false;
  private boolean          bIsClientCertRequested   = false;
  private CertificateException serverTrustedException = null;
  private CertificateException clientTrustedException = null;

  /**
   * Constant ERR_DEFAULT_TRUST_MANAGER.
   */
  private static final String ERR_DEFAULT_TRUST_MANAGER =
    "com.ibm.daml.jndi.DAMLTrustManager.DEFAULT_TRUST_MANAGER";

  //
  // constructors
  //

  public DAMLTrustManager()
  {
    this( (KeyStore)null );
  }  // end ctor()


  public DAMLTrustManager( KeyStore ks )
  {
    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance( algorithm );
      // With a null key store, JSSE initialises the factory from its default trust store.
      factory.init( ks );
      // Only the first manager returned is kept, and it is used as the delegate for every check.
      defaultTrustManager = (X509TrustManager)factory.getTrustManagers()[ 0 ];
    }
    catch( NoSuchAlgorithmException noSuchAlgExc )
    {
      Logger.getInstance().logException(Level.DEBUG_MIN,
                                        this, "DAMLTrustManager",
                                        noSuchAlgExc,
                                        "NoSuchAlgorithmException");
    }
    catch( KeyStoreException keyStoreExc )
    {
      Logger.getInstance().logException(Level.DEBUG_MIN, this, "DAMLTrustManager",
                                        keyStoreExc, "KeyStoreException");
    }
    // Both catch blocks leave the delegate null, so construction still completes. The problem is
    // logged at two levels, and later checks throw a CertificateException.
    if( defaultTrustManager == null )
    {
      Logger.getInstance().logText(
        Level.DEBUG_MIN, this, "DAMLTrustManager",
        "Error obtaining default TrustManager for default algorithm \"" +
        algorithm + "\"" );
      Logger.getInstance().logMessage(
        Level.ERROR, this, "DAMLTrustManager", ERR_DEFAULT_TRUST_MANAGER,
        algorithm );
    }
  }  // end ctor(Keystore)


  //
  // X509TrustManager interface implementation
  //

  public X509Certificate[] getAcceptedIssuers()
  {
    X509Certificate[] issuers = null;

    // Without a delegate this returns null rather than an empty array.
    if( defaultTrustManager != null )
      issuers = defaultTrustManager.getAcceptedIssuers();

    // A null list is logged with length -1, which tells a missing delegate apart from an empty
    // issuer list of length 0.
    displayCertChain( Level.DEBUG_MAX, "getAcceptedIssuers",
                      "returning list length=" +
                      ( (issuers == null) ? -1 : issuers.length ),
                      issuers );

    return issuers;
  }  // end getAcceptedIssuers()


  /**
   * Method checkClientTrusted.  This method uses the default TrustManager
   * configured from the specified trust store to decide whether the
   * passed client certificate chain can be trusted.
   *
   */
  public void checkClientTrusted( X509Certificate[] chain,
                                  String authType )
    throws CertificateException
  {
    displayCertChain( Level.DEBUG_MAX, "checkClientTrusted",
                      "authType \"" + authType + "\", chain length=" +
                      ((chain == null) ? -1 : chain.length),
                      chain );
    // Resetting first means a failing chain leaves bIsClientTrusted false even if an earlier chain
    // had passed.
    bIsClientTrusted = false;
    clientTrustedException = null;
    // Set on every call to checkClientTrusted, and nothing in this class sets it back to false.
    bIsClientCertRequested = true;
    if( defaultTrustManager != null )
    {
      try
      {
        defaultTrustManager.checkClientTrusted( chain, authType );
        // Reached only if the delegate accepted the chain without throwing.
        bIsClientTrusted = true;
      }
      catch( CertificateException certExc )
      {
        StringBuffer buffer = new StringBuffer( 256 );
        buffer.append( "\nIssuers trusted by peer:\n" );
        if( chain == null || chain.length == 0 )
          buffer.append( "<none>\n" );
        else
        {
          if( chain != null )
            for( int i = 0; i < chain.length; i++ )
              buffer.append( chain[i].getIssuerDN().getName() ).append( '\n' );
        }
        Logger.getInstance().logText(Level.DEBUG_MIN,
                                     this, "checkClientTrusted",
                                     "default checkClientTrusted returned an error: " +
                                     certExc.getMessage() + buffer );
        // Kept for getClientTrustedException, then rethrown so that the caller sees the same
        // rejection.
        clientTrustedException = certExc;
        throw certExc;
      }
    }
    else
    {
      // With no delegate, every client chain is rejected, and this created exception is stored
      // just like a delegate failure.
      clientTrustedException = new CertificateException(
        "No TrustManager available to verify the client certificate chain" );
      throw clientTrustedException;
    }
  }  // end checkClientTrusted()


  /**
   * Method checkServerTrusted.  This method uses the default TrustManager
   * configured from the specified trust store to decide whether the
   * server certificate chain can be trusted.  The result is saved
   * and can be queried via isServerTrusted().
   *
   */
  public void checkServerTrusted( X509Certificate[] chain,
                                  String authType )
    throws CertificateException
  {
    displayCertChain( Level.DEBUG_MAX, "checkServerTrusted",
                      "authType \"" + authType + "\", chain length=" +
                      ((chain == null) ? -1 : chain.length),
                      chain );
    // Cleared before checking, so a failure here can never leave an earlier success in place.
    bIsServerTrusted = false;
    serverTrustedException = null;
    if( defaultTrustManager != null )
    {
      try
      {
        defaultTrustManager.checkServerTrusted( chain, authType );
        bIsServerTrusted = true;
        Logger.getInstance().logText(Level.DEBUG_MAX, this, "checkServerTrusted",
                                     "We trust the peer's server certificate");
      }
      catch( CertificateException certExc )
      {
        String issuerInfo = "";
        // Only the first certificate's issuer is logged; a null or empty chain adds nothing to the
        // message.
        if( chain != null && chain.length > 0 )
          issuerInfo = "\nPeer certificate issuer: " +
                     chain[0].getIssuerDN().getName();
        Logger.getInstance().logText(Level.DEBUG_MIN,
                                     this, "checkServerTrusted",
                                     "default checkServerTrusted returned an error: " +
                                     certExc.getMessage() + issuerInfo );
        // Saved for getServerTrustedException before being rethrown to the caller.
        serverTrustedException = certExc;
        throw certExc;
      }
    }
    else
    {
      // Without a delegate, every server chain is rejected with this exception, which is also
      // stored for later lookup.
      serverTrustedException = new CertificateException(
        "No TrustManager available to verify the server certificate chain" );
      throw serverTrustedException;
    }
  }  // end checkServerTrusted()


  /**
   * Method isClientCertRequested.  This method returns a boolean
   * indicating if a client certificate was requested.
   *
   * @return  boolean true if client certificate requested, false otherwise
   */
  public boolean isClientCertRequested() {
    return bIsClientCertRequested;
  }  // end isClientCertRequested()


  /**
   * Method isClientTrusted.  This method returns a boolean
   * indicating if the client certificate was accepted.
   *
   * @return  boolean true if client cert trusted, false otherwise
   */
  public boolean isClientTrusted() {
    return bIsClientTrusted;
  }  // end isClientTrusted()


  public boolean isServerTrusted() {
    return bIsServerTrusted;
  }  // end isServerTrusted()


  public CertificateException getClientTrustedException() {
    return clientTrustedException;
  }  // end getClientTrustedException()


  public CertificateException getServerTrustedException() {
    return serverTrustedException;
  }  // end getServerTrustedException()


  //
  // helper methods
  //
  private void displayCertChain( Level level,
                                 String methodID, String msg,
                                 X509Certificate[] chain )
  {
    // The chain text is built only when logging at this level is enabled, so the per-certificate
    // formatting is skipped otherwise.
    if( Logger.getInstance().isEnabled( this, level ) )
    {
      StringWriter strWriter = new StringWriter( 1000 );
      PrintWriter logWriter = new PrintWriter( strWriter );
      logWriter.println( msg + ":" );
      // A null chain produces a single placeholder line instead of certificate entries.
      if( chain != null )
        for( int i = 0; i < chain.length; i++ )
        {
          X509Certificate currCert = chain[ i ];
          String subj = currCert.getSubjectDN().getName();
          String issuer = currCert.getIssuerDN().getName();
          logWriter.println( "[" + i + "] subject: " + subj );
          logWriter.println( "[" + i + "] issuer:  " + issuer );
          // The serial number is printed in hexadecimal, so serial 255 appears as ff.
          logWriter.println( "[" + i + "] serial number: " +
                             currCert.getSerialNumber().toString( 16 ) );
          logWriter.println( "[" + i + "] Validity: From: " +
                             currCert.getNotBefore() );
          logWriter.println( "              To: " + currCert.getNotAfter() );
        }
      else
        logWriter.println( "  null cert list" );
      logWriter.flush();
      Logger.getInstance().logText( level, this, methodID, strWriter.toString() );
    }
  }

}
