/*
 * Drives the client side of an RTSP session to a streaming server, carried over a proxy tunnel
 * socket that the constructor builds. The request methods describe, setup, play, playAt, pause and
 * teardown each take the next CSeq, record the request kind in pendingRequests and write the
 * message through the RtspChannel. Replies arrive in onMessage, which matches them by CSeq and
 * reports them to the RtspResponseHandler, while binary frames go to DataListeners keyed by
 * request type. describe must come first because it stores the media path and name that every
 * later target uses. play, playAt and pause send the session id taken from the first successful
 * SETUP reply.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.ProxyTunnel;
import com.pelrara.sametime.tunnelsocket.TunnelBase;
import com.pelrara.sametime.tunnelsocket.TunnelOptionSetting;
import com.pelrara.sametime.tunnelsocket.TunnelSocket;
import com.pelrara.sametime.util.AppletProxyUtil;
import com.pelrara.sametime.util.pac.PACService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The <code>RtspClient</code> manages client-side RTSP streaming
 * sessions over a tunnel socket.
 */
public class RtspClient implements RtspConnection {
    // Diagnostics
    static Class classRef;
    
    /**
     * Diagnostic logger named after this class; the name is resolved once through forName and
     * cached in classRef.
     */
    private static Diagnostic log = Diagnostic.getDiagnostic((classRef == null ? 
            (classRef = forName("com.pelrara.sametime.streamedmedia.broadcast.RtspClient")) : classRef).getName());

   /**
    * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so the
    * static initializer needs no checked-exception handling.
    */
   static Class forName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Request kinds stored in pendingRequests against each CSeq, so onMessage can tell which
     * handler callback a response belongs to.
     */
    private static final int REQUEST_DESCRIBE = 1; 
    private static final int REQUEST_SETUP = 2; 
    private static final int REQUEST_PLAY = 3; 
    private static final int REQUEST_TEARDOWN = 4; 
    /**
     * Transport modes for setup and teardown; any streamType other than TRANSPORT_UDP produces the
     * interleaved TCP transport header.
     */
    public static final byte TRANSPORT_UDP = 0;
    public static final byte TRANSPORT_TCP = 1;
    
    /**
     * Message reader and writer over the tunnel socket, created at the end of the constructor.
     */
    private RtspChannel channel;
    private Socket socket = null;
    /**
     * Set by stop() so onClosed can tell a requested shutdown from a lost connection; volatile
     * makes the write visible to whichever thread calls onClosed.
     */
    private volatile boolean stopped = false;
    private String directAddress, tunnelAddress;
    private String serverHost;
    private RtspResponseHandler handler = null;
    /**
     * Taken from the Session header of the first SETUP reply with status 200 and not replaced
     * afterwards.
     */
    private String sessionId = null;
    private String mediaPath = null;
    private String mediaName = null;
    private String sametimeOptions = null;
    /**
     * Hex text of the server's public key, decoded in describe to run the key agreement and to
     * supply the IV for the LTPA token cipher.
     */
    private String remotePublicKey = null;
    /**
     * Next CSeq; starts at 1 and each request consumes one value.
     */
    private int cseq = 1;
    /**
     * Maps each outstanding CSeq to its REQUEST_* kind; an entry is removed when its response
     * arrives.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Maps a request type to a single DataListener for binary frames.
     */
    private Hashtable listeners = new Hashtable();

    // Set public key for encrypting description security token
    public void setRemotePublicKey (String key) { 
      remotePublicKey = key; 
    }

    // Encodes a string with DataOutputStream.writeUTF, including its two length bytes
    private byte[] encodeUtf8(String input) 
    {
       // Holds the writeUTF output, which starts with a two-byte big-endian length; for "é" that
       // is 00 02 C3 A9. It stays null if writeUTF throws.
       byte[] result = null;
       try
       {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(baos);
          out.writeUTF(input); 
          result = baos.toByteArray();
       }
       catch (IOException ioe)
       {
          log.info("EncodeUTF8 Error: " + ioe.getMessage()); 
       }
       return result;
    }

    public void onClosed()
    {
      // A close that stop() caused is not a lost connection.
      if (!stopped)
         handler.onConnectionLost();
    }

    /**
     * Delivers data to a registered listener.
     */
   public void onBinaryFrame(int requestType, byte[] data) {
       // Frames whose request type has no registered listener are dropped without logging.
       DataListener listener = null;
       Integer reqType = new Integer(requestType);
       if (listeners.containsKey(reqType)) {
           listener = (DataListener) listeners.get(reqType);
           listener.deliver(requestType, data);
       }
   }

    /**
     * Unregisters the listener for a request type; an unknown type only logs.
     */
    public void removeListener(int requestType) {
       Integer reqType = new Integer(requestType);
       if (listeners.containsKey(reqType)) {
          listeners.remove(reqType); 
       }
       else {
          log.info("RTSPServer: no such registered listener");
       }
    }
   
    /**
     * Registers a listener only if none exists for the type; a second registration is ignored and
     * the first listener stays.
     */
    public void addListener(int requestType, DataListener listener) {
       Integer reqType = new Integer(requestType);
       if (!listeners.containsKey(reqType)) {
          listeners.put(reqType, listener);
       }
       else {
          log.info("RTSPServer: listener already registered");
       }
   }
    
    // RTSP message receiver
    public void onMessage(RtspMessage message) {
       // reqType is filled only for responses matched to a pending request.
       Integer reqType = null, reqCSeq = null;
       switch (message.getType()) {

         case RtspMessage.TYPE_REQUEST: // the server sent us a request, so we must reply

            try {
               String method = message.getMethod();
               // Only SET_PARAMETER is handled, and the method name must match exactly, case
               // included; every other server request gets a 404 that echoes its CSeq.
               if (method.compareTo("SET_PARAMETER") == 0) { 
                  Object seh = message.getHeader("EndSession");
                  // An EndSession header of any value ends the session, and the 200 reply is still
                  // sent afterwards.
                  if (null != seh) {
                     handler.onSessionEnded();
                  }
                  channel.sendMessage(new RtspMessage("RTSP/1.0", 200, "OK", message.getCSeq()));
               }
               else { // send not found response
                  channel.sendMessage(new RtspMessage("RTSP/1.0", 404, "Not Found", message.getCSeq()));
               }
            }
            catch (IOException ioe) {
               log.info("RTSPServer: unable to send response");
            }
            break;
         case RtspMessage.TYPE_RESPONSE:
            reqCSeq = new Integer(message.getCSeq());
            // A response whose CSeq was never sent, or was already answered, is logged and
            // ignored.
            if (!pendingRequests.containsKey(reqCSeq)) {
               log.info("RTSPServer: unexpected response");
            } 
            else {
               reqType = (Integer) pendingRequests.get(reqCSeq);
               // Removing the entry makes a repeated response with the same CSeq count as
               // unexpected.
               pendingRequests.remove(reqCSeq);
               // REQUEST_TEARDOWN has no case, so a teardown reply only clears its pending entry;
               // PAUSE is recorded as REQUEST_PLAY, so its reply reaches onPlayResponse.
               switch (reqType.intValue()) {
                  case REQUEST_DESCRIBE:
                     // Passes the server's nonce and public-key headers and the SDP body straight
                     // to the handler.
                     handler.onDescribeResponse(message.getStatusCode(), message.getHeader("Sametime-token-nonce"), message.getHeader("Sametime-password-nonce"), message.getHeader("Sametime-public-key"), message.getBody());
                     break;
                  case REQUEST_SETUP:
                     // Only the first successful SETUP sets the session id; later SETUPs for other
                     // tracks reuse it.
                     if (null == sessionId) {
                        if (message.getStatusCode() == 200) {
                           sessionId = message.getHeader("Session");
                        }
                     }
                     handler.onSetupResponse(message.getStatusCode());
                     break;
                  case REQUEST_PLAY:
                     handler.onPlayResponse(message.getStatusCode());
                     break;
               }
            }
            break;
            default:
               log.info("RTSPServer: invalid message type - t:" + reqType.intValue());
            break;
       }
    }

    public void teardown(Integer trackId, byte streamType, int clientPort) 
      throws IOException {
       Integer cseqi = null;
       RtspMessage request = null;
       String base = null, target = null; 
       String tport = null;

       log.detail("RTSPServer - teardown");

       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;

       // Track 0 gets no sid suffix here and no Transport header below.
       if (trackId.intValue() != 0) {
           target += "&sid=";
           target += trackId;
       }
       
       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_TEARDOWN));
       request = new RtspMessage("TEARDOWN", target, "RTSP/1.0", cseqi.intValue());

       if (trackId.intValue() != 0) {
         tport = (streamType == TRANSPORT_UDP ? "RTP/AVP;unicast;client_port=" 
           : "RTP/AVP/TCP;interleaved=")+clientPort + "-" + (clientPort + 1);

         request.addHeader("Transport", tport);
       }
       channel.sendMessage(request);
    }

    /**
     * Sends PAUSE on the whole presentation with the saved session id; the request is recorded as
     * REQUEST_PLAY.
     */
    public void pause() throws IOException {
       Integer cseqi = null;
       RtspMessage request = null;
       String base = null, target = null;

       log.detail("RTSPServer - pause");

       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;
       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_PLAY));
       request = new RtspMessage("PAUSE", target, "RTSP/1.0", cseqi.intValue());
       request.addHeader("Session", sessionId);
       channel.sendMessage(request);
    }
    
    /**
     * Sends PLAY from pos_sec seconds with an open end; for 90 the Range header is npt=90-.
     */
    public void playAt(int pos_sec) throws IOException {
       Integer cseqi = null;
       RtspMessage request = null;
       String base = null, target = null;

       log.detail("RTSPServer - playAt sec:" + pos_sec);

       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;
       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_PLAY));
       request = new RtspMessage("PLAY", target, "RTSP/1.0", cseqi.intValue());
       request.addHeader("Session", sessionId);
       request.addHeader("Range", "npt="+ Integer.toString(pos_sec) + "-");
       channel.sendMessage(request);
    }
    
    /**
     * Sends PLAY from the current position with Range npt=now-, using the session id saved from
     * SETUP.
     */
    public void play()
      throws IOException {
       Integer cseqi = null;
       RtspMessage request = null;
       String base = null, target = null;

       log.detail("RTSPServer - play entry...");

       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;
       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_PLAY));
       request = new RtspMessage("PLAY", target, "RTSP/1.0", cseqi.intValue());
       request.addHeader("Session", sessionId);
       request.addHeader("Range", "npt=now-");
       channel.sendMessage(request);
    }

    public void setup(Integer trackId, byte streamType, int clientPort) 
      throws IOException {
       Integer cseqi = null;
       RtspMessage request = null;
       String base = null, target = null;
       String tport = null;

       log.detail("RTSPServer - setup entry...");

       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;

       // Package will always include the track id
       target += "&sid=";
       target += trackId;

       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_SETUP));
       request = new RtspMessage("SETUP", target, "RTSP/1.0", cseqi.intValue());

       tport = (streamType == TRANSPORT_UDP ? "RTP/AVP;unicast;client_port=" 
         : "RTP/AVP/TCP;interleaved=")+clientPort + "-" + (clientPort + 1);

       request.addHeader("Transport", tport);
       channel.sendMessage(request);
    }

    // Send a describe request...
    public void describe(String path, 
                         String name, 
                         String userName,
                         String organization,
                         AuthInfo login, 
                         String encrypted_password, 
                         String publicKey)
      throws IOException {
       // Builds the DESCRIBE request: it stores path and name for later requests and adds the
       // identity headers. For an LTPA login it encrypts the token with a key agreed against the
       // server's public key.
       Integer cseqi = null;
       RtspMessage message = null;
       String base = null;
       String target = null;
       String ep = null;

       log.detail("RTSPServer - describe entry...");

       // A null publicKey keeps any key set earlier through setRemotePublicKey.
       if (null != publicKey) {
          remotePublicKey = publicKey;
       }
       mediaPath = path;
       mediaName = name;
       base = "rtsp://" + serverHost;
       target = base + "/";
       target = target + mediaPath;
       target = target + "/";
       target = target + mediaName;
       cseqi = new Integer(cseq++);
       pendingRequests.put(cseqi, new Integer(REQUEST_DESCRIBE));
       message = new RtspMessage("DESCRIBE", target, "RTSP/1.0", cseqi.intValue());
       message.addHeader("Accept", "application/sdp");

       if (null != userName) {
          // Java's DataOutputStream implementation does this quite neatly...
          byte bytes[] = encodeUtf8(userName);
          // Each remaining UTF-8 byte becomes one char in 0..255, so the header carries the raw
          // bytes; "é" becomes the two chars U+00C3 U+00A9.
          int len = bytes.length - 2; // skip java's field width bytes, and just use UTF-8
          char temp[] = new char[len];
          for (int i = 0; i < bytes.length - 2; i++) {
              temp[i] = (char) (bytes[i + 2] & 0xFF);
          }
          message.addHeader("Sametime-user-name", new String(temp));
       }

       // Unlike the user name, an empty organization or options string is left out.
       if (null != organization && 0 != organization.length()) {
         // Java's DataOutputStream implementation does this quite neatly...
         byte bytes[] = encodeUtf8(organization);
         int len = bytes.length - 2; // skip java's field width bytes, and just use UTF-8
         char temp[] = new char[len];
         for (int i = 0; i < bytes.length - 2; i++) {
             temp[i] = (char) (bytes[i + 2] & 0xFF);
         }
         message.addHeader("Sametime-organization", new String(temp));
       }

       // Options for this streaming session.
       if (null != sametimeOptions && 0 != sametimeOptions.length()) {
         // Java's DataOutputStream implementation does this quite neatly...
         byte bytes[] = encodeUtf8(sametimeOptions);
         int len = bytes.length - 2; // skip java's field width bytes, and just use UTF-8
         char temp[] = new char[len];
         for (int i = 0; i < bytes.length - 2; i++) {
             temp[i] = (char) (bytes[i + 2] & 0xFF);
         }
         message.addHeader("Sametime-options", new String(temp));
       }

       if (null != login) {
          if (AuthInfo.TOKEN_LTPA == login.getType()) {
             // encrypt token...
             log.detail("encrypting LTPA token...");

             byte indexes[];
             // decode the remote public key from hex
             if (null != remotePublicKey) { 
                // Hex decode, two chars per byte with the high nibble first; a trailing odd char
                // is ignored because the byte count is length/2.
                int shift = 4;
                int index = 0;
                int indexe = remotePublicKey.length() >> 1;
                indexes = new byte[indexe];
                int ch;
                char ci;
                for (int i = 0; i < indexe; i++) {
                   ci = remotePublicKey.charAt(index++);
                   // Upper- and lowercase hex letters share the low nibbles 1..6, so adding 9
                   // yields 10..15; 'c' (0x63) gives 3 + 9 = 12.
                   if (ci >= '0' && ci <= '9') ch = ((int)ci & 0xF);
                   else if (ci >= 'a' && ci <= 'f') ch = ((int)ci & 0xF) + 9;
                   else if (ci >= 'A' && ci <= 'F') ch = ((int)ci & 0xF) + 9;
                   else ch = 0xFF;
                   indexes[i] = (byte)(ch << shift);
                   ci = remotePublicKey.charAt(index++);
                   if (ci >= '0' && ci <= '9') ch = ((int)ci & 0xF);
                   else if (ci >= 'a' && ci <= 'f') ch = ((int)ci & 0xF) + 9;
                   else if (ci >= 'A' && ci <= 'F') ch = ((int)ci & 0xF) + 9;
                   else ch = 0xFF;
                   indexes[i] |= (byte) (ch);
                }
             }
             else {
                log.detail("RTSPServer - no remote public key Rx'd...");
                // Without a server key the agreement runs against an empty array.
                indexes = new byte[0];
             }

             // A fresh private key comes from SecureRandom on each call; its public half goes out
             // in the Sametime-public-key header.
             DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
             byte[] ba_KeyA = dh.generatePrivateKey(new SecureRandom());
             byte[] ba_KeyA_Public = dh.generatePublicKey(ba_KeyA);
             byte[] ba_KeyAgree = dh.generateAgreedValue(ba_KeyA, indexes);

             // These checks only log key lengths, plus the bytes of both public keys, when a
             // length is zero or even.
             if (ba_KeyA.length == 0 || (ba_KeyA.length & 0x1) == 0) { 
                log.detail("PRIVATE-KEY--- L:" + ba_KeyA.length);
             }

             if (ba_KeyA_Public.length == 0 || (ba_KeyA_Public.length & 0x1) == 0) { 
                log.detail("PUBLIC-KEY--- L:" + ba_KeyA_Public.length);
                for (int i = 0; i < ba_KeyA_Public.length; i++) {
                   log.detail(" " + Integer.toHexString(((int)ba_KeyA_Public[i] & 0xFF)));
                }
                log.detail(" ");
             }

             if (ba_KeyAgree.length == 0 || (ba_KeyAgree.length & 0x1) == 0) { 
                log.detail("AGREE-KEY--- L:" + ba_KeyAgree.length);
             }

             if (indexes.length == 0 || (indexes.length & 0x1) == 0) { 
                log.detail("REMOTE-KEY--- L:" + indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                   log.detail(" " + Integer.toHexString(((int)indexes[i] & 0xFF)));
                }
                log.detail(" ");
             }

             // Upper-case hex of the local public key; an odd-length array drops its first byte,
             // so 65 bytes yield 128 hex chars from bytes 1..64.
             StringBuffer d_public = new StringBuffer();
             int offset = 0, sl = ba_KeyA_Public.length;
             if (1 == (sl & 0x1)) {
                sl--;
                offset = 1;
             }
             for (int i = 0; i < sl; i++) {
                 int value = (int) ba_KeyA_Public[offset++] & 0xFF;
                 int t = (value >> 4) & 0xF;
                 if (t > 0x9) { // char
                    d_public.append ((char)('A' + (t - 0xA)));
                 }
                 else {
                    d_public.append ((char)('0' + t));
                 }
                 t = value & 0xF;
                 if (t > 0x9) { // char
                    d_public.append ((char)('A' + (t - 0xA)));
                 }
                 else {
                    d_public.append ((char)('0' + t));
                 }
             }

             // 16-byte key from the agreed value, skipping a leading byte on odd lengths
             int skip = 0;
             byte KyA[] = new byte[16], iv_bytes[];

             if (1 == (ba_KeyAgree.length & 0x1)) {
                skip = 1;
             }

             // The key is copied only when the agreed value has at least 16 bytes; for a 129-byte
             // value it is bytes 1 through 16.
             if (ba_KeyAgree.length >= KyA.length) {
                for (int i = 0; i < KyA.length; i++) {
                   KyA[i] = ba_KeyAgree[skip++];
                }
             }

             int remoteIndex = 0;
             iv_bytes = new byte[16];
             // The IV is the first 16 bytes of the decoded server public key, copied only when
             // that key has at least 16 bytes.
             if (0 < indexes.length && indexes.length >= iv_bytes.length) {
                for (int i = 0; i < iv_bytes.length; i++) {
                   iv_bytes[i] = indexes[remoteIndex++];
                }
             }

             // getInstance ignores the algorithm text and returns an Rc2Cipher.
             SymmetricCipher cipher = SymmetricCipher.getInstance("RC2/CBC/PKCS5Padding");

             cipher.init(SymmetricCipher.MODE_ENCRYPT, KyA);

             // Set the initialization vector
             cipher.setIv(iv_bytes);

             String token = login.getString();

             // Each char is narrowed to its low 8 bits, so the token is treated as single-byte
             // text.
             byte inbuf[] = new byte[token.length()];  
             for (int i = 0; i < inbuf.length; i++) {
                inbuf[i] = (byte) token.charAt(i);
             }

             byte[] outbuf = cipher.encrypt(inbuf);

             if (0 == outbuf.length) {
                log.info ("encoded token length is ZERO...");
             }

             // LTPA
             StringBuffer b = new StringBuffer();
             // Ciphertext goes out as upper-case hex, two chars per byte; 0x3F becomes "3F".
             for (byte ob: outbuf) {
                 int t = (ob & 0xFF);

                 t = t >> 4;
                 t = t & 0xF;

                 if (t > 0x9) { // char
                    b.append ((char) (t - 0xA + 'A'));
                 }
                 else { // number
                    b.append ((char) (t - 0x0 + '0'));
                 }

                 t = ob & 0xF;
                 if (t > 0x9) { // char
                    b.append ((char) (t - 0xA + 'A'));
                 }
                 else { // number
                    b.append ((char) (t - 0x0 + '0'));
                 }
             }
             message.addHeader("Sametime-token", b.toString()); 
             message.addHeader("Sametime-public-key", d_public.toString());
          }
          else {
             // A non-LTPA token is sent as given.
             message.addHeader("Sametime-token", login.getString()); 
          }
       }

       // The password value is passed through unchanged; a null one only logs.
       if (null != encrypted_password) {
          ep = encrypted_password;
          message.addHeader("Sametime-password", ep);
       }
       else {
          log.detail("encrypted_password is null...");
       }
       channel.sendMessage(message);
    }

   /**
    * Sets stopped before stopping the channel so that an onClosed during shutdown does not report
    * a lost connection. socket is set to null so a second stop skips the close.
    */
   public void stop() {
      log.detail("RTSPServer - stop entry...");
      stopped = true;
      channel.stop();
      if (socket != null) {
         try {
            socket.close();
         } catch (IOException e) {
            log.detail("RTSPServer.stop: exception occurred closing socket");
         }
         socket = null;
      }
   }

    /**
     * Chooses the server host, builds the HTTP and streaming URLs and configures a ProxyTunnel
     * from the proxy settings. It then opens a TunnelSocket whose streams back the RtspChannel.
     */
    public RtspClient(PACService paclet
                       , String directAddress
                       , int httpPort
                       , String tunnelAddress
                       , int broadcastPort
                       , byte[] accessList
                       , String sametimeOptions
                       , int maxSlaveSocketLife
                       , int authenticationDelay
                       , int polledSocketConnectTimeout
                       , RtspResponseHandler handler
                       , String communityDN
    ) throws IOException, UnknownHostException {
      // accessList must be non-null because its length is logged here.
      log.detail("RTSPServer - constructor entry... acL:" + accessList.length);
       URL httpURL = null;
       URL streamingURL = null;
       TunnelOptionSetting tunnelOptionSettings[] = null;
       this.directAddress = directAddress;
       this.tunnelAddress = tunnelAddress;
       this.sametimeOptions = sametimeOptions;
       if (null == this.directAddress) {
          log.detail("RTSPServer: direct_address is NULL!");
       }
       if (null == this.tunnelAddress) {
          log.detail("RTSPServer: tunnel_address is NULL!");
       }
       if (null != this.directAddress) {
          serverHost = directAddress;
       }
       else {
          serverHost = tunnelAddress;
       }
       this.handler = handler;

       if ( httpPort > 0 ) {
          httpURL = new URL("http://" + directAddress + ":" + httpPort + "/");
       }
       if ( broadcastPort > 0 ) {
          streamingURL = new URL("http://" + tunnelAddress + ":" + broadcastPort + "/BroadcastCBR");
       }

       ProxyTunnel tunnel = new ProxyTunnel(paclet, httpURL, streamingURL, maxSlaveSocketLife,
       authenticationDelay, tunnelOptionSettings, accessList, 2, 16384, polledSocketConnectTimeout);

       // Proxy-detection failures are logged and swallowed, so the tunnel is still built with the
       // settings it already has.
       try
       {
          AppletProxyUtil rpd = new AppletProxyUtil(paclet);

          log.trace(rpd.toString());
          tunnel.setDirectToBase(rpd.isTryDirect());

          if (rpd.isReverseProxy())
          {
             if (rpd.isDetectEnabled())
             {
                // Behind a detected reverse proxy, the tunnel's base URL becomes the proxy URL for
                // the community plus /BroadcastCBR.
                String baseUrl = rpd.buildUrl(communityDN).toExternalForm();

                log.trace("RP detected, include " + baseUrl);

                tunnel.setBaseUrl(baseUrl + "/BroadcastCBR");
             }
             else
             {
                log.trace("RP detected, but support disabled");
             }
          }
       }
       catch (Exception ex)
       {
          log.error(ex.getMessage(), ex);
       }

      // Socket over a single tunnel; setTcpNoDelay disables Nagle batching so small RTSP messages
      // are sent at once.
      socket = new TunnelSocket(new TunnelBase[] { tunnel });
      socket.setTcpNoDelay(true);

      // The channel is built last, once the socket streams exist, and receives this client as its
      // RtspConnection.
      channel = new RtspChannel(new DataInputStream(socket.getInputStream()), 
         new DataOutputStream(socket.getOutputStream()), this);
    }
}
