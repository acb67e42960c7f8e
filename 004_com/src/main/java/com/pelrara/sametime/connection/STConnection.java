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
 * Handles all of the common connection protocol logic.
 * 
 * This is a base class for all common connection PDU processing. All
 * connection protocols use the same control PDU's to open/close the
 * control protocol and any protocol that sends PDU's over the connection.
 * This class is independent of any type of physical network connection.
 */

public abstract class STConnection implements STConnectionProtocol, Runnable
{
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STConnection.class);

    /***********************************************************************************************
     * Public Constants
     **********************************************************************************************/

    public static final byte CONTROL_MULTIPLEX_ID = 0; // Control protocol multiplex ID

    // Assigned base multiplex ID's
    public static final byte CONTROL_PROTOCOL = 0;
    public static final byte T120_PROTOCOL = 1;
    public static final byte NODE_CONTROLLER_PROTOCOL = 2;
    /**
     * Exit codes for STConnectionListener.connectionLost(). run() and abortConnection() only ever
     * pass CONNECTION_SOCKET_INPUT_EOF.
     */
    public static final byte CONNECTION_SOCKET_NO_ERROR = 0; // No error, I/O returned data
    public static final byte CONNECTION_SOCKET_INPUT_EOF = 1; // Connection went down.
    public static final byte CONNECTION_SOCKET_INPUT_IO = 2; // Connection error. Read timeout, connection
    // reset.
    public static final byte CONNECTION_SOCKET_INPUT_INTR = 3; // Connection was interrupted. This is an
    // advisory condition and usually results
    // from a Thread interrupt.
    public static final byte CONNECTION_SOCKET_OUTPUT_IO = 4; // Error writing bytes to connection.
    public static final byte CONNECTION_SOCKET_OUTPUT_INTR = 5; // Thread interrupted while writing bytes.
    // Packet writes can be interrupted.

    public static int IS_VALID = 0; // Connection has been validated as an active

    // connection
    public static int IS_INVALID = -1; // Connection has not been validated or is in invalid

    // state

    // Assign priority levels to be used when assigning priority to outbound packets
    public static final byte TOP_PRIORITY = 0; // This priority is always sent to the head of the
    // packet queue. These packets are the first to be
    // sent.
    public static final byte HIGH_PRIORITY = 1; // This priority places the packet after all other high
    // priority packets in the outbound queue.
    public static final byte MEDIUM_PRIORITY = 2; // This priority places the packet after all other
    // medium priority packets in the outbound queue.
    public static final byte LOW_PRIORITY = 3; // This priority places the packet after all other low
    // priority packets in the outbound queue. These
    // packets are the last to be sent.

    public final static String protocolVersion = new String("3.0.0.0");

    /***********************************************************************************************
     * Protected Variables
     **********************************************************************************************/

    private int Validity_State = IS_INVALID; // The validity state of the connection. Connection is

    // valid to use when Validity_State is IS_VALID.
    protected STPacketHandler Outbound_Packet_Handler = null; // Handles all outgoing packets
    protected STPacketHandler Inbound_Packet_Handler = null; // Handles all incoming packets

    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private byte Multiplex_ID_Counter = 1; // Assigns base multiplex ID's
    private Thread Connection_Thread = null; // Main thread for processing incoming Protocol Engine
    // PDU's
    private boolean Process_Packets = false; // Processes incoming packets until false
    private STAccessToken Access_Token = null; // Location of the access token to be used
    private Hashtable Connection_Listeners = new Hashtable(); // Listeners for connection events
    /**
     * Defaults to a protocol error so that a connection lost before the confirm falls to the
     * generic failure branch of openControlProtocol().
     */
    private byte Open_Control_Protocol_Result = STConnectionResults.RESULT_PROTOCOL_ERROR;
    /**
     * Set only by openProtocolConfirm() for the control protocol, and cleared before each control
     * open request is queued.
     */
    private boolean Open_Control_Protocol_Confirmed = false;
    protected String Direct_Host = null;
    protected int Direct_Port = -1;
    protected String Http_Host = null;
    protected int Http_Port = -1;

    private StatusService statusService = null; // May be null

    /**
     * Guarded by synchronizing on the map itself in getProperties() and setProperties().
     */
    private Map properties = new HashMap();

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/

    /**
     * Start the connection handler.
     */
    public void start()
    {
        // Must be set before the thread starts, or run() leaves its loop at the first packet.
        Process_Packets = true;

        // Create and start the connection thread
        Connection_Thread = new Thread(this, "Connection Thread");
        // run() calls Inbound_Packet_Handler at once, so the inbound handler must be registered
        // before start().
        Connection_Thread.start();
    }

    /**
     * Stop the connection handler.
     */
    public void stop()
    {
        // Also called from the finally block of run(). Handlers may already be null, and an
        // exception from one handler's stop() is swallowed so the other is still stopped.
        if (Outbound_Packet_Handler != null)
        { // stop the packet handlers
            try
            {
                Outbound_Packet_Handler.stop();
            }
            catch (Exception e)
            {}
            Outbound_Packet_Handler = null;
        }
        if (Inbound_Packet_Handler != null)
        {
            try
            {
                Inbound_Packet_Handler.stop();
            }
            catch (Exception e)
            {}
            Inbound_Packet_Handler = null;
        }
        // Once this is false, a thread waiting in openControlProtocol() leaves its loop on its
        // next wakeup.
        Process_Packets = false;
    }

    /**
     * Shut down the connection handler by stopping the inbound and outbound packet handlers and the
     * connection stream If stopped from the inbound Packet Handler, do not call stop() directly since we
     * are in the process of shutting down, just call this.
     */
    public void shutdownConnection()
    {
        diagnostics.notifyOutput("shutdownConnection");

        // Set to stop outbound packet processing
        Process_Packets = false;

        // Stop inbound packet handler and close connection
        if (Inbound_Packet_Handler != null)
        {
            Inbound_Packet_Handler.setIsProcessingPackets(false);
            Inbound_Packet_Handler.notifyPacketQueue();
            // With the field null, the later stop() skips the inbound handler. If run() loops
            // again, waitForPacket() throws, and the outer catch ends the thread without logging
            // because Process_Packets is already false.
            Inbound_Packet_Handler = null;
        }
    }

    /**
     * Register an inbound packet handler to be used in this connection
     * 
     * @param Inbound_Packet_Handler
     *            The inbound packet handler
     */

    public void setInboundPacketHandler(STPacketHandler Inbound_Packet_Handler)
    {
        this.Inbound_Packet_Handler = Inbound_Packet_Handler;
    }

    /**
     * Register an outbound packet handler to be used in this connection
     * 
     * @param Outbound_Packet_Handler
     *            The outbound packet handler
     */

    public void setOutboundPacketHandler(STPacketHandler Outbound_Packet_Handler)
    {
        this.Outbound_Packet_Handler = Outbound_Packet_Handler;
    }

    /**
     * Create a TC_OPEN_PROTOCOL_REQUEST and hand it off to the outbound packet handler.
     * 
     * @param userName
     *            The user's name whose credentials are encoded in the Access_Token; may be null
     * @param Access_Token_Value
     *            The value sent after the protocol version; may be null
     * @param Access_Token
     *            A valid access token authenticating the user with the properties necessary to access
     *            PAPI's
     */

    public synchronized void openControlProtocol(String userName, String Access_Token_Value,
            STAccessToken Access_Token) throws Exception, STExceptionAuthenticationFailure,
            STExceptionResourceFailure
    {
        // Layout: tag, protocol ID, pad, 2-byte big-endian length, pad, the optional user name,
        // the token type byte, the version, then the optional token value. Each string is written
        // by writeUTF with a 2-byte length prefix.
        int Protocol_Packet_Length = 0; // Length of the PDU after the length field
        byte Connection_Protocol_PDU[] = null; // Bytes sent to communication layer
        ByteArrayOutputStream Byte_Array = null;
        DataOutputStream dataOutputStream = null;

        // Stored before the request goes out so that authenticateRequest() can answer a server
        // challenge with this token.
        this.Access_Token = Access_Token;

        try
        { // Create a PDU to send to the server.
            Byte_Array = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(Byte_Array);
            dataOutputStream.writeByte(TC_OPEN_PROTOCOL_REQUEST); // Write OPEN_PROTOCOL_PDU tag
            dataOutputStream.writeByte(CONTROL_PROTOCOL); // Write control protocol ID
            dataOutputStream.writeByte(0); // Write padding
            dataOutputStream.writeByte(0); // Put place holder for PDU length
            dataOutputStream.writeByte(0); // Put place holder for PDU length
            dataOutputStream.writeByte(0); // write padding
            if (userName != null) // write User Name; if host connection, no User Name
                dataOutputStream.writeUTF(userName);
            // Access_Token must not be null here. A null throws before anything is queued, and the
            // caller gets that exception rather than a protocol failure.
            dataOutputStream.writeByte(this.Access_Token.getAccessTokenType()); // Write type of Token
            dataOutputStream.writeUTF(protocolVersion); // Write protocol version
            if (Access_Token_Value != null)
                dataOutputStream.writeUTF(Access_Token_Value);
            Connection_Protocol_PDU = Byte_Array.toByteArray(); // convert Byte_Array to a byte array
            // The length covers every byte after the first five, including the trailing pad byte.
            // Example: no user name and no token value gives 6 + 1 + (2 + 7) = 16 bytes, so the
            // length is 11.
            Protocol_Packet_Length = Connection_Protocol_PDU.length - 5; // Calculate length of PDU after
            // Protocol_Packet_Length bytes
            Connection_Protocol_PDU[3] = (byte) (Protocol_Packet_Length >> 8); // Write length to the PDU
            Connection_Protocol_PDU[4] = (byte) Protocol_Packet_Length;
        }
        catch (IOException e)
        {
            diagnostics.exceptionOutput("openControlProtocol: EXCEPTION - " + e, e);
            throw (new Exception("Failure occured while creating Open Protocol Request PDU."));
        }

        // Reset before queueing because the confirm can arrive on the connection thread as soon as
        // the packet is sent. Resetting after addPacket could erase that confirm.
        Open_Control_Protocol_Confirmed = false;
        // Process outbound packet with top priority
        Outbound_Packet_Handler.addPacket(TOP_PRIORITY, CONTROL_MULTIPLEX_ID,
                Connection_Protocol_PDU);

        // Wait for OpenProtocolConfirm() to notify that the Control Protocol has been opened
        try
        {
            // The method holds this monitor, which makes wait() legal. The loop ends when
            // openProtocolConfirm() sets the flag, or when run() ends and clears Process_Packets
            // before its notifyAll().
            while (!Open_Control_Protocol_Confirmed && Process_Packets)
                wait();
            // Validity alone decides success. The result code only picks which exception is
            // thrown, and it keeps RESULT_PROTOCOL_ERROR if run() ended before any confirm.
            if (getValidityState() != IS_VALID)
            {
                diagnostics
                        .errorOutput("openControlProtocol: ERROR: Failed to create Control Connection!!!");
                if (Open_Control_Protocol_Result == STConnectionResults.RESULT_AUTHENTICATION_FAILURE)
                {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Authentication failure!");
                    throw (new STExceptionAuthenticationFailure("Authentication failed"));
                }
                else if (Open_Control_Protocol_Result == STConnectionResults.RESULT_ALLOCATION_FAILURE)
                {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Resource failure!");
                    throw (new STExceptionResourceFailure("No Server resources"));
                }
                else if (Open_Control_Protocol_Result == STConnectionResults.RESULT_TOO_MANY_USERS)
                {
                    diagnostics.errorOutput("openControlProtocol: ERROR: Too many users!");
                    throw (new STExceptionTooManyUsers("Too Many Users"));
                }
                else
                {
                    diagnostics
                            .errorOutput("openControlProtocol: ERROR: Unknown failure creating control channel!");
                    throw (new Exception("Protocol failure creating control channel"));
                }
            }
        }
        catch (InterruptedException e)
        {
            diagnostics.exceptionOutput("openControlProtocol: EXCEPTION - " + e, e);
            throw (new Exception(
                    "Failure occured while waiting for Control Protocol to be opened."));
        }
        catch (IllegalMonitorStateException e)
        {
            diagnostics.exceptionOutput("openControlProtocol: EXCEPTION - " + e, e);
            throw (new Exception(
                    "Failure occured while waiting for Control Protocol to be opened."));
        }
    }

    /**
     * Open a protocol engine connection over an already established connection
     * 
     * @param Protocol_Listener
     *            The Connection listener for the underlying protocol
     * @param Protocol_ID
     *            The protocol ID for the underlying protocol.
     * @param Open_Protocol_Result_Code
     *            One of the Connection Results Codes being used within this protocol. If no results codes
     *            are used, the value of this parameter should be 0.
     * @param Open_Protocol_Parameters
     *            An array of parameters that are used along with the Open_Protocol_Result_Code which give
     *            further information on the result of the opening of this protocol. The format of the
     *            parameters is protocol specific.
     */

    public byte openProtocol(STConnectionListener Protocol_Listener, byte Protocol_ID,
            byte Open_Protocol_Result_Code, byte[] Open_Protocol_Parameters) throws Exception
    {
        byte Connection_Protocol_PDU_Bytes[] = null;
        int Connection_Protocol_PDU_Fixed_Length = 3; // 3 = PDU_TAG(1) + Protocol_ID(1) + Result_Code(1)
        // The protocol ID is used directly as the multiplex ID. The listener is stored before the
        // request is sent so the confirm can find it. The key is the byte cast to char, as in
        // every other put, get and remove.
        byte Protocol_Multiplex_ID = Protocol_ID;

        // Add this protocol to our listeners list
        Connection_Listeners.put(new Character((char) Protocol_Multiplex_ID), Protocol_Listener);

        // Create a new PDU and have the outbound packet handler process it
        Connection_Protocol_PDU_Bytes = new byte[Connection_Protocol_PDU_Fixed_Length
                + Open_Protocol_Parameters.length];
        // Layout: tag, protocol ID, result code, then the parameters verbatim, with no length
        // field. Parameters must not be null, so pass an empty array for none. Two parameters give
        // a 5-byte PDU.
        Connection_Protocol_PDU_Bytes[0] = TC_OPEN_PROTOCOL_REQUEST;
        Connection_Protocol_PDU_Bytes[1] = Protocol_ID;
        Connection_Protocol_PDU_Bytes[2] = Open_Protocol_Result_Code;
        System.arraycopy(Open_Protocol_Parameters, 0, Connection_Protocol_PDU_Bytes,
                Connection_Protocol_PDU_Fixed_Length, Open_Protocol_Parameters.length);

        // Sent on the control multiplex ID. The protocol's own ID travels inside the PDU.
        Outbound_Packet_Handler.addPacket(TOP_PRIORITY, CONTROL_MULTIPLEX_ID,
                Connection_Protocol_PDU_Bytes);

        return Protocol_Multiplex_ID; // Return Protocol Multiplex ID
    }

    public void closeProtocol(byte protocolId, byte[] closeProtocolParameters) throws Exception
    {
        byte Connection_Protocol_PDU_Bytes[] = null;

        // Layout: tag, protocol ID, then the parameters. closeProtocolParameters must not be null.
        Connection_Protocol_PDU_Bytes = new byte[closeProtocolParameters.length + 2];
        Connection_Protocol_PDU_Bytes[0] = TC_CLOSE_PROTOCOL_REQUEST;
        Connection_Protocol_PDU_Bytes[1] = protocolId;
        System.arraycopy(closeProtocolParameters, 0, Connection_Protocol_PDU_Bytes, 2,
                closeProtocolParameters.length);

        // The listener is removed only after the request is queued, and there is no wait for a
        // reply. A TC_CLOSE_PROTOCOL_CONFIRM reaches the default branch in run().
        Outbound_Packet_Handler.addPacket(TOP_PRIORITY, CONTROL_MULTIPLEX_ID,
                Connection_Protocol_PDU_Bytes);

        // Protocol is closed, no longer need to send events to the listener
        Connection_Listeners.remove(new Character((char) protocolId));
    }

    /***********************************************************************************************
     * Protected Methods
     **********************************************************************************************/

    /**
     * Allocate the next available Multiplex ID to be used by a specific protocol PDU.
     * 
     * @return multiplexId The next available multiplex ID
     */

    protected byte allocateMultiplexID()
    {
        // The byte counter starts at 1. After 127 it wraps to -128 and later comes back to 0,
        // which is CONTROL_MULTIPLEX_ID.
        return Multiplex_ID_Counter++;
    }

    /***********************************************************************************************
     * Runnable Interface
     **********************************************************************************************/

    /**
     * Primary execute loop for processing inbound packets. When processing ends, all registered
     * listeners are notified that the connection was lost and the connection is stopped.
     */

    public void run()
    {
        byte[] Packet_Data = null; // An inbound packet that this loop will process.

        // The loop ends on a null packet, on a cleared Process_Packets, or on any exception thrown
        // by waitForPacket().
        try
        {
            // Loop until the packet handler shuts down or this thread is stopped
            while (true)
            {

                // Wait for an inbound packet to be processed
                STDataPacket Inbound_Packet = Inbound_Packet_Handler.waitForPacket();

                // Stop if packet processing was turned off or the packet handler returned no packet.
                if (!Process_Packets || Inbound_Packet == null)
                    break;
                else
                {
                    // Errors in a single packet are logged and the loop continues, so one
                    // malformed PDU does not end the connection.
                    try
                    {
                        // Control PDUs are handled here, all others go to the protocol's listener
                        if (Inbound_Packet.getMultiplexID() == CONTROL_MULTIPLEX_ID)
                        {
                            Packet_Data = Inbound_Packet.getPacket();
                            // Byte 0 is the PDU tag. An empty packet throws here and is logged by
                            // the inner catch.
                            switch (Packet_Data[0])
                            {
                                case TC_OPEN_PROTOCOL_CONFIRM:
                                    openProtocolConfirm(Packet_Data);
                                    break;
                                case TC_AUTHENTICATE_REQUEST_EX:
                                    authenticateRequest(Packet_Data);
                                    break;
                                default:
                                    diagnostics.warningOutput("run: unknown control PDU received.");
                                    break;
                            }
                        }
                        else
                        {
                            // Get listener for the multiplex ID and send data
                            STConnectionListener Protocol_Listener = (STConnectionListener) Connection_Listeners
                                    .get(new Character((char) Inbound_Packet.getMultiplexID()));

                            // Packets for a multiplex ID with no registered listener are dropped
                            // without a log entry.
                            if (Protocol_Listener != null)
                                Protocol_Listener.processProtocolPacket(Inbound_Packet.getPacket());
                        }
                    }
                    catch (Exception e)
                    {
                        diagnostics.exceptionOutput("run: EXCEPTION - " + e, e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Log a trace if we are overriding the stopped attribute (meaning a real error occurred)
            if (Process_Packets)
                diagnostics.exceptionOutput("run: EXCEPTION - " + e, e);
        }
        finally
        {
            Hashtable clone;
            synchronized (Connection_Listeners)
            {
                // Listeners are notified from a copy, so a callback that opens or closes a
                // protocol does not disturb the enumeration.
                clone = (Hashtable) Connection_Listeners.clone();
            }
            Enumeration listeners = clone.elements();
            while (listeners.hasMoreElements())
            {
                STConnectionListener listener = (STConnectionListener) listeners.nextElement();
                // Every exit reason, including exceptions, is reported as
                // CONNECTION_SOCKET_INPUT_EOF.
                listener.connectionLost(CONNECTION_SOCKET_INPUT_EOF);
            }
            // Overridable: STConnectionAuto.stop() also closes the socket here.
            stop();
            synchronized (this)
            {
                // Wakes a caller still waiting in openControlProtocol(). Process_Packets is false
                // by now, so that caller reports a failure.
                notifyAll();
            }
        }
    }

    /**
     * Layout: tag, protocol ID, result code, then optional protocol parameters starting at byte 3.
     */
    private void openProtocolConfirm(byte[] Packet_Data)
    {
        byte[] Open_Protocol_Parameters = null; // Protocol specific parameter array
        int Open_Protocol_Parameter_Length = 0; // Length of parameter array
        STConnectionListener Protocol_Listener = null; // Registed listener for a specific protocol

        if ((int) Packet_Data[1] == CONTROL_PROTOCOL)
        {
            Open_Control_Protocol_Result = Packet_Data[2];
            // Must be set before setValidityState() notifies. Otherwise the woken waiter could
            // still see false and wait again.
            Open_Control_Protocol_Confirmed = true;
            if (Open_Control_Protocol_Result == STConnectionResults.RESULT_SUCCESSFUL)
                // Update Connection Status to Valid. This will notify the waiting thread.
                setValidityState(IS_VALID);
            else
                setValidityState(IS_INVALID);
        }
        else
        {
            // Open Protocol Parameter Length = total packet length - fixed TC_OPEN_PROTOCOL_CONFIRM
            // length
            Open_Protocol_Parameter_Length = Packet_Data.length - 3;
            // A confirm with exactly 3 bytes gives the listener null, not an empty array.
            if (Open_Protocol_Parameter_Length != 0)
            {
                Open_Protocol_Parameters = new byte[Open_Protocol_Parameter_Length];
                System.arraycopy(Packet_Data, 3, Open_Protocol_Parameters, 0,
                        Open_Protocol_Parameter_Length);
            }

            // Find the base protocol and pass the packet off to that protocol
            // using the specific protocol connection listener.
            Protocol_Listener = (STConnectionListener) Connection_Listeners
                    .get(new Character((char) Packet_Data[1]));

            // Any non-zero result removes the listener after it has been told, because
            // RESULT_SUCCESSFUL is 0. A retry needs a new openProtocol() call.
            if (Protocol_Listener != null)
                // Base protocol found, let the protocol handle the packet
                Protocol_Listener.openProtocolResponse(Packet_Data[2], Open_Protocol_Parameters);

            // remove listener if the protocol has not been allowed to be opened
            if (Packet_Data[2] != 0)
                Connection_Listeners.remove(new Character((char) Packet_Data[1]));
        }
    }

    /**
     * Challenge layout: tag, multiplex ID, one unread byte, then a 2-byte big-endian length at
     * bytes 3-4 and the challenge from byte 5. Example: 0x00 0x10 gives a 16-byte challenge. Any
     * failure is logged and no reply is sent.
     */
    private void authenticateRequest(byte[] Packet_Data)
    {
        try
        {
            byte[] Response_Array = null; // Bytes to send to the server
            STAccessToken Response_Token = null; // Contains the response token.
            byte[] Encoded_Token = null;
            int Encoded_Token_Length = 0;
            byte[] Secret_Value = null;
            int Secret_Value_Length = 0;
            int Protocol_Packet_Length = 0;

            // Allocate and copy the Secret Value
            Protocol_Packet_Length = (((int) Packet_Data[3] & 0x0FF) << 8)
                    | ((int) Packet_Data[4] & 0x0FF);
            Secret_Value_Length = Protocol_Packet_Length;
            Secret_Value = new byte[Secret_Value_Length];
            // A packet shorter than 5 + the stated length throws here, and no reply is sent.
            System.arraycopy(Packet_Data, 5, Secret_Value, 0, Secret_Value_Length);

            byte Multiplex_ID;
            // If the control protocol, encode the response with an MD5 Token
            if (Packet_Data[1] == CONTROL_PROTOCOL)
            {
                // Without a stored token, the control protocol still gets a reply, with token type
                // 0 and length 0.
                if (Access_Token != null)
                {
                    Response_Token = Access_Token; // Always use MD5 of the Access Token
                    Encoded_Token = Response_Token.encode("MD5", Secret_Value, null); // Encode
                    // with
                    // the
                    // Secret_Value
                    Encoded_Token_Length = Encoded_Token.length;
                }
                Multiplex_ID = CONTROL_PROTOCOL;
            }
            else
            {
                // For other protocols, the listener's string becomes a type 4 token. It is encoded
                // with the access token, and only when both the listener and the access token
                // exist.
                Multiplex_ID = Packet_Data[1];
                STConnectionListener connectionListener = (STConnectionListener) Connection_Listeners
                        .get(new Character((char) Multiplex_ID));
                if (connectionListener != null && Access_Token != null)
                {
                    // If it's OCT, encode with the TID
                    Response_Token = new STAccessToken(connectionListener
                            .authenticateRequest(Multiplex_ID), (byte) 4);
                    Encoded_Token = Response_Token.encode("RC2/CBC/PKCS5Padding", Secret_Value,
                            Access_Token);
                    if (Encoded_Token != null)
                    {
                        Encoded_Token_Length = Encoded_Token.length;
                    }
                }
                // This changes the received array in place. Multiplex_ID still holds the original
                // ID for the reply.
                Packet_Data[1] = CONTROL_PROTOCOL;
            }

            // Reply layout: tag, multiplex ID, token type, 2-byte big-endian token length, then
            // the token. Example: a 16-byte token gives 21 bytes with length bytes 0x00 0x10.
            Response_Array = new byte[Encoded_Token_Length + 5];
            Response_Array[0] = STConnectionProtocol.TC_AUTHENTICATE_CONFIRM_EX;
            Response_Array[1] = Multiplex_ID;
            if (Response_Token != null)
                Response_Array[2] = Response_Token.getAccessTokenType();
            else
                Response_Array[2] = 0; // In case of error
            Response_Array[3] = (byte) ((Encoded_Token_Length >> 8) & 0x0FF);
            Response_Array[4] = (byte) (Encoded_Token_Length & 0x0FF);
            if (Encoded_Token_Length > 0)
                System.arraycopy(Encoded_Token, 0, Response_Array, 5, Encoded_Token_Length);

            // Process packet with top priority
            Outbound_Packet_Handler.addPacket(TOP_PRIORITY, CONTROL_MULTIPLEX_ID,
                    Response_Array);
        }
        catch (Exception e)
        {
            diagnostics.exceptionOutput("authenticateRequest: EXCEPTION - " + e, e);
        }
    }

    /**
     * Synchronized so that notifyAll() is legal. It wakes the thread waiting in
     * openControlProtocol().
     */
    protected synchronized void setValidityState(int validityState)
    {
        Validity_State = validityState;

        // Notify the stConnection main thread only since we are connected to one thread, can notifyAll()
        // or notify()
        notifyAll();
    }

    public int getValidityState()
    {
        return Validity_State;
    }

    public STAccessToken getAccessToken()
    {
        return Access_Token;
    }

    /**
     * Outbound_Packet_Handler is null before connect() and after stop(), so a call at those times
     * throws.
     */
    public void sendOutboundPacket(byte Priority, byte multiplexId, byte[] packet) throws Exception
    {
        Outbound_Packet_Handler.addPacket(Priority, multiplexId, packet);
    }

    /**
     * Prepare the connection for use.
     */
    public abstract void initialize() throws STException;

    /**
     * Attempts to establish a connection to the host.
     * 
     * @exception STExceptionHostNotFound
     *                Thrown when no connection can be established.
     */
    public abstract void connect() throws STExceptionHostNotFound;

    /**
     * Get the local address for this connection.
     * 
     * @return InetAddress
     */
    public abstract InetAddress getLocalAddress();

    public String getDirectHost()
    {
        return Direct_Host;
    }

    public int getDirectPort()
    {
        return Direct_Port;
    }

    public String getHttpHost()
    {
        return Http_Host;
    }

    public int getHttpPort()
    {
        return Http_Port;
    }

    /**
     * Abort the connection. Call this method only if the connection needs to be dropped with a connection
     * failure.
     */
    public void abortConnection()
    {
        // Shutdown connection
        shutdownConnection();

        // Notify listeners that we have lost the connection
        Hashtable clone;
        // Listeners can also be told again from run() when the connection thread ends after
        // shutdownConnection().
        synchronized (Connection_Listeners)
        {
            clone = (Hashtable) Connection_Listeners.clone();
        }
        Enumeration listeners = clone.elements();
        while (listeners.hasMoreElements())
        {
            STConnectionListener listener = (STConnectionListener) listeners.nextElement();
            listener.connectionLost(CONNECTION_SOCKET_INPUT_EOF);
        }
    }

    public synchronized StatusService getStatusService()
    {
        return statusService;
    }

    public synchronized void setStatusService(StatusService statusService)
    {
        this.statusService = statusService;
    }

    /**
     * Events are dropped when no StatusService is set.
     */
    protected void fireStatusEvent(StatusEvent event)
    {
        if (getStatusService() != null)
            getStatusService().fireStatusEvent(event);
    }

    /**
     * Open a connection to the Sametime host, create both inbound and outbound packet handlers, and start
     * the control protocol.
     * 
     * @param login
     *            The login name.
     * @param passwordOrTID
     *            The password or token ID.
     * @param token
     *            Location of the access token for authentication.
     * 
     * @exception STException
     *                Thrown if any Exception occurs during Connection.
     */
    public void openConnection(String login, String passwordOrTID, STAccessToken token)
            throws STException
    {
        // General exception, used below for signalling only!
        STException stException = null;
        // connect() starts the connection thread first, because run() reads the confirm that
        // openControlProtocol() waits for.
        try
        {
            connect();
            openControlProtocol(login, passwordOrTID, token);
        }
        catch (STExceptionHostNotFound exception)
        {
            // Log the exception within the below if statement and throw the
            // exception
            stException = exception;
        }
        catch (Exception exception)
        {
            // Authentication, resource and too-many-users failures all become
            // STExceptionConnectionFailed here, so callers cannot tell them apart.
            stException = new STExceptionConnectionFailed("Error creating connection");
        }

        // Log the exception and throw it
        if (stException != null)
        {
            diagnostics.exceptionOutput("openConnection: EXCEPTION - " + stException, stException);
            throw stException;
        }
    }

    /**
     * Returns a copy, so changes to the result do not reach the connection.
     */
    public Map getProperties()
    {
        Map clone = new HashMap();
        synchronized (properties)
        {
            clone.putAll(properties);
        }
        return clone;
    }

    public void setProperties(Map properties)
    {
        synchronized (this.properties)
        {
            this.properties.clear();
            this.properties.putAll(properties);
        }
    }

    public Object getProperty(String name)
    {
        Object value = null;
        if (properties.containsKey(name))
            value = properties.get(name);
        return value;
    }

    /**
     * A stored value that is not a String throws ClassCastException.
     */
    public String getProperty(String name, String defaultValue)
    {
        String value = defaultValue;
        if (properties.containsKey(name))
            value = (String) properties.get(name);
        return value;
    }

    public int getProperty(String name, int defaultValue)
    {
        int value = defaultValue;
        try
        {
            // A missing key returns the default, because Integer.parseInt(null) throws
            // NumberFormatException. A value that is not a String throws ClassCastException, which
            // is not caught.
            value = Integer.parseInt((String) properties.get(name));
        }
        catch (NumberFormatException e)
        {
            // Ignore
        }
        return value;
    }
}
