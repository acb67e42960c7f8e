/*
 * Runs the calling side of a SIP-style signalling exchange whose messages are sequences of
 * writeUTF-encoded lines passed to and from a CallListener. placeCall moves to CALLING, builds an
 * INVITE with an SDP body and hands it to the listener; handleSIPMessage parses each incoming
 * reply and dispatches 200 to handleAcceptMessage, 603 to handleRejectMessage and BYE to
 * handleByeMessage. Each handler matches the reply's Call-ID against callId, advances callState
 * through transitionCallState and notifies the listener. dropCall sends CANCEL while still
 * calling, then BYE. Any exception moves the state to ENDED (4) and reports onCallFailed.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.ChannelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class SipCallSession {
    private static Diagnostic log = null;
    /**
     * Receives every outgoing message and every call outcome; it is used without null checks, so
     * the constructor must be given a non-null listener.
     */
    private CallListener listener = null;

    private String communityId = null;
    private String userName = null;
    /**
     * Used as the request target and To header of INVITE, ACK, CANCEL and BYE.
     */
    private int remoteUserId = 0;
    private String localAddress = null;
    /**
     * Appears in every Via header, in the From header after the user name, and as the suffix of
     * callId.
     */
    private int mcsId = 0;
    /**
     * Stays null until placeCall; incoming replies are compared against it, so a reply arriving
     * before placeCall makes compareTo throw NullPointerException and the handler's catch reports
     * onCallFailed.
     */
    private String callId = null;
    private int callIdSeed = 0;
    /**
     * Static and atomic, so every session in the process draws a distinct seed even when calls are
     * placed from several threads.
     */
    private static final AtomicInteger callIdCounter = new AtomicInteger();
    /**
     * The constructor resets this to 0; placeCall and dropCall each increment it before writing,
     * so a fresh session's INVITE carries CSeq 1.
     */
    private int cseq = 1;
    /**
     * Holds one of the STATE_ values below; handlers change it only through transitionCallState so
     * illegal moves throw instead of silently applying.
     */
    private int callState = 0;
    private static final String PROTOCOL_VERSION = "1.5";
    public static final int STATE_TIMEOUT_CODE = 34;
    public static final int STATE_BUSY_CODE = 31;
    public static final int STATE_DECLINED_CODE = 8;
    public static final int STATE_ERROR_CODE = 4;
    public static final int STATE_NONE_CODE = 0;
    /**
     * The handlers pass these as the literals 1 to 4 to transitionCallState, so renumbering them
     * would change which moves the literals request.
     */
    private static final int STATE_ENDED = 4;
    private static final int STATE_TERMINATING = 3;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CALLING = 1;
    private static final int STATE_IDLE = 0;

    static {
        log = null;
        // A single Diagnostic instance is shared by every session of this class.
        log = Diagnostic.getDiagnostic("SIPProvider");
        log.setEnabledIfUnfiltered(true);
    }

    /**
     * Allowed moves: IDLE to CALLING or ENDED; CALLING to CALLING, CONNECTING, TERMINATING or ENDED; CONNECTING
     * to CALLING, CONNECTING, TERMINATING or ENDED; TERMINATING to CALLING or ENDED; ENDED to
     * anything. Any other move throws and leaves callState unchanged. CALLING and ENDED are
     * accepted from every state.
     */
    private void transitionCallState(int newState) throws ChannelException {
         // Transition the call state to the newState
       log.trace("Changing state: "+ callState+ " -> "+ newState);
       switch (callState) {
           case STATE_IDLE:
               if (newState == STATE_CALLING || newState == STATE_ENDED) {
                   callState = newState;
                   return;
               } else break;
           case STATE_CALLING:
               if (newState == STATE_CONNECTING || newState == STATE_ENDED || newState == STATE_CALLING || newState == STATE_TERMINATING) {
                   callState = newState;
                   return;
               } else break;
           case STATE_CONNECTING:
               if (newState == STATE_TERMINATING || newState == STATE_ENDED || newState == STATE_CALLING || newState == STATE_CONNECTING) {
                   callState = newState;
                   return;
               } else break;
           case STATE_TERMINATING:
               if (newState == STATE_CALLING || newState == STATE_ENDED) {
                   callState = newState;
                   return;
               } else break;
           case STATE_ENDED:
               callState = newState;
               return;
           // An unrecognized current state prints to standard output and returns without changing
           // callState and without throwing.
           default:
               System.out.println("ERROR: Unrecognized call state");
               return;
       }
       // Reached only through the break of a case whose check failed; callState still holds the
       // old value, so the message shows the rejected move.
       log.info("transitionCallState: Invalid call state transition: "+ callState+ " -> "+ newState);
       throw new ChannelException("transitionCallState: Invalid call state transition: "+ callState+ " -> "+ newState);
    }

    /**
     * Reads header lines until the stream is exhausted, keeping the last Call-ID, From, To and
     * CSeq values seen. For this session's call it moves to TERMINATING, acknowledges with a 200
     * OK that echoes From and To, and reports onCallEnded; a BYE for another call is only logged.
     */
    private void handleByeMessage(DataInputStream dis) {
       String remoteParty = null;
       String localParty = null;
       int seqNum = 0;
       String CallID = null;

       try {
           while (dis.available() > 0) {
               // readUTF consumes one length-prefixed string per header line, and trim drops the
               // CRLF that senders append to each line.
               String nextLine = dis.readUTF().trim();
               int separator = nextLine.indexOf(":");
               // Requiring the colon before the last character skips lines such as "Call-ID:";
               // "Call-ID: 7.42" yields attribute "Call-ID" and value "7.42". Names match
               // case-sensitively.
               if (separator >= 0 && separator < nextLine.length() - 1) {
                   String attribute = nextLine.substring(0, separator);
                   String value = nextLine.substring(separator + 1).trim();
                   if (attribute.length() > 0 && value.length() > 0) {
                       if (attribute.compareTo("Call-ID") == 0) {
                           CallID = value;
                       }
                       if (attribute.compareTo("From") == 0) {
                           remoteParty = value;
                       }
                       if (attribute.compareTo("To") == 0) {
                           localParty = value;
                       }
                       if (attribute.compareTo("CSeq") == 0) {
                           // The whole value must be a plain integer: "2" gives 2, while anything
                           // else throws NumberFormatException and the catch reports onCallFailed.
                           seqNum = new Integer(value).intValue();
                       }
                   }
               }
           }
           // Check if call was for this session
           if (CallID != null && callId.compareTo(CallID) == 0) {
               // TERMINATING is accepted only from CALLING, CONNECTING or ENDED. From any other state this
               // throws, and the catch reports onCallFailed instead of onCallEnded.
               transitionCallState(3);

               // The ACK needs both From and To. If sending it fails, sendAckMessage itself ends
               // the call and reports onCallFailed, and onCallEnded is still reported right after.
               if (remoteParty != null && localParty != null) {
                   sendAckMessage(remoteParty, localParty, seqNum);
               }
              // The state is left at TERMINATING here; only the failure path moves it to ENDED.
              listener.onCallEnded();
          } else {
               log.info("handleRejectCall: Received BYE for unknown call");
          }
       } catch (Exception e) {
           // Exception occured. Disconnect the call
           log.info("handleDropCall: Exception occured.");
           // ENDED is accepted from every known state; the empty catch keeps the onCallFailed
           // notification reachable whatever the transition does.
           try {
               transitionCallState(4);
           } catch (Exception exe) {
           }
           listener.onCallFailed();
       }
    }

    /**
     * Scans all remaining header lines for the last Call-ID. A match moves the call straight to
     * ENDED and passes the numeric status, 603 as dispatched by handleSIPMessage, to
     * onCallRejected; a reject for another call is only logged.
     */
    private void handleRejectMessage(int statusCode, DataInputStream dis) {

       String CallID = null;

       try {
           while(dis.available() > 0) {
               // Read a single line from the SIP message and strip leading and trailing whitespace from it.
               String nextLine = dis.readUTF().trim();

               int separator = nextLine.indexOf(":");
               if(separator >= 0 && separator < nextLine.length() - 1) {
                    String attribute = nextLine.substring(0, separator);
                    String value = nextLine.substring(separator + 1).trim();
                    if (attribute.length() > 0 && value.length() > 0 && attribute.compareTo("Call-ID") == 0) {
                        CallID = value;
                    }
                }
            }

            if(CallID !=null && callId.compareTo(CallID) == 0){
                transitionCallState(4);
                listener.onCallRejected(statusCode);
            } else {
                log.info("handleRejectCall: Received reject for unknown call");
            }
        } catch (Exception e)    {
            log.info("handleRejectCall: Exception occured.");
            try {
                 transitionCallState(4);
            } catch (Exception ex) {
            }
            listener.onCallFailed();
        }
    }

    /**
     * Parses a 200 OK in two passes over the same stream: header lines up to the first empty line,
     * keeping only Call-ID, then SDP lines. It needs a connection address and at least one nonzero
     * media port; with those and a matching Call-ID it moves to CONNECTING, sends the ACK for the
     * INVITE and reports all parsed parameters through onCallAccepted.
     */
    private void handleAcceptMessage(DataInputStream dis) {
        String toUserName = null;
        // Starts empty rather than null, so with no Call-ID header the comparison against the
        // "seed.mcsId" callId fails and the 200 is logged as unknown.
        String callIdentifier = "";
        int audio_rtp_port = 0;
        int payload_id = 0;
        int video_rtp_port = 0;
        int videoPayload_id = 0;
        byte[] encryptionKey = null;
        boolean encrypt = false;
        String tunnelAddress = null;
        int tunnelPort = 0;
        // Kept unless an STTunnel line supplies a third token.
        int tunnelTimeout = 5000;

        try {
            // Iterate through the SIP headers
            while(dis.available() > 0) {

                String nextLine = dis.readUTF().trim();

                /* If we have reached the END of the headers, move to reading the SDP */
                if(nextLine.compareTo("") == 0) {
                    break;
                }

                int separator = nextLine.indexOf(":");
                if(separator >= 0 && separator < nextLine.length() - 1) {
                    String attribute = nextLine.substring(0, separator);
                    String value = nextLine.substring(separator + 1).trim();
                    if (attribute.length() > 0 && value.length() > 0 && attribute.compareTo("Call-ID") == 0) {
                        callIdentifier = value;
                    }
                }
            }

            StringTokenizer tokens = null;
            String nextToken = null;
            // Iterate through the "SDP"
            while(dis.available() > 0) {
                // Read a single line from the SIP message and strip leading and trailing whitespace from it.
                String nextLine = dis.readUTF().trim();
                // Both '=' and space are delimiters, so "m=audio 5004 RTP/AVP 0" splits into m,
                // audio, 5004, RTP/AVP and 0.
                tokens = new StringTokenizer(nextLine, "= ");
                // First token must be SDP type
                String type = tokens.nextToken();

                if(type.compareTo("m") == 0 && tokens.hasMoreTokens()) {
                    nextToken = tokens.nextToken();
                    // Media type must be either audio or video
                    if(nextToken.compareTo("audio") == 0 && tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        audio_rtp_port = new Integer(nextToken).intValue();
                        // Skips the transport token; the payload id is the token after it.
                        // "m=audio 5004 RTP/AVP 0" gives port 5004 and payload 0, while "m=audio
                        // 5004 RTP/AVP" has no payload and the else resets the port to 0.
                        if(tokens.hasMoreTokens()) {
                            nextToken = tokens.nextToken();
                        }
                        if(tokens.hasMoreTokens()) {
                            nextToken = tokens.nextToken();
                            payload_id = new Integer(nextToken).intValue();
                        } else {
                            audio_rtp_port = 0;
                        }
                    } else if(nextToken.compareTo("video") == 0 && tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        video_rtp_port = new Integer(nextToken).intValue();

                        if(tokens.hasMoreTokens()) {
                            nextToken = tokens.nextToken();
                        }
                        if(tokens.hasMoreTokens()) {
                            nextToken = tokens.nextToken();
                            videoPayload_id = new Integer(nextToken).intValue();

                        } else {
                            video_rtp_port = 0;
                        }
                    }

                } else if(type.compareTo("c") == 0 && tokens.hasMoreTokens()) {
                    // The connection line contains the media endpoint address
                    int nextCount = 0;
                    // Counts the tokens after "c" and keeps the last one; exactly three, as in
                    // "c=IN IP4 host", makes "host" the remote address, any other count leaves it
                    // unset.
                    while(tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        nextCount++;
                    }
                    if(nextCount == 3) {
                        toUserName = nextToken;
                    }
                } else if(type.compareTo("STEncryption") == 0 && tokens.hasMoreTokens()) {
                    if(tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        encryptionKey = null;
                        String hexEnc = new String();
                        encrypt = true;
                        /* decode key into binary format */
                        encryptionKey = new byte[nextToken.length()/2];
                        log.trace("Encryption Key Length = " + encryptionKey.length);
                        for(int i = 0; i < encryptionKey.length; i++)   {
                            hexEnc = nextToken.substring(i * 2, (i + 1) * 2);
                            encryptionKey[i] = (byte) 0;
                            encryptionKey[i] = (byte)Integer.parseInt(hexEnc, 16);
                        }
                    }

                } else if(type.compareTo("STTunnel") == 0 && tokens.hasMoreTokens()) {
                    // Tokens are positional: address, then port, then timeout; each missing
                    // trailing token leaves its default of null, 0 or 5000.
                    if(tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        tunnelAddress = nextToken;
                    }

                    if(tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        tunnelPort = new Integer(nextToken).intValue();
                    }
                    if(tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        tunnelTimeout = new Integer(nextToken).intValue();
                    }

                }
            }

            /* Sanity checks */
            if(toUserName != null && (audio_rtp_port != 0 || video_rtp_port != 0)) {

                // Check if call was for this session
                if(callIdentifier != null && callId.compareTo(callIdentifier) == 0) {
                    // Alert the listener of the call acceptance.
                    transitionCallState(2);
                    // The ACK reuses the current cseq and callId, which match the INVITE being
                    // answered.
                    sendInviteAck();

                    listener.onCallAccepted(toUserName, audio_rtp_port, payload_id, video_rtp_port, videoPayload_id, tunnelAddress, tunnelPort, tunnelTimeout, encrypt, encryptionKey);
                    System.out.println("tunnel timeout = " + tunnelTimeout);
                } else {
                    log.info("handleAcceptCall: Received 200 OK for unknown call");
                }
            } else {
                // SIP response is incomplete
                log.info("handleAcceptCall: SIP response is incomplete!!!");
                log.info("handleAcceptCall: remote_address = "+ toUserName);
                log.info("handleAcceptCall: audio_rtp_port = "+ audio_rtp_port);
                log.info("handleAcceptCall: video_rtp_port = "+ video_rtp_port);
            }
        } catch(Exception e) {
            /* Exception occured.  Disconnect the call */
            e.printStackTrace();
            log.info("handleAcceptCall: Exception occured.");
            try {
                    transitionCallState(4);
            } catch (Exception ex) {
            }
            listener.onCallFailed();
        }
    }
    /**
     * Reads the first line and dispatches on its first token, or on the second when the first is
     * "SIP/2.0" and more follow. "SIP/2.0 200 OK" goes to handleAcceptMessage, "SIP/2.0 603 ..."
     * to handleRejectMessage and "BYE sip:5 SIP/2.0" to handleByeMessage; each handler reads the
     * remaining lines from the same stream.
     */
    public void handleSIPMessage(byte[] message) {
        StringTokenizer tokens = null;
        String nextToken = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(message);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // Read a single line from the SIP message and strip leading and trailing whitespace from it.
            String line = dis.readUTF().trim();
            tokens = new StringTokenizer(line, " ");
            nextToken = tokens.nextToken();

            // Check if this is a SIP message (check for SIP/2.0) or accept a response code
            if(nextToken.compareTo("SIP/2.0") == 0 && tokens.hasMoreTokens()) {
                nextToken = tokens.nextToken();
            }
            // Determine if we have received a call acceptance (200), rejection (603) or BYE
            if(nextToken.compareTo("200") == 0) {
                    handleAcceptMessage(dis);
            } else if(nextToken.compareTo("603") == 0)    {
                // Only the token "603" reaches this branch, so the status passed on is always 603.
                handleRejectMessage(new Integer(nextToken).intValue(), dis);
            }  else if(nextToken.compareTo("BYE") == 0)    {
                handleByeMessage(dis);
            } else     {
                log.detail("Unknown message received: "+ line);
            }
        } catch(Exception e)    {
            // Reached when the message is empty or truncated (readUTF throws EOFException) or the
            // start line is blank (nextToken throws); the handlers catch their own exceptions.
            log.info("handleSIPMessage: an exception occurred.")   ;
            try {
                 transitionCallState(4);
            } catch(Exception exe) {
            }
            listener.onCallFailed();
        }
    }

    /**
     * Answers a BYE with a 200 OK that echoes the received From and To unchanged and the received
     * sequence number with method ACK, then hands the buffer to the listener.
     */
    private void sendAckMessage(String from, String to, int cse)    {
        ByteArrayOutputStream baos = null;
        baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
                dos.writeUTF(("SIP/2.0 200 OK\r\n").toString());
                dos.writeUTF(("Via: SIP/2.0/T.120 "+ mcsId+ "\r\n").toString());
                dos.writeUTF(("To: "+ to+ "\r\n").toString());
                dos.writeUTF(("From: "+ from+ "\r\n").toString());
                dos.writeUTF(("CSeq: "+ cse+ " ACK\r\n").toString());
                dos.writeUTF(("Call-ID: "+ callId+ "\r\n").toString());
                dos.writeUTF(("X-Lotus-SametimeAV: "+ PROTOCOL_VERSION+ "\r\n").toString());
                listener.sendMessage(baos);
         } catch(Exception e) {
            log.info("sendAckMessage: an exception occurred.");
            try {
                transitionCallState(4);
            } catch(Exception exe) {
            }
            listener.onCallFailed();
         }
    }

    /**
     * Acknowledges the 200 OK for this session's INVITE using the same request target, cseq and
     * callId; on failure the call is ended and onCallFailed reported.
     */
    private void sendInviteAck() {
        ByteArrayOutputStream baos = null;
        baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(("ACK sip:"+ remoteUserId+ " SIP/2.0\r\n").toString());
            dos.writeUTF(("Via: SIP/2.0/T.120 "+ mcsId+ "\r\n").toString());
            dos.writeUTF(("To: "+ remoteUserId+ "\r\n").toString());
            dos.writeUTF(("From: "+ userName+ ";"+ mcsId+ "."+ communityId+ "\r\n").toString());
            dos.writeUTF(("CSeq: "+ cseq+ " ACK\r\n").toString());
            dos.writeUTF(("Call-ID: "+ callId+ "\r\n").toString());
            dos.writeUTF(("X-Lotus-SametimeAV: "+ PROTOCOL_VERSION+ "\r\n").toString());
            listener.sendMessage(baos);
        } catch(Exception e)    {
            log.info("sendAckMessage: an exception occurred.");
                try {
                        transitionCallState(4);
                } catch(Exception ex) {
                }
                listener.onCallFailed();
        }
    }
    /**
     * From CALLING, first sends CANCEL with the current cseq, then increments cseq and sends BYE;
     * after a fresh placeCall that gives CANCEL 1 and BYE 2. From CONNECTING only the BYE is sent.
     */
    public void dropCall() {
        ByteArrayOutputStream baos = null;
        baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // If we are in the begin state, then we need to cancel the call.
           if (callState == STATE_CALLING) {
               dos.writeUTF(("CANCEL sip:"+ remoteUserId+ " SIP/2.0\r\n").toString());
               dos.writeUTF(("Via: SIP/2.0/T.120 "+ mcsId+ "\r\n").toString());
               dos.writeUTF(("To: "+ remoteUserId+ "\r\n").toString());
               dos.writeUTF(("From: "+ userName+ ";"+ mcsId+ "." +communityId+ "\r\n").toString());
               dos.writeUTF(("CSeq: "+ cseq+ " CANCEL\r\n").toString());
               dos.writeUTF(("Call-ID: "+ callId+ "\r\n").toString());
               dos.writeUTF(("X-Lotus-SametimeAV: "+ PROTOCOL_VERSION+ "\r\n").toString());
               listener.sendMessage(baos);
               // The listener already holds the CANCEL buffer, so a new one is needed; writing the
               // BYE into the old buffer would put the CANCEL lines in front of it.
               baos = new ByteArrayOutputStream();
               dos = new DataOutputStream(baos);
           }
           // cseq advances even when the transition below then throws and no BYE is sent.
           cseq++;
           // Only CALLING, CONNECTING and ENDED accept TERMINATING. From other states this throws, so no
           // BYE is sent and onCallFailed follows.
           transitionCallState(3);
          // Send the BYE message
           dos.writeUTF(("BYE sip:"+ remoteUserId+ " SIP/2.0\r\n").toString());
           dos.writeUTF(("Via: SIP/2.0/T.120 "+ mcsId+ "\r\n").toString());
           dos.writeUTF(("To: "+ remoteUserId+ "\r\n").toString());
           dos.writeUTF(("From: "+ userName+ ";"+ mcsId+ "."+ communityId+ "\r\n").toString());
           dos.writeUTF(("CSeq: "+ cseq+ " BYE\r\n").toString());
           dos.writeUTF(("Call-ID: "+ callId+ "\r\n").toString());
           dos.writeUTF(("X-Lotus-SametimeAV: "+ PROTOCOL_VERSION+ "\r\n").toString());
           listener.sendMessage(baos);
       } catch(Exception e) {
           log.info("dropCall: an exception occurred.");
           try {
                transitionCallState(4);
           } catch(Exception ex) {
           }
           listener.onCallFailed();
       }
    }
    /**
     * Writes the SDP into its own buffer first so its byte size is known for Content-Length, then
     * writes the INVITE headers, a blank line and the SDP bytes into one buffer for the listener.
     * A zero port omits that medium's m= line, and a null payload name omits its a=rtpmap line.
     */
    public void placeCall(int audio_rtp_port, int audio_payload_id, String audioPayloadName, int audioEncryption,
            int video_rtp_port, int video_payload_id, String videoPayloadName, int videoEncryption) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream sdpBAOut = null;
        DataOutputStream sdpDOut = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        sdpBAOut = new ByteArrayOutputStream();
        sdpDOut = new DataOutputStream(sdpBAOut);

        try {
           // CALLING is accepted from every state, so calling this again mid-call replaces callId
           // and later replies carrying the old Call-ID are treated as unknown.
           transitionCallState(1);
           cseq++;
           // The seed and mcsId form callId, e.g. counter value 3 and mcsId 42 give "3.42".
           callIdSeed = callIdCounter.getAndIncrement();
           callId = callIdSeed + "." + mcsId;

            /* write the SDP */
           sdpDOut.writeUTF("v=0\r\n");
           sdpDOut.writeUTF("o=- "+ mcsId+" 1 IN IP4 "+ localAddress+ "\r\n");
           sdpDOut.writeUTF("s=Sametime Multimedia\r\n");
           sdpDOut.writeUTF("c=IN IP4 "+ localAddress+ "\r\n");
           if(audio_rtp_port != 0) {
           sdpDOut.writeUTF("m=audio "+ audio_rtp_port+ " RTP/AVP "+ audio_payload_id+ " "+audioEncryption+"\r\n");
           if(audioPayloadName != null) {
                sdpDOut.writeUTF("a=rtpmap:"+ audio_payload_id+ " "+ audioPayloadName+ "\r\n");
           }
           }
           if(video_rtp_port != 0) {
            sdpDOut.writeUTF(("m=video "+ video_rtp_port+ " RTP/AVP "+ video_payload_id+ " "+videoEncryption+"\r\n").toString());
            if(videoPayloadName != null) {
                sdpDOut.writeUTF(("a=rtpmap:"+ video_payload_id+ " "+ videoPayloadName+ "\r\n").toString());
            }
           }
            // send the outgoing sip invite
            dos.writeUTF(("INVITE sip:"+ remoteUserId+ " SIP/2.0\r\n").toString());
            dos.writeUTF(("Via: SIP/2.0/T.120 "+ mcsId+ "\r\n").toString());
            dos.writeUTF(("To: "+ remoteUserId+ "\r\n").toString());
            dos.writeUTF(("From: "+ userName+ ";"+ mcsId+ "."+ communityId+ "\r\n").toString());
            dos.writeUTF(("CSeq: "+ cseq+ " INVITE\r\n").toString());
            dos.writeUTF(("Call-ID: "+ callId+ "\r\n").toString());
            dos.writeUTF(("X-Lotus-SametimeAV: "+ PROTOCOL_VERSION+ "\r\n").toString());
            dos.writeUTF(("Content-Type: application/sdp\r\n").toString());
            // size() counts every byte written to sdpDOut, including the two-byte length prefix
            // writeUTF puts before each line.
            dos.writeUTF(("Content-Length: "+ sdpDOut.size()+ "\r\n").toString());
            // This empty line separates headers from the SDP; a reader such as handleAcceptMessage
            // ends its header pass on it after trimming.
            dos.writeUTF(("\r\n").toString());
            // now move the sdp
            sdpBAOut.writeTo(dos);
            listener.sendMessage(baos);
        } catch(Exception e) {
            log.info("placeCall: an exception occurred.");
             try {
                transitionCallState(4);
            } catch(Exception exe) {
            }
            listener.onCallFailed();
        }
    }


    /**
     * No callId exists until placeCall, so incoming replies and dropCall should follow a placeCall
     * on the same session.
     */
    public SipCallSession(String useName, int mid, String cid,
                     String localAddress, int remoteUserId, CallListener listener) {
        log.trace("SIPProvider: user name: "+ useName+ " mcs id: "+ mid+ " community id : "+cid);
        userName = useName;
        communityId = cid;
        mcsId = mid;
        callState = STATE_IDLE;
        // Resetting to 0 overrides the field initializer of 1, so the first placeCall's increment
        // yields CSeq 1.
        cseq = 0;
        // Local IP address
        this.localAddress = localAddress;
        // user id of remote party
        this.remoteUserId = remoteUserId;
        this.listener = listener;
    }
}
