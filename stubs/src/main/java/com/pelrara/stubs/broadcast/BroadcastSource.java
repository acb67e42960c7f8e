// Stand-in for the broadcast server: a small RTSP server that answers what
// streamedmedia.broadcast.RtspClient sends over a direct tunnel (DESCRIBE, SETUP, PLAY, PAUSE,
// TEARDOWN) and, once playing, sends one G.711 mu-law audio stream as RTP over unicast UDP to the
// client port named in SETUP. Interleaved (TCP) transport is refused with 461, so the client keeps
// the UDP stream.
package com.pelrara.stubs.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Run: {@code BroadcastSource port}, or set the system property {@code broadcastsource.port}.
 * Port 0 picks a free port.
 */
public class BroadcastSource implements Runnable {
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\ns=stand-in broadcast\r\n"
            + "t=0 0\r\nm=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:sid=1\r\n";

    private final ServerSocket socket;

    public BroadcastSource(int port) throws IOException {
        socket = new ServerSocket(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "BroadcastSource");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "BroadcastSource session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Sender sender = null;
        int clientPort = 0;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request;
            while ((request = readMessage(in)) != null) {
                String method = request.substring(0, request.indexOf(' '));
                String cseq = header(request, "CSeq");
                if (method.equals("DESCRIBE")) {
                    reply(out, 200, "OK", cseq, "Content-Type: application/sdp\r\n", SDP);
                } else if (method.equals("SETUP")) {
                    String transport = header(request, "Transport");
                    int at = transport == null ? -1 : transport.indexOf("client_port=");
                    if (at == -1) {
                        reply(out, 461, "Unsupported Transport", cseq, "", null);
                    } else {
                        String ports = transport.substring(at + "client_port=".length());
                        clientPort = Integer.parseInt(ports.substring(0, ports.indexOf('-')));
                        reply(out, 200, "OK", cseq, "Session: 1\r\nTransport: " + transport + "\r\n", null);
                    }
                } else if (method.equals("PLAY")) {
                    reply(out, 200, "OK", cseq, "Session: 1\r\n", null);
                    if (sender == null && clientPort != 0) {
                        sender = new Sender(client.getInetAddress(), clientPort);
                        sender.start();
                    }
                } else if (method.equals("PAUSE") || method.equals("TEARDOWN")) {
                    reply(out, 200, "OK", cseq, "Session: 1\r\n", null);
                    if (sender != null) {
                        sender.running = false;
                        sender = null;
                    }
                } else {
                    reply(out, 501, "Not Implemented", cseq, "", null);
                }
            }
        } catch (IOException e) {
        } finally {
            if (sender != null) {
                sender.running = false;
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** Reads one request up to its blank line, and its body if it has one; null at end of stream. */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String s = head.toString("ISO-8859-1");
            if (s.endsWith("\r\n\r\n")) {
                String length = header(s, "Content-Length");
                for (int n = length == null ? 0 : Integer.parseInt(length); n > 0; n--) {
                    in.read();
                }
                return s;
            }
        }
        return null;
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static void reply(OutputStream out, int code, String reason, String cseq, String headers,
                              String body) throws IOException {
        StringBuilder b = new StringBuilder("RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\n");
        b.append(headers);
        if (body != null) {
            b.append("Content-Length: ").append(body.length()).append("\r\n");
        }
        b.append("\r\n");
        if (body != null) {
            b.append(body);
        }
        synchronized (out) {
            out.write(b.toString().getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    /** Sends 20 ms RTP packets (payload type 0, 160 samples) of a 400 Hz square tone. */
    private static class Sender extends Thread {
        private final InetAddress address;
        private final int port;
        volatile boolean running = true;

        Sender(InetAddress address, int port) {
            super("BroadcastSource RTP");
            setDaemon(true);
            this.address = address;
            this.port = port;
        }

        public void run() {
            try (DatagramSocket udp = new DatagramSocket()) {
                byte[] packet = new byte[12 + 160];
                for (int seq = 1; running; seq++) {
                    packet[0] = (byte) 0x80;
                    packet[1] = 0;
                    packet[2] = (byte) (seq >> 8);
                    packet[3] = (byte) seq;
                    int ts = seq * 160;
                    packet[4] = (byte) (ts >> 24);
                    packet[5] = (byte) (ts >> 16);
                    packet[6] = (byte) (ts >> 8);
                    packet[7] = (byte) ts;
                    packet[11] = 0x17;
                    for (int i = 0; i < 160; i++) {
                        // mu-law 0x8F and 0x0F: about +/-4000, switching every 10 samples
                        packet[12 + i] = (byte) ((i / 10) % 2 == 0 ? 0x8F : 0x0F);
                    }
                    udp.send(new DatagramPacket(packet, packet.length, address, port));
                    Thread.sleep(20);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("broadcastsource.port", 0);
        BroadcastSource source = new BroadcastSource(port);
        System.out.println("broadcast source on port " + source.getPort());
        source.run();
    }
}
