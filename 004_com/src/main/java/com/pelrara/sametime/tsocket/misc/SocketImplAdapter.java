/*
 * A SocketImpl that does no networking. Reads and writes go to the given streams, connect and bind
 * only store address fields, and options live in a map. create, accept, listen, close and
 * sendUrgentData do nothing, so closing leaves the streams open.
 */
package com.pelrara.sametime.tsocket.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.HashMap;
import java.util.Map;

public class SocketImplAdapter extends SocketImpl {

    protected InputStream input = null;
    protected OutputStream output = null;
    /**
     * Keyed by the boxed option id; any value is stored unchecked, and an unset option reads as
     * null.
     */
    protected Map options = new HashMap();

    public SocketImplAdapter(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    protected void accept(SocketImpl socket) throws IOException {
        // not needed
    }

    protected int available() throws IOException {
        return input.available();
    }

    protected void bind(InetAddress host, int port) throws IOException {
        // Only the port is recorded; the host argument is ignored.
        this.localport = port;
    }

    protected void close() throws IOException {
        // not needed
    }

    protected void connect(String host, int port) throws IOException {
        // InetAddress.getByName may do a DNS lookup and throws UnknownHostException for an unknown
        // name.
        connect(InetAddress.getByName(host), port);
    }

    protected void connect(InetAddress address, int port) throws IOException {
        this.address = address;
        this.port = port;
    }

    protected void connect(SocketAddress address, int timeout) throws IOException {
        // The cast requires an InetSocketAddress, and the timeout is ignored.
        this.address = ((InetSocketAddress)address).getAddress();
    }

    protected void create(boolean stream) throws IOException {
        // not needed
    }

    protected InputStream getInputStream() throws IOException {
        return input;
    }

    public Object getOption(int option) throws SocketException {
        return options.get(new Integer(option));
    }

    protected OutputStream getOutputStream() throws IOException {
        return output;
    }

    protected void listen(int backlog) throws IOException {
        // not needed
    }

    protected void sendUrgentData(int data) throws IOException {
        // not needed
    }

    public void setOption(int option, Object value) throws SocketException {
        options.put(new Integer(option), value);
    }

}
