package com.pelrara.stubs.tunnel;

/*
 * Stand-in for the server side of the HTTP polling tunnel, the endpoint that
 * com.pelrara.sametime.tunnelsocket.HttpPollSocket posts to. It relays one tunnel to one TCP
 * target, speaking the framing that HttpPollSocket writes and reads:
 *   request  = 0xDB 0xDB 0xDB 0xDE on the first poll, afterwards a 16-byte nonce followed by
 *              packets of [length high, length low, flags, type] + length bytes; length 0 ends
 *              the data;
 *   response = a fresh 16-byte nonce (with Content-Length), then packets of the same form; a
 *              header with flag 0x80 and type 1 is a control packet carrying the poll period in
 *              4 big-endian bytes (its length field says 4, as tsocket.HttpPollConnection reads it;
 *              HttpPollSocket reads the 4 bytes whatever the length field says).
 * Nonces are not checked.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

public class HttpPollTunnelEndpoint {
	private static final int MAX_PACKET = 1024;

	private final HttpServer server;
	private final String targetHost;
	private final int targetPort;
	private final int pollPeriodMs;
	private final Random random = new Random();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private Socket target;

	public HttpPollTunnelEndpoint(String targetHost, int targetPort, int pollPeriodMs) throws IOException {
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		this.pollPeriodMs = pollPeriodMs;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public URL getUrl() throws IOException {
		InetSocketAddress a = server.getAddress();
		return new URL("http", a.getAddress().getHostAddress(), a.getPort(), "/tunnel/");
	}

	public void stop() throws IOException {
		server.stop(0);
		if (target != null)
			target.close();
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		reply.write(nonce);
		if (body.length == 4 && (body[3] & 0xff) == 0xde) {
			openTarget();
			reply.write(new byte[] { 0, 4, (byte) 0x80, 1 });
			reply.write(new byte[] { (byte) (pollPeriodMs >> 24), (byte) (pollPeriodMs >> 16),
					(byte) (pollPeriodMs >> 8), (byte) pollPeriodMs });
		} else {
			OutputStream out = target.getOutputStream();
			for (int off = 16; off + 4 <= body.length;) {
				int len = (body[off] & 0xff) << 8 | body[off + 1] & 0xff;
				off += 4;
				if (len == 0)
					break;
				out.write(body, off, len);
				off += len;
			}
			out.flush();
		}
		byte[] data;
		synchronized (pending) {
			data = pending.toByteArray();
			pending.reset();
		}
		for (int off = 0; off < data.length; off += MAX_PACKET) {
			int len = Math.min(MAX_PACKET, data.length - off);
			reply.write(new byte[] { (byte) (len >> 8), (byte) len, 0, 0 });
			reply.write(data, off, len);
		}
		exchange.sendResponseHeaders(200, reply.size());
		try (OutputStream os = exchange.getResponseBody()) {
			reply.writeTo(os);
		}
	}

	private synchronized void openTarget() throws IOException {
		if (target != null)
			return;
		target = new Socket(targetHost, targetPort);
		InputStream in = target.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[MAX_PACKET];
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					synchronized (pending) {
						pending.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// the target closed
			}
		}, "HttpPollTunnelEndpoint reader");
		reader.setDaemon(true);
		reader.start();
	}
}
