/*
 * Builds and opens an AutoConnection: maps a numeric connection type to a ConnectionType, sets the
 * listener, connects the tunnel, then opens the control channel with the server target, login id
 * and token. Original exceptions are printed but not rethrown. A ConnectionException becomes a new
 * ConnectionException saying the host is unreachable, and anything else becomes a
 * ConnectionCreateException.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.tunnelsocket.ConnectionType;
import com.pelrara.sametime.util.pac.PACService;

public class ConnectionFactory {

	public SametimeConnection createConnection(PACService pacService, 
																String serverTarget, 
																String loginId,
																AccessToken token,
																String proxyHost, 
																int proxyPort,
																int connectTimeout,
																int socketKeepAlive,
																int socketIdleTimeout,
																int socketIoTimeout,
																String meetingHost, 
																int meetingPort,
																int ioTimeout, 
																int maxSocketLife,
										    									int httpKeepAlive,
										    									int httpIdleTimeout,
																int httpIoTimeout,
																int connectionType, 
																ConnectionListener connectionListener,
																String rendezvousHost)
																throws		ConnectionConfigException, 
																		ProtocolException, 
																		ConnectionException, 
																		Exception 
	{
		SametimeConnection sametimeConnection = null;
		AutoConnection autoConnection = null;
		boolean connectionFailed = false;

		ConnectionType clientConnectionPreference = null;
		
		try {
			// Codes 1, 2, 4 and 6 map to DIRECT, HTTP, SOCKS and HTTP_POLL; any other code, e.g.
			// 3, leaves the preference null for connect.
			switch (connectionType) { // map the numeric connection type to a tunnel connection type
                            case 1:
                                    clientConnectionPreference = ConnectionType.DIRECT;
                                    break;
                            case 4:
                                    clientConnectionPreference = ConnectionType.SOCKS;
                                    break;
                            case 2:
                                    clientConnectionPreference = ConnectionType.HTTP;
                                    break;
                            case 6:
                                    clientConnectionPreference = ConnectionType.HTTP_POLL;
                                    break;
                            default:
                                    break;
			}

			autoConnection = new AutoConnection();
			// Must come before connect, which reads the listener for the socket and both packet
			// handlers.
			autoConnection.setListener(connectionListener); 

			autoConnection.connect(pacService, token,
					// Proxy
					proxyHost, 
					proxyPort, 
					connectTimeout, 
					// Direct and SOCKS
					socketKeepAlive, 
					socketIdleTimeout, 
					socketIoTimeout, 
					// Meeting CBR
					meetingHost, 
					meetingPort, 
					ioTimeout, 
					maxSocketLife, 
					// HTTP
					httpKeepAlive, 
					httpIdleTimeout, 
					httpIoTimeout, 
					
					clientConnectionPreference, 
					rendezvousHost);
			// Runs only after connect returned; a ConnectionException from either call takes the
			// connectionFailed path.
			autoConnection.openControlChannel(serverTarget, loginId, token);
			
			sametimeConnection = autoConnection;
			
		} catch (ConnectionException ex) {
			System.out.println("STConnectionFactory: Host Not Found ");
			ex.printStackTrace();
			autoConnection = null;
			sametimeConnection = null;
			connectionFailed = true;
		} catch (Exception e) {
			// ProtocolException extends ChannelException, not ConnectionException, so one thrown
			// here ends up as ConnectionCreateException.
			System.out.println("STConnectionFactory: Exception ");
			e.printStackTrace();
			autoConnection = null;
			sametimeConnection = null;		
		}
		
		// Checked before the null test because both failure paths null autoConnection, and only
		// this flag tells them apart.
		if (connectionFailed) {
			throw new ConnectionException("Unable to connect to host");
		}
		
		if (autoConnection == null) {
			throw new ConnectionCreateException("Error creating connection");
		}
		
		// Same object as autoConnection, reached only when connect and openControlChannel both
		// succeeded.
		return sametimeConnection;
	}
}
