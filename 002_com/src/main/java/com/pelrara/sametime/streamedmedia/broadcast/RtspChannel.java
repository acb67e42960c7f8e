/*
 * Reads an RTSP byte stream on its own thread and splits it into text messages and '$'-prefixed
 * binary frames, handing each to an RtspConnection. The constructor stores the streams and
 * listener, then starts the thread, so all callbacks arrive on that thread. run is a
 * byte-at-a-time state machine: it gathers header lines until a blank line, builds an RtspMessage,
 * and reads the body when Content-Length is nonzero. sendMessage writes on the caller's thread
 * and, on a write error, clears the same running flag that ends the reader loop.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RtspChannel implements Runnable {

  private Thread thread;
  private boolean running;
  private DataInputStream input;
  private DataOutputStream out;
  private RtspConnection listener;

  /**
   * START collects line bytes, LINE_END runs after a '\r', BODY reads the Content-Length bytes,
   * and BINARY reads one interleaved frame.
   */
  private static final byte STATE_START = 0;
  private static final byte STATE_LINE_END = 1;
  private static final byte STATE_BODY = 2;
  private static final byte STATE_BINARY = 3;

  private static Diagnostic log = Diagnostic.getDiagnostic(RtspChannel.class.getName());

  public void run() {
    // Holds the completed lines of the message being read, each still ending in \r\n, which
    // RtspMessage uses as the end delimiter of the last token.
    Vector strings = new Vector();
    StringBuffer line = new StringBuffer();
    RtspMessage textMessage = null;
    int dataLength = 0,channel = 0,currentState = STATE_START;
    byte[] binary = null;

    while(running) {
      try {
        switch(currentState) {
        case STATE_LINE_END:
          {
            char c = (char) input.readByte();
            line.append(c);
            if(c == '\n') {
              // A two-char line is a bare \r\n, the blank line that ends the headers; anything
              // longer is a start or header line.
              if(line.length() != 2) {
                strings.addElement(line.toString());
                line = new StringBuffer();
                currentState = STATE_START;
              }
              else {
                line = new StringBuffer();
                if(strings.size() != 0) {
                  textMessage = new RtspMessage(strings);
                  strings.removeAllElements();
                  if(textMessage.getContentLength() != 0) {
                    currentState = STATE_BODY;
                  }
                  else {
                    listener.onMessage(textMessage);
                    textMessage = null;
                    currentState = STATE_START;
                  }
                }
                else {
                  currentState = STATE_START;
                }
              }
            }
            else if(c != '\r') {
              currentState = STATE_START;
            }
          }
          break;
        case STATE_BODY:
          {
            binary = readBody(textMessage.getContentLength());
            // The bytes become a String in the platform default charset, and setBody then sets the
            // content length to that string's char count.
            textMessage.setBody(new String(binary));
            listener.onMessage(textMessage);
            textMessage = null;
            binary = null;
            currentState = STATE_START;
          }
          break;
        case STATE_BINARY:
          {
            channel = input.readByte() & 0xff;
            // This is a two-byte big-endian length: bytes 0x01 0x02 give 258, so one frame carries
            // at most 65535 bytes.
            dataLength = ((input.readByte() & 0xff)<<8) | (input.readByte() & 0xff);
            binary = new byte[dataLength];
            input.readFully(binary);
            listener.onBinaryFrame(channel,binary);
            binary = null;
            currentState = STATE_START;
          }
          break;
        default:
          {
            char c = (char) input.readByte();
            // '$' opens a frame only at a message boundary, with no partial line or gathered
            // lines; elsewhere it is ordinary text.
            if((c == '$') && (line.length() == 0) && (strings.size() == 0)) {
              currentState = STATE_BINARY;
              break;
            }
            line.append(c);
            if(c == '\r') {
              currentState = STATE_LINE_END;
            }
          }
        }
      } catch(IOException e) {
        // After stop or a failed send, a read error is expected, so it is logged only while still
        // running.
        if(running)
          log.info("TextParser::run: exiting due to IOException");
        running = false;
      } catch(TextMessageException e) {
        log.info("TextParser::run: exiting due to IOTextMessageException");
        running = false;
      } catch(NullPointerException e) {
        e.printStackTrace();
        running = false;
      }
    }
    // Runs once on the reader thread, whichever case ended the loop.
    listener.onClosed();
  }

  private byte[] readBody(int length) throws IOException {
    // Reads exactly length bytes in chunks of up to 8192: 20000 gives reads of 8192, 8192 and
    // 3616; readFully throws if the stream ends early.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int count = Math.min(remaining, chunk.length);
      input.readFully(chunk, 0, count);
      body.write(chunk, 0, count);
      remaining -= count;
    }
    return body.toByteArray();
  }

  public void sendMessage(RtspMessage currentMessage) throws IOException {
    byte[] outputBuff = null;
    String data = currentMessage.toString();
    try {
      outputBuff = new byte[data.length()];
      for(int i = 0; i < data.length(); i++) {
        // Each char is cut to its low 8 bits, so only chars up to 0xFF pass unchanged.
        outputBuff[i] = (byte)data.charAt(i);
      }
      out.write(outputBuff,0,outputBuff.length);
    } catch(IOException e) {
      log.info("TextParser::sendTextMessage: exiting due to IOException");
      // Clearing running makes the reader loop exit and call onClosed once its pending read
      // returns.
      running = false;
      throw e;
    }
  }

  public void stop() {
    // Only clears the flag; the reader thread leaves after its current blocking read returns or
    // fails.
    running = false;
  }

  public RtspChannel(DataInputStream in,DataOutputStream out,RtspConnection listener) {
    this.input = null;
    this.out = null;
    this.listener = null;

    this.running = false;
    this.thread = null;

    this.input = in;
    this.out = out;
    this.listener = listener;

    this.running = true;
    // The thread starts only after every field is set, since callbacks may begin at once.
    this.thread = new Thread(this);
    this.thread.setName("STGW - ParserThread");
    this.thread.start();
  }
}
