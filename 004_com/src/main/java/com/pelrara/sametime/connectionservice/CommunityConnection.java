/*
 * Builds the community client's ordered list of connection candidates from the "connectionList"
 * property and matches a live connection back to its list entry. createConnections walks the
 * configured types in the order STConnectionManager reports them. Where a reverse proxy codebase
 * URL exists, it adds proxy variants next to the plain entries. ConnectionHandlerImpl wraps the
 * result in reliability records on first use and calls compareConnections to find the record for
 * the active connection.
 */
package com.pelrara.sametime.connectionservice;

import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.connection.DirectSocketConnection;
import com.pelrara.sametime.core.util.connection.HybridPollingConnection;
import com.pelrara.sametime.core.util.connection.PollingConnection;
import com.pelrara.sametime.diagnostics.Diagnostics;
import com.pelrara.sametime.diagnostics.DiagnosticsFactory;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.tsocket.TLSConnection;
import com.pelrara.sametime.util.STConnectionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CommunityConnection extends ConnectionHandlerImpl {
	private static Diagnostics diagnostics = DiagnosticsFactory.createDiagnostics("CommunityConnection");

	protected CommunityConnection(Object applet, StatusService statusService) {
		super(applet, statusService);
	}

	protected List createConnections(int connectionSequence) {
		STConnectionManager connectionList = new STConnectionManager(getProperty("connectionList", null));
		List connections = new ArrayList();
		diagnostics.traceOutput("createConnections: creating community connection list");
		// The affinity ID of the direct entry is the server alias for the reverse proxy lookup.
		// getCodebaseUrl returns null unless a proxy is both sensed and enabled for detection, and
		// every proxy variant below needs a non-null result.
		String reverseProxyAlias = connectionList.getAffinityID("direct");
		diagnostics.traceOutput("createConnections: alias="+reverseProxyAlias);
		URL codebaseUrl = getCodebaseUrl(reverseProxyAlias); // create reverse proxy codebase URL
		for(int j=0; j < connectionList.getConnections().size(); j++) {
			String connectionType = (String) connectionList.getConnections().get(j);			
			String hostname = connectionList.getHost(connectionType);
			int port = connectionList.getPort(connectionType);

			long timeout = connectionList.getTimeout(connectionType);
			if(connectionType.equals("direct")) {
				diagnostics.traceOutput("createConnections: add direct connection");
				connections.add(new DirectSocketConnection(hostname, port, timeout));
				// With a proxy URL and tryDirect set, a second direct entry follows the plain one
				// and goes to the proxy host on the configured port. An https codebase makes it
				// TLS; any other protocol makes it plain TCP.
				if(codebaseUrl != null && getReverseProxyUtil().getTryDirect()) {
					diagnostics.traceOutput("createConnections: add direct connection via reverse proxy");
					if(codebaseUrl.getProtocol().equalsIgnoreCase("https")){
						diagnostics.traceOutput("createConnections: add direct TLS connection via reverse proxy");
						connections.add(new TLSConnection(codebaseUrl.getHost(), port, timeout, 0));
					}else{
						diagnostics.traceOutput("createConnections: add direct TCP connection via reverse proxy");
					 connections.add(new  DirectSocketConnection(codebaseUrl.getHost(), port, timeout));
					}
						
				}
			} else if (connectionType.equals("tls")) {
				diagnostics.traceOutput("createConnections: add direct tls connection: host:port:timeout [" + hostname+ ":"+port+":"+timeout+" ]");
				connections.add(new TLSConnection(hostname, port, timeout, 0));
			}else if(connectionType.equals("tunnel")) {
				// The proxy variant is added first, so it precedes the direct tunnel entry in the
				// returned order.
				if(codebaseUrl != null) {
					diagnostics.traceOutput("createConnections: add hybrid connection via reverse proxy");
					connections.add(new HybridPollingConnection(codebaseUrl, false, null, (short) 0, true, null, null, true, timeout));									
				}
				try {
					diagnostics.traceOutput("createConnections: add hybrid connection");
					connections.add(new HybridPollingConnection(new URL("http", hostname, port, "/"), false, null, (short) 0, true, null, null, true, timeout));				
				} catch(MalformedURLException mue) {
					diagnostics.exceptionOutput("createConnectionList: EXCEPTION: "+mue, mue);
				}
			}else if(connectionType.equals("polling")) {
				if(codebaseUrl != null) {
					diagnostics.traceOutput("createConnections: add polling connection via reverse proxy");
					connections.add(new PollingConnection(codebaseUrl, timeout));
				}
				diagnostics.traceOutput("createConnections: add polling connection");
				connections.add(new PollingConnection(hostname, port, timeout));
			} else {
				// Unknown types are logged and add nothing, so the returned list can be empty.
				diagnostics.errorOutput("connect: unknown connection type: "+connectionType);				
			}
		}
		return connections;
	}

	protected boolean compareConnections(Object connection1, Object connection2){
		ConnectionInfo info1 = ((Connection)connection1).getConnectionInfo(); 
		// The second argument is the active connection object as passed to start, cast to
		// ConnectionInfo. The first is a list entry and yields its info through getConnectionInfo.
		ConnectionInfo info2 = (ConnectionInfo)connection2;
		if(info1.getConnectionType() != info2.getConnectionType()) {
			return false;
		}
		// Each field group is compared only when both sides have it, so a null host, URL or proxy
		// on either side counts as a match for that group. Only the connection type must always
		// agree.
		if(info1.getHostName() != null && info2.getHostName() != null) {
			if(!compareStr(info1.getHostName(), info2.getHostName())) {
				return false;
			}
			if(info1.getServerPort() != info2.getServerPort()) {
				return false;
			}
		}
		if(info1.getHostUrl() != null && info2.getHostUrl() != null) {
			if(!compareStr(info1.getHostUrl().toExternalForm(), info2.getHostUrl().toExternalForm())){
				return false;
			}
		}
		if(info1.getProxyServer() != null && info2.getProxyServer() != null) {
			if(!compareStr(info1.getProxyServer(), info2.getProxyServer())) {
				return false;
			}
			if(info1.getProxyPort() != info2.getProxyPort()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact, case-sensitive equality through compareTo.
	 */
	private boolean compareStr(String s1, String s2){
		if(s1.compareTo(s2) == 0){
			return true;
		}
		return false;
	}
}
