/*
 * Runs a request/response protocol with a native appshare process over one loopback TCP socket,
 * encoding every field as a BER-style tag, length and value. initialize() listens on a free
 * loopback port, passes that port to AutoProcessManager, accepts one connection and sends the
 * library-init request, keeping the returned integer as the instance id. Each public call follows
 * the same order: putRequestHeader, one put per argument into the shared sendBuffer, finishRequest
 * to append end-of-contents and write, then getResponseHeader, an optional typed read, and
 * finishResponse to consume the closing end-of-contents. Any framing mismatch or I/O exception
 * calls closeSocketConnection, which clears the instance id and active flag, so later public calls
 * return their default values without touching the socket. Every public method is synchronized on
 * the instance, so one thread's request and its reply cannot interleave with another's.
 */
package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Holds at most one live connection; its fields are read and written only by synchronized public
 * methods or by the private helpers they call.
 */
public class UnixTCPAppshare {

    /**
     * Is -1 while no library instance exists; set from the INITLIBRARY reply and reset by
     * closeSocketConnection, and isInitialized tests only this value.
     */
    private int     m_instanceId    = -1;
    /**
     * Gates every public request: it is set true only after a connection is accepted in initialize
     * and cleared by closeSocketConnection.
     */
    private boolean m_ConnectionActive = false;
    
    /**
     * The single accepted connection; finishRequest fetches its output stream on every request,
     * while replies are read through m_in.
     */
    private Socket         m_socket = null;
    private InputStream    m_in     = null;
    
    // Sets the timeout on the accept() call in milliseconds.
    private static final int SOCKET_ACCEPT_TIMEOUT = 5000;

    /**
     * Command codes sent in each request header and expected back in each response header;
     * putRequestHeader sends them as a one-byte integer, so every code must stay within 0–255.
     */
    private static final int ISCONTROLALLOWED = 1;
    private static final int ISWINDOWCLOSED = 2;
    private static final int REGISTERSESSION = 3;
    private static final int GETWINDOWUPDATE = 4;
    private static final int GETMOUSEUPDATE = 5;
    private static final int POSTUSERINPUT = 6;
    private static final int ATTACHTOWINDOW = 7;
    private static final int SETPOSITION = 8;
    private static final int DETACHFROMWINDOW = 9;
    private static final int GETINTPROPERTY = 10;
    private static final int ALLOWCONTROL = 11;
    private static final int DELETEWINDOWLIST = 12;
    private static final int GETSHAREDFRAMEHANDLE = 13;
    private static final int CREATEWINDOWLIST = 14;
    private static final int GETHANDLEBYINDEX = 15;
    private static final int GETTITLEBYHANDLE = 16;
    private static final int GETHANDLEBYTITLE = 17;
    private static final int GETTITLEBYINDEX = 18;
    private static final int GETDESKTOPHANDLE = 19;

    private static final int INITLIBRARY = 20;
    private static final int SHUTDOWNLIBRARY = 21;
    private static final int ISFRAMESHARINGAVAILABLE = 22;
    private static final int GETICONBYINDEX = 23;
    private static final int GETICONMASKBYINDEX = 24;
    private static final int HIGHLIGHTWINDOW = 25;
    private static final int UNHIGHLIGHTWINDOW = 26;
    private static final int HASSWITCHTOEVENTOCCURRED = 27;
    
    private static final int SETSHARINGSTRINGS = 28;
    
    // ASN.1 tags
    private static  final int    ASN1_EOC      = 0x0;
    private static  final int    ASN1_BOOL     = 0x1;
    private static  final int    ASN1_INT      = 0x2;
    private static  final int    ASN1_OCTET    = 0x4;
    /**
     * Strings travel as BMP values, two bytes per character with the high byte first, in both
     * putString and getResponseString.
     */
    private static  final int    ASN1_BMP      = 0x1e;

    // Pre-allocate send buffer.
    private byte sendBuffer[] = new byte[4096];
    /**
     * Next free position in sendBuffer, which is also the byte count of the request being built;
     * finishRequest sets it back to 0.
     */
    private int bufferIndex = 0;
    
    private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics(UnixTCPAppshare.class);

    /** 
     *    Connect to the native TCP Appshare.
     */
    private int ConnectUnixTCPAppshare(int timeoutValue, int backlog) {

        // Port 0 lets the OS choose a free port; the chosen port is read back after binding and
        // returned, or -1 if any step throws.
        int hostPort = 0;
        boolean autoStart = true;

        ServerSocket ssock = null;

        try {

            // Binding to the loopback address means the listener accepts connections only through
            // the local interface; initialize passes a backlog of 1.
            ssock = new ServerSocket(hostPort, backlog, InetAddress.getLoopbackAddress());
            if(null == ssock) {
                return -1;
            }

            // The real port is needed next, because the listening port is otherwise known only to
            // this socket.
            hostPort = ssock.getLocalPort();

            diagnostics.traceOutput("Listening on port " + hostPort);

            if( autoStart ) {
                // The port is handed to AutoProcessManager before accept() blocks, since nothing
                // else learns the ephemeral port.
                AutoProcessManager apm = new AutoProcessManager(hostPort, backlog);
                apm.init();
            }

            diagnostics.traceOutput("Setting socket timeout to: " + SOCKET_ACCEPT_TIMEOUT);
            // With this timeout accept() throws SocketTimeoutException after 5000 ms with no peer,
            // which the catch turns into a -1 result.
            ssock.setSoTimeout(SOCKET_ACCEPT_TIMEOUT);
            m_socket = ssock.accept();
            diagnostics.traceOutput("After ssock.accept()");
            if( null != m_socket ) {
                m_in = m_socket.getInputStream();
            }
            // Only the single accepted connection is needed, so the listener is closed once
            // accept() returns.
            ssock.close();

        } catch (Exception ex) {
            // Bind, process start and accept-timeout failures all end here, and initialize treats
            // -1 as a failed connection.
            hostPort = -1;
            diagnostics.exceptionOutput("Unable to create native socket connection.", ex);
        }

        return hostPort;
    }

    /**
     * Reads a response header: tag 0xE2, length byte 0x80, the echoed command code and a status
     * integer, which is returned. Example: bytes E2 80 02 01 06 02 01 00 for POSTUSERINPUT pass
     * both checks and return 0. Any mismatch closes the connection and returns -1.
     */
    private int getResponseHeader(int methodId) {

        int ret_int = -1;

        try {
            // Response tag, one byte
            int tag = m_in.read() & 0x000000ff;
        
            if (0xE2 == tag) {
                // Header length
                int size = m_in.read();
                // 0x80 is the indefinite-length form, matching the header written by
                // putRequestHeader; its end is the zero pair that finishResponse reads.
                if (1 << 7 == size) {
                        int receivedMethodId = getResponseInt();
                        // The echoed code must equal the one just sent; a different code means
                        // request and reply are out of step, so the connection is dropped.
                        if (methodId == receivedMethodId) {
                            ret_int = getResponseInt();
                        } else {
                            System.out.println("UnixTCPAppshare.getResponseHeader: bad response type!! "+methodId);
                            closeSocketConnection();
                        }
                } else {
                    System.out.println("UnixTCPAppshare.getResponseHeader: bad header length!! "+size);
                    closeSocketConnection();
                }
            } else {
                System.out.println("UnixTCPAppshare.getResponseHeader: integer tag wrong!! "+tag);
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println ("UnixTCPAppshare.getResponseHeader: caught exception: "+e.getMessage()+"\n");
            System.out.println ("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }

        return ret_int;
    }

    /**
     * Consumes the two zero bytes ending the indefinite-length response; if they stayed in the
     * stream, the next response's header tag check would read a zero and fail.
     */
    private void finishResponse() {
        try {
            // EOC, zero tag
            if( m_in.read() == ASN1_EOC ) {
                // EOC, zero length
                if( m_in.read() != ASN1_EOC ) {
                    System.out.println("UnixTCPAppshare.finishResponse: EOC wrong length!! \n");
                    closeSocketConnection();
                }
            }
            else {
                System.out.println("UnixTCPAppshare.finishResponse: integer tag wrong!! \n");
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.finishResponse: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }
        
    }

    /**
     * Reads an INTEGER of 1 to 4 bytes, most significant first, with no sign extension for shorter
     * lengths. Example: 02 02 01 2C gives (1 << 8) | 0x2C = 300, and 02 01 FF gives 255. A bad tag
     * closes the connection and returns -1; lengths outside 1–4 also return -1.
     */
    private int getResponseInt() {

        int ret_int = -1;

        try {
            // Integer tag, one byte
            int tag = m_in.read();
        
            if( ASN1_INT == tag ) {
                // Integer length
                int size = m_in.read();
                switch(size){
                case 1:
                    // Integer value, one byte
                    ret_int = m_in.read();
                    break;
                case 2:
                    // Integer value, 2 bytes
                    ret_int = m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    break;
                case 3:
                    // Integer value, 3 bytes
                    ret_int = m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    break;
                case 4:
                    // Integer value, 4 bytes
                    ret_int = m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    ret_int = (ret_int << 8) | m_in.read();
                    break;
                default:
                    System.out.println("UnixTCPAppshare.getResponseInt: integer size out of range \n");
                }
            }
            else {
                System.out.println("UnixTCPAppshare.getResponseInt: integer tag wrong!! \n");
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.getResponseInt: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }

        return ret_int;
    }

    /**
     * Reads a BOOLEAN of tag 1 and length 1; any nonzero value byte is true. A bad tag closes the
     * connection and yields false, and a length other than 1 yields false without reading a value
     * byte.
     */
    private boolean getResponseBoolean() {
        
        boolean status = false;

        try {
            // Boolean tag, one byte
            if( ASN1_BOOL == m_in.read() ){
                // Boolean length
                if( 1 == m_in.read() ){
                    // Boolean value, one byte
                    if( m_in.read() == 0 ){
                        status = false;
                    }
                    else{
                        status = true;
                    }
                }
            }
            else {
                System.out.println("UnixTCPAppshare.getResponseInt: integer tag wrong!!");
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.getResponseInt: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }

        return status;
    }

    /**
     * Builds an int from numBytes bytes, most significant first, giving the long form of a BER
     * length. Example: after length byte 0x82, numBytes is 2 and bytes 01 00 give 256.
     */
    private int tagLengthExtended(int numBytes) {
        int ret_int = 0;
        try {
            for (int i = 0; i < numBytes; i++) {
                ret_int = ret_int << 8;
                ret_int = ret_int | m_in.read();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.tagLengthExtended: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }
        return ret_int;
    }

    /**
     * Reads an OCTET STRING with a short or long length. A zero length byte returns null rather
     * than an empty array, so callers get null for an empty value, a bad tag or an I/O failure
     * alike.
     */
    private byte[] getResponseByteArray() {
        byte[] ret_byte_array = null;
        
        try {
            // Octet tag
            if (ASN1_OCTET == m_in.read()) {
                // Get length of octets (in bytes)
                int size;
                if ((size = m_in.read()) != 0) {
                    int length_of_data;
                    // With the high bit clear the byte is the length itself, 0–127; with it set,
                    // the low seven bits count the length bytes that follow. Example: 0x81 0xC8
                    // gives 200.
                    if ((size & 0x80) == 0) {
                        length_of_data = size;
                    } else {
                        length_of_data = tagLengthExtended(size & 0x7f);
                    }
                    ret_byte_array = new byte[length_of_data];
                    // A single read may return fewer bytes than asked for, which is why the
                    // remainder is read below.
                    int bytes_read = m_in.read(ret_byte_array);
                        
                    // The data may arrive in several chunks, so keep reading until all of it has been read.
                    if (bytes_read < length_of_data) {
                        int buffer_offset = bytes_read;
                        int bytes_to_read = length_of_data - bytes_read;
                        int additional_bytes_read = m_in.read(ret_byte_array, buffer_offset, bytes_to_read);
                        // The loop ends when a read returns -1 or exactly the bytes still missing;
                        // each pass advances the offset and shrinks the remaining count by what
                        // arrived.
                        while (additional_bytes_read != -1 && additional_bytes_read < bytes_to_read) {
                            buffer_offset += additional_bytes_read;
                            bytes_to_read -= additional_bytes_read;
                            additional_bytes_read = m_in.read(ret_byte_array, buffer_offset, bytes_to_read);
                        }
                    } 
                }
            } else {
                System.out.println("UnixTCPAppshare.getResponseByteArray: OCTET tag wrong!!");
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.getResponseByteArray: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }

        return ret_byte_array;
    }

    /**
     * Reads a BMP string whose length field counts bytes, two per character with the high byte
     * first. Example: 1E 04 00 48 00 69 gives "Hi". A zero length byte, a bad tag or an exception
     * returns null.
     */
    private String getResponseString() {
        
        String ret_str_array = null;
        char temp_array[] = null;

        try {
            // BMP tag
            if (ASN1_BMP == m_in.read()) {
                // Get length of octets (in bytes)
                int size = 0;

                if ((size = m_in.read()) != 0) {

                    int length_of_data;

                    if ((size & 0x80) == 0) {
                        length_of_data = size;
                    } else {
                        length_of_data = tagLengthExtended(size & 0x7f);
                    }
                    
                    // The byte length is halved to give the character count, e.g. 4 bytes become 2
                    // characters.
                    temp_array = new char[length_of_data/2];

                    // Two bytes per character, high byte first
                    for (int ii = 0; ii < length_of_data/2; ii++) {
                        temp_array[ii] = (char)(
                                (m_in.read() << 8) |
                                m_in.read());
                    }

                    return new String(temp_array);
                    
                }
            } else {
                System.out.println("UnixTCPAppshare.getResponseString: BMP tag wrong!!"); 
                closeSocketConnection();
            }
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.getResponseString: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");
            closeSocketConnection();
        }
 
        return ret_str_array;
    }

    /**
     * Grows to the larger of double the size or the exact need, so one large value grows the
     * buffer in a single step. Example: length 4096, index 4000, need 1000 gives max(8192, 5000) =
     * 8192. The buffer never shrinks afterward.
     */
    private void ensureSendCapacity(int needed) {
        if (bufferIndex + needed > sendBuffer.length) {
            sendBuffer = Arrays.copyOf(sendBuffer, Math.max(sendBuffer.length * 2, bufferIndex + needed));
        }
    }

    /**
     * Always writes the four-byte form whatever the value, six bytes in all, so the reply side
     * reads every int field the same way. Example: 300 becomes 02 04 00 00 01 2C and -1 becomes 02
     * 04 FF FF FF FF.
     */
    private void putInt(int data) {
        ensureSendCapacity(6);
        sendBuffer[bufferIndex++] = ASN1_INT;       // Int tag
        sendBuffer[bufferIndex++] = 4;              // Length 4
        sendBuffer[bufferIndex++] = (byte)((data >> 24) & 0xFF);    // Byte 1
        sendBuffer[bufferIndex++] = (byte)((data >> 16) & 0xFF);    // Byte 2
        sendBuffer[bufferIndex++] = (byte)((data >> 8) & 0xFF);     // Byte 3
        sendBuffer[bufferIndex++] = (byte)(data & 0xFF);            // Byte 4
    }

    /**
     * True is sent as 0xFF and false as 0; getResponseBoolean applies the same rule in reverse and
     * treats any nonzero byte as true.
     */
    private void putBool(boolean value) {
        ensureSendCapacity(3);
        sendBuffer[bufferIndex++] = ASN1_BOOL;   // Bool tag
        sendBuffer[bufferIndex++] = 1;           // Length 1
        if( value ){
            sendBuffer[bufferIndex++] = (byte)255;   // Byte 1
        }
        else{
            sendBuffer[bufferIndex++] = 0;
        }
    }

    /**
     * Always uses the long length form 0x82 with two length bytes holding twice the character
     * count, so capacity is 4 + 2n. Example: "Hi" becomes 1E 82 00 04 00 48 00 69. A null argument
     * throws NullPointerException at string.length() before any byte is written.
     */
    private void putString(String string) {
        ensureSendCapacity(4 + string.length() * 2);

        sendBuffer[bufferIndex++] = ASN1_BMP;
        sendBuffer[bufferIndex++] = (byte)0x82; // BER extended length, 2 length bytes follow
        sendBuffer[bufferIndex++] = (byte)(((string.length() * 2) >> 8) & 0xFF);     // Byte 1
        sendBuffer[bufferIndex++] = (byte)((string.length() * 2) & 0xFF);     // Byte 2
        
        for (int ii = 0; ii < string.length(); ii++) {
            sendBuffer[bufferIndex++] = (byte)((string.charAt(ii) >> 8) & 0xFF);     // Byte 1 of character
            sendBuffer[bufferIndex++] = (byte)((string.charAt(ii)) & 0xFF);            // Byte 2 of character
        }
    }

    /**
     * Same framing as putString but with the OCTET tag and the array length as the byte count, so
     * an array of 300 bytes starts 04 82 01 2C. A null array throws at byte_array.length before
     * any byte is written.
     */
    private void putByteArray(byte[] byte_array) {
        int numBytes = 0;
        ensureSendCapacity(4 + byte_array.length);
        sendBuffer[bufferIndex++] = ASN1_OCTET;
        sendBuffer[bufferIndex++] = (byte)0x82; // BER extended length, 2 length bytes follow
        numBytes = byte_array.length;
        sendBuffer[bufferIndex++] = (byte)((numBytes >> 8) & 0xFF);     // Byte 1
        sendBuffer[bufferIndex++] = (byte)(numBytes & 0xFF);     // Byte 2
        
        // All puts share the sendBuffer, which grows when a request needs more room than it
        // currently has.
        for (int ii = 0; ii < byte_array.length; ii++) {
            sendBuffer[bufferIndex++] = (byte)(byte_array[ii] & 0xFF);     // Byte for byte
        }
    }

    /**
     * Starts every request: tag 0xE1, indefinite length 0x80, then the command code as a one-byte
     * INTEGER. Example: ATTACHTOWINDOW gives E1 80 02 01 07. It must be the first put of a request
     * because it writes at bufferIndex, which finishRequest left at 0.
     */
    private void putRequestHeader(int type) {
        ensureSendCapacity(5);
        
        sendBuffer[bufferIndex++] = (byte) 0xE1;      // Request tag
        sendBuffer[bufferIndex++] = (byte) (1 << 7);  // Header length (with high bit set)
        
        sendBuffer[bufferIndex++] = (byte) ASN1_INT;  // Integer tag
        sendBuffer[bufferIndex++] = (byte) 1;         // Integer length (in bytes)
        sendBuffer[bufferIndex++] = (byte) (type & 0xFF);
         
        return;
    }

    /**
     * Appends the end-of-contents pair that closes the indefinite-length request and sends the
     * whole buffer in one write and flush. The buffer is reset whether or not the write succeeded,
     * so a failed request never leaks into the next one.
     */
    private void finishRequest() {
        
        try {
            OutputStream outputStream = m_socket.getOutputStream();
            ensureSendCapacity(2);
            sendBuffer[bufferIndex++] = (byte) 0;  // EOC tag 
            sendBuffer[bufferIndex++] = (byte) 0;  // EOC length
            outputStream.write(sendBuffer, 0, bufferIndex);
            outputStream.flush();
        } catch (Exception e) {
            System.out.println("UnixTCPAppshare.putRequestHeader: caught exception: "+e.getMessage()+"\n");
            System.out.println("type of exception object is "+e.getClass().getName()+"\n");

            closeSocketConnection();
        }        

        // Clear the used part of the buffer
        for (int ii = 0; ii < bufferIndex; ii++) {
            sendBuffer[ii] = (byte)0x20;                    // 0x20 == space
        }
        bufferIndex = 0;
    }

    //============================================================================
    // Public methods.
    //============================================================================

    public synchronized int getInstanceId(){
        // Returns -1 before initialize succeeds and after any connection loss.
        return m_instanceId;
    }

    public synchronized boolean isInitialized(){
        // True once the INITLIBRARY reply supplied a value other than -1 and no failure has reset
        // it since.
        if( m_instanceId != -1 ){
            return true;
        }
        else{
            return false;
        }
    }

    public synchronized boolean isConnectionActive(){
        return m_ConnectionActive;
    }

    /**
     * Sends the two ids and returns the reply's boolean; false when the connection is inactive or
     * the boolean cannot be read.
     */
    public synchronized boolean isControlAllowed(int instanceId, int appid) {
    
        boolean ret_bool = false; 

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(ISCONTROLALLOWED);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            
            // The header status is read to keep the stream aligned but is discarded; only the
            // boolean body is returned.
            getResponseHeader(ISCONTROLALLOWED);
            ret_bool = getResponseBoolean();
            finishResponse();
        }
        
        return ret_bool;
    }

    /**
     * Defaults to true, so with no active connection the window is reported closed; a failure
     * inside getResponseBoolean yields false instead.
     */
    public synchronized boolean isWindowClosed(int instanceId, int appid) {

        boolean ret_bool = true; 
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(ISWINDOWCLOSED);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            getResponseHeader(ISWINDOWCLOSED);
            ret_bool = getResponseBoolean();
            finishResponse();
        }
        
        return ret_bool;
    }

    /**
     * Returns the reply's integer body: 0 when inactive, -1 when that integer cannot be read.
     */
    public synchronized int registerSession(int instanceId, int appid) {
    
        int ret_int = 0; 
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(REGISTERSESSION);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            getResponseHeader(REGISTERSESSION);
            ret_int = getResponseInt();
            finishResponse();
        }
        
        return ret_int;
    }

    /**
     * Request size here is 5 header bytes, three six-byte ints, a three-byte bool and the two EOC
     * bytes, 28 in all. The returned array is null when inactive, when the reply is empty or when
     * reading fails.
     */
    public synchronized byte[] getWindowUpdate(int instanceId, int sessionId, int appId, boolean fullUpdate) {
    
        byte[] update_image = null;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETWINDOWUPDATE);
            
            // Instance ID
            putInt(instanceId);
            
            // Session ID
            putInt(sessionId);
            
            // App ID 
            putInt(appId);
            
            // Full Update
            putBool(fullUpdate);
            
            finishRequest();
            
            getResponseHeader(GETWINDOWUPDATE);
            update_image = getResponseByteArray();
            finishResponse();
        }
        
        return update_image;
    }

    /**
     * Extends the window-update request with the three mouse ints, making 46 request bytes; the
     * reply body is read the same way and may be null for the same reasons.
     */
    public synchronized byte[] getMouseUpdate(int instanceId, int sessionId, int appId, boolean fullUpdate, int mouse_x, int mouse_y, int mouse_flag) {
    
        byte[] mouse_image = null;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETMOUSEUPDATE);
            
            // Instance ID
            putInt(instanceId);
            
            // Session ID
            putInt(sessionId);
            
            // App ID 
            putInt(appId);
            
            // Full Update
            putBool(fullUpdate);

            //mouse_x
            putInt(mouse_x);
            
            //mouse_y
            putInt(mouse_y);

            //mouse_flag
            putInt(mouse_flag);
            
            finishRequest();
            getResponseHeader(GETMOUSEUPDATE);
            mouse_image = getResponseByteArray();
            finishResponse();
        }
        
        return mouse_image;
    }    
    
    /**
     * Returns the status from the response header rather than a body value: 4 when inactive, -1
     * when the header is rejected. xmlLength is sent as its own int and is not derived from
     * updates.
     */
    public synchronized int postUserInput(int instanceId, byte[] updates, int xmlLength) {
        
        int ret_int = 4;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(POSTUSERINPUT);
            
            // Instance ID
            putInt(instanceId);
            
            // Updates
            putByteArray(updates);
            
            // xmlLength
            putInt(xmlLength);
            
            finishRequest();
            
            ret_int = getResponseHeader(POSTUSERINPUT);
            finishResponse();
        }

        return ret_int;
    }

    /**
     * Sends four ints, three BMP strings and a final int; the reply carries only a header, so its
     * status is the result, with 4 when inactive.
     */
    public synchronized int attachToWindow(int instanceId, int sessionId, int appId, int processId, 
                                String exeName, String windowTitle, String windowClass, int desktopHandle) {
    
        int ret_int = 4;
        
        if( m_ConnectionActive ){
            
            diagnostics.traceOutput("attachToWindow");

            // Request header
            putRequestHeader(ATTACHTOWINDOW);

            // Instance ID
            putInt(instanceId);
            
            // Session ID
            putInt(sessionId);

            // App ID
            putInt(appId);

            // Process ID
            putInt(processId);

            // Executable Name
            putString(exeName);
                    
            // Window Title
            putString(windowTitle);
                    
            // Window Class
            putString(windowClass);
                    
            // Desktop Handle
            putInt(desktopHandle);
                    
            finishRequest();

            ret_int = getResponseHeader(ATTACHTOWINDOW);
            finishResponse();
            
            diagnostics.traceOutput("attachToWindow: after finishResponse()");
            
        }
        
        return ret_int;
    }

    /**
     * Unlike attachToWindow and detachFromWindow, the reply here carries both a header status,
     * which is only printed, and an integer body, which is returned.
     */
    public synchronized int setPosition(int instanceId, int appId, int left, int top, int right, int bottom, boolean bResizeOnly) {
        
        int ret_int = 4;

        System.out.println("--UnixTCPAppshare.setPosition() Start");

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(SETPOSITION);

            // Instance ID
            putInt(instanceId);
            
            // App ID
            putInt(appId);
            
            // Left
            putInt(left);
            
            // Top
            putInt(top);
            
            // Right
            putInt(right);
            
            // Bottom
            putInt(bottom);

            // Resize Only
            putBool(bResizeOnly);
            
            finishRequest();

            int status = getResponseHeader(SETPOSITION);

            System.out.println("--UnixTCPAppshare.setPosition() Status:" + status);

            ret_int = getResponseInt();
            finishResponse();
        }

        System.out.println("--UnixTCPAppshare.setPosition() Finish ret_int:" + ret_int);

        return ret_int;
    }
    
    /**
     * Status-only reply: the header's status is returned, 4 when inactive and -1 when the header
     * is rejected.
     */
    public synchronized int detachFromWindow(int instanceId, int appId) {
        
        int ret_int = 4;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(DETACHFROMWINDOW);

            // Instance ID
            putInt(instanceId);
            
            // App ID
            putInt(appId);

            finishRequest();

            ret_int = getResponseHeader(DETACHFROMWINDOW);
            finishResponse();
        }

        return ret_int;
    }
    
    /**
     * The property name goes out as a BMP string; the reply's integer body is returned, or 4 when
     * inactive.
     */
    public synchronized int getIntProperty(int appId, String property) {
        
        int ret_int = 4;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETINTPROPERTY);
            
            // App ID
            putInt(appId);

            // Property Name
            putString(property);
                    
            finishRequest();
            getResponseHeader(GETINTPROPERTY);
            ret_int = getResponseInt();
            finishResponse();
        }
        
        return ret_int;
    }
    
    /**
     * Returns the header status of the reply; the flag goes out as a BOOLEAN after the instance
     * id.
     */
    public synchronized int allowControl(int instanceId, boolean allowControl) {
        
        int ret_int = 4;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(ALLOWCONTROL);
            
            // Instance ID
            putInt(instanceId);

            // Allow Control
            putBool(allowControl);
            
            finishRequest();
            ret_int = getResponseHeader(ALLOWCONTROL);
            finishResponse();
        }
        
        return ret_int;
    }
    
    /**
     * Uses the stored m_instanceId rather than a parameter; the reply is read only to keep the
     * stream aligned.
     */
    public synchronized void deleteWindowList() {
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(DELETEWINDOWLIST);
            
            // Instance ID
            putInt(m_instanceId);
            
            finishRequest();
            getResponseHeader(DELETEWINDOWLIST);
            finishResponse();
        }
        
    }
    
    /**
     * Sends the stored instance id and baseInfoStr; the header status is only printed, and the
     * integer body is returned, 0 when inactive.
     */
    public synchronized int getSharedFrameHandle(String baseInfoStr) {
        
        int ret_DeskHandle = 0;

        System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Start");

        if( m_ConnectionActive ){

            // Request header
            putRequestHeader(GETSHAREDFRAMEHANDLE);

            // Instance ID
            putInt(m_instanceId);

            putString(baseInfoStr);
                                  
            finishRequest();

            int status = getResponseHeader(GETSHAREDFRAMEHANDLE);

            System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Status:" + status);

            ret_DeskHandle = getResponseInt();

            System.out.println("--UnixTCPAppshare.getSharedFrameHandle() DeskHandle:" + ret_DeskHandle);

            finishResponse();
        }
        
        System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Finish Handle:" + ret_DeskHandle);

        return ret_DeskHandle;
    }
    
    /**
     * Returns the integer body of the reply, 0 when inactive and -1 when that integer cannot be
     * read.
     */
    public synchronized int createWindowList() {
        
        int ret_int = 0;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(CREATEWINDOWLIST);
            
            // Instance ID
            putInt(m_instanceId);
            
            finishRequest();
            getResponseHeader(CREATEWINDOWLIST);
            ret_int = getResponseInt();
            finishResponse();
        }
        
        return ret_int;
    }
    
    /**
     * Sends the stored instance id and index and returns the integer body, with 0 when inactive.
     */
    public synchronized int getHandleByIndex(int index) {

        int ret_int = 0;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETHANDLEBYINDEX);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Index
            putInt(index);

            finishRequest();
            getResponseHeader(GETHANDLEBYINDEX);
            ret_int = getResponseInt();
            finishResponse();
        }
        
        return ret_int;
    }
    
    /**
     * Returns the BMP string body; null when inactive, when the string is empty or when reading
     * fails.
     */
    public synchronized String getTitleByHandle(int handle) {

        String ret_str_array = null;

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETTITLEBYHANDLE);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Handle
            putInt(handle);

            finishRequest();

            getResponseHeader(GETTITLEBYHANDLE);
            ret_str_array = getResponseString();
            finishResponse();
        }

        return ret_str_array;
    }
    
    /**
     * Sends the title as a BMP string after the stored instance id; the integer body is returned,
     * 0 when inactive.
     */
    public synchronized int getHandleByTitle(String title) {
        
        int ret_int = 0;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETHANDLEBYTITLE);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Title
            putString(title);

            finishRequest();
            getResponseHeader(GETHANDLEBYTITLE);
            ret_int = getResponseInt();
            finishResponse();
        }
        
        return ret_int;
    }
    
    /**
     * The parameter value is sent as the second int of the request; the reply string is returned,
     * or null under the same cases as getTitleByHandle.
     */
    public synchronized String getTitleByIndex(int handle) {

        String ret_str_array = null;

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETTITLEBYINDEX);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Index
            putInt(handle);

            finishRequest();
            getResponseHeader(GETTITLEBYINDEX);
            ret_str_array = getResponseString();
            finishResponse();
        }

        return ret_str_array;
    }
    
    /**
     * Sends only the stored instance id; the integer body is returned, 0 when inactive.
     */
    public synchronized int getDesktopHandle() {
        
        int ret_int = 0;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETDESKTOPHANDLE);
            
            // Instance ID
            putInt(m_instanceId);
            
            finishRequest();
            getResponseHeader(GETDESKTOPHANDLE);
            ret_int = getResponseInt();
            finishResponse();
        }

        return ret_int;
    }

    // This is the first function that opens the socket connection.
    public synchronized void initialize() {

        // Both locals start at -1, the failure value of ConnectUnixTCPAppshare and getResponseInt.
        int connUnixSocket = -1;
        int initUnixLib = -1;

        // When a connection is already active the call does nothing, so repeated calls never open
        // a second socket.
        if( !isConnectionActive() ){

            // Passes 2000 as the timeout value and a backlog of 1, since only one peer is
            // accepted.
            connUnixSocket = ConnectUnixTCPAppshare(2 * 1000, 1);
            
            if (connUnixSocket == -1) {
                diagnostics.errorOutput("Connection to native appshare failed.");
                // Clears any socket, stream and flags left by the failed attempt.
                closeSocketConnection();
            }
            else {
                // The flag is set before the init exchange so that a failure during it, which
                // calls closeSocketConnection, leaves the flag false; setting it afterward would
                // override that reset.
                m_ConnectionActive = true;

                // Request header
                putRequestHeader(INITLIBRARY);
                finishRequest();
                getResponseHeader(INITLIBRARY);
                initUnixLib = getResponseInt();
                finishResponse();
                // A reply that cannot be read gives -1 here, so isInitialized stays false even
                // though a socket was opened.
                m_instanceId = initUnixLib;
            }
        }
    }

    public synchronized void shutdown() {
    }
    
    /**
     * Returns the boolean body, false when inactive or when the boolean cannot be read.
     */
    public synchronized boolean isFrameSharingAvailable() {
        
        boolean ret_boolean = false;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(ISFRAMESHARINGAVAILABLE);
            
            // Instance ID
            putInt(m_instanceId);
            
            finishRequest();
            getResponseHeader(ISFRAMESHARINGAVAILABLE);
            ret_boolean = getResponseBoolean();
            finishResponse();
        }
        
        return ret_boolean;
    }
    
    /**
     * Returns the reply's OCTET body; null when inactive, when the body is empty or when reading
     * fails.
     */
    public synchronized byte[] getIconByIndex(int index) {
        
        byte[] ret_icon_array = null;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETICONBYINDEX);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Index
            putInt(index);

            finishRequest();
            getResponseHeader(GETICONBYINDEX);
            ret_icon_array = getResponseByteArray();
            finishResponse();
        }
        
        return ret_icon_array;
    }
    
    /**
     * Same exchange as getIconByIndex under its own command code, with the same null cases.
     */
    public synchronized byte[] getIconMaskByIndex(int index) {
        
        byte[] ret_icon_mask = null;
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(GETICONMASKBYINDEX);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Window Index
            putInt(index);

            finishRequest();
            getResponseHeader(GETICONMASKBYINDEX);
            ret_icon_mask = getResponseByteArray();
            finishResponse();
        }
        
        return ret_icon_mask;
    }
    
    /**
     * The reply carries only a header, which is read and dropped so the stream stays aligned for
     * the next call.
     */
    public synchronized void highlightWindow(int instanceId, int appid) {

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(HIGHLIGHTWINDOW);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            getResponseHeader(HIGHLIGHTWINDOW);
            finishResponse();
        }
        
        return;
    }
    
    /**
     * Status-only exchange like highlightWindow; nothing from the reply reaches the caller.
     */
    public synchronized void unhighlightWindow(int instanceId, int appid) {
        
        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(UNHIGHLIGHTWINDOW);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            getResponseHeader(UNHIGHLIGHTWINDOW);
            finishResponse();
        }
        
        return;
    }
    
    /**
     * Returns the boolean body, false when inactive or when the boolean cannot be read.
     */
    public synchronized boolean hasSwitchToEventOccurred(int instanceId, int appid) {

        boolean ret_bool = false; 

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(HASSWITCHTOEVENTOCCURRED);
            
            // Instance ID
            putInt(instanceId);
            
            // App ID 
            putInt(appid);
            
            finishRequest();
            getResponseHeader(HASSWITCHTOEVENTOCCURRED);
            ret_bool = getResponseBoolean();
            finishResponse();
        }
        
        return ret_bool;
    }

    /**
     * Sends the stored instance id and then eight BMP strings in a fixed order; sendBuffer grows
     * as each string needs room, and the reply is read only to keep the stream aligned.
     */
    public synchronized void setSharingStrings(String shareTitle, String shareHint, String shareOwner,
            String hostName, String ownerName, String sessionName, String presenters, String sessionHints){

        if( m_ConnectionActive ){
            // Request header
            putRequestHeader(SETSHARINGSTRINGS);
            
            // Instance ID
            putInt(m_instanceId);
            
            // Sharing strings
            putString(shareTitle);
            putString(shareHint);
            putString(shareOwner);
            putString(hostName);
            putString(ownerName);
            putString(sessionName);
            putString(presenters);
            putString(sessionHints);

            finishRequest();
            getResponseHeader(SETSHARINGSTRINGS);
            finishResponse();
        }
        
        return;
    }

    /**
     * May run several times in one failed exchange, since each later read meets a null m_in and
     * fails again; every run after the first only resets the two fields and m_in.
     */
    private void closeSocketConnection(){

        // The id and flag are reset first, so public callers see an inactive connection even if
        // closing the socket throws.
        m_instanceId = -1;
        m_ConnectionActive = false;

        if(null != m_socket) {
            try{
                m_socket.close();
            }
            catch ( Exception ex){
                System.out.println("UnixTCPAppshare.shutdown(): caught exception: "+ex.getMessage());
            }
            m_socket = null;
        }
        m_in = null;
    }
}
