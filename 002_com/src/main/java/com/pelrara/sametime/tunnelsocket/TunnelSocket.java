/*
 * Opens a Socket whose real transport is a tunnel chosen at construction time. The constructor
 * first expands the given connection entries: each auto-config entry is replaced by direct, SOCKS
 * and HTTP variants, taken from its PAC service's answer or from fallbacks. The expanded entries
 * are then ordered by type, and each is tried through createConnection until one yields a
 * TunnelConnection. The winning entry and its tunnel are kept in connection and tunnel, and the
 * overridden socket options, addresses, streams, toString and close then forward to tunnel.
 * Progress is reported to the optional listener as ConnectionEvents, and TunnelSetupException is
 * thrown when every attempt fails.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;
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

public class TunnelSocket extends Socket {
    // ----- PRIVATE -----
    private ConnectionListener  listener;
    // Diagnostics setup
    private static Diagnostic   log = Diagnostic.getDiagnostic("TunnelSocket");
    // Connection information
    private TunnelBase          connection = null;     // the connection we are using
    /**
     * Assigned only in the constructor, after a successful attempt, and read by every forwarding
     * method below.
     */
    private TunnelConnection    tunnel = null;         // the tunnel we are using
    // Event Names
    private static final String SKIP_CONNECTION_EVENT = new String("TsSkipConnection");
    private static final String TRY_CONNECTION_EVENT = new String("TsTryConnection");
    private static final String CONNECTION_FAILED_EVENT = new String("TsConnectionFailed");
    private static final String CONNECTED_EVENT = new String("TsConnected");
    private static final String CONNECTION_EVENT = new String("TsConnection");
    private static final String NO_CONNECTION_EVENT = new String("TsNoConnection");
    
    /**
     * createConnection reads these flags. directEnabled gates both DIRECT and SOCKS entries. A
     * disabled type makes createConnection return null, and the constructor then moves on to the
     * next entry without firing a failure event.
     */
    public boolean directEnabled = true;
    public boolean httpEnabled   = true;
    public boolean pollingEnabled= true;

    // ----- PROTECTED -----
    // Convert Connection Type to User code
    protected int getTypeCode(TunnelBase base)
    {
	// The tests run in the order direct, SOCKS, HTTP, HTTP poll, and the first true one wins,
	// giving 0, 1, 2 or 3. A null base, or a base for which no test is true, keeps -1. The code is
	// the first element of every event payload.
	int typeCode = -1;

	// Just return -1 if we aren't given anything valid
	if(null != base) {
	    // Check connection type
	    if(base.isDirect()) {
		typeCode = 0;
	    } else if(base.isSocks()) {
		typeCode = 1;
	    } else if(base.isHttp()) {
		typeCode = 2;
	    } else if(base.isHttpPoll()) {
		typeCode = 3;
	    }
	}
	return typeCode;
    }
    
    protected void fireEvent(ConnectionEvent e)
    {
	// When no listener is set, the event is dropped silently.
	if (getListener() != null)
	    getListener().handleConnectionEvent(e);
    }
    
    // ----- PUBLIC -----
    // Accessor for listener
    public synchronized void setListener(ConnectionListener listener)
    {
	this.listener = listener;
    }

    public synchronized ConnectionListener getListener()
    {
	return listener;
    }

    public String toString()
    {
	return tunnel.toString();
    }

    //-----
    public void setTcpNoDelay(boolean on)
	throws SocketException
    {
	tunnel.setTcpNoDelay(on);
    }
    
    public synchronized void setSoTimeout(int timeout)
	throws SocketException
    {
	tunnel.setSoTimeout(timeout);
    }
    
    public void setSoLinger(boolean on, int linger)
	throws SocketException
    {
	tunnel.setSoLinger(on, linger);
    }

    // "placeholder" to catch this case.
    public static synchronized void setSocketImplFactory(SocketImplFactory impl_factory)
	throws IOException
    {
	// The method is static, so it hides Socket's factory setter rather than overriding it, and any
	// call through this class always fails.
	throw new IOException("Not Supported");
    }

    //-----
    public boolean getTcpNoDelay()
	throws SocketException
    {
	return tunnel.getTcpNoDelay();
    }
    
    public synchronized int getSoTimeout()
	throws SocketException
    {
	return tunnel.getSoTimeout();
    }
    
    public int getSoLinger()
	throws SocketException
    {
	return tunnel.getSoLinger();
    }
    
    //-----
    public int getPort() { return tunnel.getPort(); }
    /**
     * The tunnel's TunnelOutputStream and TunnelInputStream are returned as the plain stream
     * types, so they must be subtypes of OutputStream and InputStream.
     */
    public OutputStream getOutputStream() throws IOException {return tunnel.getOutputStream();}
    public int getLocalPort() { return tunnel.getLocalPort(); }
    public InetAddress getLocalAddress() { return tunnel.getLocalAddress(); }
    public InputStream getInputStream() throws IOException {return tunnel.getInputStream();}
    public InetAddress getInetAddress() { return tunnel.getInetAddress(); }
    
    // Final release
    public synchronized void close() throws IOException
    {
	log.trace("TunnelSocket.close()");
	// Release goes only through the tunnel's close2.
	tunnel.close2();
    }
    
    //-----
    public ConnectionType getConnectionType() { return connection == null ? null : connection.connectionType; }

    protected void finalize() throws Throwable {
        log.trace("TunnelSocket.finalize()");
	super.finalize();
    }
    
    /**
     * The whole creation runs while holding JvmSettings.getLock(), which serializes it with any
     * other holder of that lock; the log lines describe this as guarding proxy settings. The
     * method returns null when the entry's type is disabled. Tunnel constructors may throw
     * TunnelSetupException, which the socket constructor treats as a failed attempt.
     */
    private TunnelConnection createConnection(TunnelBase base)
	throws TunnelConfigException, TunnelSetupException
    {
	TunnelConnection tunnel = null;
	
	log.detail("Locking Access to Proxy Settings");
	synchronized(JvmSettings.getLock())
	{
	    if(base.connectionType == ConnectionType.DIRECT)
	    {
	    	if(directEnabled) {
	    		log.trace("Direct Connect Attempt");
	    		tunnel = new DirectConnection((DirectTunnel)base);
	    	} else {
	    		log.trace("----- DIRECT connections are disabled -----");
	    	}
	    } else if(base.connectionType == ConnectionType.SOCKS) {
	    	if(directEnabled) {
	    		log.trace("SOCKS Connect Attempt");
	    		tunnel = new TunnelSocketImpl((ProxyConfig)base);
	    	} else {
	    		log.trace("----- SOCKS connections are disabled -----");
	    	}
	    } else if(base.connectionType == ConnectionType.HTTP) {
	    	if(httpEnabled) {
	    		// JvmSettings.isNetscapeBrowser decides between the two HTTP implementations. Both
	    		// cast the entry to ConnectionConfig, so HTTP entries must be of that class.
	    		if(JvmSettings.isNetscapeBrowser()) {
	    			log.trace("Netscape HTTP Connect Attempt");
	    			tunnel = new HttpTunnelSocket((ConnectionConfig)base);
	    		} else {
	    			log.trace("Standard HTTP Connect Attempt");
	    			tunnel = new HttpConnection((ConnectionConfig)base);
	    		}
	    	} else {
				log.trace("----- HTTP tunneling is disabled -----");
	    	}
	    } else if(base.connectionType == ConnectionType.HTTP_POLL) {
	    	if(pollingEnabled) {
	    		log.trace("Standard HTTP Polling Attempt");
	    		// Only the polling tunnel receives the listener, so it can report its own events.
	    		tunnel = new HttpPollSocket((ConnectionSpec)base, listener);
	    	} else {
	    		log.trace("----- HTTP polling is disabled -----");
	    	}
	    }
	    else
	    {
		// AUTO_CONFIG entries never reach this point, because expandProxyList replaces them; in
		// practice this branch is hit only by a type that no branch above handles.
		throw new TunnelSetupException("Unknown Connection Type");
	    }
	}
	log.detail("Unlocking Access to Proxy Settings");
	return tunnel;
    };

    
    //----- Filter Connection List
    // Expand PAC entries
    private TunnelBase[] expandProxyList(TunnelBase[] conxList)
	throws MalformedURLException, TunnelSetupException
    {
	// Builds the list of concrete connection attempts. Non-auto-config entries with a host are
	// kept as they are, and auto-config entries are expanded. A null input, or one that produces
	// nothing, yields a one-element array holding null, which the constructor skips before
	// failing.
	TunnelBase[] result = null;
	DirectTunnel directEntry = null;
	ConnectionConfig altEntry = null;
	ConnectionSpec pollAltEntry = null;
	// These flags are declared outside the entry loop, so they carry over between auto-config
	// entries. For example, once a direct entry has been added for one entry, a later entry gets
	// no fill-in direct attempt after its PAC list.
	boolean directAdded = false;
	boolean httpAdded   = false;
	boolean pollAdded   = false;
	boolean httpTypes   = true;
	ProxyInfo pacProxyItem = null;
	Vector pacProxyList = null;
	int proxyListEntries = 0;
	Vector expandedConxList = new Vector();
	expandedConxList.removeAllElements();

        // Go through the Connection List
        if(null != conxList) {
	    for(int loop = 0; loop < conxList.length; loop++) {
		TunnelBase conxEntry = conxList[loop];
		if (null == conxEntry) {
		    continue;
                }
		
		// Skip and save anything that isn't a PAC Entry
		if(conxEntry.connectionType != ConnectionType.AUTO_CONFIG)
		{
		    if(conxEntry.host == null)
		    {
			log.debug("Host is null. Skipping Manual Entry");
		    }
		    else
		    {
			// Save the entry
			expandedConxList.addElement(conxEntry);
		    }
		    continue; // Nothing else to do for this entry
		}

		// Convert the Entry to a PAC Entry
		log.trace("Expanding Auto Config Information");
		// The cast sits outside the try below, so an auto-config entry that is not a ProxyTunnel
		// throws ClassCastException here. The constructor then turns it into a
		// TunnelConfigException.
		ProxyTunnel pacEntry = (ProxyTunnel)conxEntry;

		// Skip Autoconfig entries if both hosts are null
		if( (pacEntry.host == null) &&
		    (pacEntry.httpHost == null) )
		{
		    log.info("Direct and HTTP Hosts are null. Skipping Auto Config Expansion");
		    continue; // Nothing else to do for this entry
		} // end of if( (pacEntry.host == null) &&
		
		// Check for direct override
		if(!hasPacRule(pacEntry.socketOptions) &&
		    null != pacEntry.httpHost)
		{
		    httpTypes = true;
		    log.detail("auto-HTTP expansion enabled");
		}
		else
		{
		    httpTypes = false;
		    log.detail("auto-HTTP expansion disabled");
		}

		// Expand each proxy entries into normal proxy entries
		try {
		    // Without a PAC service, the fallbacks are added in this order: direct, code-base
		    // direct when isDirectToBase, and, if HTTP types are on, four HTTP variants. Then the
		    // loop moves to the next entry.
		    if(pacEntry.pacService == null) {
			// No PAC service is defined, so fall back to the
			// default connect attempts and go on with the next entry.
			directEntry = pacEntry.createDirectTunnel();
			if(directEntry != null) {
			    log.debug("*** Missing PAC Provider: Defaulting to Direct Connect Attempt");
			    expandedConxList.addElement(directEntry);
			    directAdded = true;
			} else {
			    log.debug("*** Defaulting to Direct Connect Attempt Failed!");
			}

			if(pacEntry.isDirectToBase()) {
	    		    DirectTunnel baseDirectEntry = pacEntry.createBaseDirectTunnel();
	        	    if(baseDirectEntry != null) {
			        log.debug("*** Missing PAC Provider: Defaulting to Direct Code Base Connect Attempt");
				expandedConxList.addElement(baseDirectEntry);
				directAdded = true;
			    } else {
				log.debug("*** Defaulting to Direct Code Base Connect Attempt Failed!");
			    }
			}

			// Do an alternate HTTP Tunnel
			if(httpTypes) {
			    if((altEntry = pacEntry.createHttpPollTunnel()) != null) {
			        log.debug("*** Missing PAC Provider: Defaulting to HTTP Code Base Connect Attempt");
			        expandedConxList.addElement(altEntry);
			        httpAdded = true;
			    } else {
				log.debug("*** Defaulting to HTTP Connect Attempt Failed!");
			    }
			
			    if((altEntry = pacEntry.createHttpHostPollTunnel()) != null) {
				log.debug("*** Missing PAC Provider: Defaulting to HTTP Connect Attempt");
				expandedConxList.addElement(altEntry);
				httpAdded = true;
			    } else {
				log.debug("*** Defaulting to HTTP Connect Attempt Failed!");
			    }
	
			    // Do a HTTP Polling Connection
			    if((pollAltEntry = pacEntry.createHttpTunnel()) != null) {
				log.debug("*** Missing PAC Provider: Defaulting to Polled HTTP Code Base Connect Attempt");
				expandedConxList.addElement(pollAltEntry);
			    } else {
				log.debug("*** Defaulting to HTTP Code Base Connect Attempt Failed!");
			    }
	
			    if((pollAltEntry = pacEntry.createHttpHostTunnel()) != null) {
				log.debug("*** Missing PAC Provider: Defaulting to Polled HTTP Connect Attempt");
				expandedConxList.addElement(pollAltEntry);
				pollAdded = true;
			    } else {
				log.debug("*** Defaulting to HTTP Connect Attempt Failed!");
			    }
			}
			continue;
		    } else {
			// This occurs when a PAC provider exist. We ask it for
			// the list of proxies to use for this Url.
			pacProxyList = pacEntry.pacService.findProxyForURL(pacEntry.host);
			proxyListEntries = (null != pacProxyList) ? pacProxyList.size() : 0;
		    }
		} catch(Exception e) {
		    // Default to a Direct Connect Attempt
		    log.error("Exception in findProxyForURL", e);
		    directEntry = pacEntry.createDirectTunnel();
		    if(directEntry != null) {
			log.debug("*** Defaulting to Direct Connect Attempt");
			expandedConxList.addElement(directEntry);
			directAdded = true;
		    } else {
			log.info("*** Default to Direct Connect Attempt Failed!");
		    }

		    if(pacEntry.isDirectToBase()) {
			DirectTunnel baseDirectEntry = pacEntry.createBaseDirectTunnel();
			if(baseDirectEntry != null) {
			    log.debug("*** Missing PAC Provider: Defaulting to Direct Code Base Connect Attempt");
			    expandedConxList.addElement(baseDirectEntry);
			} else {
			    log.debug("*** Defaulting to Direct Code Base Connect Attempt Failed!");
			}
		    }
	
	    	    // Do an alternate HTTP Tunnel
	    	    if(httpTypes) {
			if((altEntry = pacEntry.createHttpPollTunnel()) != null) {
			    log.debug("*** Defaulting to HTTP Code Base Connect Attempt");
			    expandedConxList.addElement(altEntry);
			    httpAdded = true;
			} else {
			    log.info("*** Default to HTTP Code Base Connect Attempt Failed!");
			}
	
			if((altEntry = pacEntry.createHttpHostPollTunnel()) != null) {
			    log.debug("*** Defaulting to HTTP Connect Attempt");
			    expandedConxList.addElement(altEntry);
			    httpAdded = true;
			} else {
			    log.info("*** Default to HTTP Connect Attempt Failed!");
			}
				
			// Do a HTTP Polling Connection
			if((pollAltEntry = pacEntry.createHttpTunnel()) != null) {
			    log.debug("*** Defaulting to Polled HTTP Code Base Connect Attempt");
			    expandedConxList.addElement(pollAltEntry);
			    pollAdded = true;
			} else {
			    log.info("*** Default to HTTP Polling Code Base Connect Attempt Failed!");
			}
	
			if((pollAltEntry = pacEntry.createHttpHostTunnel()) != null) {
			    log.debug("*** Defaulting to Polled HTTP Connect Attempt");
			    expandedConxList.addElement(pollAltEntry);
			    pollAdded = true;
			} else {
			    log.info("*** Default to HTTP Polling Connect Attempt Failed!");
			}
		    }
		    continue;
		}

		// Expand each entry
		for(int proxyLoop = 0; proxyLoop < proxyListEntries; proxyLoop++) {
		    pacProxyItem = (ProxyInfo)pacProxyList.elementAt(proxyLoop);
		    if(null == pacProxyItem) continue;
		    // ----- DIRECT PROXY INFO
		    if(pacProxyItem.getType() == 0) {
			DirectTunnel entry = pacEntry.createDirectTunnel();
			if(entry != null) {
			    expandedConxList.addElement(entry);
			    directAdded = true;
			}

		    // ----- SOCKS PROXY INFO
		    } else if(pacProxyItem.getType() == 3) {
			// The URL is only a carrier for the proxy's host and port, built with scheme http and
			// path "/". A bad host or port throws MalformedURLException out of this method.
			ProxyConfig entry = pacEntry.createPacTunnelTo(new URL( "http",
					       pacProxyItem.getHost(),
					       pacProxyItem.getPort(),
					       "/"));
			if(entry != null) {
		           expandedConxList.addElement(entry);
			}

		    // ----- HTTP PROXY INFO
		    } else if((pacProxyItem.getType() == 1) &&
			      httpTypes) {
			altEntry = pacEntry.createHttpPollTunnelTo( new URL( "http",
						       pacProxyItem.getHost(),
						       pacProxyItem.getPort(),
						       "/"));
			if(altEntry != null) {
		           expandedConxList.addElement(altEntry);
			   httpAdded = true;
		        }
		    }
		} // end of for(int proxyLoop = 0; ...

		// Check for any specific types
		if(directAdded == false) {
		    directEntry = pacEntry.createDirectTunnel();
		    if(directEntry != null) {
			log.detail("Direct Connect Attempt Not Present - Adding");
			expandedConxList.addElement(directEntry);
			directAdded = true;
		    }

		    if(pacEntry.isDirectToBase()) {
			DirectTunnel baseDirectEntry = pacEntry.createBaseDirectTunnel();
			if(baseDirectEntry != null) {
			    log.detail("Direct Code Base Connect Attempt Not Present - Adding");
			    expandedConxList.addElement(baseDirectEntry);
			    directAdded = true;
			}
		    }
		}
		
		if(httpTypes) {
		    if(httpAdded == false) {
			if((altEntry = pacEntry.createHttpPollTunnel()) != null) {
			    log.detail("Adding HTTP Code Base Connect Attempt");
			    expandedConxList.addElement(altEntry);
			    httpAdded = true;
			}

			if((altEntry = pacEntry.createHttpHostPollTunnel()) != null) {
			    log.detail("Adding HTTP Connect Attempt");
			    expandedConxList.addElement(altEntry);
			    httpAdded = true;
			}
		    }

		    if(pollAdded == false) {
			// Create a http polling tunnel
			if((pollAltEntry = pacEntry.createHttpTunnel()) != null) {
			    log.debug("Adding Polled HTTP Code Base Connect Attempt");
			    expandedConxList.addElement(pollAltEntry);
			}

			if((pollAltEntry = pacEntry.createHttpHostTunnel()) != null) {
			    log.debug("Adding Polled HTTP Connect Attempt");
		    	    expandedConxList.addElement(pollAltEntry);
			    pollAdded = true;
			}
		    }
		}
	    } // end of for(int loop = 0; loop < conxList.length; loop++) {

	    // Copy over elements from the Vectors to an array of entries
	    int entries = expandedConxList.size();

	    // Add the entries to the array
	    if(entries < 1) {
		// Nothing to try becomes a single null slot rather than an empty array, so the
		// constructor's loop still runs and ends in failure.
		result = new TunnelBase[1];
		result[0] = null;
	    } else
	    {
		// Allocate Array
		result = new TunnelBase[entries];

		// Copy over each of the entries
		int typeOffset = 0;
	
		// Stage 1: Direct Entries
		for(int loop = 0; loop < entries; loop++)
		{
		    // The four passes form a stable grouping by type: DIRECT, then SOCKS, then HTTP, then
		    // HTTP_POLL, with the list order kept inside each group. For example, [HTTP a, DIRECT
		    // b, HTTP_POLL c, DIRECT d] becomes [b, d, a, c]. Entries of any other type are not
		    // copied, which leaves null slots at the tail of the array.
		    TunnelBase item = (TunnelBase)expandedConxList.elementAt(loop);
		    if(item != null &&
		       item.connectionType == ConnectionType.DIRECT) {
			result[typeOffset++] = item;
		    }
		}

		// Stage 2: SOCKS Entries
		for(int loop = 0; loop < entries; loop++)
		{
		    TunnelBase item = (TunnelBase)expandedConxList.elementAt(loop);
		    if(item != null &&
		       item.connectionType == ConnectionType.SOCKS) {
			result[typeOffset++] = item;
		    }
		}
		
		// Stage 3: HTTP Entries
		for(int loop = 0; loop < entries; loop++)
		{
		    TunnelBase item = (TunnelBase)expandedConxList.elementAt(loop);
		    if(item != null &&
		       item.connectionType == ConnectionType.HTTP) {
			result[typeOffset++] = item;
		    }
		}

		// Stage 4: HTTP Poll Entries
		for(int loop = 0; loop < entries; loop++)
		{
		    TunnelBase item = (TunnelBase)expandedConxList.elementAt(loop);
		    if(item != null &&
		       item.connectionType == ConnectionType.HTTP_POLL)
		    {
			result[typeOffset++] = item;
		    }
		}

		// Done with the expanded vector
		expandedConxList.removeAllElements();
	    }
	} else
	    {
	    // Add the entries to the array
	    result = new TunnelBase[1];
	    result[0] = null;
	}

	// Iterate through the Connection Entries
	for(int loop = 0; loop < result.length; loop++)
	{
	    // Each planned attempt is logged and announced as a CONNECTION_EVENT before any attempt is
	    // made. The payload is the type code, the host URL and the connect timeout as a Long, and
	    // null slots are only logged.
	    if(result[loop] == null)
	    {
		log.info("Attempt " + loop + ": Type null!");
	    } else
	    {
		log.detail("Attempt " + loop + ": Type " + result[loop].toString());
		// Fire Event
		fireEvent(new ConnectionEvent(CONNECTION_EVENT,
		    new Object[] {new Integer(getTypeCode(result[loop])),
					(result[loop].host.toExternalForm()),
					(new Long((result[loop].connectTimeout)))}));
	    }
	}
	
	// Return the results
	return result;
    } // end of expandProxyList
    
    // Does the option list disable HTTP tunneling?
    private boolean hasPacRule(TunnelOptionSetting[] list)
    {
	// A null option list means no rule. The check returns true on the first
	// HTTP_TUNNELING_DISABLED option. A null element in the list throws NullPointerException,
	// which the constructor reports as TunnelConfigException.
	if(list == null) {
	    return false;
	}

	for(int loop = 0; loop < list.length; loop++) {
	    if(list[loop].option == TunnelOption.HTTP_TUNNELING_DISABLED) {
		return true;
	    }
	}
	return false;
    } // end of hasPacRule
 
    // ----- CONSTRUCTORS -----
    public TunnelSocket(TunnelBase[] connectionList, ConnectionType connectionHint, ConnectionListener listener)
	throws TunnelConfigException, TunnelSetupException
    {
	// The expanded entries are tried in order, and the first non-null TunnelConnection wins. Other
	// types are skipped only until the first real attempt when a hint is given. If every entry is
	// exhausted, the NO_CONNECTION event is fired and TunnelSetupException is thrown.
	TunnelBase[] expandedList = null;
	TunnelBase conxEntry = null;
	
	TunnelConnection ioEntry = null;
	int count;
	boolean connectAttempted = false;
	
	// Start with connection attempt for trace
	log.trace("Starting");

	// The listener is set before expansion so that the CONNECTION_EVENTs fired by expandProxyList
	// reach it.
	setListener(listener);
	
	// Process the Entries in the vector
	try {
	    // Any Throwable from expansion is rethrown as TunnelConfigException carrying only its
	    // localized message.
	    expandedList  = expandProxyList(connectionList);
	} catch(Throwable e) {
	    log.error("TunnelSocket(): Error Expanding Proxy List", e);
	    throw new TunnelConfigException(e.getLocalizedMessage());
	}

	// Display Connection Hint
	if(null != connectionHint) log.trace("conx hint: " + ConnectionType.describe(connectionHint));

	// Loop through Remaining Expanded Proxy List
        for(count = 0; count < expandedList.length; count++)
	{
	    // Get a connection entry
	    conxEntry = expandedList[count];
	    
	    // Skip Nulls
	    if(conxEntry == null)
	    {
		log.debug("Skipping null Connection List entry");
		continue;
	    } else if((connectionHint != null) &&
		      (connectAttempted == false) &&
		      (conxEntry.connectionType != connectionHint))
	    {
		log.detail("Skipping Connection attempt - " +
			 ConnectionType.describe(conxEntry.connectionType) +
			 " - because of connection hint");
		// Fire Event
		fireEvent(new ConnectionEvent(SKIP_CONNECTION_EVENT,
		    new Object[] {new Integer(getTypeCode(conxEntry)),
					(conxEntry.host.toExternalForm()),
					(new Long((conxEntry.connectTimeout)))}));
		continue;
	    } // end of else if((connectionHint
	    
	    // We attempted a connection
	    connectAttempted = true;

	    // Report
	    log.detail("Attempting " + ConnectionType.describe(conxEntry.connectionType) +
		    " Connection to '" + conxEntry.host.getHost() + ":" + conxEntry.host.getPort() + "'");
	    
	    // Fire Event
	    fireEvent(new ConnectionEvent(TRY_CONNECTION_EVENT,
		    new Object[] {new Integer(getTypeCode(conxEntry)),
				    (conxEntry.host.toExternalForm()),
				    (new Long((conxEntry.connectTimeout)))}));
			    
	    // Attempt to Create a Connection of the indicated type
	    try {
		// Create a New Socket
		ioEntry = createConnection(conxEntry);
		// A null result here means the type was disabled, and the loop continues without firing a
		// failure event. Only TunnelSetupException is caught below; other exceptions from
		// createConnection leave the constructor.
		if(ioEntry != null)
		{
		    // We are done
		    log.detail("Connect Successful");
		    break;
		}
	    } catch(TunnelSetupException ex) {
		// Display failure message
		log.debug(ConnectionType.describe(conxEntry.connectionType) +
			" Tunnel Socket Failed - " +
			conxEntry.host.getHost() +
			":" +
			conxEntry.host.getPort());
		// Fire Event
		fireEvent(new ConnectionEvent(CONNECTION_FAILED_EVENT,
		    new Object[] {new Integer(getTypeCode(conxEntry)),
					(conxEntry.host.toExternalForm()),
					(new Long((conxEntry.connectTimeout)))},
					ConnectionEvent.CONNECT_FAILED,
					2));
			
		// Clean up
		ioEntry = null;
		// The failed attempt's references are dropped, and a garbage collection is requested
		// before the next entry is tried.
		conxEntry = null;
		System.gc();
	    }
	}
	
	// Evaluate the result and save
	if(ioEntry != null)
	{
	    // The loop breaks only right after a non-null result, so conxEntry still holds the winning
	    // entry here and connection is never null.
	    connection = conxEntry;
	    tunnel = ioEntry;
	
	    // Output Trace Message
	    if (connection.connectionType == ConnectionType.HTTP)
	    {
		// HTTP entries are cast to ConnectionConfig so the proxy host and port can be logged as
		// well.
		log.detail("TunnelSocket: " + ConnectionType.describe(connection.connectionType) +
			" Tunnel Socket Opened - " + connection.host.getHost() + ":" + connection.host.getPort() +
			" via " + ((ConnectionConfig)connection).proxy.getHost() + ":" + ((ConnectionConfig)connection).proxy.getPort());
	    } else
	    {
		log.detail("TunnelSocket: " + ConnectionType.describe(connection.connectionType) +
			" Tunnel Socket Opened - " + connection.host.getHost() + ":" + connection.host.getPort());
	    }
	    
	    // Fire Event
	    fireEvent(new ConnectionEvent(CONNECTED_EVENT, new Object[] {new Integer(getTypeCode(connection)), (connection.host.toExternalForm())}));			    
	    
	    // We are done
	    log.trace("TunnelSocket(): Complete");
	} else
	{
	    // Fire Event
	    log.info("TunnelSocket: " + connectionList.length + " Connection Methods Failed.");
	    // The failure event carries no payload. The log above counts the caller's original
	    // entries, not the expanded ones.
	    fireEvent(new ConnectionEvent(NO_CONNECTION_EVENT, null, ConnectionEvent.ALL_CONNECTS_FAILED, 1));					
	    throw new TunnelSetupException();
	}
    }


    public TunnelSocket(TunnelBase[] connectionList, ConnectionType connectionHint) 
    throws TunnelConfigException, TunnelSetupException {
        // This form has no listener, so every event is dropped.
        this(connectionList, connectionHint, null);
    }

    // ---------- Useful Constructor
    public TunnelSocket(TunnelBase[] connectionList)
	throws TunnelConfigException, TunnelSetupException
    {
	// Without a hint, the first expanded entry is tried first.
	this(connectionList, null);
    }
    
} // end of class TunnelSocket
