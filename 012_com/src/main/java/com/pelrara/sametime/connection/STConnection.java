package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;
import com.pelrara.sametime.util.STException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base connection that carries several protocols over one server link. Subclasses open the link,
 * install the inbound and outbound packet handlers, then call start(); run() on its own thread
 * routes each inbound packet by multiplex ID.
 */
public abstract class STConnection implements STConnectionProtocol, Runnable
{
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STConnection.class);
    /**
     * Defines a constant which represents a top priority.
     */
    public static final byte TOP_PRIORITY = 0;
    /**
     * Defines a constant which represents a high priority.
     */
    public static final byte HIGH_PRIORITY = 1;
    /**
     * Defines a constant which represents a medium priority.
     */
    public static final byte MEDIUM_PRIORITY = 2;
    /**
     * Defines a constant which represents a low priority.
     */
    public static final byte LOW_PRIORITY = 3;
    /**
     * Defines a constant which represents the control multiplex id.
     */
    public static final byte CONTROL_MULTIPLEX_ID = 0;
    /**
     * Defines a constant which represents the control protocol.
     */
    public static final byte CONTROL_PROTOCOL = 0;
    /**
     * Defines a constant which represents the T120 protocol.
     */
    public static final byte T120_PROTOCOL = 1;
    /**
     * Defines a constant which represents the Node Controller protocol.
     */
    public static final byte NODE_CONTROLLER_PROTOCOL = 2;
    /**
     * Defines a constant which represents no error state.
     */
    public static final byte CONNECTION_SOCKET_NO_ERROR = 0;
    /**
     * Defines a constant which represents input end of file.
     */
    public static final byte CONNECTION_SOCKET_INPUT_EOF = 1;
    /**
     * Defines a constant which represents an input I/O error.
     */
    public static final byte CONNECTION_SOCKET_INPUT_IO = 2;
    /**
     * Defines a constant which represents an input interrupt error.
     */
    public static final byte CONNECTION_SOCKET_INPUT_INTR = 3;
    /**
     * Defines a constant which represents an output I/O error.
     */
    public static final byte CONNECTION_SOCKET_OUTPUT_IO = 4;
    /**
     * Defines a constant which represents an output interrupt error.
     */
    public static final byte CONNECTION_SOCKET_OUTPUT_INTR = 5;
    /**
     * Defines a constant which represents a valid state.
     */
    public static int IS_VALID = 0;
    /**
     * Defines a constant which represents an invalid state.
     */
    public static int IS_INVALID = -1;
    /**
     * Defines a constant which represents the application protocol version.
     */
    public static final String protocolVersion = new String("3.0.0.0");
    private int Validity_State = IS_INVALID;
    /**
     * Starts at 1 so the first ID handed out differs from CONTROL_MULTIPLEX_ID. Being a byte, the
     * counter wraps from 127 to -128.
     */
    private byte Multiplex_ID_Counter = (byte) 0x01;
    private Thread Connection_Thread = null;
    private boolean Process_Packets = false;
    private STAccessToken Access_Token = null;
    protected STPacketHandler Outbound_Packet_Handler = null;
    protected STPacketHandler Inbound_Packet_Handler = null;
    private Hashtable Connection_Listeners = new Hashtable();
    /**
     * Starts at 3, which matches none of the specific failure codes, so a wait that ends without a
     * confirm raises the generic protocol failure.
     */
    private byte Open_Control_Protocol_Result = 3;
    private boolean Open_Control_Protocol_Confirmed = false;
    protected String Direct_Host = null;
    protected int Direct_Port = -1;
    protected String Http_Host = null;
    protected int Http_Port = -1;
    private StatusService statusService = null;
    private Map properties = new HashMap();

	/**
	 * Start the connection handler, launching the thread.
	 */
    public void start()
    {
        // Must be set before the thread starts, or run() would leave its loop after the first
        // packet.
        Process_Packets = true;
        Connection_Thread = new Thread (this,"Connection Thread");
        Connection_Thread.start();
    }
	
	/**
	 * This method terminates the connection and runs the packet handler
	 * shutdown methods.
	 */	
    public void stop() {
        if (Outbound_Packet_Handler != null) {
            try {
                Outbound_Packet_Handler.stop();
            } catch (Exception e) {
                // ignore exceptions from shutting down the packet handlers
            }
            Outbound_Packet_Handler = null;
        }
        if (Inbound_Packet_Handler != null) {
            try {
                Inbound_Packet_Handler.stop();
            } catch (Exception e) {
                // ignore exceptions from shutting down the packet handlers
            }
            Inbound_Packet_Handler = null;
        }
        Process_Packets = false;
    }
    /**
     * This method terminates the internal connection and runs the inbound
     * packet handler shutdown methods.
     */
    public void shutdownConnection()
    {
        diagnostics.notifyOutput( "shutdownConnection" );
        // Cleared before the inbound queue is woken so run() sees false and leaves its loop.
        // Exceptions in run() after this point are not logged, since the outer handler only logs
        // while this flag is true.
        Process_Packets = false;
        if( Inbound_Packet_Handler != null )
        {
            Inbound_Packet_Handler.setIsProcessingPackets(false);
            Inbound_Packet_Handler.notifyPacketQueue();
            Inbound_Packet_Handler = null;
        }
    }

    /**
     * Set the inbound packet handler for this connection.
     *
     * @param inboundPacketHandler Inbound packet handler to use.
     */
    public void setInboundPacketHandler(STPacketHandler inboundPacketHandler)
    {
        Inbound_Packet_Handler = inboundPacketHandler;
    }

    /**
     * Set the outbound packet handler for this connection.
     *
     * @param outboundPacketHandler Outbound packet handler to use.
     */
    public void setOutboundPacketHandler(STPacketHandler outboundPacketHandler)
    {
        Outbound_Packet_Handler = outboundPacketHandler;
    }
	
	/**
	 * This method opens a control connection as a first step in logging in
	 * to a Sametime server.
	 * 
	 * @param userType User data written before the access token type
	 * @param userName User data written after the protocol version
	 * @param accessToken An authentication token
	 *
     * @exception Exception will be thrown if the control protocol could not be 
     *     opened.
	 * @exception STExceptionAuthenticationFailure Thrown when authentication
     *     fails.
     * @exception STExceptionResourceFailure Thrown when server resources needed
     *     to complete the open control are not available.
	 */	
    public synchronized void openControlProtocol (String userType, String userName, STAccessToken accessToken)
        throws Exception, STExceptionAuthenticationFailure, STExceptionResourceFailure
    {
        // set the access token
        Access_Token = accessToken;
        // build the open protocol request packet
        int len = 0;
        byte[] pdu = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
       
	    //  create MWOpenProtocolRequestPDU
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream (baos);
        try
        {
            // Header: protocol, multiplex ID, a zero byte, a two-byte length at offsets 3-4
            // patched below, and a status byte at offset 5. Body: optional userType, token type,
            // protocol version, optional userName; each string carries writeUTF's two-byte length
            // prefix, and a null string is left out entirely.
            dos.writeByte(CONTROL_PROTOCOL); // control protocol
            dos.writeByte(CONTROL_MULTIPLEX_ID); // control multiplex ID
            dos.writeByte(0x00);
            dos.writeShort (0x0); // 0 bytes follow for now
            dos.writeByte(0x00); // status code ignored

            if( userType != null )
            {
                dos.writeUTF( userType );
            }
            
            // accessToken must not be null; the NullPointerException here is not an IOException,
            // so it leaves the method uncaught.
            dos.writeByte (Access_Token.getAccessTokenType());
            dos.writeUTF (protocolVersion);
            
            if( userName != null )
            {
                dos.writeUTF(userName);
            }

            // fill in length
			pdu = baos.toByteArray();
			len = pdu.length - 5;
			// Set Low and high order bits
			pdu[3] = (byte) (len >> 8);
			pdu[4] = (byte) (len);
        } catch (IOException e1) {
            String msg = "Failure occured while creating Open Protocol Request PDU.";
            diagnostics.exceptionOutput( "openControlProtocol: EXCEPTION - " + e1, e1 );
            throw new Exception(msg);
        }
        
        // Queue the Open Control protocol request	
        Open_Control_Protocol_Confirmed = false;
        Outbound_Packet_Handler.addPacket(CONTROL_MULTIPLEX_ID, TOP_PRIORITY, pdu);	

        // Wait for the control protocol request to be processed.
        try {
            // wait() releases this monitor, which setValidityState needs in order to record the
            // result and call notifyAll. The loop also ends when packet processing stops: run()
            // calls notifyAll on this object in its finally block, and the validity state is then
            // still invalid, so an exception follows.
            while (!Open_Control_Protocol_Confirmed && Process_Packets)
                this.wait();
            
            // check for failure	
            if (getValidityState() != IS_VALID) {
                // couldn't open control connection, throw appropriate exception
                diagnostics.errorOutput("openControlProtocol: ERROR: Failed to create Control Connection!!!");
                // The server's result byte from the confirm; 0 means success, so only non-zero
                // codes reach here.
                if( Open_Control_Protocol_Result == 4 )
                {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Authentication failure!");
                    throw new STExceptionAuthenticationFailure("Authentication failed");
                }
                else if( Open_Control_Protocol_Result == 2) {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Resource failure!");
                    throw new STExceptionResourceFailure("No Server resources");
                } else if (Open_Control_Protocol_Result == 6) {
                	diagnostics.errorOutput("openControlProtocol: ERROR: Too many users!");
                	throw new STExceptionTooManyUsers("Too Many Users");
                } else {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Unknown failure creating control channel!");
                    throw new Exception("Protocol failure creating control channel");
                }
           }
        } catch (InterruptedException e) {
            String msg = "Failure occured while waiting for Control Protocol to be opened.";
            diagnostics.exceptionOutput( "openControlProtocol: EXCEPTION - " + e, e );
            throw new Exception(msg);
        } catch (IllegalMonitorStateException e) {
            String msg = "Failure occured while waiting for Control Protocol to be opened.";
            diagnostics.exceptionOutput( "openControlProtocol: EXCEPTION - " + e, e );
            throw new Exception(msg);
        }
    }
		
	/**
	 * This method opens a protocol for app-to-app communication.  It is
	 * called internally by classes implementing the {@link 
	 * com.pelrara.sametime.community.STCommunity}
	 * interface.
	 * 
	 * @param connectionListener The listener that will receive responses
     *    from the server about this protocol
	 * @param protocolID The protocol
	 * @param openFlags The open flags
     * @param packet The packet to send
	 *
	 * @return byte Returns the protocol id
	 *
     * @exception Exception will be thrown if an error was encountered.
	 */	
    public byte openProtocol (STConnectionListener connectionListener, byte protocolID, byte openFlags, byte[] packet) throws Exception {
        // The listener is registered before the request is queued, so a confirm that arrives at
        // once still finds it. Opening an ID that is already registered replaces the earlier
        // listener.
        byte[] pdu = null;
        byte protoID = protocolID;
        int len = 0;

        pdu = null;
        // Prepare MW_CTRL_COMM_OPEN_PROTOCOL_REQUEST PDU
        // Fill in PDU

        // Get packet length
        len = 3 + packet.length;

        // Add ConnectionListener to Connection Listeners hashtable
        Connection_Listeners.put(new Character((char)protoID), connectionListener);

        // Create PDU
        pdu = new byte[len];
        // Layout: type 0 (open request), protocol ID, open flags, then the caller's packet; a
        // 4-byte packet gives a 7-byte PDU. packet must not be null.
        pdu[0] = 0; // open protocol request
        pdu[1] = protoID;
        pdu[2] = openFlags;
        System.arraycopy(packet, 0, pdu, 3, packet.length);

        // Queue the Open protocol request	
        Outbound_Packet_Handler.addPacket(STConnection.CONTROL_MULTIPLEX_ID, STConnection.TOP_PRIORITY, pdu);	

        // Always the protocolID argument; inbound data for this protocol must carry the same value
        // as its multiplex ID to reach the listener.
        return protoID;
    }
	
	/**
	 * This method closes an expired protocol from app-to-app communication.  
	 * It is called internally by classes implementing the {@link STCommunity}
	 * interface.
	 * 
	 * @param protocolID The protocol to close
     * @param packet The packet to send
	 *
     * @exception Exception will be thrown if an error was encountered.
	 */	
    public void closeProtocol (byte protocolID, byte[] packet) throws Exception {
        byte[] pdu = null;
        byte protoID = protocolID;
        int len = 0;

        pdu = null;
        // Prepare MW_CTRL_COMM_CLOSE_PROTOCOL_REQUEST PDU
        // Fill in PDU

        // Get packet length
        len = 2 + packet.length;

        // Create PDU
        pdu = new byte[len];
        // Layout: type 4 (close request), protocol ID, then the caller's packet. The listener is
        // removed only after queuing; packets arriving for this ID afterwards are dropped by
        // run().
        pdu[0] = 4; // close protocol request
        pdu[1] = protoID;
        System.arraycopy(packet, 0, pdu, 2, packet.length);		

        // Queue the Close protocol request	
        Outbound_Packet_Handler.addPacket(STConnection.CONTROL_MULTIPLEX_ID, STConnection.TOP_PRIORITY, pdu);	

        // Remove ConnectionListener from Connection Listeners hashtable
        Connection_Listeners.remove(new Character((char)protoID));
    }

    /**
     * Allocates a multiplex ID for user with open protocol.
     *
     * @return Allocated multiplex ID
     */
    protected byte allocateMultiplexID() {
        // Returns the current value, then increments: the first call yields 1.
        return Multiplex_ID_Counter++;
    }
	
	/**
	 * This is the main run method of the class.  It parses all incoming 
	 * packets and notifies listeners of open/opened protocols that have 
	 * arrived.
	 */	
    public void run() {
        byte[] pdu = null;
        Hashtable hashtable = null;

        try {

            while (true) {

                // A null packet or a cleared Process_Packets flag ends the loop and runs the
                // finally block.
                STDataPacket dataPacket = (STDataPacket) Inbound_Packet_Handler.waitForPacket();
                if( !Process_Packets || dataPacket == null )
                {
                    break;
                }

                // Per-packet failures, such as an empty control PDU, are logged here so one bad
                // packet does not stop the loop.
                try {
                    if (dataPacket.getMultiplexID() == CONTROL_MULTIPLEX_ID) {
                        pdu = dataPacket.getPacket();
                        switch (pdu[0]) {
                            case 1: // open protocol request confirm
                                openProtocolConfirm(pdu);
                                break;

                            case 6: // authenticate request
                                authenticateRequest(pdu);
                                break;

                            default:
                                diagnostics.warningOutput( "run: unknown control PDU received." );
                                break;
                        }
                    } else {
                        STConnectionListener cl = null;
                        // Looked up by multiplex ID in a table keyed by protocol ID at open time,
                        // so the two must be the same value; packets with no listener are
                        // discarded.
                        cl = (STConnectionListener) Connection_Listeners.get(new Character((char)dataPacket.getMultiplexID()));
                        if (cl != null) {
                            cl.processProtocolPacket(dataPacket.getPacket());
                        }
                    }
                } catch( Exception e ) {
                    diagnostics.exceptionOutput( "run: EXCEPTION - " + e, e );
                }
            }
        } catch (Exception e) {
            if (Process_Packets) {
                diagnostics.exceptionOutput( "run: EXCEPTION - " + e, e );
            }
        } finally {
            // notify all open listeners that the connection is lost
            hashtable = null;
            // Clone Connection_Listeners
            synchronized (Connection_Listeners) {
                // Hashtable methods lock the table itself, so cloning under that lock gives a
                // stable snapshot; listeners can then call closeProtocol while being notified
                // without disturbing the iteration.
                hashtable = (Hashtable) Connection_Listeners.clone();
            }
            
            Enumeration elements = hashtable.elements();
            STConnectionListener cl = null;
            while (elements.hasMoreElements()) {
                cl = (STConnectionListener)elements.nextElement();
                cl.connectionLost((byte) 1);
            }
            // Stops both packet handlers; the notifyAll below wakes openControlProtocol if it is
            // still waiting.
            stop(); // stop the shared outbound handler
            synchronized (this) {
                notifyAll();
            }
        }
    }
	
	/**
	 * This method parses the Mw_ctrl_comm_open_protocol_request_confirm PDU
	 * sent during the open control protocol response from the server, and
	 * changes the connections validity state accordingly.
	 * 
	 * @param pdu The pdu to parse
	 */		
    private void openProtocolConfirm(byte[] pdu) {
        byte[] newPdu = null;
        // Layout: pdu[1] protocol ID, pdu[2] result with 0 meaning success, optional payload from
        // offset 3. A PDU shorter than 3 bytes throws, and run() logs it.
        if( pdu[1] == CONTROL_PROTOCOL )
        {
            Open_Control_Protocol_Result = pdu[2];
            // Set before setValidityState so the waiter's loop condition already holds when
            // notifyAll wakes it.
            Open_Control_Protocol_Confirmed = true;
            if( Open_Control_Protocol_Result == 0 )
            {
                setValidityState(IS_VALID);
            }
            else
            {
                setValidityState(IS_INVALID);
            }
        }
        else
        {
            newPdu = null;
            // A 3-byte PDU passes null to the listener rather than an empty array; a 10-byte PDU
            // passes 7 bytes.
            int pduLen = pdu.length - 3;
            if (pduLen != 0) {
                newPdu = new byte[pduLen];
                System.arraycopy(pdu, 3, newPdu, 0, pduLen);
            }
            STConnectionListener cl = (STConnectionListener)Connection_Listeners.get(new Character((char)pdu[1]));
            if (cl != null) {
                cl.openProtocolResponse(pdu[2], newPdu);
            }
            // remove from list if open fails
            if( pdu[2] != 0 )
            {
                // A failed open drops the listener only after it has been told, so later packets
                // for this ID are discarded.
                Connection_Listeners.remove(new Character((char)pdu[1]));
            }
        }
    }
	
	/**
	 * This method parses the Mw_ctrl_comm_authenticate_request PDU.
	 * If the request is for the Control Protocol, the connection's access
	 * token encodes the challenge. If the request is for another protocol,
	 * the connection listener registered for it (acquired using the
	 * Connection_Listeners Hashtable) supplies the token used to encode
	 * the challenge.
	 * 
	 * @param pdu The pdu to parse
	 */		
    private void authenticateRequest(byte[] pdu) {
        try {
            byte[] encodedToken = null;
            byte[] newPdu = null;
            int encodedTokenLen = 0;
            int pos = 0;

            // Get encoded Challenge
            int challengeLen = ((0xff & pdu[3]) << 8) | (0xff & pdu[4]);
            byte[] challenge = new byte[challengeLen];
            pos = 0;
            System.arraycopy(pdu, 5, challenge, 0, challengeLen);
            
            byte protId = 0;
            STAccessToken sat = null;
            if( pdu[1] == CONTROL_PROTOCOL ) {
                if( Access_Token != null ) {
                    sat = Access_Token;
                    encodedToken = Access_Token.encode("MD5", challenge, null);
                    encodedTokenLen = encodedToken.length;
                }
                protId = CONTROL_PROTOCOL;
            } else {
                protId = pdu[1];
                STConnectionListener connListener = null;
                connListener = (STConnectionListener)Connection_Listeners.get(new Character((char)protId));
                if( connListener != null && Access_Token != null ) {
                    // Other protocols get a type-4 token built from the listener's string and
                    // encoded with the connection's token passed in. Without a listener or a
                    // connection token nothing is encoded.
                    sat = new STAccessToken(connListener.authenticateRequest(protId), (byte) 4);
                    encodedToken = sat.encode("RC2/CBC/PKCS5Padding", challenge, Access_Token);
                    if( encodedToken != null ) {
                        encodedTokenLen = encodedToken.length;
                    }
                }
                pdu[1] = CONTROL_PROTOCOL;
            }

            // Prepare Authenticate Response PDU
            newPdu = new byte[5 + encodedTokenLen];
            newPdu[0] = 7; // PDU type
            newPdu[1] = protId; // protocol ID
            if( sat != null ) {
                newPdu[2] = sat.getAccessTokenType(); // authentication type
            } else {
                newPdu[2] = 0;
            }
            newPdu[3] = (byte) ((encodedTokenLen >> 8) & 0xff); // encoded token length
            newPdu[4] = (byte) (encodedTokenLen & 0xff);
            // copy encoded token to PDU starting at location 5
            if (encodedTokenLen > 0) {
                System.arraycopy(encodedToken, 0, newPdu, 5, encodedTokenLen);
            }
            // Queue the Authentication protocol request	
            Outbound_Packet_Handler.addPacket(STConnection.CONTROL_MULTIPLEX_ID, STConnection.TOP_PRIORITY, newPdu);	

        } catch( Exception e ) {
            // Any failure is logged and no reply is sent for this request.
            diagnostics.exceptionOutput( "authenticateRequest: EXCEPTION - " + e, e );
        }
    }
	
	/**
	 * This method sets the validity state of the connection to the value
	 * specified.  It also notifies all waiting processes that the state of
	 * the class has changed.
	 * 
	 * @param validityState The validity state to set
	 */	
    protected synchronized void setValidityState(int validityState) {
        // Wakes openControlProtocol, which waits on this same monitor.
        Validity_State = validityState;
        notifyAll();
    }
	
	/**
	 * This method returns the current validity state of the connection.
	 * 
	 * @return int Returns the validity state
	 */		
    public int getValidityState() {
        return Validity_State;
    }

    /**
     * Returns access token used to connect to the server.
     *
     * @return Access token used to connect to the server.
     */
    public STAccessToken getAccessToken() {
        return Access_Token;
    }
	
	/**
	 * Requires an outbound handler; stop() sets it to null.
	 */
	public void sendOutboundPacket (byte multiplexID, byte priority, byte[] packet) throws Exception {
        Outbound_Packet_Handler.addPacket(multiplexID, priority, packet);
    }

    /**
     * Performs initialization
     *
     * @exception STException
     */
    public abstract void initialize() throws STException;

    /**
     * Makes connection to server.
     *
     * @exception STExceptionHostNotFound
     */
    public abstract void connect() throws STExceptionHostNotFound;

    /**
     * Returns my host address
     *
     * @return my host address
     */
    public abstract InetAddress getLocalAddress();

    /**
     * Gets Direct Host
     *
     * @return String Direct Host
     */
    public String getDirectHost() {
        return Direct_Host;
    }

    /**
     * Gets Direct Port
     *
     * @return int Direct Port
     */
    public int getDirectPort() {
        return Direct_Port;
    }

    /**
     * Gets Http Host
     *
     * @return String Http Host
     */
    public String getHttpHost() {
        return Http_Host;
    }

    /**
     * Gets Http Port
     *
     * @return int Http Port
     */
    public int getHttpPort() {
        return Http_Port;
    }


    /**
     * Shuts down the inbound side first, then tells every listener on the caller's thread, using a
     * snapshot as run() does.
     */
    public void abortConnection() {
        shutdownConnection();
        Hashtable hashtable = null;
        // Clone Connection_Listeners
        synchronized (Connection_Listeners) {
            hashtable = (Hashtable) Connection_Listeners.clone();
        }

        Enumeration elements = hashtable.elements();
        STConnectionListener cl = null;
        while ( elements.hasMoreElements() ) {
            cl = (STConnectionListener)elements.nextElement();
            cl.connectionLost( (byte) 1 );
        }
    }

    /**
     * Returns the status service for this connection.
     *
     * @return Status service for this connection.
     */
    public synchronized StatusService getStatusService()
    {
        return statusService;
    }

    /**
     * Sets the status service for this connection.
     *
     * @param statusService Status service for this connection.
     */
    public synchronized void setStatusService(StatusService statusService)
    {
        this.statusService = statusService;
    }

    /**
     * Sends a status event through the status service, if one is set.
     *
     * @param event Status event
     */
    protected void fireStatusEvent(StatusEvent event)
    {
        if( getStatusService() != null )
        {
            getStatusService().fireStatusEvent(event);
        }
    }

    public void openConnection(String id, String location, STAccessToken token)
        throws STException
    {
        STException openException = null;

        // id is sent as the user type and location as the user name of the open request.
        try {
            connect();
            openControlProtocol(id, location, token);
        } catch (STExceptionHostNotFound e) {
            openException = e;
        } catch (Exception e) {
            // Every other failure, authentication and resource failures included, becomes this
            // generic exception without the original as cause.
            openException = new STExceptionConnectionFailed("Error creating connection");
        }

        if (openException != null) {
            diagnostics.exceptionOutput("openConnection: EXCEPTION - " + openException, openException);
            throw openException;
        }

    }

    public Map getProperties()
    {
        // Returns a copy, so changes to the result do not reach the connection.
        Map tmp = new HashMap();
        synchronized (properties) {
            tmp.putAll( properties );
        }
        return tmp;
    }

    public void setProperties(Map props)
    {
        synchronized (properties) {
            // Replaces all properties at once under the map's lock; a null map throws
            // NullPointerException from putAll.
            properties.clear();
            properties.putAll(props);
        }
    }

    public Object getProperty( String name )
    {
        Object value = null;
        if ( properties.containsKey(name) ) {
            value = properties.get(name);
        }
        return value;
    }

    public String getProperty( String name, String def )
    {
        String value = def;
        // A key present with a null value returns null, not def; a non-String value throws
        // ClassCastException.
        if ( properties.containsKey(name) ) {
            String tmp = (String)properties.get(name);
            value = tmp;
        }
        return value;
    }

    public int getProperty( String name, int def )
    {
        int value = def;
        try {
            // A missing key gives parseInt(null), whose NumberFormatException returns def, as does
            // "abc"; "20" gives 20. A non-String value throws ClassCastException, which is not
            // caught.
            value = Integer.parseInt( (String)properties.get(name) );
        } catch (NumberFormatException e) {
        }
        return value;
    }
}
