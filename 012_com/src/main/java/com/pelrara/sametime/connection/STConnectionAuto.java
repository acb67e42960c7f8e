/*
 * Connects to a server by asking a connection handler for candidate tunnel connections and opening
 * one of them through TunnelSocket. It then wraps the socket's streams in outbound and inbound
 * packet handlers and starts the base class's read thread. It also reports the tunnel's progress
 * to the status service through the listener callbacks. connect must run before getLocalAddress,
 * because Server_Socket stays null until a tunnel opens.
 */
package com.pelrara.sametime.connection;

import com.pelrara.sametime.connectionservice.ConnectionHandler;
import com.pelrara.sametime.connectionservice.ConnectionManager;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.ConnectionStatus;
import com.pelrara.sametime.tsocket.TunnelConnection;
import com.pelrara.sametime.tsocket.TunnelConnectionListener;
import com.pelrara.sametime.tsocket.TunnelSocket;
import com.pelrara.sametime.util.STConnectionManager;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A connection class that automatically determines how to connect to 
 * a server.  It tries the connections supplied by the connection handler
 * until a successful connection is made.
 *
 * @see com.pelrara.sametime.util.STConnectionManager
 *
 */

public class STConnectionAuto extends STConnection implements TunnelConnectionListener
{
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("STConnectionAuto");

    /** key of the connection list property */
    public static final String CONNECTION_LIST_PROPERTY = "connectionList";

    /** key of the connection hint property */
    public static final String CONNECTION_HINT_PROPERTY = "connectionHint";
    
    /** key of the access token property */
    public static final String ACCESS_TOKEN_PROPERTY = "accessToken";
    
    /** key of the applet instance property */
    public static final String APPLET_PROPERTY = "appletInstance";
    
    /** Server Socket used for the connection */
    private TunnelConnection Server_Socket = null;

    /**
     * Created on the first connect and reused on later connects; it receives a copy of the
     * properties as they were at that moment.
     */
    private ConnectionHandler connectionHandler = null;

    /**
     * Lists each property on its own line, with the access token's value replaced by asterisks so
     * that trace output never prints it.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Map props = getProperties();
        buffer.append ( "STConnectionAuto properties:\n" );
        for( Iterator i=props.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            buffer.append( key + "=" + (ACCESS_TOKEN_PROPERTY.equals(key) ? "********" : props.get(key)) + "\n" );
        }
        return buffer.toString();
    }

	/**
	 * Initialize the connection.  No behaviour specified by this class
	 */	
	public void initialize() throws STExceptionHostNotFound
    {
        diagnostics.traceOutput( "initialize: " + this );
    }
	
	/**
	 * Make the connection to the server using the connections supplied
     * by the connection handler.
	 */
	public void connect() throws STExceptionHostNotFound
    {
        // The same object is passed to both packet handlers, so they share one lock.
        Object lock = new Object();
        TunnelConnection tunnel = null;
        Socket serverSocket = null;

        String appletHost = null;

        diagnostics.traceOutput( "connect: " + this );

        // Only the first connect builds the handler; later changes made through setProperties do
        // not reach it.
        if( connectionHandler == null ) {
            connectionHandler = ConnectionManager.getConnectionHandler( 1,
                                                                        (Applet)getProperty(APPLET_PROPERTY),
                                                                        getStatusService() );
            connectionHandler.setProperties( getProperties() );
        }
            
        // A null list leaves lst null, and lst is still passed to open.
        List connList = connectionHandler.getConnections( getConnectionHint() );
        TunnelConnection[] lst = null;
        if( connList != null ) {
            lst = new TunnelConnection[ connList.size() ];
            connList.toArray( lst );
        }

        // use the tunnel socket library to open and configure socket
        try {
            Server_Socket = new TunnelSocket(this).open(lst);
            // A null tunnel is thrown as STExceptionHostNotFound, which the catch below wraps
            // again with the same message.
            if ( Server_Socket == null ) {
                throw new STExceptionHostNotFound( "No connection to host" );
            }

            // The handler is given the opened tunnel before any packet handler starts.
            connectionHandler.start( Server_Socket );

            // get socket from socket channel
            serverSocket = (Socket)Server_Socket.socket();
            // Turns off Nagle buffering so that small control PDUs are sent at once.
            serverSocket.setTcpNoDelay(true);

            int rxTimeout = 0;
            int txTimeout = 0;
            // get the timeout array
            STConnectionManager connMgr = new STConnectionManager( getProperty(CONNECTION_LIST_PROPERTY, null) );
            // A tunnel of type 0 uses the "direct" timeouts and any other type uses the "tunnel"
            // timeouts; the rx timeout becomes the inbound idle timeout and the tx timeout the
            // outbound one.
            if( Server_Socket.type() == 0 ) {
                rxTimeout = connMgr.getRxTimeout( "direct" );
                txTimeout = connMgr.getTxTimeout( "direct" );
            } else {
                rxTimeout = connMgr.getRxTimeout( "tunnel" );
                txTimeout = connMgr.getTxTimeout( "tunnel" );
            }

            // setup outbound packet handler
            DataOutputStream dos = new DataOutputStream(serverSocket.getOutputStream());
            STPacketHandlerOutput handler = new STPacketHandlerOutput("STConnectionAuto(Outbound) ", dos, lock, this);
            setOutboundPacketHandler(handler);
            handler.setPacketCountLimit(20);
            handler.setIdleTimeout(txTimeout);
            handler.setStatusService(getStatusService());
            handler.start();

            // setup inbound packet handler
            DataInputStream dis = new DataInputStream(serverSocket.getInputStream());
            STPacketHandlerInput inHandler = new STPacketHandlerInput("STConnectionAuto(Inbound) ", dis, lock, this);
            setInboundPacketHandler(inHandler);
            inHandler.setPacketCountLimit(20);
            inHandler.setIdleTimeout(rxTimeout);
            inHandler.setStatusService(getStatusService());
            inHandler.start();
 
            // Starts the read thread last, because run calls waitForPacket on the inbound handler
            // right away and needs it to be set.
            super.start();
        } catch (Exception e) {
            // Any failure, including socket or stream errors, reaches the caller as
            // STExceptionHostNotFound.
            diagnostics.exceptionOutput( "connect: EXCEPTION: " + e, e);
            throw new STExceptionHostNotFound(e.getLocalizedMessage());
        }
    }

    /**
     * Closes the tunnel and stops the connection handler, clears Server_Socket even if close
     * throws an IOException, and then lets the base class stop the packet handlers.
     */
    public void stop() {
        diagnostics.traceOutput("stop");
        try {
        if( Server_Socket != null ) {
            Server_Socket.close();
        }
        connectionHandler.stop();
        } catch( IOException e ) {
            diagnostics.exceptionOutput("stop: EXCEPTION: " + e, e);
        } finally {
            Server_Socket = null;
        }
        super.stop();
    }
	
	/**
	 * Return the user's host.
	 *
	 * @return The Inet address of the local host.
	 */	
    public InetAddress getLocalAddress() {
        // get local address of the socket
        return Server_Socket.socket().getLocalAddress();
    }
        
    /**
     * Maps the hint property to the value getConnections expects: 1 maps to 0, 6 or 8 map to 1,
     * and any other number maps to 0. A missing or non-numeric value falls back to the default of
     * 1 and so gives 0; for example "8" gives 1.
     */
    private int getConnectionHint() {
        int hint = 0;
        switch( getProperty(CONNECTION_HINT_PROPERTY, 1) ) {
            case 1:
                hint = 0;
                break;
            case 6:
            case 8:
                hint = 1;
        }
        return hint;
    }

    /**
     * The three TunnelConnectionListener callbacks pass each tunnel's init, open and failure
     * events to ConnectionStatus together with the current status service.
     */
    public void prepare( TunnelConnection tunnel ) {
        ConnectionStatus.connectionInit( getStatusService(), tunnel );
    }
                                                                                    
    public void opened( TunnelConnection tunnel ) {
        ConnectionStatus.connectionOpened( getStatusService(), tunnel );
    }
                                                                                    
    public void error( TunnelConnection tunnel, Exception e ) {
        ConnectionStatus.connectionFailed( getStatusService(), tunnel );
    }
}
