/*
 * Runs a request/reply protocol with a native helper process over one loopback TCP connection,
 * using tagged, length-prefixed fields. connect() calls startListening, which opens a server
 * socket on a free port, starts the native process through ProcessLauncher and accepts its
 * connection back; it then sends a connect request and keeps the session handle from the reply.
 * Each public operation builds a request in the shared byte buffer (writeHeader, then tagged
 * writeX calls), sends it with flushRequest, and parses the reply in a fixed order:
 * readResponseHeader, then typed reads, then finishResponse2. Most send or parse errors clear the
 * connected flag, after which operations skip the exchange and return their default values. Every
 * public method is synchronized, so one request and its reply are never interleaved with another
 * on the single socket.
 */
package com.pelrara.sametime.appshare.host.b;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class mtk743 {
    /**
     * Next write index into buffer. flushRequest sets it back to 0 after every send, so each
     * request is built from index 0.
     */
    private int bufferPos;
    /**
     * Starts at 4096 bytes. Only writeByteArray grows it, to the current position plus the payload
     * length plus 4096 spare bytes.
     */
    private byte[] buffer;
    /**
     * Set from the accepted socket in startListening. The read helpers consume it a byte at a
     * time, so they must be called in exactly the order the native side writes the reply fields.
     */
    private InputStream input;

    /**
     * Tag bytes written before each request field; the read helpers compare the first byte of each
     * reply field against the same constants.
     */
    private static final int TAG_BMP_STRING   =   30;
    private static final int TAG_OCTET_STRING =    4;

    private static final int TAG_INTEGER      =    2;
    private static final int TAG_BOOLEAN      =    1;


    /**
     * flushRequest appends two of these bytes to close every request, and finishResponse2 expects
     * every reply to end with two of them.
     */
    private static final int TAG_END          =    0;

    // Commands used to communicate between the Java process and the
    // native process.
    private static final int OP_SHUTDOWN                = 22;
    /**
     * writeHeader sends only the low 8 bits of an opcode, as a one-byte tagged integer.
     * readResponseHeader then requires the reply to echo the same opcode.
     */
    private static final int OP_DISCONNECT              = 21;
    private static final int OP_CONNECT                 = 20;
    private static final int OP_GET_SHARED_COUNT        = 19;
    private static final int OP_GET_WINDOW_TITLE        = 18;
    private static final int OP_FIND_WINDOW             = 17;
    private static final int OP_GET_WINDOW_NAME         = 16;
    private static final int OP_GET_WINDOW_STATE        = 15;
    private static final int OP_GET_APP_COUNT           = 14;
    private static final int OP_GET_SHARED_FRAME_HANDLE = 13;
    private static final int OP_RELEASE_ALL             = 12;
    private static final int OP_SET_TOPMOST             = 11;
    private static final int OP_SET_TITLE               = 10;
    private static final int OP_SET_CURSOR              = 9;
    private static final int OP_SET_POSITION            = 8;
    private static final int OP_ATTACH_TO_WINDOW        = 7;
    private static final int OP_SEND_DATA               = 6;
    private static final int OP_CAPTURE_REGION          = 5;
    private static final int OP_CAPTURE_WINDOW          = 4;
    private static final int OP_GET_WINDOW_ATTRIBUTE    = 3;
    private static final int OP_CHECK_PERMISSION        = 2;
    private static final int OP_REQUEST_ACCESS          = 1;


    /**
     * Used as the accept timeout on the listening socket. If the native process does not connect
     * within 5000 ms, accept throws and startListening returns -1.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * The one connection to the native process. connect replaces it and shutdown closes it.
     */
    private Socket socket;

    // Whether the connection to the native process is usable
    private static boolean connected = false;

    // Client session handle
    private int sessionHandle = 0;

    /**
     * Resolves the class through the classRef cache: loadClass runs only while classRef is null,
     * and the result is stored for later use.
     */
    private static Diagnostic log =
            Diagnostic.getDiagnostic((mtk743.classRef == null ? (mtk743.classRef = loadClass("com.pelrara.sametime.appshare.host.b.mtk743")) : mtk743.classRef).getName());

    /**
     * Cached Class object, filled in lazily by the log field initializer.
     */
    static Class classRef;

    /**
     * Wraps Class.forName. A ClassNotFoundException is rethrown as NoClassDefFoundError with the
     * same message, so a failure surfaces as an Error during static initialization.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Sends the OP_SHUTDOWN opcode with the session handle and returns the boolean from the reply.
     * It returns false with no I/O when not connected, and also when the boolean field cannot be
     * parsed.
     */
    public synchronized boolean queryEnabled(){

        boolean bReturn = false;
        if(connected){
            writeHeader(OP_SHUTDOWN);
            this.writeInt(this.sessionHandle);

            this.flushRequest();

            this.readResponseHeader(OP_SHUTDOWN);
            bReturn = this.readBoolean();
            this.finishResponse2();
        }
        return bReturn;
    }


    /**
     * Sends the OP_DISCONNECT opcode only while connected. It always clears the session handle and
     * the flag and closes the socket, so a later connect() must open a new connection before any
     * operation does I/O again.
     */
    public synchronized void shutdown(){
        if(this.connected) {
            this.writeHeader(OP_DISCONNECT);
            this.writeInt(this.sessionHandle);
            this.flushRequest();

            this.readResponseHeader(OP_DISCONNECT);
            this.finishResponse2();
        }
        // State is cleared even if the disconnect exchange failed, so later calls see no
        // connection and skip the socket.
        this.sessionHandle = 0;

        this.connected = false;

        //Close socket!
        try {
            this.socket.close();
        } catch (Exception ex15) {
            System.out.println("UnixTCPAppshare.shutdown(): caught exception: "
                    + ex15.getMessage());
        }
    }

    /**
     * startListening returns the listening port or -1. On -1 the flag stays false and no request
     * is sent. On success the connect request carries only the header, and the reply body is one
     * int, the session handle.
     */
    public synchronized void connect() {
        int sessionhandle = -1;
        int status = -1;
        int socket = -1;
        // The 2000 is not used for binding, because startListening always asks for a free port.
        // The 1 is the accept backlog.
        socket = this.startListening(2000,1);
        if (socket == -1) {
            mtk743.log.info("Connection to native appshare failed.");
            this.connected = false;

        } else {
            // The flag is set before the exchange so the send and read helpers run. Any error
            // during the exchange clears it again, and the check below then leaves the previous
            // session handle in place.
            this.connected = true;
            this.writeHeader(OP_CONNECT);
            this.flushRequest();

            // The reply status is read to keep the stream aligned, but connect uses only the int
            // that follows it.
            status = this.readResponseHeader(OP_CONNECT);

            sessionhandle = this.readInt();

            this.finishResponse2();
        }

        // The handle is stored only if every reply field parsed. Otherwise sessionHandle keeps its
        // old value, 0 after construction or shutdown.
        if (this.isConnected()) {
            this.sessionHandle = sessionhandle;
        }
    }


    /**
     * Sends the session handle and returns the int from the reply body. It returns 0 when not
     * connected, and -1 if the int field's tag is wrong.
     */
    public synchronized int getSharedCount() {
        int iReturn = 0;
        int status = -1;
        if (this.connected) {
            this.writeHeader(OP_GET_SHARED_COUNT);
            this.writeInt(this.sessionHandle);

            flushRequest();

            status = this.readResponseHeader(OP_GET_SHARED_COUNT);

            iReturn = this.readInt();

            this.finishResponse2();
        }
        return iReturn;
    }



    /**
     * Returns the reply string. The result is null when not connected, when the reply string has
     * zero length, or when reading fails.
     */
    public synchronized String getWindowTitle(final int cmnWindowDesc) {
        String strReturn = null;
        int status = -1;
        if (this.connected) {
            this.writeHeader(OP_GET_WINDOW_TITLE);
            this.writeInt(this.sessionHandle);
            this.writeInt(cmnWindowDesc);

            flushRequest();

            status = this.readResponseHeader(OP_GET_WINDOW_TITLE);

            strReturn = this.readString();

            this.finishResponse2();
        }
        return strReturn;
    }

    /**
     * The name goes out as a two-bytes-per-char string field after the session handle. The int
     * from the reply body is returned, or 0 when not connected.
     */
    public synchronized int findWindow(final String windowName) {
        int iReturn = 0;
        int status = -1;
        if(this.connected){
            this.writeHeader(OP_FIND_WINDOW);
            this.writeInt(this.sessionHandle);
            this.writeString(windowName);

            flushRequest();

            status = this.readResponseHeader(OP_FIND_WINDOW);
            iReturn = this.readInt();

            this.finishResponse2();
        }
        return iReturn;
    }


    /**
     * Same request shape as getWindowState: session handle, then an index. The reply body is one
     * string, null if empty, absent or unreadable.
     */
    public synchronized String getWindowName(final int number) {
        String strReturn = null;
        int status = -1;
        if (this.connected) {
            this.writeHeader(OP_GET_WINDOW_NAME);
            this.writeInt(this.sessionHandle);
            this.writeInt(number);
            flushRequest();
            status = this.readResponseHeader(OP_GET_WINDOW_NAME);

            strReturn = this.readString();

            this.finishResponse2();
        }
        return strReturn;
    }

    /**
     * Sends the session handle and the index and returns the int from the reply body, or 0 when
     * not connected.
     */
    public synchronized int getWindowState(final int number) {
        int iReturn = 0;
        int status = -1;
        if (this.connected) {
            this.writeHeader(OP_GET_WINDOW_STATE);
            this.writeInt(this.sessionHandle);
            this.writeInt(number);
            flushRequest();

            status = this.readResponseHeader(OP_GET_WINDOW_STATE);

            iReturn = this.readInt();

            this.finishResponse2();
        }
        return iReturn;
    }



    /**
     * Sends only the session handle. The reply body is one int, returned as is, or 0 when not
     * connected.
     */
    public synchronized int getAppCount() {
        int iReturn = 0;
        int status = -1;
        if (this.connected) {
            this.writeHeader(OP_GET_APP_COUNT);
            this.writeInt(this.sessionHandle);
            flushRequest();

            status = this.readResponseHeader(OP_GET_APP_COUNT);
            iReturn = this.readInt();
            this.finishResponse2();
        }
        return iReturn;
    }

    /**
     * Same exchange as findWindow, under another opcode. It also prints the status and handle to
     * standard output.
     */
    public synchronized int getSharedFrameHandle(final String windowName) {
        int iReturn = 0;
        int status = -1;
        System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Start");
        if(this.connected){
            this.writeHeader(OP_GET_SHARED_FRAME_HANDLE);
            this.writeInt(this.sessionHandle);
            this.writeString(windowName);
            flushRequest();

            status = this.readResponseHeader(OP_GET_SHARED_FRAME_HANDLE);
            System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Status:"+status);
            iReturn = this.readInt();
            System.out.println("--UnixTCPAppshare.getSharedFrameHandle() DeskHandle:"+iReturn);
            this.finishResponse2();

        }
        System.out.println("--UnixTCPAppshare.getSharedFrameHandle() Finish Handle:"+iReturn);
        return iReturn;
    }



    /**
     * No value is returned. The reply header and end marker are still read, so the stream is
     * positioned at the next reply for the following request.
     */
    public synchronized void releaseAll() {

        int iReturn = 4;
        int status = -1;
        if(this.connected){
            this.writeHeader(OP_RELEASE_ALL);

            this.writeInt(this.sessionHandle);
            flushRequest();

            status = this.readResponseHeader(OP_RELEASE_ALL);

            this.finishResponse2();
        }
    }


    /**
     * Unlike the methods above, no session handle is sent. The return value is the status from the
     * reply header itself: 4 when not connected, and -1 if the header fails to parse.
     */
    public synchronized int setTopmost(final int windowHandle, final boolean topmost) {
        int iReturn = 4;
        int status = -1;
        if(this.connected){
            this.writeHeader(OP_SET_TOPMOST);
            this.writeInt(windowHandle);
            this.writeBoolean(topmost);
            flushRequest();

            iReturn = this.readResponseHeader(OP_SET_TOPMOST);

            this.finishResponse2();
        }
        return iReturn;
    }

    /**
     * Returns the int from the reply body, not the header status. It returns 4 when not connected.
     */
    public synchronized int setTitle(final int windowHandle, final String title) {
        int iReturn = 4;
        int status = -1;
        if(this.connected){
            this.writeHeader(OP_SET_TITLE);
            this.writeInt(windowHandle);
            this.writeString(title);
            flushRequest();

            status = this.readResponseHeader(OP_SET_TITLE);

            iReturn = this.readInt();

            this.finishResponse2();
        }
        return iReturn;
    }

    /**
     * Returns the reply header status, as setTopmost does: 4 when not connected, -1 on a header
     * error.
     */
    public synchronized int setCursor(final int windowHandle, final int cursor){
        int iReturn = 4;
        int status = -1;
        if(this.connected){
            this.writeHeader(OP_SET_CURSOR);
            this.writeInt(windowHandle);
            this.writeInt(cursor);
            flushRequest();

            iReturn = this.readResponseHeader(OP_SET_CURSOR);

            this.finishResponse2();
        }
        return iReturn;
    }

    /**
     * Sends six ints and a boolean in this fixed order, which the native side must read back in
     * the same order. It returns the int from the reply body, or 4 when not connected.
     */
    public synchronized int setPosition(final int cmnWindowDesc,final int offsetX,final int offsetY,final int actualsW,final int actualsH,final int flags,final boolean windowRectShot){
        int iReturn = 4;
        int status = -1;
        System.out.println("--UnixTCPAppshare.setPosition() Start");
        if(this.connected){
            this.writeHeader(OP_SET_POSITION);
            this.writeInt(cmnWindowDesc);
            this.writeInt(offsetX);
            this.writeInt(offsetY);
            this.writeInt(actualsW);
            this.writeInt(actualsH);
            this.writeInt(flags);
            this.writeBoolean(windowRectShot);
            flushRequest();

            status = this.readResponseHeader(OP_SET_POSITION);
            System.out.println("--UnixTCPAppshare.setPosition() Status:"+status);
            iReturn = this.readInt();
            this.finishResponse2();
        }
        System.out.println("--UnixTCPAppshare.setPosition() Finish ret_int:"+iReturn);
        return iReturn;
    }

    /**
     * Fields go out as four ints, three strings and one int, and each string takes two bytes per
     * char plus four bytes of tag and length. The return value is the reply header status, or 4
     * when not connected.
     */
    public synchronized int attachToWindow(final int windowType, final int permissions, final int dwWatchTime, final int dwKeepTime, final String windowTitle, final String windowClass, final String windowExe, final int localhandel){
        int iReturn = 4;
        int status = -1;

        if(this.connected){
            log.trace("attachToWindow");
            this.writeHeader(OP_ATTACH_TO_WINDOW);
            this.writeInt(windowType);
            this.writeInt(permissions);
            this.writeInt(dwWatchTime);
            this.writeInt(dwKeepTime);
            this.writeString(windowTitle);
            this.writeString(windowClass);
            this.writeString(windowExe);
            this.writeInt(localhandel);
            flushRequest();

            iReturn = this.readResponseHeader(OP_ATTACH_TO_WINDOW);

            this.finishResponse2();
            log.trace("attachToWindow: after finishResponse()");
        }
        return iReturn;
    }

    /**
     * The whole array is sent as an octet-string field, then datalen as a separate int, so datalen
     * does not limit how many bytes are written. It returns the reply header status, or 4 when not
     * connected.
     */
    public synchronized int sendData(final int windowsHandle, final byte[] data, final int datalen) {
        int iReturn = 4;
        if(this.connected){
            this.writeHeader(OP_SEND_DATA);
            this.writeInt(windowsHandle);
            this.writeByteArray(data);

            this.writeInt(datalen);
            flushRequest();

            iReturn = this.readResponseHeader(OP_SEND_DATA);

            this.finishResponse2();
        }
        return iReturn;
    }

    /**
     * Returns the octet-string body of the reply. The result is null when not connected, when the
     * length byte is zero, or when the tag is wrong.
     */
    public synchronized byte[] captureRegion(int windowHandle, int x, int y, boolean updated_only, int width, int height, int local_handle ){
        byte[] bReturn = null;
        if(this.connected){
            this.writeHeader(OP_CAPTURE_REGION);
            this.writeInt(windowHandle);
            this.writeInt(x);
            this.writeInt(y);
            this.writeBoolean(updated_only);
            this.writeInt(width);
            this.writeInt(height);
            this.writeInt(local_handle);

            flushRequest();

            readResponseHeader(OP_CAPTURE_REGION);

            bReturn = this.readByteArray();
            this.finishResponse2();

        }
        return bReturn;
    }


    /**
     * Sends three ints and a boolean, then reads one octet-string field. It returns null under the
     * same conditions as captureRegion.
     */
    public synchronized byte[] captureWindow(int ret_shared_filter, int executable_handle, int control_handle, boolean check_window_reservation){
        byte[] retByteArray = null;
        if(this.connected){
            this.writeHeader(OP_CAPTURE_WINDOW);
            this.writeInt(ret_shared_filter);
            this.writeInt(executable_handle);
            this.writeInt(control_handle);
            this.writeBoolean(check_window_reservation);

            this.flushRequest();

            this.readResponseHeader(OP_CAPTURE_WINDOW);

            retByteArray = this.readByteArray();
            this.finishResponse2();
        }
        return retByteArray;
    }


    /**
     * Sends two ints with no session handle and returns the int from the reply body, or 0 when not
     * connected.
     */
    public synchronized int getWindowAttribute(int WindowDesc, int nIndex){
        int iReturn = 0;
        if(this.connected){
            this.writeHeader(OP_GET_WINDOW_ATTRIBUTE);
            this.writeInt(WindowDesc);
            this.writeInt(nIndex);
            flushRequest();

            readResponseHeader(OP_GET_WINDOW_ATTRIBUTE);
            iReturn = this.readInt();
            this.finishResponse2();
        }
        return iReturn;
    }


    /**
     * Returns true when there is no connection; false can only come from a reply whose value byte
     * is 0, or from a malformed boolean field.
     */
    public synchronized boolean checkPermission(int group_flag, int permission){

        boolean retVal = false;

        if(this.connected){
            this.writeHeader(OP_CHECK_PERMISSION);
            this.writeInt(group_flag);
            this.writeInt(permission);
            this.flushRequest();

            readResponseHeader(OP_CHECK_PERMISSION);

            retVal = this.readBoolean();

            this.finishResponse2();
        }else{
            retVal = true;
        }
        return retVal;
    }


    /**
     * Unlike checkPermission, this returns false when not connected. Otherwise it returns the
     * reply boolean.
     */
    public synchronized boolean requestAccess(int userHandle, int dwReserved){
        boolean returnValue = false;

        if(this.connected){
            this.writeHeader(OP_REQUEST_ACCESS);
            this.writeInt(userHandle);
            this.writeInt(dwReserved);
            this.flushRequest();

            this.readResponseHeader(OP_REQUEST_ACCESS);

            returnValue = this.readBoolean();

            this.finishResponse2();

        }
        return returnValue;
    }


    /**
     * Reports the same flag as isReady. The read helpers clear it on most protocol errors, so it
     * can turn false in the middle of a session.
     */
    public synchronized boolean isConnected() {
        return (this.connected);
    }

    public synchronized boolean isReady() {
        return(this.connected);
    }

    /**
     * Returns 0 before a successful connect and after shutdown.
     */
    public synchronized int getSessionHandle() {
        return(this.sessionHandle);
    }

    /**
     * Appends the two end bytes, writes buffer[0..bufferPos) in one write, and flushes. On failure
     * it clears connected, but the buffer is still reset, so the next request starts from an empty
     * buffer.
     */
    private void flushRequest() {
        OutputStream out;

        int i;

        try {
            out = this.socket.getOutputStream();
            buffer[this.bufferPos++] = TAG_END;
            buffer[this.bufferPos++] = TAG_END;
            out.write(this.buffer, 0, this.bufferPos);
            out.flush();

        } catch (Exception ex13) {
            System.out
                    .println("UnixTCPAppshare.putRequestHeader: caught exception: "
                            + ex13.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex13.getClass().getName() + "\n");

            this.connected = false;
        }
        // Bytes past bufferPos are never sent. This fill only overwrites the previous request's
        // content; resetting bufferPos is what starts the next request.
        for (i = 0; i < this.bufferPos; ++i) {
            this.buffer[i] = ' ';
        }

        this.bufferPos = 0;

        return;
    }

    /**
     * Writes five bytes: two fixed leading bytes, then a tagged integer with length 1 holding the
     * opcode. For example, OP_CONNECT (20) ends as 2, 1, 20.
     */
    private void writeHeader(int type) {
        this.buffer[this.bufferPos++] = -31;
        this.buffer[this.bufferPos++] = -128;
        this.buffer[this.bufferPos++] = TAG_INTEGER;
        this.buffer[this.bufferPos++] = 1;
        this.buffer[this.bufferPos++] = (byte) (type & 0xFF);
    }

    /**
     * The buffer grows only when the current position plus the payload plus 4096 would pass its
     * end, so later fields in the same request still have 4096 bytes of room.
     */
    private void writeByteArray(final byte[] bytes) {
        int pos = 0;

        if (this.bufferPos + bytes.length + 4096 > this.buffer.length) {
            this.buffer = Arrays.copyOf(this.buffer, this.bufferPos + bytes.length + 4096);
        }

        this.buffer[this.bufferPos++] = TAG_OCTET_STRING;
        // This marker is followed by exactly two length bytes, which fits readLength taking the
        // byte count from the low 7 bits of a length byte whose high bit is set.
        this.buffer[this.bufferPos++] = -126;
        int len = bytes.length;
        // The length is sent big-endian in two bytes, so it holds 0 to 65535. For example, 300
        // bytes gives 0x01, 0x2C.
        this.buffer[this.bufferPos++] = (byte) (len >> 8 & 0xFF);
        this.buffer[this.bufferPos++] = (byte) (len >> 0 & 0xFF);

        for (int k = 0; k < bytes.length; ++k) {
            this.buffer[this.bufferPos++] = (byte) (bytes[k] & 0xFF);
        }
    }

    /**
     * Each char is written as two big-endian bytes, and the length field counts bytes, not chars.
     * For example, "Hi" gives 30, marker, 0, 4, 0, 72, 0, 105. This method does not grow the
     * buffer, so the string must fit in the room left in it.
     */
    private void writeString(final String s) {
        int pos = 0;

        this.buffer[this.bufferPos++] = TAG_BMP_STRING;
        this.buffer[this.bufferPos++] = -126;

        int len = s.length() * 2;

        this.buffer[this.bufferPos++] = (byte) (len >> 8 & 0xFF);
        this.buffer[this.bufferPos++] = (byte) (len >> 0 & 0xFF);
        for (int k = 0; k < s.length(); ++k) {
            this.buffer[this.bufferPos++] = (byte) (s.charAt(k) >> 8 & 0xFF);
            this.buffer[this.bufferPos++] = (byte) (s.charAt(k) >> 0 & 0xFF);
        }
        return;
    }

    /**
     * Writes three bytes: tag, length 1, then 0xFF for true or 0 for false. readBoolean on the
     * reply side treats any nonzero value byte as true.
     */
    private void writeBoolean(boolean b) {

        this.buffer[this.bufferPos++] = TAG_BOOLEAN;
        this.buffer[this.bufferPos++] = 1;
        if (b) {
            this.buffer[this.bufferPos++] = -1;
        }
        else {
            this.buffer[this.bufferPos++] = 0;
        }
        return;
    }

    /**
     * Always writes six bytes: tag, length 4, then the value big-endian. For example, 0x01020304
     * gives 2, 4, 1, 2, 3, 4, and -1 gives 2, 4, 255, 255, 255, 255.
     */
    private void writeInt(int integer) {
        this.buffer[this.bufferPos++] = TAG_INTEGER;
        this.buffer[this.bufferPos++] = 4;
        this.buffer[this.bufferPos++] = (byte) (integer >> 24 & 0xFF);
        this.buffer[this.bufferPos++] = (byte) (integer >> 16 & 0xFF);
        this.buffer[this.bufferPos++] = (byte) (integer >> 8 & 0xFF);
        this.buffer[this.bufferPos++] = (byte) (integer & 0xFF);
    }

    private String readString() {
        int tag = -1;
        String strReturn = null;

        int i = -1;

        try {
            // If the first byte is not the string tag, the connection is marked unusable and null
            // is returned with the rest of the reply left unread.
            if (TAG_BMP_STRING == (tag = this.input.read())) {
                i = this.input.read();
                // A length byte of 0 means an empty string, and the result stays null. If the
                // length byte's high bit is clear, the byte is the length itself. If it is set,
                // the low 7 bits say how many length bytes follow. For example, 0x82 then 0x00
                // 0x04 gives 4 bytes, which is 2 chars.
                if (0 != i) {
                    int l = i;
                    if (0 != (l & 0x80)) {
                        l = this.readLength(l & 0x7F);
                    }

                    char[] carray = new char[l / 2];
                    for (i = 0; i < l / 2; ++i) {
                        int b1 = this.input.read();
                        int b2 = this.input.read();
                        // Two bytes form one char, high byte first, which mirrors writeString.
                        char c = (char) (b1 << 8 | b2);
                        carray[i] = c;
                    }

                    strReturn = new String(carray);
                }
            } else {
                System.out
                        .println("UnixTCPAppshare.getResponseString: BMP tag wrong!!");
                this.connected = false;
            }
        } catch (Exception ex4) {
            System.out
                    .println("UnixTCPAppshare.getResponseString: caught exception: "
                            + ex4.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex4.getClass().getName() + "\n");
            this.connected = false;
        }
        return strReturn;
    }

    private byte[] readByteArray() {
        byte[] ret_Byte_Array = null;
        int tag = -1;
        int i = -1;

        try {
            // The length rules are the same as in readString, but the length here counts bytes of
            // the array. A zero length byte returns null, not an empty array.
            if (TAG_OCTET_STRING == (tag = this.input.read())) {
                i = this.input.read();
                if (0 != i) {
                    int l = i;
                    if (0 == (l & 0x80)) {
                        l = i;
                    } else {
                        l = this.readLength(l & 0x7F);
                    }
                    ret_Byte_Array = new byte[l];

                    // A single read can return fewer bytes than requested. The loop keeps reading
                    // into the rest of the array until it is full or the stream ends (-1). For
                    // example, for l=1000 with a first read of 600, the next read asks for 400 at
                    // offset 600.
                    i = this.input.read(ret_Byte_Array);
                    if (i < l) {
                        int size_already_read = i;
                        int size_left_to_read = l - size_already_read;
                        i = this.input.read(ret_Byte_Array, size_already_read,
                                size_left_to_read);
                        while ((i != -1) && (i < size_left_to_read)) {
                            size_already_read += i;
                            size_left_to_read = l - size_already_read;
                            i = this.input.read(ret_Byte_Array,
                                    size_already_read, size_left_to_read);
                        }

                    }

                }

            } else {
                System.out
                        .println("UnixTCPAppshare.getResponseByteArray: OCTET tag wrong!!");
                this.connected = false;
            }
        } catch (Exception ex5) {
            System.out
                    .println("UnixTCPAppshare.getResponseByteArray: caught exception: "
                            + ex5.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex5.getClass().getName() + "\n");
            this.connected = false;
        }
        return ret_Byte_Array;
    }

    /**
     * Builds the length big-endian from the given number of bytes. For example, length=2 with
     * bytes 0x01, 0x00 gives 256. Each read() returns 0 to 255, or -1 at the end of the stream.
     */
    private int readLength(int length) {
        int len = 0;

        try {
            for (int i = 0; i < length; i++) {
                len = len << 8 | this.input.read();
            }

        } catch (Exception ex1) {
            System.out
                    .println("UnixTCPAppshare.tagLengthExtended: caught exception: "
                            + ex1.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex1.getClass().getName() + "\n");
            this.connected = false;
        }
        return (len);
    }


    private boolean readBoolean() {
        boolean retVal = false;
        int tag = -1;
        int i = -1;
        try {
            // The field must be tag 1 with length 1. If the length byte is anything else, the
            // result is false, the value byte is not consumed, and the flag stays set.
            if (1 == (tag = this.input.read())) {
                i = this.input.read();
                if (1 == i) {
                    i = this.input.read();
                    // Only a 0 value byte gives false; any other byte, such as 0xFF from
                    // writeBoolean, gives true.
                    if (0 == i) {
                        retVal = false;
                    }else{
                        retVal = true;
                    }
                }
            } else {
                System.out
                        .println("UnixTCPAppshare.getResponseInt: integer tag wrong!!");
                this.connected = false;
            }
        } catch (Exception ex5) {
            System.out
                    .println("UnixTCPAppshare.getResponseInt: caught exception: "
                            + ex5.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex5.getClass().getName() + "\n");
            this.connected = false;
        }
        return retVal;

    }

    /**
     * Read in a tagged integer of 1 to 4 bytes as sent from the native side
     *
     * @return integer read in
     */
    private int readInt() {
        int tag = -1;
        int il = -1;
        int i = -1;

        try {
            if (TAG_INTEGER == (tag = this.input.read())) {
                il = this.input.read();
                // The length byte selects 1 to 4 value bytes, combined big-endian. For example,
                // length 2 with 0x01, 0x2C gives 300. With length 4, a high first byte reaches the
                // sign bit, so FF FF FF FF gives -1.
                switch (il) {
                    case 1:
                        i = this.input.read();
                        break;
                    case 2:
                        i = this.input.read();
                        i = i << 8 | this.input.read();
                        break;
                    case 3:
                        i = this.input.read();
                        i = i << 8 | this.input.read();
                        i = i << 8 | this.input.read();
                        break;
                    case 4:
                        i = this.input.read();
                        i = i << 8 | this.input.read();
                        i = i << 8 | this.input.read();
                        i = i << 8 | this.input.read();
                        break;
                    // An unsupported length returns -1 and leaves connected set. Any value bytes
                    // that follow stay in the stream and will be seen by the next read.
                    default:
                        System.out
                                .println("UnixTCPAppshare.getResponseInt: integer size out of range \n");
                }

            } else {
                System.out
                        .println("UnixTCPAppshare.getResponseInt: integer tag wrong!! \n");
                this.connected = false;
            }
        } catch (Exception ex5) {
            System.out
                    .println("UnixTCPAppshare.getResponseInt: caught exception: "
                            + ex5.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex5.getClass().getName() + "\n");
            this.connected = false;
        }
        return i;

    }

    /**
     * Check packet is terminated correctly with pairs of 1 byte 0's
     */
    private void finishResponse2() {
        int tag = -1;
        int i = -1;

        try {
            // Both bytes must be 0. Any reply field left unread before this point is read here and
            // makes the check fail.
            if (TAG_END == (tag = this.input.read())) {
                i = this.input.read();
                if (TAG_END != i) {
                    System.out
                            .println("UnixTCPAppshare.finishResponse: EOC wrong length!! \n");
                    this.connected = false;
                }
            } else {
                System.out
                        .println("UnixTCPAppshare.finishResponse: integer tag wrong!! \n");
                this.connected = false;
            }
        } catch (Exception ex5) {
            System.out
                    .println("UnixTCPAppshare.finishResponse: caught exception: "
                            + ex5.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex5.getClass().getName() + "\n");
            this.connected = false;
        }
    }

    /**
     * Check returned packet is correct length and the same as the request type
     *
     * @param tag   expected type of request
     * @return the status sent by the native side, or -1 on error
     */
    private int readResponseHeader(int tag) {
        int retVal = -1, header_tag, header_size;

        try {
            // The reply header is a leading byte checked against 0xE2, a size byte that must be
            // 128, a tagged int echoing the opcode, and a tagged int status. The status is
            // returned, or -1 on any mismatch.
            if (0xE2 == (header_tag = this.input.read() & 0xff)) {
                if (128 == (header_size = this.input.read())) {
                    // Comparing the echoed opcode catches replies that belong to a different
                    // request, for example after an earlier reply was left partly unread.
                    if (tag == this.readInt()) {
                        retVal = this.readInt();
                    } else {
                        System.out
                                .println("UnixTCPAppshare.getResponseHeader: bad response type!! "
                                        + tag);

                        this.connected = false;
                    }

                } else {
                    System.out
                            .println("UnixTCPAppshare.getResponseHeader: bad header length!! "
                                    + header_size);
                    this.connected = false;
                }
            } else {
                System.out
                        .println("UnixTCPAppshare.getResponseHeader: integer tag wrong!! "
                                + header_tag);
                this.connected = false;
            }
        } catch (Exception ex5) {
            System.out
                    .println("UnixTCPAppshare.getResponseHeader: caught exception: "
                            + ex5.getMessage() + "\n");
            System.out.println("type of exception object is "
                    + ex5.getClass().getName() + "\n");
            this.connected = false;
        }
        return retVal;
    }


    /**
     * Listens on a free local port, starts the native process and waits for
     * it to connect back.
     *
     * @param port not used for listening
     * @param backlog the queue size for incoming connection requests
     * @return the local port listened on, or -1 if an error occurs.
     */
    private int startListening(int port, int backlog) {
        ServerSocket ssock = null;
        ProcessLauncher pl = null;
        boolean createProcess = true;

        int realport = port;
        try {
            // When all three JvmSettings values are present, the privilege method is invoked with
            // the accept arguments before the server socket is opened. A failure is only logged,
            // and listening goes ahead anyway.
            if ((JvmSettings.getPrivilegeMethod() != null)
                    && (JvmSettings.getPrivilegeClass() != null)
                    && (JvmSettings.getExecArgs() != null)) {


                JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(), JvmSettings.getAcceptArgs());

            }
        } catch (Exception ex10) {
            log.debug("JVMSettings.static() " + ex10);
            System.out.println("Error with invoke UniversalAccept privilege...");
        }

        try {
            // Port 0 lets the system pick a free port. The port parameter only sets the initial
            // realport value and is not used for binding.
            int local_port = 0;
            ssock = new ServerSocket(local_port, backlog);

            if (ssock != null) {
                int javaport = ssock.getLocalPort();
                mtk743.log.trace("Listening on port " + javaport);

                if (createProcess == true) {
                    // The launcher is given the chosen port and the backlog. If start() returns
                    // null, only a message is printed and the accept below still waits.
                    pl = new ProcessLauncher((int) javaport, backlog);

                    if (pl.start() == null) {
                        System.out.println("Waiting for the process to be created");
                    }
                }

                mtk743.log.trace("Setting socket timeout to: 5000");

                // The timeout applies to each accept call separately, including those in the loop
                // below.
                ssock.setSoTimeout(DEFAULT_TIMEOUT_MS);

                Socket accepted = ssock.accept();
                // Connections from non-loopback addresses are closed and skipped. Each further
                // accept can again wait up to 5000 ms, and a timeout ends with -1 through the
                // catch.
                while (!accepted.getInetAddress().isLoopbackAddress()) {
                    mtk743.log.trace("Ignoring connection from " + accepted.getInetAddress());
                    accepted.close();
                    accepted = ssock.accept();
                }
                this.socket = accepted;
                mtk743.log.trace("After ssock.accept()");
                if (this.socket != null) {
                    this.input = this.socket.getInputStream();
                }

                // Only one connection is accepted per call. The server socket is closed right
                // away, so a later connect() needs a new listener and a new process launch.
                ssock.close();

                ssock = null;

                // Returns the port number, not the socket. connect only checks it against -1, and
                // this.socket and this.input are already set.
                return (javaport);
            } else {
                return (-1);
            }
        } catch (Exception ex25) {
            mtk743.log.error("Unable to create native socket connection.", ex25);
            return (-1);
        }
    }

    /**
     * Allocates the 4096-byte request buffer. No connection exists until connect() succeeds; until
     * then, operations return their defaults without any I/O.
     */
    public mtk743() {
        this.buffer = new byte[4096];

        this.bufferPos = 0;
    }
}
