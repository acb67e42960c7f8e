package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives data from a socket.
 *
 * @see ConnectionListener
 */
class SocketReceiver extends Receiver {
    /**
     * Input stream of the socket
     *
     */
    private TimeoutInputStream stream = null;

    /**
     * Returns -1 for end of stream, an I/O error, or a null stream after releaseResources; the
     * caller sees all three alike.
     */
    protected int readByte() {
        int ret = -1;

        try {
            ret = stream.read();
        } catch (IOException e) {
            Debug.println("Receiver.receive: " + e);
            ret = -1; // I/O error on the socket.
        } catch (NullPointerException e) {
            Debug.println("Receiver.receive: " + e);
            ret = -1; // I/O error on the socket.
        }
        return ret;
    }

    protected void connect() throws IOException {}

    protected void releaseResources() {
        stream = null;
    }

    /**
     * Wraps the input of the given socket.
     *
     */
    protected SocketReceiver(Socket socket, Connection connection)
        throws IOException {
        super(connection);
        this.stream = new TimeoutInputStream(socket);
    }

    /**
     * interrupt releases a thread blocked in a read, so the receiver can stop without data
     * arriving.
     */
    protected void onStop() {
        // Release the pending thread
        // reading from the remote socket
        stream.interrupt();
    }
}
