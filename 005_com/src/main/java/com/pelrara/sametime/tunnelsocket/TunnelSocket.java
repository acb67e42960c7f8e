/*
 * Opens a client socket by expanding a list of connection specs into concrete direct, SOCKS, HTTP
 * and polled-HTTP attempts and trying them until one yields a TunnelConnection, which the socket
 * methods then delegate to. The constructor calls expandProxyList, which resolves each auto-config
 * entry through its PAC provider or falls back to that spec's own direct, HTTP and polled
 * defaults. It then calls openConnection for each candidate under the ProxySettings lock. A
 * listener set before expansion receives string-named TunnelEvents for each planned, skipped,
 * tried, failed and successful attempt, and one more when nothing connects. The connection and
 * connectionSpec fields are assigned only when an attempt succeeds; otherwise the constructor
 * throws, so a constructed instance always holds both.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.logging.Logger;
import com.pelrara.sametime.listeners.TunnelListener;
import com.pelrara.sametime.events.TunnelEvent;
import com.pelrara.sametime.tunnelsocket.jvm_utils.ProxySettings;
import com.pelrara.sametime.util.pac.ProxyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.net.URL;
import java.util.Vector;

/**
 * Title:        TunnelSocket.java
 * Description:  Creates a connection via HTTP or SOCKS tunneling
 */

public class TunnelSocket
   extends Socket
{
   // listener to notify about socket status
   private TunnelListener listener;

    // instance of Logger class
    private static Logger log = Logger.getLogger("TunnelSocket");
    
   // type of connection specifications for this object
   private TunnelConnectionSpec connectionSpec = null;
   // OS connection to be encapsulated and used by this object
   private TunnelConnection  connection = null;

  // Event types
    private static final String eventNoConnection = new String("TsNoConnection");
    /**
     * Event names passed as the first TunnelEvent argument; eventNoConnection above is the one
     * fired when every attempt has failed.
     */
    private static final String eventConnection = new String("TsConnection");
    private static final String eventConnected = new String("TsConnected");
    private static final String eventConnectionFailed = new String("TsConnectionFailed");
    private static final String eventTryConnection = new String("TsTryConnection");
    private static final String eventSkipConnection = new String("TsSkipConnection");


    /**
     * Gates read by openConnection: pollingEnabled guards POLLED_HTTP, httpEnabled guards HTTP,
     * and directEnabled guards both DIRECT and SOCKS. A disabled type yields a null connection
     * rather than an exception. The initializers run before the constructor body, so the flags are
     * true when the constructor starts its attempts.
     */
    public boolean pollingEnabled  = true;
    public boolean directEnabled = true;
    public boolean httpEnabled = true;
    
    /**
     * Maps a spec to the numeric type code carried in event payloads: 0 direct, 1 SOCKS, 2 HTTP, 3
     * polled HTTP, and -1 for null or any other type; for example an auto-config spec gives -1.
     * The predicates are checked in that order, so the first one that holds decides.
     */
    protected int getTypeCode(TunnelConnectionSpec tcs) {
        int rc = -1;
        if (null != tcs) {
            if (tcs.isDirect()) {
                rc = 0;
            } else if (tcs.isSocks()) {
                rc = 1;
            } else if (tcs.isHttp()) {
                rc = 2;
            } else if (tcs.isPolledHttp()) {
                rc = 3;
            }
        }
        
        return rc;
    }
    
    /**
     * Reads the listener through the synchronized getter on every call, so a listener swapped by
     * setListener takes effect from the next event. With no listener the event is dropped, and any
     * unchecked exception from handleEvent propagates to whoever fired the event.
     */
    protected void fireEvent( TunnelEvent e ) {
        if (this.getListener() != null) {
            this.getListener().handleEvent(e);
        }
    }
    
   /**
    * Set a listener to get notified about TunnelsSocket initialization status.
    *
    * @param listener listener object
    */
   public synchronized void setListener(TunnelListener listener) {
        this.listener = listener;
    }
    
   /**
    * Get the listener to get notified about TunnelSocket initialization
    * status.
    *
    * @return Listener to notify about TunnelsSocket initialization status
    */
   public synchronized TunnelListener getListener() {
        return this.listener;
    }
    
   /**
    * Converts the TunnelSocket to a String representation for debug
    * purposes.
    */
   public String toString() {
        // Delegates to the wrapped connection, which the constructor sets before it returns
        // normally, so this and the other delegating methods have a connection to call.
        return connection.toString();
    }

   /**
    * Enables/disables TCP_NODELAY on the underlying connection.
    *
    * @param on true to disable Nagle's algorithm
    * @exception SocketException if the option cannot be set
    */
   public void setTcpNoDelay (boolean on)
      throws SocketException
   {
      connection.setTcpNoDelay(on);
   }

   /**
    * Sets the specified socket timeout (in milliseconds).
    *
    * @param timeout the timeout value
    * @exception SocketException if an error occurs while setting the socket
    * timeout value.
    * @see getSoTimeout
    */
   public synchronized void setSoTimeout (int timeout)
      throws SocketException
   {
      connection.setSoTimeout(timeout);
   }

   /**
    * Enables/disables Socket connection lingering for this socket.
    *
    * @param profile true to enable lingering
    * @param seconds the linger time
    */
   public void setSoLinger (boolean profile, int seconds)
      throws SocketException
   {
      connection.setSoLinger(profile, seconds);
   }

   /**
    * Setting a {@link SocketImplFactory} is not supported.
    *
    * @param fac ignored
    * @exception IOException always thrown
    */
   public static synchronized void setSocketImplFactory
                ( SocketImplFactory fac )
      throws IOException
   {
        // Being static, this hides rather than overrides the Socket method, so the throw applies
        // only when the method is called through TunnelSocket.
        throw (new IOException("Not Supported"));
   }

   /**
    * Gets the current TCP_NODELAY setting.
    */
   public boolean getTcpNoDelay ()
      throws SocketException
   {
      return (connection.getTcpNoDelay());
   }

   /**
    * Gets the current socket timeout value.
    */
   public synchronized int getSoTimeout ()
      throws SocketException
   {
      return (connection.getSoTimeout());
   }

   /**
    * Gets the current socket linger setting.
    */
   public int getSoLinger()
      throws SocketException
   {
      return (connection.getSoLinger());
   }

   /**
    * Gets the remote port the socket is connected to.
    */
   public int getPort() {
      return (connection.getPort());
   }


   /**
    * Gets the output stream to write data to the socket.
    *
    * @exception IOException Trouble getting the output stream
    */
   public OutputStream getOutputStream()
      throws IOException
   {
     return (connection.getOutputStream());
   }

   /**
    * Gets the local port used by the socket.
    */
   public int getLocalPort() {
        return (connection.getLocalPort());
    }

   /**
    * Gets the local address the socket is bound to.
    */
   public InetAddress getLocalAddress() {
        return (connection.getLocalAddress());
    }

   /**
    * Gets the input stream to read data from the socket.
    *
    * @exception IOException Trouble getting the input stream
    */
   public InputStream getInputStream()
      throws IOException
   {
      return (connection.getInputStream());
   }

   /**
    * Gets the destination address of the socket.
    */
   public InetAddress getInetAddress() {
        return (connection.getInetAddress());
    }

   /**
    * close this socket.
    *
    * @exception IOException for a connection problem
    */
   public synchronized void close() throws IOException {
        this.log.info("TunnelSocket.close()");
        // Synchronized on this, like setSoTimeout and getSoTimeout, so closing cannot interleave
        // with those calls; only the wrapped connection is closed.
        connection.close();
    }

   /**
    * get the ConnectionType.
    *
    * @return ConnectionType type of connection (DIRECT, SOCKS or HTTP)
    */

   public ConnectionType getConnectionType() {
        // After normal construction this is the type of the spec whose connection succeeded, for
        // instance HTTP even when the caller passed an auto-config spec.
        if (connectionSpec == null) {
            return null;
        }
        TunnelConnectionSpec tcs = (TunnelConnectionSpec)connectionSpec;
        return tcs.type;      
    }

   protected void finalize() throws Throwable {
        // Only logs before deferring to the superclass finalizer; it does not close the
        // connection.
        this.log.info("TunnelSocket.finalize()");
        super.finalize();
    }

   /**
    * Builds the connection object for one spec, and returns null when that spec's type is switched
    * off by a flag; the constructor treats that null as a failed attempt and moves on. A type
    * other than the four handled here, including a null type, raises TunnelFailedException. The
    * casts assume each spec's class matches its type, for example a DIRECT spec must be a
    * DirectConnectionSpec, or a ClassCastException escapes.
    */
   private TunnelConnection openConnection(TunnelConnectionSpec tcs)
      throws TunnelException, TunnelFailedException {
      
      TunnelConnection   conx = null;

      log.debug("Locking Access to Proxy Settings");

        // Each connection is constructed while the shared ProxySettings lock is held, so
        // construction cannot overlap with other code synchronized on that lock. The lock is
        // released even when an exception leaves the block.
        synchronized(ProxySettings.getLock()) {
            if (tcs.type == ConnectionType.DIRECT) {
                if (directEnabled) {
                    log.info("Direct Connect Attempt");
                    conx = new DirectConnection((DirectConnectionSpec)tcs);
                } else {
                    log.info("----- DIRECT connections are disabled -----");
                }
            }
            else if (tcs.type == ConnectionType.SOCKS) {
                if (directEnabled) {
                    log.info("SOCKS Connect Attempt");
                    conx = new SocksConnection((SocksConnectionSpec)tcs);
                } else {
                    log.info("----- SOCKS connections are disabled -----");
                }
            }
            else if (tcs.type == ConnectionType.HTTP){
                if (httpEnabled) {
                    // The JVM check picks the HTTP implementation at attempt time; both
                    // implementations receive the same HttpConnectionSpec.
                    if (ProxySettings.isNetscapeJvm()) {
                        log.info("Netscape HTTP Connect Attempt");
                        conx = new NetscapeHttpConnection((HttpConnectionSpec)tcs);
                    } else {               
                        log.info("Standard HTTP Connect Attempt");
                        conx = new HttpConnection((HttpConnectionSpec)tcs);
                    }
                } else {
                    log.info("----- HTTP tunneling is disabled -----");
                }
            }
            else if (tcs.type == ConnectionType.POLLED_HTTP){
                if (pollingEnabled) {
                    log.info("Standard HTTP Polling Attempt");
                    conx = new PolledHttpConnection((PolledHttpConnectionSpec)tcs);
                } else {
                    log.info("----- HTTP polling is disabled -----");
                }
            } else {
                throw(new TunnelFailedException("Unknown Connection Type"));
            }  
        }
        log.debug("Unlocking Access to Proxy Settings");       
        return(conx);
    }
   
   /**
    * Turns the caller's list into the ordered list of concrete attempts. Null entries are dropped
    * and manual specs with a URL are kept as they are. Each auto-config spec is replaced by the
    * specs its PAC provider yields, plus direct, HTTP and polled fallbacks. The collected specs
    * are then regrouped as direct, SOCKS, HTTP and polled, and one eventConnection is fired per
    * planned attempt. A null input or an empty result returns a one-element array holding null,
    * which the constructor skips before failing.
    */
   private TunnelConnectionSpec[] expandProxyList(TunnelConnectionSpec[] tcsList)
        throws MalformedURLException, TunnelFailedException {

        DirectConnectionSpec directSpec = null;
        HttpConnectionSpec           httpSpec   = null;
        PolledHttpConnectionSpec     polledHttpSpec = null;
        TunnelConnectionSpec[]      tcsExpandedList;
        
        // These flags span the whole input list, not one entry. Once any auto-config entry has
        // contributed a direct spec, later entries add no direct fallback, and the same holds for
        // HTTP and polling.
        boolean  foundDirect  = false;
        boolean  foundHttp    = false;
        boolean  foundHttpPolling = false;
        boolean  expandHttp   = true;
        
        AutoConfigSpec   autoSpec;
        ProxyInfo                     proxy;
        // Holds the PAC result count for the current entry, and is reused after the loop for the
        // size of the collected list.
        int rulecount = 0;
        Vector vAllRules =  new Vector();
        vAllRules.removeAllElements();
        if ( tcsList == null ) {
                TunnelConnectionSpec[] temp = new TunnelConnectionSpec[1];
                temp[0] = null;
            log.error("Attempt " + 0 + ": Type null!");
            return(temp);
        }


        for (int i=0; i<tcsList.length; i++) {
            TunnelConnectionSpec tcs = tcsList[i];
            if ( tcs == null ){
                continue;
            }            
            if (tcs.type == ConnectionType.AUTO_CONFIG) {
                log.info("Expanding Auto Config Information");
                autoSpec   = (AutoConfigSpec)tcs;
                // An auto-config entry needs at least a target URL or an HTTP proxy; with both
                // null it contributes nothing.
                if (   autoSpec.url == null && autoSpec.httpProxy == null) {
                    log.error("Direct and HTTP Hosts are null. Skipping Auto Config Expansion");
                    continue;
                }
                // HTTP specs are only expanded when no rule is a direct rule
                // and an HTTP proxy is defined
                expandHttp = this.containsDirectRule(tcs.rules) || null == autoSpec.httpProxy ? false : true;
                if (expandHttp)
                    log.debug("auto-HTTP expansion enabled");
                else log.debug("auto-HTTP expansion disabled");
                Vector thisrules;
                try {
                    // Without a PAC provider, the entry falls back to its default direct spec and,
                    // when HTTP expansion is on, to its default HTTP and polled specs. It then
                    // skips PAC processing through continue.
                    if (autoSpec.pacProvider == null) {
                        directSpec = autoSpec.getDirectSpec();
                        if (null != directSpec) {
                            log.warn("*** Missing PAC Provider: Defaulting to Direct Connect Attempt");
                            vAllRules.addElement(directSpec);
                            foundDirect = true;
                       } else {
                            log.warn("*** Defaulting to Direct Connect Attempt Failed!");
                       }
                        
                        if (expandHttp) {
                            httpSpec = autoSpec.getHttpSpec();
                            if (null != httpSpec) {
                                log.warn("*** Missing PAC Provider: Defaulting to HTTP Connect Attempt");
                                vAllRules.addElement(httpSpec);
                                foundHttp = true;
                           } else {
                                log.warn("*** Defaulting to HTTP Connect Attempt Failed!");
                           }
                           polledHttpSpec = autoSpec.getPolledHttpSpec();
                           if (null != polledHttpSpec) {
                                log.warn("*** Missing PAC Provider: Defaulting to Polled HTTP Connect Attempt");
                                vAllRules.addElement(polledHttpSpec);
                                foundHttpPolling = true;
                           } else {
                                log.warn("*** Defaulting to HTTP Connect Attempt Failed!");
                           }
                       }
                        continue;
                    }
                    
                    // Each element of the returned Vector is read below as a ProxyInfo, one proxy
                    // choice per element in the provider's order.
                    thisrules = autoSpec.pacProvider.findProxyForURL(autoSpec.url);
                    rulecount = thisrules.size();
               }
               catch (Exception ex) {
                // Any exception from the provider leads to the same fallback as a missing
                // provider, including the exception from calling size() on a null result.
                log.exception("Exception in findProxyForURL", ex);
                directSpec = autoSpec.getDirectSpec();
                if (directSpec != null) {
                        log.warn("*** Defaulting to Direct Connect Attempt");
                        vAllRules.addElement(directSpec);
                        foundDirect = true;
               } else {
                    log.error("*** Default to Direct Connect Attempt Failed!");
               }
                if (expandHttp) {
                    httpSpec = autoSpec.getHttpSpec();
                    if (null != httpSpec) {
                                    log.warn("*** Defaulting to HTTP Connect Attempt");
                        vAllRules.addElement(httpSpec);
                        foundHttp = true;
                   } else {
                                    log.error("*** Default to HTTP Connect Attempt Failed!");
                   }
                   polledHttpSpec = autoSpec.getPolledHttpSpec();
                   if (null != polledHttpSpec) {
                        log.warn("*** Defaulting to Polled HTTP Connect Attempt");
                        vAllRules.addElement(polledHttpSpec);
                        foundHttpPolling = true;
                   } else {
                        log.error("*** Default to HTTP Polling Connect Attempt Failed!");
                   }
                }                
               continue;
            }

                proxy     = null;               
                // Walks the PAC results in order. Null entries and types other than 0, 1 and 3 add
                // nothing, and HTTP results are ignored while expandHttp is false.
                for (int j=0; j < rulecount; j++) {
                    proxy = (ProxyInfo)thisrules.elementAt(j);

                    if (proxy == null) {
                        continue;
                    }
                    // proxy type 0: direct
                    if (proxy.getType() == 0) {
                        directSpec = autoSpec.getDirectSpec();
                        if (directSpec != null) {
                            vAllRules.addElement(directSpec);
                            foundDirect = true;
                        }
                    }
                    // proxy type 3: SOCKS
                    else if (proxy.getType() == 3) {
                        SocksConnectionSpec  socksSpec;
                        URL proxyURL = new URL("http", proxy.getHost(),
                                                proxy.getPort(), "/");
                        
                        socksSpec = autoSpec.getSocksSpec(proxyURL);
                        if (socksSpec != null) {
                            vAllRules.addElement(socksSpec);
                        }
                    }
                    // proxy type 1: HTTP
                    else if (proxy.getType() == 1 &&
                             expandHttp == true) {
                        URL proxyURL = new URL("http", proxy.getHost(),
                                                proxy.getPort(), "/");
                        // Uses the PAC-supplied proxy rather than the spec's configured one, and
                        // marks HTTP as found so the default HTTP spec is not added below.
                        httpSpec = autoSpec.getHttpSpec(proxyURL);
                        if (httpSpec != null) {
                            vAllRules.addElement(httpSpec);
                            foundHttp = true;
                        }
                    }                      
               }
        
                // first, add direct specification

                if ( false == foundDirect ) {
                    // After the PAC results, the defaults fill any gaps: direct first, then HTTP
                    // and polled only when expansion is on. A polled spec is added whenever none
                    // was found earlier, since PAC results never add one.
                    directSpec = autoSpec.getDirectSpec();
                    if (null != directSpec) {
                        log.debug("Direct Connect Attempt Not Present - Adding");
                        vAllRules.addElement(directSpec);
                        foundDirect = true;
                    }
                }

                if ( true == expandHttp ) {
                    // next, add normal http connections
                    if (!foundHttp) {
                        httpSpec = autoSpec.getHttpSpec();
                        if (null != httpSpec) {
                            log.debug("Adding HTTP Connect Attempt");
                            vAllRules.addElement(httpSpec);
                            foundHttp = true;
                        }
                    }
                    
                    // last, add polled connections
                    if (!foundHttpPolling) {
                        polledHttpSpec = autoSpec.getPolledHttpSpec();
                        if (null != polledHttpSpec) {
                            log.warn("Adding Polled HTTP Connect Attempt");
                            vAllRules.addElement(polledHttpSpec);
                            foundHttpPolling = true;
                        }
                    }
                }
            }
            else if (tcs.url == null) {
                // A spec that is not auto-config and has no URL is dropped; any other spec is kept
                // unchanged, whatever its type.
                log.warn("Host is null. Skipping Manual Entry");
            }
            else {
                vAllRules.addElement(tcs);
            }
    }

    
    // Regrouping pass: four scans over the collected specs copy each type in turn, keeping the
    // collected order within each type. For example, collected [HTTP a, DIRECT b, SOCKS c, DIRECT
    // d] becomes [b, d, c, a]. The array is sized to the whole collection, so specs of any other
    // type leave null slots at the end, which are logged and later skipped.
    rulecount = vAllRules.size();
    if ( rulecount < 1 ) {
            TunnelConnectionSpec[] temp = new TunnelConnectionSpec[1];
            temp[0] = null;
        log.error("Attempt " + 0 + ": Type null!");
        return(temp); 
    }
    TunnelConnectionSpec tcs = null;
    tcsExpandedList = new TunnelConnectionSpec[rulecount];
    int j = 0;
    
    // test for direct connections.
    for (int i = 0; i < rulecount; i++)
    {
            tcs = (TunnelConnectionSpec)vAllRules.elementAt(i);
            if ( null == tcs ) {
            continue;
        }
        if ( tcs.type == ConnectionType.DIRECT )
        {
            tcsExpandedList[j++] = tcs;
        }
    }
    
    // test for socks
    for (int i = 0; i < rulecount; i++)
    {
            tcs = (TunnelConnectionSpec)vAllRules.elementAt(i);
            if ( null == tcs ){
            continue;
        }
        if ( tcs.type == ConnectionType.SOCKS )
        {
            tcsExpandedList[j++] = tcs;
        }
    }   
    
    // test for http tunneling
    for (int i = 0; i < rulecount; i++)
    {
            tcs = (TunnelConnectionSpec)vAllRules.elementAt(i);
            if ( null == tcs ){
            continue;
        }
        if ( tcs.type == ConnectionType.HTTP )
        {
            tcsExpandedList[j++] = tcs;
        }
    }   
    
    // test for polled http tunneling
    for (int i = 0; i < rulecount; i++)
    {
            tcs = (TunnelConnectionSpec)vAllRules.elementAt(i);
            if ( null == tcs ) {
            continue;
        }
        if ( tcs.type == ConnectionType.POLLED_HTTP )
        {
            tcsExpandedList[j++] = tcs;
        }
    }   
    
    // The collection is cleared once it has been copied; the returned array alone holds the plan.
    vAllRules.removeAllElements();
    


        // Announces the whole plan before any attempt is made: each non-null entry fires
        // eventConnection with its type code, URL text and timeout.
        for (int i=0; i<tcsExpandedList.length; i++)
        {
            if (null == tcsExpandedList[i])
            {
                log.error("Attempt " + i + ": Type null!");
            }
            else
            {
                log.debug("Attempt " + i + ": Type " + tcsExpandedList[i].toString());
                fireEvent( new TunnelEvent( this.eventConnection, new Object[] {
                                            new Integer(getTypeCode(tcsExpandedList[i])), tcsExpandedList[i].url.toExternalForm(), 
                                                    new Long(tcsExpandedList[i].timeout) } ) );
            }   
        }
        
        return(tcsExpandedList);
    }
    
   /**
    * Reports whether any rule has ProxyType.DIRECT, stopping at the first match; a null array
    * counts as having no direct rule.
    */
   private boolean containsDirectRule(ProxyRule[] rules) {
        if (null == rules) {
            return false;
        }
        
        boolean rc = false;
        for (int i=0; i<rules.length; i++) {
            if (rules[i].type == ProxyType.DIRECT) {
                rc = true;
                break;
            }
        }
        
        return(rc);
   }
    
   /**
    * Constructor - builds a client TCP/IP socket connection by trying the
    * given connection specifications in order until one succeeds.
    *
    * @param tcsList connections to be opened
    * @param connType connection type hint; entries before the first one of
    * this type are skipped
    * @param tListener listener to notify about connection status
    * @exception TunnelException on error or interruption
    */
   public TunnelSocket(TunnelConnectionSpec[] tcsList,
                       ConnectionType connType, TunnelListener tListener )
      throws TunnelException, TunnelFailedException
   {
      int                           i = 0;
      TunnelConnectionSpec     tcs = null;
      TunnelConnection             conx = null;

    this.log.info("Starting");
    // The listener is set before expansion so that it also receives the eventConnection
    // announcements fired there.
    setListener(tListener);
      TunnelConnectionSpec[] tcsExpandedList;

      try {
         // PAC providers need to be expanded into all of their underlying
         // direct, socks and http specs
         tcsExpandedList = expandProxyList(tcsList);
      }
      catch (Throwable error) {
         // Every Throwable from expansion, including one thrown by the listener, is logged and
         // rethrown as a TunnelException built from its localized message.
         log.exception("TunnelSocket(): Error Expanding Proxy List", error);
         throw (new TunnelException(error.getLocalizedMessage()));
      }

      int fullSize = tcsExpandedList.length;
            
      if (connType != null )
        log.info("conx hint: " + ConnectionType.getName(connType));
      
      // With a connection hint, entries are skipped until the first one of the
      // hinted type; from then on every entry is tried.
      boolean hintNotYetSatisfied = true;
      // Tries the plan in order and stops at the first non-null connection. A null return from a
      // disabled type and a TunnelFailedException both move on to the next entry. Other exceptions
      // from openConnection or from the listener end the constructor.
      for (i=0; i<fullSize;i++) {
         tcs = tcsExpandedList[i];
         if (tcs == null) {
            log.warn("Skipping null Connection List entry");
            continue;
         }
        
        // For example, plan [DIRECT, SOCKS, HTTP, POLLED_HTTP] with hint HTTP skips DIRECT and
        // SOCKS, firing eventSkipConnection for each. It then tries HTTP and, if that fails,
        // POLLED_HTTP. If no entry has the hinted type, every entry is skipped and the constructor
        // fails.
        if (connType != null && hintNotYetSatisfied && tcs.type != connType){
            log.debug("Skipping Connection attempt - " + ConnectionType.getName(tcs.type) + " - because of connection hint");
            fireEvent( new TunnelEvent(this.eventSkipConnection, new Object[] {
                    new Integer(getTypeCode(tcs)), tcs.url.toExternalForm(), new Long(tcs.timeout) }));
                  
            continue;
        }
        // Cleared at the first entry that passes the hint test, so entries after it are attempted
        // whatever their type.
        hintNotYetSatisfied = false;
        
        try
        {
        log.debug("Attempting " + ConnectionType.getName(tcs.type) +
                  " Connection to '" + tcs.url.getHost() + ":" + tcs.url.getPort() + "'");
            fireEvent( new TunnelEvent(this.eventTryConnection, new Object[] {
                    new Integer(getTypeCode(tcs)), tcs.url.toExternalForm(), new Long(tcs.timeout) }));
            conx = openConnection(tcs);
            if (conx != null) {
               log.debug("Connect Successful");
               break;
            }
        }
        catch (TunnelFailedException tfe) {
            log.warn(ConnectionType.getName(tcs.type) + " Tunnel Socket Failed - " + tcs.url.getHost() + ":" + tcs.url.getPort());
            fireEvent( new TunnelEvent(this.eventConnectionFailed, new Object[] {
                    new Integer(getTypeCode(tcs)), tcs.url.toExternalForm(), new Long(tcs.timeout) }, 
                TunnelEvent.CONNECTION_FAILED, 2) );
            // Clearing conx and tcs means that, when the last entry fails, the loop ends with conx
            // null and the failure branch below runs.
            conx = null;
            tcs = null;
              System.gc();
            continue;
        }
      }

      // conx can be non-null only after the break, so tcs still names the spec that connected, and
      // both fields are set together here.
      if (conx != null) {
        connectionSpec   = tcs;
            connection = conx;
        if (connectionSpec.type == ConnectionType.HTTP) {
                log.debug("TunnelSocket: " + ConnectionType.getName(connectionSpec.type) +
                      " Tunnel Socket Opened - " + connectionSpec.url.getHost() + ":" + connectionSpec.url.getPort()
                    + " via " + ((HttpConnectionSpec)connectionSpec).url.getHost() + ":"
                    + ((HttpConnectionSpec)connectionSpec).url.getPort());
        }
        else
        {
            log.debug("TunnelSocket: " + ConnectionType.getName(connectionSpec.type) +
                                " Tunnel Socket Opened - " + connectionSpec.url.getHost() + ":" + connectionSpec.url.getPort());
        }
        // Unlike the other attempt events, eventConnected carries only the type code and URL, with
        // no timeout.
        fireEvent( new TunnelEvent(this.eventConnected, new Object[] {
                    new Integer(getTypeCode(connectionSpec)), connectionSpec.url.toExternalForm() }));
        this.log.info("TunnelSocket(): Complete");
      }
      else {
            // The count logged is the length of the caller's original list, not of the expanded
            // plan.
            log.error("TunnelSocket: " + (tcsList == null ? 0 : tcsList.length) +" Connection Methods Failed.");
        // The failure event is fired with a null payload before the throw, so the listener learns
        // of the failure before the caller sees the exception.
        fireEvent( new TunnelEvent(this.eventNoConnection, null, TunnelEvent.NO_CONNECTION,
                1) );
        throw(new TunnelFailedException());
      }
   }

    
   /**
    * Constructor - builds a client TCP/IP socket connection without a
    * listener.
    *
    * @param tcsList connections to be opened
    * @param connType connection type hint
    * @exception TunnelException on error or interruption
    */
   public TunnelSocket(TunnelConnectionSpec[] tcsList,
                    ConnectionType connType )
      throws TunnelException, TunnelFailedException
   {
      // Delegates with no listener, so no events are delivered.
      this(tcsList, connType, null);
   }
   
   /**
    * Constructor - builds a client TCP/IP socket connection without a
    * connection type hint or listener.
    *
    * @param tcsList connections to be opened
    * @exception TunnelException on error or interruption
    */
   public TunnelSocket(TunnelConnectionSpec[] tcsList)
      throws TunnelException, TunnelFailedException
   {
      // Delegates with no hint, so every planned entry can be attempted from the first one.
      this(tcsList, null);
   }

 }
