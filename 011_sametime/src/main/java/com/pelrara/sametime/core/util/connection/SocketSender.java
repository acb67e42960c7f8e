package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends the queued data over a socket.
 */
class SocketSender extends BaseConnection {
    /**
     * Socket for sending messages.
     *
     */
    private Socket socket = null;

    /**
     * Each call writes and flushes at once; the output stream is fetched from the socket every
     * time.
     */
    protected void deliverData(byte data[]) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    protected void prepare() {}

    protected void closeTransport() {
        try {
            Debug.println("SocketSender: Closing socket");
            // A failure to close is only logged.
            socket.close();
        } catch (IOException ioex) {
            Debug.println("vpSender run: couldn't close socket:");
            ioex.printStackTrace();
        }
    }

    /**
     * Create a new sender for sending messages to a server.
     *
     * @param socket open socket
     */
    protected SocketSender(Socket socket) {
        this.socket = socket;
    }
}
