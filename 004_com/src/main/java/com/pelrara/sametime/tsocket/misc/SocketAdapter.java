/*
 * A Socket whose streams are the given ones, reached through SocketImplAdapter. Connecting only
 * records the address, with no network traffic.
 */
package com.pelrara.sametime.tsocket.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

public class SocketAdapter extends Socket {

	public SocketAdapter(String host, int port, InputStream input, OutputStream output) throws SocketException {
		this(new SocketImplAdapter(input, output));

		try {
			InetSocketAddress remote = new InetSocketAddress(host, port);
			// An unresolvable host falls back to the wildcard address with the same port.
			if (remote.getAddress() == null) {
                remote = new InetSocketAddress(port);
            }
			connect(remote);
		} catch (IOException e) {
            // The IOException is rethrown as a SocketException with the same message and stack
            // trace, since the constructor declares only SocketException.
            SocketException error = new SocketException(e.getLocalizedMessage());
            error.setStackTrace(e.getStackTrace());
			throw error;
        }
	}
	
	public SocketAdapter(SocketImpl socket) throws SocketException {
		super(socket);
	}

}
