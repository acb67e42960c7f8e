/*
 * Carries a packet stream over a series of HTTP POST requests. Each payload given to transmit, and
 * each empty poll, is framed by writeMessage and RC2-encrypted once the server version is 1 or
 * more; sendOnce then posts it and reads the reply. The reply is decrypted, its control records
 * are handled, and the remaining bytes are written into a pipe that readers reach through
 * getPipeInput. The first exchange, made while connectionId is null, is a Diffie-Hellman
 * handshake; its reply supplies the connection id, session id, server version and shared key.
 * Every later request carries the connection id and the encrypted last-request token from the
 * previous reply.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class HybridPollingSender extends PacketSender
{
  protected HybridPollingSender(String strServerHost, short nServerPort, URL baseURL, boolean bWnetConnection, boolean useHttps, String proxyHost, short proxyPort, boolean proxyEnabled, String username, String password, boolean allowUserInteraction)
  {
    host = null;
    port = 0;
    baseUrl = null;
    connectionId = null;
    encryptedLastRequest = null;
    lastRequest = null;
    skippedMessages = 0;
    sessionId = "";
    vcOpen = false;
    useWnetConnection = false;
    this.useHttps = false;
    encryptCount = 0;
    decryptCount = 0;
    this.allowUserInteraction = false;
    this.proxyEnabled = false;
    host = strServerHost;
    port = nServerPort;
    baseUrl = baseURL;
    // WnetURLConnection is chosen only when StaticProps reports a Windows OS; on other systems the
    // caller's flag is ignored.
    useWnetConnection = StaticProps.m_bWindowsOS ? bWnetConnection : false;
    this.useHttps = useHttps;
    // A null proxy host is stored as an empty string.
    this.proxyHost = proxyHost != null ? proxyHost : "";
    this.proxyPort = proxyPort;
    this.proxyEnabled = proxyEnabled;
    this.username = username;
    this.password = password;
    this.allowUserInteraction = allowUserInteraction;
    Debug.println(5, (new StringBuffer("Using ")).append(this.useHttps ? "https" : "plain http").append(" connection, with ").append(useWnetConnection ? "WnetURLConnection" : "URLConnection").toString());
    try
    {
      // sendOnce writes decoded reply bytes into pipeOut, and they come out of this input end.
      pipeIn = new HybridPipeInputStream(this);
      pipeOut = new PipedOutputStream(pipeIn);
    }
    catch(IOException e)
    {
      Debug.stAssert(false);
    }
    // The private key is generated once per sender. writeHandshakeMessage derives the public key
    // from it, and readHandshakeResponse combines it with the server's public key.
    keyExchange = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
    Random rd = RandomGenerator.getRandomGenerator();
    privateKey = keyExchange.generatePrivateKey(rd);
  }

  protected void onStart()
  {
  }

  /**
   * Sends the payload as message type 3. The rethrown IOException keeps only the message of the
   * original one.
   */
  protected void transmit(byte data[])
    throws IOException
  {
    try
    {
      sendWithRetry(data, 3);
    }
    catch(IOException e)
    {
      Debug.printException(4, "=====HybridPollingSender send: IO Exception=====.", e);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * If opening the virtual connection fails, stopped is set before the loop, so the loop never
   * runs. Closing is sent only if a control record has set vcOpen.
   */
  public void run()
  {
    if(!createVirtualConnection())
      super.stopped = true;
    while(!super.stopped)
      if(!super.queue.isEmpty())
      {
        if(!flushQueue())
          super.stopped = true;
      } else
      if(!sendDummyMessage())
        super.stopped = true;
    if(vcOpen)
      destroyVirtualConnection();
    super.thread = null;
  }

  public void setKeepAliveParams(long mPollingInterval, byte keepAliveMessage[])
  {
  }

  protected void closeConnection()
  {
  }

  /**
   * Parses a decrypted reply as records, each an int recipient id followed by a type byte. 'S'
   * records carry one int and are dropped. 'M' records carry an int length and a body: recipient 0
   * bodies go to handleVcControlMessage, and all others are appended to the output. The first
   * nSkipMessages records are read but not acted on. Example: with nSkipMessages 2 and four
   * records, only records 3 and 4 take effect and skippedMessages becomes 4.
   */
  private byte[] stripBeep(byte response[], int nSkipMessages)
    throws IOException
  {
    NdrOutputStream outStream = null;
    DataInputStream inStream = null;
    int responseLength = 0;
    outStream = new NdrOutputStream();
    inStream = new DataInputStream(new ByteArrayInputStream(response));
    int messageCount = 0;
    try
    {
      // For a ByteArrayInputStream, available() is the number of unread bytes, so the loop stops
      // at the end of the array.
      while(inStream.available() > 0) 
      {
        messageCount++;
        int recepientId = inStream.readInt();
        switch(inStream.readByte())
        {
          case 83: // 'S'
            inStream.readInt();
            break;

          case 77: // 'M'
            responseLength = inStream.readInt();
            if(recepientId == 0)
            { 
              // A skipped control record is passed over by its declared length instead of being
              // parsed.
              if(messageCount > nSkipMessages)
                handleVcControlMessage(inStream);
              else
                inStream.skipBytes(responseLength);
            } 
            else
            {
              byte receivePacket[] = new byte[responseLength];
              inStream.read(receivePacket);
              if(messageCount > nSkipMessages)
                outStream.write(receivePacket);
            }
            break;

          default:
            Debug.stAssert(false);
            break;
        }
      }
    }
    catch(EOFException e)
    {
      // A record cut short inside the reply surfaces here as an IOException rather than an
      // EOFException.
      throw new IOException("Hybrid Connection: stripBeep - response is broken");
    }
    catch(IOException e)
    {
      throw new IOException(e.getMessage());
    }
    // Set only after a full parse, so a failed parse keeps the previous count.
    skippedMessages = messageCount;    
    byte[] ret = outStream.toByteArray();

    return ret;
  }

  /**
   * Type 0 writes no framing, so the request body holds no payload and is never encrypted. When
   * vcOpen is false, only one attempt is made.
   */
  private boolean sendDummyMessage()
  {
    boolean result = false;
    try
    {
      sendWithRetry(null, 0);
      result = true;
    }
    catch(IOException e)
    {
      Debug.printException(4, "=====HybridPollingSender sendDummyMsg: IO Exception=====. ", e);
    }
    return result;
  }

  /**
   * Drains the whole queue into one array, appending each message in queue order. Every queued
   * element is cast to a byte array.
   */
  public byte[] buildCompoundMessage()
    throws IOException
  {
    NdrOutputStream os = new NdrOutputStream();
    while(!super.queue.isEmpty())
    {
      byte message[] = (byte[])super.queue.getNext();
      os.write(message);
    }
    return os.toByteArray();
  }

  /**
   * Type 1 sends the handshake header and is retried even though vcOpen is still false. Success
   * here means an exchange completed; vcOpen becomes true only when the reply contains an 'O'
   * control record.
   */
  private boolean createVirtualConnection()
  {
    boolean result = false;
    try
    {
      sendWithRetry(null, 1);
      result = true;
    }
    catch(IOException e)
    {
      Debug.printException(4, "=====HybridPollingSender createVirtualConnection: IO Exception=====. ", e);
    }
    return result;
  }

  /**
   * vcOpen is cleared only when the request succeeds. If the close request fails, the exception is
   * logged and vcOpen stays as it was.
   */
  private void destroyVirtualConnection()
  {
    try
    {
      sendWithRetry(null, 2);
      vcOpen = false;
    }
    catch(IOException e) 
    {
      Debug.printException(4, "=====HybridPollingSender destroyVirtualConnection: IO Exception=====. ", e);
    }
  }

  /**
   * Reads the action byte and one int, which is discarded. 'O' sets vcOpen. 'C' reads a close
   * code, clears vcOpen and throws. 'E' reads an error code and throws without changing vcOpen.
   * Other actions are ignored. A throw here leaves stripBeep and sendOnce, so sendWithRetry counts
   * the attempt as failed.
   */
  private void handleVcControlMessage(DataInputStream inStream)
    throws IOException
  {
    char action = (char)inStream.readByte();
    inStream.readInt();
    switch(action)
    {
      default:
        break;

      case 79: // 'O'
        vcOpen = true;
        Debug.println(6, "VC connection opened OK");
        break;

      case 67: // 'C'
        int closeCode = inStream.readInt();
        vcOpen = false;
        Debug.println(6, (new StringBuffer("VC connection closed = ")).append(closeCode).toString());
        throw new IOException((new StringBuffer("Hybrid  polling: handleVcControlMessage - close = ")).append(closeCode).toString());

      case 69: // 'E'
        int error = inStream.readInt();
        Debug.println(6, (new StringBuffer("VC connection error = ")).append(error).toString());
        throw new IOException((new StringBuffer("Hybrid  polling: handleVcControlMessage - error = ")).append(error).toString());
    }
  }

  /**
   * Returns null when a SecurityException refuses access to the response.
   */
  protected static InputStream getResponseStream(URLConnection connection)
    throws IOException
  {
    try
    {
      return connection.getInputStream();
    }
    catch(SecurityException e)
    {
      Debug.println(4, "Requesting privilage for HTTP connection is not granted");
    }
    return null;
  }

  protected InputStream getPipeInput()
  {
    return pipeIn;
  }

  /**
   * Types: 0 is an empty poll, 1 opens the virtual connection, 2 closes it, and 3 carries data
   * behind an open header. Any other type writes nothing.
   */
  private void writeMessage(byte[] data, NdrOutputStream os, int msgType)
    throws IOException
  {
    switch(msgType)
    {
      case 1: // '\001'
        writeHandshakeHeader(os);
        break;

      case 0: // '\0'
        break;

      case 2: // '\002'
        writeVcHeader(os, 0);
        break;

      case 3: // '\003'
        writeOpenHeader(os);
        os.writeBytes(data);
        break;
    }
  }

  /**
   * Frames and, when needed, encrypts the message once, before any attempt. Every retry therefore
   * resends the same bytes, and encryptCount grows once per message. Up to 10 attempts are made
   * while keepTrying holds; otherwise only one. After the last failure, pipeOut is closed so
   * readers of the pipe reach end of stream, and an IOException is thrown.
   */
  private void sendWithRetry(byte[] data, int msgType)
    throws IOException
  {
    boolean succeeded = false;
    int nTriesLeft = 10;
    NdrOutputStream os = null;
    // Computed before sending, so vcOpen changing during the attempts does not alter the retry
    // policy.
    boolean keepTrying = (vcOpen || msgType == 1);
    os = new NdrOutputStream();
    writeMessage(data, os, msgType);
    data = os.toByteArray();
    // serverVersion stays 0 until a handshake reply is parsed, so the handshake request itself is
    // sent unencrypted.
    if(serverVersion >= 1 && data != null && data.length != 0)
    {
      Debug.println(5, "Encrypting msg");
      Debug.printByte(5, data);
      Debug.stAssert(encryptor != null);
      Debug.println(5, (new StringBuffer("----------encryptCount = ")).append(++encryptCount).toString());
      data = encryptor.doFinal(data);
      Debug.println(5, "Encrypted msg");
      Debug.printByte(5, data);
    }
    do
      try
      {
        sendOnce(data, msgType);
        succeeded = true;
      }
      catch(IOException e)
      {
        Debug.printException(6, "Exception on trying to connect: ", e);
      }
    while(!succeeded && --nTriesLeft > 0 && keepTrying);
    if(!succeeded)
    {
      Debug.println(4, "send: exceeded the maximum number of retries...");
      try
      {
        pipeOut.flush();
        pipeOut.close();
      }
      catch(IOException ignored) { }
      throw new IOException("HybridPollingSender sendWithBeep: Exceeded the maximum number of retries.");
    }
  }

  /**
   * Performs one HTTP exchange. The request body is a handshake while connectionId is null, and a
   * data message after that.
   */
  protected void sendOnce(byte[] data, int msgType)
    throws IOException
  {
    URLConnection connection = null;
    if(Debug.isDebugLevel(6))
    {
      Debug.println(6, (new StringBuffer("HybridPollingSender: polling at ")).append(new Date()).toString());
      if(data != null)
        Debug.printByte(6, data);
    }
    connection = createConnection();
    NdrOutputStream os = new NdrOutputStream();
    if(connectionId == null)
      writeHandshakeMessage(data, os);
    else
      writeDataMessage(data, os);
    OutputStream wrs = connection.getOutputStream();
    wrs.write(os.toByteArray());
    wrs.flush();
    wrs.close();
    Debug.println(6, (new StringBuffer("--------- Sent HTTP request. Waiting for response at ")).append(new Date()).toString());
    ConnectionStreamReader streamReader = null;
    DataInputStream inStream = null;
    // For every type except the empty poll, the response stream is read directly on this thread.
    if(msgType != 0)
    {
      inStream = new DataInputStream(getResponseStream(connection));
    } else
    {
      // A poll without payload waits on a reader thread so that queued outgoing data can interrupt it
      streamReader = new ConnectionStreamReader(this, connection);
      streamReader.start();
      try
      {
        do
        {
          // Checks every 100 ms for a stream or error from the reader thread, or for newly queued
          // data. In the queued-data case inStream stays null and this reply is not read here.
          if(streamReader.inputStream != null || streamReader.error != null || !super.queue.isEmpty())
            break;
          synchronized(streamReader)
          {
            streamReader.wait(100L);
          }
        } while(true);
      }
      catch(InterruptedException e)
      {
        Debug.println("Hybrid Polling sendOnce: wait interrupted: ");
        e.printStackTrace();
      }
      // An error from the reader thread is rethrown so that sendWithRetry counts the attempt as
      // failed.
      if(streamReader.error != null)
        throw streamReader.error;
      inStream = streamReader.inputStream;
    }
    Debug.println(6, (new StringBuffer("--------- Out of wait at ")).append(new Date()).append(" inStream = ").append(inStream).toString());
    if(inStream != null)
    {
      // The reply must declare a content length; without one, the whole attempt fails.
      int cbContentLength = connection.getContentLength();
      if(cbContentLength < 0)
        throw new IOException("Unknown message length");
      byte receivePacket[] = new byte[cbContentLength];
      inStream.readFully(receivePacket);
      inStream.close();
      Debug.println(6, "--------- Response = ");
      Debug.printByte(6, receivePacket);
      Debug.println(7, "Received HTTP message:");
      Debug.printByte(7, receivePacket);
      // The body is rewrapped so that parsing works from memory, where available() equals the
      // remaining bytes.
      inStream = new DataInputStream(new ByteArrayInputStream(receivePacket));
      byte decoded[];
      // connectionId is still null only if this exchange was the handshake, so the matching reply
      // parser is chosen.
      if(connectionId == null)
        decoded = readHandshakeResponse(inStream);
      else
        decoded = readRegularResponse(inStream);
      if(decoded != null)
      {
        Debug.println(6, "-----------SendOnce: writing to pipe");
        Debug.printByte(6, decoded);
        try
        {
          // A write to a PipedOutputStream blocks while the pipe buffer is full, so a slow reader
          // holds back the next poll.
          pipeOut.write(decoded);
        }
        catch(IOException e)
        {
          throw new IOException("HybridPollingSender sendOnce: Failed to write to receiver.");
        }
      }
    }
  }

  /**
   * Reply layout: a 4-byte connection id, then a UTF session id. An empty session id signals a
   * version int followed by the real session id. Next come a length-prefixed server public key, a
   * length-prefixed last-request token and an unsigned count of extra fields; field 1 holds an
   * int. All remaining bytes form the message. Example: an empty first id followed by version 1
   * means later traffic is encrypted.
   */
  private byte[] readHandshakeResponse(DataInputStream inStream)
    throws IOException
  {
    byte connectionId[] = null;
    String sessionId = null;
    byte serverPublicKey[] = null;
    byte lastRequest[] = null;
    byte message[] = null;
    connectionId = new byte[4];
    readFully(inStream, connectionId);
    sessionId = inStream.readUTF();
    // Reset so that a reply in the older format leaves traffic unencrypted.
    serverVersion = 0;
    if(sessionId.length() == 0)
    {
      serverVersion = inStream.readInt();
      sessionId = inStream.readUTF();
    }
    Debug.println(5, (new StringBuffer("m_serverVersion = ")).append(serverVersion).toString());
    serverPublicKey = readBytes(inStream);
    lastRequest = readBytes(inStream);
    for(int nFields = readUnsignedByte(inStream); nFields-- > 0;)
    {
      int fieldID = readUnsignedByte(inStream);
      switch(fieldID)
      {
        case 1: // '\001'
          inStream.readInt();
          break;

        default:
          Debug.stAssert(false);
          break;
      }
    }

    // Everything left after the fields is taken as the message.
    message = new byte[inStream.available()];
    readFully(inStream, message);
    byte agreedKey[] = null;
    // The instance fields are assigned only after the whole reply has been parsed. A truncated
    // handshake reply therefore leaves connectionId null, and the next attempt repeats the
    // handshake.
    this.connectionId = connectionId;
    this.sessionId = (new StringBuffer(String.valueOf(sessionId))).toString();
    // The agreed value is cut or padded to a 16-byte RC2 key by createCiphers.
    agreedKey = keyExchange.generateAgreedValue(privateKey, serverPublicKey);
    Debug.println(5, "agreed key = ");
    this.lastRequest = lastRequest;
    createCiphers(agreedKey, 16);
    // The token is encrypted with keyCipher, and writeDataMessage echoes it in each later request.
    encryptedLastRequest = keyCipher.doFinal(this.lastRequest);
    if(serverVersion >= 1 && message != null && message.length != 0)
    {
      Debug.println(5, "encrypted msg = ");
      Debug.printByte(5, message);
      Debug.stAssert(decryptor != null);
      Debug.println(5, (new StringBuffer("----------decryptCount = ")).append(++decryptCount).toString());
      message = decryptor.doFinal(message);
      Debug.println(5, "decrypted msg = ");
      Debug.printByte(5, message);
    }
    // Nothing has been delivered before the handshake, so no records are skipped.
    byte stripped[] = stripBeep(message, 0);
    return stripped;
  }

  /**
   * Writes one record in the layout that stripBeep parses: recipient 0, the byte stripBeep reads
   * as 'M', and a length of 6. The body is one byte, one int and one byte, so 1 + 4 + 1 = 6.
   */
  private void writeHandshakeHeader(NdrOutputStream os)
    throws IOException
  {
    os.writeInt(0);
    os.writeByte(77);
    os.writeInt(6);
    os.writeByte(83);
    os.writeInt(1);
    os.writeByte(67);
  }

  /**
   * The two leading ints are followed by the public key through writeBytes, then the already
   * framed and unencrypted data.
   */
  private void writeHandshakeMessage(byte data[], NdrOutputStream os)
    throws IOException
  {
    os.writeInt(0);
    os.writeInt(1);
    byte publicKey[] = keyExchange.generatePublicKey(privateKey);
    os.writeBytes(publicKey);
    os.write(data);
  }

  /**
   * Layout: the 4 raw connection id bytes, then the encrypted token, then the framed message,
   * which is encrypted when the server version is 1 or more.
   */
  private void writeDataMessage(byte[] data, NdrOutputStream os)
    throws IOException
  {
    Debug.stAssert(connectionId != null);
    os.write(connectionId);
    os.writeBytes(encryptedLastRequest);
    os.write(data);
  }

  /**
   * Same layout as the handshake reply, from the token onward. If the token equals the stored one,
   * the first skippedMessages records are not delivered again. Example: a previous reply held 3
   * records and the same token arrives with 5 records; records 1 to 3 are skipped, 2 are
   * delivered, and skippedMessages becomes 5.
   */
  private byte[] readRegularResponse(DataInputStream inStream)
    throws IOException
  {
    int nSkipMessages = 0;
    byte message[] = null;
    byte lastRequest[] = null;
    lastRequest = readBytes(inStream);
    for(int nFields = readUnsignedByte(inStream); nFields-- > 0;)
    {
      // Unlike in the handshake, an unknown field id consumes nothing here and raises no
      // assertion.
      int fieldID = readUnsignedByte(inStream);
      switch(fieldID)
      {
        case 1: // '\001'
          inStream.readInt();
          break;
      }
    }

    message = new byte[inStream.available()];
    readFully(inStream, message);
    Debug.println(6, "-----------ReadReguar response: received a response");
    Debug.printByte(6, message);
    if(bytesEqual(this.lastRequest, lastRequest))
      nSkipMessages = skippedMessages;
    else
    {
      // A new token is re-encrypted at once so that the next request echoes it.
      this.lastRequest = lastRequest;
      Debug.stAssert(keyCipher != null);
      encryptedLastRequest = keyCipher.doFinal(this.lastRequest);
    }
    if(serverVersion >= 1 && message != null && message.length != 0)
    {
      Debug.println(5, "encrypted msg = ");
      Debug.printByte(5, message);
      Debug.stAssert(decryptor != null);
      Debug.println(5, (new StringBuffer("----------decryptCount = ")).append(++decryptCount).toString());
      message = decryptor.doFinal(message);
      Debug.println(5, "decrypted msg = ");
      Debug.printByte(5, message);
    }
    byte stripped[] = stripBeep(message, nSkipMessages);
    Debug.println(6, "-----------ReadReguar response: stripped message is");
    Debug.printByte(6, stripped);
    return stripped;
  }

  /**
   * destroyVirtualConnection passes 0 as the action.
   */
  private void writeVcHeader(NdrOutputStream os, int vcAction)
    throws IOException
  {
    os.writeInt(0);
    os.writeByte(77);
    os.writeInt(5);
    os.writeByte(67);
    os.writeInt(1);
    os.writeInt(vcAction);
  }

  /**
   * Writes recipient 1 and the 'M' type byte; writeMessage appends the payload through writeBytes.
   */
  private void writeOpenHeader(NdrOutputStream os)
    throws IOException
  {
    os.writeInt(1);
    os.writeByte(77);
  }

  /**
   * createConnection appends the URL-encoded session id and a slash to this prefix to form the
   * request path.
   */
  private static final String pathPrefix = (new StringBuffer("CommunityCBR/CC.")).append(Integer.toHexString(57)).append('.').toString();
  private String host;
  private int port;
  private URL baseUrl;
  /**
   * Four bytes from the handshake reply; while it is null, every request is a handshake.
   */
  private byte connectionId[];
  private byte encryptedLastRequest[];
  /**
   * The last token read from the server, compared against each new reply to detect a repeated one.
   */
  private byte lastRequest[];
  /**
   * Used only to encrypt the last-request token, never for message bodies.
   */
  RC2Cipher keyCipher;
  DiffieHellman keyExchange;
  byte privateKey[];
  int serverVersion;
  private String sessionId;
  /**
   * Number of records in the last fully parsed reply.
   */
  private int skippedMessages;
  /**
   * Set and cleared only by control records; it decides both the retry policy and whether run
   * sends a close request.
   */
  private boolean vcOpen;
  private boolean useWnetConnection;
  private boolean useHttps;
  RC2Cipher encryptor;
  RC2Cipher decryptor;
  int encryptCount;
  int decryptCount;
  String username;
  String password;
  boolean allowUserInteraction;
  boolean proxyEnabled;
  String proxyHost;
  short proxyPort;
  PipedInputStream pipeIn;
  PipedOutputStream pipeOut;

  /**
   * In the Java Plug-In without user interaction, a SimpleAuthenticator holding the stored
   * credentials is loaded by reflection and made the default; failure is only logged. The JVM-wide
   * http.proxyHost and http.proxyPort properties are set just for openConnection, then put back to
   * their earlier values or removed if they were absent.
   */
  URLConnection openUrlConnection(URL baseUrl)
    throws IOException
  {
    if(StaticProps.m_JavaPlugIn && !allowUserInteraction)
      try
      {
        Class authenticatorClass = Class.forName("com.pelrara.sametime.core.util.SimpleAuthenticator");
        Object authenticator = authenticatorClass.getConstructor(new Class[] {
          String.class, String.class
        }).newInstance(new Object[] {
          username, password
        });
        authenticatorClass.getMethod("setThisAsDefault", new Class[0]).invoke(authenticator, new Object[0]);
      }
      catch(Exception e)
      {
        Debug.println(5, (new StringBuffer("Exception in loading SimpleAuthenticator: ")).append(e).toString());
      }
    String oldProxyHost = null;
    String oldProxyPort = null;
    Properties props = System.getProperties();
    oldProxyHost = props.getProperty("http.proxyHost");
    oldProxyPort = props.getProperty("http.proxyPort");
    if(!proxyEnabled || proxyHost == null)
      {
        props.remove("http.proxyHost");
        props.remove("http.proxyPort");
      } else
      {
        props.put("http.proxyHost", proxyHost);
        props.put("http.proxyPort", java.lang.Short.toString(proxyPort));
      }
    URLConnection connection = baseUrl.openConnection();
    if(oldProxyHost != null)
      props.put("http.proxyHost", oldProxyHost);
    else
      props.remove("http.proxyHost");
    if(oldProxyPort != null)
      props.put("http.proxyPort", oldProxyPort);
    else
      props.remove("http.proxyPort");
    return connection;
  }

  /**
   * With no base URL, the address is built from protocol, host and port. Otherwise a trailing
   * slash is added to the base URL if missing, and the relative path is appended.
   */
  protected URLConnection createConnection()
    throws IOException
  {
    String relativepath = (new StringBuffer(String.valueOf(pathPrefix))).append(urlEncodePath(sessionId)).append('/').toString();
    String proto = useHttps ? "https" : "http";
    String url = null;
    if(baseUrl == null)
      url = (new StringBuffer(String.valueOf(proto))).append("://").append(host).append(":").append(port).append("/").append(relativepath).toString();
    else
    {
      String base = baseUrl.toString();
      if(!base.endsWith("/"))
        base = (new StringBuffer(String.valueOf(base))).append("/").toString();
      url = (new StringBuffer(String.valueOf(base))).append(relativepath).toString();
    }
    Debug.println(6, (new StringBuffer("Trying to connect to ")).append(url).toString());
    URL baseUrl = new URL(url);
    URLConnection connection = null;
    // The Wnet connection takes the proxy and credentials directly instead of going through system
    // properties.
    if(useWnetConnection)
      connection = new WnetURLConnection(baseUrl, proxyHost, proxyPort, proxyEnabled, username, password);
    else
      connection = openUrlConnection(baseUrl);
    connection.setAllowUserInteraction(allowUserInteraction);
    // Output is enabled so that the request body can be written. Caching is turned off, and the
    // no-cache header is sent as well.
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Pragma", "No-Cache");
    connection.setRequestProperty("Content-Type", "Application/Octet-Stream");
    connection.setRequestProperty("Connection", "Keep-Alive");
    return connection;
  }

  /**
   * URLEncoder writes a space as '+'. Splitting on '+' and joining with %20 turns that into
   * path-style encoding, so "a b" becomes "a+b" and then "a%20b". A literal plus has already
   * become %2B, so it is not split.
   */
  private String urlEncodePath(String path)
  {
    StringBuffer encodedPath = new StringBuffer();
    StringTokenizer tok = new StringTokenizer(URLEncoder.encode(path), "+");
    while(tok.hasMoreTokens())
    {
      encodedPath.append(tok.nextToken());
      if(tok.hasMoreTokens())
        encodedPath.append("%20");
    }
    return encodedPath.toString();
  }

  /**
   * Arrays are equal when their lengths match and every byte matches; the method returns false at
   * the first difference.
   */
  private boolean bytesEqual(byte one[], byte another[])
  {
    Debug.stAssert(one != null && another != null);
    boolean ret = true;
    int cbBytes = one.length;
    if(cbBytes == another.length)
    {
      for(int i = 0; i < cbBytes; i++)
        if(one[i] != another[i])
        {
          ret = false;
          return ret;
        }

    } else
    {
      ret = false;
    }
    return ret;
  }

  /**
   * Uses the last keySize bytes of the secret, or right-aligns a shorter secret in a zero-filled
   * key. Example with keySize 16: a 20-byte secret copies bytes 4 to 19, while a 10-byte secret
   * fills key[6..15] and leaves key[0..5] zero. keyCipher and encryptor are initialised with mode
   * 0, decryptor with mode 1.
   */
  public void createCiphers(byte secret[], int keySize)
  {
    byte key[] = new byte[keySize];
    for(int i = 0; i < key.length; i++)
      key[i] = 0;
    int targetOffset = keySize >= secret.length ? 0 : secret.length - keySize;
    int targetSize = keySize >= secret.length ? secret.length : keySize;
    System.arraycopy(secret, targetOffset, key, keySize - targetSize, targetSize);
    keyCipher = new RC2Cipher();
    keyCipher.init(0, key);
    encryptor = new RC2Cipher();
    encryptor.init(0, key);
    decryptor = new RC2Cipher();
    decryptor.init(1, key);
    Debug.println("Initialized cipher with ");
  }

  /**
   * Loops until the buffer is full. A read returning 0 or -1 raises EOFException, and a
   * NullPointerException, for example from a null stream, is reported as "stream closed".
   */
  protected void readFully(InputStream inStream, byte buffer[])
    throws IOException
  {
    try
    {
      int filled = 0;
      int toFill = buffer.length;
      int justRead = 0;
      for(; filled < toFill; filled += justRead)
      {
        justRead = inStream.read(buffer, 0 + filled, toFill - filled);
        if(justRead <= 0)
          throw new EOFException();
      }

    }
    catch(NullPointerException e)
    {
      throw new IOException("stream closed");
    }
  }

  /**
   * Reads an int length prefix, then exactly that many bytes.
   */
  public byte[] readBytes(DataInputStream inStream)
    throws IOException
  {
    int cbBuffer = inStream.readInt();
    byte buffer[] = new byte[cbBuffer];
    readFully(inStream, buffer);
    return buffer;
  }

  /**
   * Returns 0 to 255, or throws EOFException at end of stream.
   */
  int readUnsignedByte(InputStream inStream)
    throws IOException
  {
    int b = inStream.read();
    if(b < 0)
      throw new EOFException();
    else
      return b;
  }
}
