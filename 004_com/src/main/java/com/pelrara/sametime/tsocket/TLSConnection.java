/*
 * Opens a TLS client socket to a fixed host and port and exposes it as a tunnel connection of type
 * 0, named DIRECT. open() builds the socket, checks the server name, turns off Nagle delay and,
 * when option bit 1 is set, writes a magic number chosen by option bit 4. close() releases the
 * socket and clears it so open() can run again. socket() returns null until open() succeeds.
 */
package com.pelrara.sametime.tsocket;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSConnection extends TunnelConnectionImpl
{
  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("TLSConnection");

  public final static int TYPE = 0;
  public static final String NAME = "DIRECT";

  /**
   * Null means not open: open() refuses to run while this is set, and close() sets it back to
   * null.
   */
  private SSLSocket tlsSocket = null;
  private String host = null;
  private int port = 0;

  public TLSConnection( String host, int port, long timeout, int options )
  {
    super( 0, timeout, options );
    this.host = host;
    this.port = port;
  }

  public String toString()
  {
    // For example, host "example.org" and port 443 give "example.org:443".
    return (new StringBuilder()).append(host).append(":").append(port).toString();
  }

  public String typeName()
  {
    return TLSConnection.NAME;
  }

  public Map properties()
  {
    // The base map already holds type, timeout and options; host and port are added to that same
    // map as strings.
    Map properties = super.properties();
    properties.put("host", host );
    properties.put("port", (new StringBuilder()).append(port).toString());

    return properties;
  }

  public synchronized void open() throws IOException
  {
    // already connected?
    if (tlsSocket != null)
    {
      // yup - don't reconnect
      throw new IOException("Connection already open");
    }

    try
    {
        // set up the tunneled socket
      SSLContext sc=null;
      // The context is used only for its default SSL parameters. A different protocol name is
      // requested on Mac than elsewhere, and an unsupported name ends in the
      // NoSuchAlgorithmException handler below.
      if(OSUtils.isMac())
      {	  
            // plain TLS on Mac
    	  sc= SSLContext.getInstance("TLS");
      }
      else
      {	
        sc = SSLContext.getInstance("SSL_TLSv2");
      }
      // The socket comes from the JVM default factory and connects at once. Connect failures land
      // in the handlers below.
      final SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
      tlsSocket = (SSLSocket) ssf.createSocket(host, port);


      SSLParameters sslParameters = sc.getDefaultSSLParameters();
      // With "HTTPS" set, the handshake checks the server certificate against host, so a name
      // mismatch fails the first read or write instead of connecting.
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      tlsSocket.setSSLParameters(sslParameters);
      tlsSocket.setTcpNoDelay(true);

      // make sure we tell Forwarder what kind of connection we are dealing with
      if (isOption(1))
      {
        // The magic number must be the first bytes on the stream, so it is written before open()
        // returns and before any caller data. Bit 4 picks the keep-alive variant; without bit 1
        // nothing is written.
        if (isOption(4))
        {
          // write Keep-Alive magic number
          tlsSocket.getOutputStream().write(TunnelConstants.KEEP_ALIVE_MAGIC_NUMBER);
        }
        else
        {
          // write normal magic number
          tlsSocket.getOutputStream().write(TunnelConstants.TCP_MAGIC_NUMBER);
        }
      }

      // connection is open
      return;
    }
    catch (IllegalArgumentException iae)
    {
      diagnostics.errorOutput("open: IllegalArgumentException - " + iae.getMessage( ));
    }
    catch (NoSuchAlgorithmException nsae)
    {
      diagnostics.errorOutput("open: NoSuchAlgorithmException - " + nsae.getMessage());
    }
    catch (SecurityException se)
    {
      diagnostics.errorOutput("open: SecurityException - " + se.getMessage());
    }
    catch (SocketException se)
    {
      diagnostics.errorOutput("open: SocketException - " + se.getMessage());
    }
    catch (UnknownHostException uhe)
    {
      diagnostics.errorOutput("open: UnknownHostException - " + uhe.getMessage());
    }
    catch (UnsupportedOperationException uoe)
    {
      diagnostics.errorOutput("open: UnsupportedOperationException - " + uoe.getMessage() );
    }
    catch (Throwable t)
    {
      // ignored - reported below
    }

    // something weird is happening
    close();
    // Every failure path reaches this point after close(), so a partly built socket is released.
    // Callers get only this generic message, and any Throwable without its own handler leaves no
    // trace line.
    throw new IOException("There was a problem opening the connection - see trace for details.");
  }

  public synchronized void close() throws IOException
  {
    if (tlsSocket != null)
    {
      tlsSocket.close();
      tlsSocket = null;
    }
  }

  public Socket socket()
  {
    return tlsSocket;
  }

}
