/*
 * Connects to the community server through a connection handler and hands the resulting socket to
 * the base STConnection. connect asks the handler for candidate connections, using a hint read
 * from the properties, and opens a TunnelSocket over them. It then picks receive and send idle
 * timeouts by whether the socket is direct or tunneled. Next it starts output and input packet
 * handlers that share one stream lock, and only then starts the base processing thread. stop
 * closes the socket and handler before the base stop runs, and the tunnel listener methods pass
 * connection events on to the status service.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class STConnectionAuto extends STConnection implements TunnelConnectionListener
{

    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("STConnectionAuto");

    /***********************************************************************************************
     * Properties
     **********************************************************************************************/
    
    public static final String CONNECTION_LIST_PROPERTY = "connectionList";
    /**
     * Read by getConnectionHint as an integer string; a missing or unparsable value falls back to
     * 1.
     */
    public static final String CONNECTION_HINT_PROPERTY = "connectionHint";
    public static final String ACCESS_TOKEN_PROPERTY = "accessToken";
    /**
     * The value must be an Applet or null, since connect casts it before passing it to
     * ConnectionManager.
     */
    public static final String APPLET_PROPERTY = "appletInstance";
    
    /***********************************************************************************************
     * Variables
     ***********************************************************************************************/

    private TunnelConnection Server_Socket = null; // TCP connection to the ST community server.
    /**
     * Created on the first connect and reused afterwards; it gets a copy of the properties taken
     * at that moment, so later setProperties calls do not reach it.
     */
    private ConnectionHandler connectionHandler = null;

    /***********************************************************************************************
     * Constructors
     ***********************************************************************************************/

    /**
     * Create a connection.
     */
    public STConnectionAuto()
    {
    }

    /*
     * -----------------------------------------------------------------------------------------------
     * String methods
     * -----------------------------------------------------------------------------------------------
     */

    public String toString()
    {
        StringBuffer sb = new StringBuffer("STConnectionAuto properties:\n");
        Map properties = getProperties();
        // getProperties returns a copy, so iterating here needs no lock on the shared map.
        for (Iterator it = properties.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            // The access token value is replaced with asterisks because initialize and connect
            // write this string to the trace output.
            sb.append(key + "=" + (ACCESS_TOKEN_PROPERTY.equals(key) ? "********" : properties.get(key)) + "\n");
        }
        return sb.toString();
    }

    /***********************************************************************************************
     * STConnection Methods
     ***********************************************************************************************/

    /**
     * Trace the connection properties.
     */
    public void initialize() throws STExceptionHostNotFound
    {
        diagnostics.traceOutput("initialize: " + this);
        
    }

    /**
     * Attempt connection to the host.
     */
    public void connect() throws STExceptionHostNotFound
    {
        // Create an object to keep threads synchronized on input and output streams
        Object Stream_Lock = new Object();
        diagnostics.traceOutput("connect: " + this);
        if (connectionHandler == null)
        {
            connectionHandler = ConnectionManager.getConnectionHandler(1,
                    (Applet)getProperty(APPLET_PROPERTY), getStatusService());
            connectionHandler.setProperties(getProperties());
        }
        // A null list leaves connectionArray null, and that null is what gets passed to open.
        List connections = connectionHandler.getConnections(getConnectionHint());
        TunnelConnection[] connectionArray = null;
        if (connections != null)
        {
            connectionArray = new TunnelConnection[connections.size()];
            connections.toArray(connectionArray);
        }
        try
        {
            // This object is passed as the TunnelConnectionListener, whose prepare, opened and
            // error methods below forward to ConnectionStatus.
            Server_Socket = new TunnelSocket(this)
                .open(connectionArray);
            // A null socket is thrown here, caught below and rethrown as a new
            // STExceptionHostNotFound that carries its message.
            if (Server_Socket == null)
                throw new STExceptionHostNotFound("No connection to host");
            connectionHandler.start(Server_Socket);
    
            Server_Socket.socket().setTcpNoDelay(true);
    
            int Inbound_Packet_Idle_Timeout = 0;
            int Outbound_Packet_Idle_Timeout = 0;
            STConnectionManager connectionManager = new STConnectionManager(getProperty(CONNECTION_LIST_PROPERTY, null));
            
            // Type 0 is treated as direct; every other type uses the tunnel timeouts, so the
            // initial zeros are always overwritten.
            if (Server_Socket.type() == 0) // direct connection
            {
                Inbound_Packet_Idle_Timeout = connectionManager.getRxTimeout("direct");
                Outbound_Packet_Idle_Timeout = connectionManager.getTxTimeout("direct");
            }
            else
            {
                Inbound_Packet_Idle_Timeout = connectionManager.getRxTimeout("tunnel");
                Outbound_Packet_Idle_Timeout = connectionManager.getTxTimeout("tunnel");
            }
    
            // Create an outbound packet handler for encoding and sending packets to the ST community
            // server
            DataOutputStream Output_Stream = new DataOutputStream(Server_Socket.socket()
                    .getOutputStream());
            // The local names shadow the inherited fields; the set calls are what store each
            // handler in STConnection for later addPacket and waitForPacket calls.
            STPacketHandlerOutput Outbound_Packet_Handler = new STPacketHandlerOutput("STConnectionAuto(Outbound) ", Output_Stream, Stream_Lock, this);
            setOutboundPacketHandler(Outbound_Packet_Handler); // Register the outbound packet handler
            // with the connection
            Outbound_Packet_Handler.setPacketCountLimit(20);
            Outbound_Packet_Handler.setIdleTimeout(Outbound_Packet_Idle_Timeout);
            Outbound_Packet_Handler.setStatusService(getStatusService());
            Outbound_Packet_Handler.start(); // Start up the outbound packet handler
            // Create an inbound packet handler for decoding incoming packets from the ST community
            // server
            DataInputStream Input_Stream = new DataInputStream(Server_Socket.socket().getInputStream());
            STPacketHandlerInput Inbound_Packet_Handler = new STPacketHandlerInput("STConnectionAuto(Inbound) ", Input_Stream, Stream_Lock, this);
            setInboundPacketHandler(Inbound_Packet_Handler); // Register the inbound packet handler with
            // the connection
            Inbound_Packet_Handler.setPacketCountLimit(20);
            Inbound_Packet_Handler.setIdleTimeout(Inbound_Packet_Idle_Timeout);
            Inbound_Packet_Handler.setStatusService(getStatusService());
            Inbound_Packet_Handler.start(); // Start up the inbound packet handler
            // This must come after setInboundPacketHandler, because the base run loop calls
            // waitForPacket on the inbound handler as soon as it starts. openConnection then calls
            // openControlProtocol, which waits for the confirm that this loop processes.
            super.start();
        }
        catch (Exception e)
        {
            diagnostics.exceptionOutput("connect: EXCEPTION: " + e, e);
            // Any failure, including an I/O error while setting up the handlers, reaches the
            // caller as STExceptionHostNotFound.
            throw new STExceptionHostNotFound(e.getLocalizedMessage());
        }
    }

    /**
     * Stop connection handler and its packet handler, and disconnect the TCP socket connection.
     */
    public void stop()
    {
        // STConnection.run calls stop() in its finally block, so this override also runs when the
        // inbound loop ends, closing the socket and the connection handler.
        diagnostics.traceOutput("stop");
        try
        {
            if (Server_Socket != null)
                Server_Socket.close();
            connectionHandler.stop();
        }
        catch (IOException e)
        {
            diagnostics.exceptionOutput("stop: EXCEPTION: " + e, e);
        }
        finally
        {
            // Cleared even when close throws, so a second stop skips the close.
            Server_Socket = null;
        }
        // Done after the local cleanup; it stops both packet handlers and turns off packet
        // processing.
        super.stop();
    }

    /**
     * Get the local address for this connection.
     * 
     * @return InetAddress
     */
    public InetAddress getLocalAddress()
    {
        // This works only between a successful connect and stop, since Server_Socket is null at
        // other times.
        return Server_Socket.socket().getLocalAddress();
    }

    // Maps the connection hint property (1, 6 or 8) to the hint passed to the connection handler
    private int getConnectionHint()
    {
        int connectionHint = 0;
        // Example: "6" or "8" gives 1, while "1", a missing value or any other number such as "3"
        // gives 0.
        switch (getProperty(CONNECTION_HINT_PROPERTY, 1))
        {
            case 1:
                connectionHint = 0;
                break;
            case 6:
            case 8:
                connectionHint = 1;
                break;
        }
        return connectionHint;
    }

    public void prepare(TunnelConnection connection)
    {
        ConnectionStatus.connectionInit(getStatusService(), connection);
    }

    public void opened(TunnelConnection connection)
    {
        ConnectionStatus.connectionOpened(getStatusService(), connection);
    }

    public void error(TunnelConnection connection, Exception e)
    {
        // Only the connection is reported; the exception itself is not passed on.
        ConnectionStatus.connectionFailed(getStatusService(), connection);
    }
}
