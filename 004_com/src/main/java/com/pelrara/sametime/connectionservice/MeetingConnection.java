/*
 * Builds the meeting client's connection candidates from the "connectionList" property. It hands
 * direct, HTTP tunnel, reverse proxy and direct TLS settings to an AutoConnectionList, which
 * produces the ordered TunnelConnection array for the requested sequence. The HTTP tunnel also
 * receives the access token and hashing settings from the handler properties. compareConnections
 * treats two tunnel connections as the same when their type and string form agree.
 */
package com.pelrara.sametime.connectionservice;

import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.tsocket.TunnelConnection;
import com.pelrara.sametime.tsocket.misc.AutoConnectionList;
import com.pelrara.sametime.util.STConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class MeetingConnection extends ConnectionHandlerImpl {
	private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("MeetingConnection");
    public static final String CONNECTION_LIST_PROPERTY = "connectionList";
    public static final String ACCESS_TOKEN_PROPERTY = "accessToken";
    public static final String HTTP_CBR_PROPERTY = "httpCBR";
    public static final String HTTP_HASH_DELAY_PROPERTY = "httpHashDelay";
    public static final String APPLET_PROPERTY = "appletInstance";
    
    private static final int DEFAULT_HASHING_DELAY = 2;
    private static final String DEFAULT_CBR = "/MeetingCBR";
    
	/* constructor */
	protected MeetingConnection(Object applet, StatusService statusService) {
		super(applet, statusService);
	}

    protected List createConnections(int connectionSequence) {
    	// ncc is a bit set passed unchanged to the direct, HTTP and TLS entries. Value 1 is always
    	// set, and value 4 is added when the direct or tunnel receive timeout is positive.
    	int ncc = 0;
		STConnectionManager connectionList = new STConnectionManager(getProperty(CONNECTION_LIST_PROPERTY, null));
		// The access token property must hold an STAccessToken or be absent; when absent, the HTTP
		// entry receives null bytes.
		STAccessToken accessToken = (STAccessToken) getProperty(ACCESS_TOKEN_PROPERTY);
		List connections = new ArrayList();
		// Initialize an autoconnection list from the input property list,
		// and get an array of the auto connections
		ncc |= 1;		
		if(connectionList.getRxTimeout("direct") > 0 ||
           connectionList.getRxTimeout("tunnel") > 0) {
			ncc |= 4;	
		}
		AutoConnectionList autoList = new AutoConnectionList(statusService());
		autoList.setDirect(connectionList.getHost("direct"),
						   connectionList.getPort("direct"),
						   connectionList.getTimeout("direct"),
						   ncc);
		// The hash delay falls back to 2 when its property is absent or not numeric. The CBR path
		// falls back to "/MeetingCBR" only when its property is absent.
		autoList.setHttp(connectionList.getHost("tunnel"),
						 connectionList.getPort("tunnel"),
						 connectionList.getTimeout("tunnel"),
						 ncc,
						 accessToken != null ? accessToken.getBytes() : null,
						 getProperty(HTTP_HASH_DELAY_PROPERTY, DEFAULT_HASHING_DELAY),
						 getProperty(HTTP_CBR_PROPERTY, DEFAULT_CBR));
		autoList.setReverseProxy(appletInstance(), connectionList.getAffinityID("direct")); // HTTP RP support
		autoList.setDirectTLS(connectionList.getHost("tls"),
							  connectionList.getPort("tls"),
							  connectionList.getTimeout("tls"),
							  ncc);
		TunnelConnection[] cncs = autoList.getConnectionList(connectionSequence);
		for (int j = 0; j < cncs.length; j++) {
			connections.add(cncs[j]);
		}
		return connections;
    }

	protected boolean compareConnections(Object connection1, Object connection2){
		TunnelConnection t1 = (TunnelConnection)connection1; 
		TunnelConnection t2 = (TunnelConnection)connection2;
		if(t1.type() != t2.type()) {
			return false;
		}
		// Besides equal types, the toString forms must match exactly, case included.
		if(t1.toString().compareTo(t2.toString()) != 0){
			return false;
		}
		return true;
	}
}
