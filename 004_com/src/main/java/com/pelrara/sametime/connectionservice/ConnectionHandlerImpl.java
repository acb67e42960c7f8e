/*
 * Keeps a reliability record for each connection candidate a subclass creates and filters the list
 * handed to callers. getConnections builds the records on the first call. Each later call counts
 * as a failure of the active connection, updates the records through checkReliability and returns
 * only enabled candidates. start, stop and uptime find the active connection's record through the
 * subclass's compareConnections and stamp its times. Properties set by setProperties feed
 * createConnections, and getCodebaseUrl reports reverse proxy state through the status service.
 */
package com.pelrara.sametime.connectionservice;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;
import com.pelrara.sametime.util.STReverseProxyUtil;

import java.applet.Applet;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ConnectionHandlerImpl implements ConnectionHandler {
	private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("ConnectionHandlerImpl");
	/**
	 * A matching connection with under 60000 ms (one minute) of uptime is disabled on the next
	 * list request.
	 */
	private static final long MINIMUM_UPTIME = 60000L;
	/**
	 * Once the active record's failure count reaches 3, it is disabled whatever its uptime.
	 */
	private static final int MAXIMUM_FAILURES = 3;
	private static final String STATUS_RP_SUPPORT = "RpSupport";
    private Object appletInstance = null;
	private StatusService statusService = null;
	/**
	 * Records stay in creation order, and checkReliability relies on that order when it disables
	 * earlier candidates.
	 */
	private List connectionList = new ArrayList(); // list of ConnectionState
	private Object activeConnection = null;
	private Map properties = new HashMap();
	private STReverseProxyUtil rp = null;

	protected ConnectionHandlerImpl(Object applet, StatusService statusService) {
        // Non-Applet objects are dropped, which leaves appletInstance null for the reverse proxy
        // helper and for subclasses.
        if(applet instanceof Applet){
		    this.appletInstance = applet;
        }
		this.statusService = statusService;
		if(statusService == null) {
			diagnostics.traceOutput("ConnectionHandlerImpl: warning, status service not available");
		}
	}

	protected abstract List createConnections(int connectionSequence);
	protected abstract boolean compareConnections(Object connection1, Object connection2);

	/****** CONNECTION HANDLER INTERFACE METHODS ******/

	public Object connection() {
		return activeConnection;
	}

	/**
	 * Pass the connection that succeeded so its record is found and its start time stamped. An
	 * object that matches no record is still kept as active, but no time is recorded.
	 */
	public void start(Object connection) {
		diagnostics.traceOutput("start: "+connection);
		activeConnection = connection;
		ConnectionState cs = getConnectionState();
		if(cs != null) {
			cs.start();
		}else{
			diagnostics.traceOutput("start: connection state not found!");						
		}
	}

	public void stop() {
		ConnectionState cs = getConnectionState();
		if(cs != null) {
			diagnostics.traceOutput("stop: "+cs.connection());			
			cs.stop();
		}else{
			diagnostics.traceOutput("stop: connection state not found!");						
		}
	}

	public long uptime() {
		long dt = 0L;
		ConnectionState cs = getConnectionState();
		if(cs != null) {
			dt = cs.uptime();
		}else{
			diagnostics.traceOutput("uptime: connection state not found!");						
		}
		return dt;
	}

	public List getConnections() {
		return getConnections(0);
	}

	public List getConnections(int connectionSequence) {
		// connectionSequence matters only on the first call, when the records are created;
		// afterwards the existing records are reused and the argument is ignored. A new Vector is
		// returned each time.
		List connections = new Vector();
		// check for first time creation and reliability on subsequent calls
		if(connectionList.isEmpty()) {
			List newConnectionList = createConnections(connectionSequence);
			for(int j=0; j < newConnectionList.size(); j++) {
				connectionList.add(new ConnectionState(newConnectionList.get(j))); // add ConnectionState
			}
		}else{
			// A repeat request is counted as a failure of the active connection.
			checkReliability(); // compare new connection and update reliability
		}
		for(int j=0; j < connectionList.size(); j++) {
			if(((ConnectionState)connectionList.get(j)).enabled()) { // reliable connections only
				connections.add( ((ConnectionState)connectionList.get(j)).connection() );
			}
		}
		return connections;
	}

	/**
	 * Walks the records in order up to the one matching the active connection. Every enabled
	 * record before it is disabled as a passed-over candidate. The matching record gains a failure
	 * and is disabled at 3 failures or under 60000 ms uptime; later records are untouched.
	 * Example: records A, B, C with B active, 1 failure and 30000 ms uptime: A is disabled, B is
	 * disabled for short uptime, C stays enabled.
	 */
	private void checkReliability() {
		if(activeConnection != null) { // connection succeeded; check for failure
			diagnostics.traceOutput("checkReliability: connection: "+activeConnection);
			for(int j=0; j < connectionList.size(); j++) {
				ConnectionState cs = (ConnectionState)connectionList.get(j);
				if(compareConnections(cs.connection(), activeConnection)) {
					cs.failed();
					if(cs.failures() >= MAXIMUM_FAILURES) { // long failure
						diagnostics.traceOutput("checkReliability: max failures; "+cs.failures()+" failures > "+MAXIMUM_FAILURES+" maximum");
						diagnostics.traceOutput("checkReliability: disable connection - "+cs.connection());
						cs.enabled(false); // mark connection as not reliable
						break;
					}else if(cs.uptime() < MINIMUM_UPTIME) { // short failure
						diagnostics.traceOutput("checkReliability: uptime failure; "+cs.uptime()+"ms < "+MINIMUM_UPTIME+"ms minimum");
						diagnostics.traceOutput("checkReliability: disable connection - "+cs.connection());
						cs.enabled(false); // mark connection as not reliable
					}else{ 
						diagnostics.traceOutput("checkReliability: connection okay; "+cs.uptime()+"ms uptime > "+MINIMUM_UPTIME+"ms minimum; "+cs.failures()+" failures < "+MAXIMUM_FAILURES+" maximum");
					}
					break;
				}else if(!cs.enabled()) {
					diagnostics.traceOutput("checkReliability: already disabled - "+cs.connection());
				}else{ // working connection that has not been tried (do not try this again)
					diagnostics.traceOutput("checkReliability: disable connection - "+cs.connection());
					cs.enabled(false); // mark connection as not reliable
				}
			}
		}else{
			// Without an active connection nothing is counted and every record keeps its state.
			diagnostics.traceOutput("checkReliability: connection not established; use all connections");						
		}
	}
	
	/**
	 * Returns the first record matching the active connection, or null when none is active or none
	 * matches.
	 */
	private ConnectionState getConnectionState() {
		ConnectionState state = null;
		if(activeConnection != null) {
			for(int j=0; j < connectionList.size(); j++) {
				ConnectionState cs = (ConnectionState)connectionList.get(j);
				if(compareConnections(cs.connection(), activeConnection)) {
					state = (ConnectionState)connectionList.get(j);
					break;
				}
			}
		}
		return state;
	}

	/****** PROPERTIES METHODS ******/

	public Map getProperties() {
		// Returns a copy taken under the lock, so changing it does not change the handler's
		// properties.
		Map clone = new HashMap();
		synchronized(properties){
			clone.putAll(properties);
		}
		return clone;
	}

	public void setProperties(Map props){
		synchronized(properties){
			// Replaces rather than merges, so keys absent from props are removed.
			properties.clear();
			properties.putAll(props);
		}
	}

	public Object getProperty(String key) {
		Object value = null;
		if(properties.containsKey(key)){
			value = properties.get(key);
		}
		return value;
	}

	/**
	 * The default applies only when the key is absent; a key mapped to null yields null.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = defaultValue;
		if(properties.containsKey(key)){
			value = (String)properties.get(key);
		}
		return value;
	}

	public int getProperty(String key, int defaultValue) {
		int value = defaultValue;
		try{
			// A missing key gives null, which parseInt rejects with NumberFormatException, so both
			// absent and non-numeric values fall back to the default.
			value = Integer.parseInt((String)properties.get(key));
		}catch(NumberFormatException nfe){
		}
		return value;
	}
    
	/****** REVERSE PROXY UTIL ******/
	
	/**
	 * Access reverse proxy handler, creating it on first use.
	 * @return Reverse proxy handler.
	 */
	protected STReverseProxyUtil getReverseProxyUtil() {
		if(rp == null) {
			rp = new STReverseProxyUtil(appletInstance);
		}
		return rp;
	}
    
	/**
	 * Create reverse proxy codebase URL.
	 * @param serverAlias Alias of server to provide reverse proxy address to codebase address lookup.
	 * @return HTTP reverse proxy URL for codebase or <code>null</code> if not available.
	 */
	protected URL getCodebaseUrl(String serverAlias) {
		// Only a proxy that is both sensed and enabled for detection yields a URL. The other three
		// combinations are just logged and return null.
		STReverseProxyUtil rp = getReverseProxyUtil();
		URL reverseProxyURL = null;
		try{
			diagnostics.traceOutput("getCodebaseUrl: server alias '"+serverAlias+"'");
			if(!rp.proxySensed() && rp.getDetectProxy()) {
				diagnostics.traceOutput("getCodebaseUrl: reverse proxy support enabled and NOT detected");
			}else if(rp.proxySensed() && !rp.getDetectProxy()) {
				diagnostics.traceOutput("getCodebaseUrl: reverse proxy support disabled and detected");
			}else if(rp.proxySensed() && rp.getDetectProxy()) {
				diagnostics.traceOutput("getCodebaseUrl: reverse proxy support enabled and detected");
				reverseProxyURL = rp.createHostUrlFromCodebase(serverAlias);
				if(reverseProxyURL == null) {
					diagnostics.traceOutput("getCodebaseUrl: failed to create reverse proxy codebase URL for alias '"+serverAlias+"'");
				}else{
					diagnostics.traceOutput("getCodebaseUrl: reverse proxy codebase "+reverseProxyURL.toExternalForm());
				}
			}else{
				diagnostics.traceOutput("createCodebaseUrl: reverse proxy support disabled and NOT detected");
			}
		}catch(Exception e){
			diagnostics.errorOutput("getCodebaseUrl: EXCEPTION: "+e);						
		}
		// The event fires whether or not a URL was made. It carries detection and sensing as 1 or
		// 0, plus the URL text or an empty string.
		fireStatusEvent(new StatusEvent(STATUS_RP_SUPPORT, 
				new Object[] {
                    new Integer(rp.getDetectProxy() ? 1:0),
                    new Integer(rp.proxySensed() ? 1:0),
				    reverseProxyURL != null ? reverseProxyURL.toExternalForm() : ""}));
		return reverseProxyURL;
	}
	
	/****** MISC HELPER METHODS ******/
	
	protected StatusService statusService() {
		return statusService;
	}

	protected Object appletInstance() {
		return appletInstance;
	}

	/**
	 * Events are dropped when no status service was given.
	 */
	protected void fireStatusEvent(StatusEvent event){
		if(statusService() != null) {
			statusService().fireStatusEvent(event);
		}
	}
}
