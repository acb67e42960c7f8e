/*
 * Buffers written bytes in memory; flush hands the whole buffer to the owning HttpTunnelConnection
 * as one request body.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.ByteArrayOutputStream;

public class ConnectionOutputStream extends ByteArrayOutputStream {
	HttpTunnelConnection connection = null;

	public void flush() {
		this.connection.sendRequest(this.buf, this.count);
	}

	public ConnectionOutputStream(HttpTunnelConnection pConn) {
		this.connection = pConn;
	}
}
