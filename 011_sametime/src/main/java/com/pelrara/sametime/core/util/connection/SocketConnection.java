package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Connection over a plain socket.
 */

public class SocketConnection extends Connection {

    /**
     *  Socket opened by openConnection.
     */
    private Socket socket;

    /**
     *  Port used when opening the socket.
     *
     *  @see Connection#Connection
     */
    private int soTimeout;

    /**
     * Returns the port used when opening the socket
     */
    protected int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Socks connections set this to the proxy port while connecting, then restore the target port.
     */
    protected void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    protected boolean isReady() {

        if (sender != null
            && receiver != null)
            return true;

        return false;
    }

    /**
     * Opens a socket to the destination and starts receiver and sender.
     *
     * @param connInitializer initializer to pause/resume while opening connection
     *
     * @exception IOException the connection could not be opened
     *
     * @see ConnectionInitializer
     */
    protected void openConnection(String destination,
                                  ConnectionInitializer connInitializer)
        throws IOException {
        // Establish a Socket connection
        socket = createSocket(destination, getSoTimeout(), connInitializer);
        //
        // Create a receiver and start it to read from the input
        // stream for this socket.
        //
        try {
            // If the receiver cannot be created, the socket is closed here, since nothing else
            // holds it.
            receiver = new SocketReceiver(socket, this);
            receiver.start();
        } catch (IOException e) {
            Debug.println("Can't create receiver: " + e);
            socket.close();
            throw e;
        }

        try {
            sender = new SocketSender(socket);
            sender.start();
        } catch (IOException e) {
            Debug.println("Can't create sender: " + e);
            // The receiver is already running, so it is ended before the socket is closed. The
            // receiver field stays set.
            receiver.signalEnd();
            socket.close();
            throw e;
        }
    }

    public SocketConnection(int soTimeout, long timeout) {
        super(timeout);
        this.soTimeout = soTimeout;
    }

    protected Socket createSocket(String destination,
                                  int port,
                                  ConnectionInitializer connInitializer)
        throws IOException {
            Socket socket = null;
        try {
            // On SecurityException the privilege is requested and creation is retried once; a
            // second failure goes to the caller.
            socket = new Socket(destination, port);
            return socket;
        } catch (SecurityException e1) {
            Debug.println("Failed to create a socket. Trying to get privilage");

            try {
                // Failure to get the privilege is only printed; the retry still happens.
                Class priviledgeManagerClass = Class.forName("netscape.security.PrivilegeManager");
                Class strClass = Class.forName("java.lang.String");
                Class[] enablePrivArgs = new Class[1];
                enablePrivArgs[0] = strClass;
                Method enablePriviledgeMeth = priviledgeManagerClass.getMethod("enablePrivilege", enablePrivArgs);
                Object[] args = new Object[1];
                args[0] = "UniversalConnect";

                connInitializer.pause();
                enablePriviledgeMeth.invoke(priviledgeManagerClass, args);
                connInitializer.resume();
            } catch (Exception e) {
                e.printStackTrace();
                }
                socket = new Socket(destination, port);
                return socket;
            }
        }
    }
