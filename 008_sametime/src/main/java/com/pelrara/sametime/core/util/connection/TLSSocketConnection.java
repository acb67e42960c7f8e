/*
 * Wraps the plain TCP socket from SocketConnection in a TLS socket, so the receiver and sender
 * that the inherited initializeConnection builds on the returned socket run over the secure
 * stream. safeGetSocket clears the SOCKS proxy system properties, lets the parent connect (trying
 * each resolved IP), then wraps the result. getConnectionInfo reports the port, host and NG IP
 * format flag.
 */
package com.pelrara.sametime.core.util.connection;

import com.ibm.sslite140.SSLContext;
import com.ibm.sslite140.SSLSocket;
import com.pelrara.sametime.core.logging.TkLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;

public class TLSSocketConnection extends SocketConnection {
	private TkLogger m_logger = TkLogger.getTkLogger("com.pelrara.sametime.core.util.connection");

    private SSLSocket                sslSocket        = null;    // Secure socket

	public TLSSocketConnection(String host, int port, long idleTimeout) {
		super(host, port, idleTimeout);
	}

	public TLSSocketConnection(int port, long idleTimeout) {
		this(null, port, idleTimeout);
	}

    protected Socket safeGetSocket(final String host, final int port, final ConnectionInitializer ci) throws IOException {

      Socket socket = null;
      // The properties are JVM-wide, so this also affects any later socket in the process that
      // reads them, not just this connection.
      removeProxySettings();
      socket = super.safeGetSocket(host, port, ci);

      SSLContextMgr scm = SSLContextMgr.getInstance();
      SSLContext sc = scm.getSSLContext();
      // A null context means the application never configured one, so a context is built from a
      // fixed keystore file instead.
      if(sc==null){
      	m_logger.warning("SSL Context has not been initialized by application: using default values for keystore and pwd");
      	sc = scm.getSSLContext("stkeystore.p12", "sametime", false);
      }
      sc.certificateConfirmation = true;
      sc.SSLv31 = true;
      // Wrap the plain socket into a secure one
      sslSocket = new SSLSocket( socket, false, sc, false, null);
      return sslSocket;

    }

    protected InetAddress safeGetByName(final String host, final ConnectionInitializer ci) throws IOException {
        return InetAddress.getByName(host);

    }

	void removeProxySettings() throws SecurityException {
	    if(m_logger.isLoggable(Level.FINEST)) 
        	m_logger.logp(Level.FINEST, getClass().getName(),"removeProxySettings",
            		  "removeProxySettings called");
		Properties props = System.getProperties();
		props.remove("socksProxyHost");
		props.remove("socksProxyPort");
        System.setProperties(props);
	}

    public ConnectionInfo getConnectionInfo() {

    	// m_usesNgIpFormat is only set once the parent has connected, so before that it reports
    	// false.
    	ConnectionInfo info=new ConnectionInfo(1, getPort(), null,0,null,null,false,getHost(),null);
    	info.setUseNgIpFormat(m_usesNgIpFormat);
      return info;

    }

	
}
