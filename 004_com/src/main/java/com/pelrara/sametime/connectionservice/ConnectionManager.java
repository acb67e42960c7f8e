/*
 * Factory that maps COMMUNITY (0) to a CommunityConnection handler and MEETING (1) to a
 * MeetingConnection handler. Any other type is reported through diagnostics and yields null, so
 * callers must check the result.
 */
package com.pelrara.sametime.connectionservice;

import com.pelrara.sametime.diagnostics.Diagnostics;
import com.pelrara.sametime.diagnostics.DiagnosticsFactory;
import com.pelrara.sametime.status.StatusService;

public class ConnectionManager {
	private static final Diagnostics diagnostics  = DiagnosticsFactory.createDiagnostics("ConnectionManager");
	public static final int COMMUNITY = 0;
	public static final int MEETING   = 1;

	public static ConnectionHandler getConnectionHandler(int type, Object applet, StatusService statusService) {
		ConnectionHandlerImpl handler = null;
		switch (type) {
			case COMMUNITY:
				handler = new CommunityConnection(applet, statusService);
				break;
			case MEETING:
				handler = new MeetingConnection(applet, statusService);
				break;
			default:
				diagnostics.notifyOutput("getConnectionHandler: unknown connection type: "+type);
				break;
		}
		return handler;
	}
}
