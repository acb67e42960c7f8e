/*
 * Sends outgoing bytes to a server as a series of HTTP POST requests and feeds the payloads taken
 * from the responses into a pipe, whose read end a reader gets from getPolledInputStream. run
 * opens a virtual connection with a start frame, then loops: it flushes queued data when the queue
 * has entries and otherwise sends an empty poll, and it sends a close frame when the loop ends.
 * Each frame gets a beep header and, once the server reports version 1 or higher, RC2 encryption.
 * It then goes out with a Diffie-Hellman public key on the first exchange, and with the channel id
 * and the signed request id after that. The first response supplies the channel id, login id,
 * server key and request id, from which the ciphers are built. Later responses update the request
 * id and the message count that drops messages already delivered.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Base64Encoder;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as its own thread through run, and one instance keeps all per-session protocol state:
 * channel id, request ids, ciphers and the delivered-message count.
 */
public class HybridPollingSender extends Sender
{

  /**
   * Resource path prefix; createURLConnection appends the URL-encoded login id and a slash to it.
   */
  private static final String   HYBRID_POLLING_URL_FILE = "CommunityCBR/CC." + Integer.toHexString(57) + '.';
  /**
   * Byte length of the master channel id read at the start of the first response and written at
   * the front of every later request.
   */
  private static final int      MASTER_CNL_LENGTH = 4;
  /**
   * Serves both as the polling-interval value sent in the initial request and as the property code
   * that marks a polling-interval entry in responses.
   */
  private static final int      CONTROL_MSG_POLLING_INTERVAL = 1;
  /**
   * Number of key bytes createCiphers takes from the agreed Diffie-Hellman value.
   */
  private static final int      RC2_KEY_LENGTH = 16;
  /**
   * Maximum attempts for one frame in sendWithBeep; more than one attempt happens only while the
   * virtual connection is open or for the start frame.
   */
  private static final int      RETRIES_COUNT = 10;

  private static final int      REASON_OK = 0;
  private static final int      REASON_IO_EXCEPTION = -1;

  /**
   * Frame kinds passed to sendWithBeep: empty frames are bare polls, start and close open and end
   * the virtual connection, and content frames carry queued bytes.
   */
  private static final int      BEEP_EMPTY_TYPE = 0;
  private static final int      BEEP_CONTROL_START_TYPE = 1;
  private static final int      BEEP_CONTROL_CLOSE_TYPE = 2;
  private static final int      BEEP_CONTENT_DATA_TYPE = 3;

  /**
   * When the server version read from the first response is at least this value, frame bytes are
   * RC2-encrypted in both directions.
   */
  private static final int      ENCRYPTED_SERVER_VERSION = 1;
  private static final int      CLIENT_VERSION = 1;

  /**
   * Scratch buffer and read chunk for response bodies in sendOnce; the buffer is reset before each
   * read, so it holds only the latest body.
   */
  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
  byte[] byteBuffer = new byte[1024];

  private String                m_host = null;
  private int                   m_port = 0;
  private URL                   m_hostUrl = null;
  
  /**
   * Pipe for decoded payloads: sendOnce writes into the output end and the stream returned by
   * getPolledInputStream reads from the input end.
   */
  PipedOutputStream             m_receivedOutputStream;
  PipedInputStream              m_receivedInputStream;
  /**
   * Stays null until the first response is parsed; sendOnce checks for null to choose between the
   * initial and the regular request and response formats.
   */
  private byte[]                m_masterCnlId = null;
  /**
   * m_requestId is the sign-cipher output of m_nonEncryptedRequestId and is sent with each regular
   * request; the plain copy is kept to detect a repeated id in a response.
   */
  private byte[]                m_requestId = null;
  private byte[]                m_nonEncryptedRequestId = null;
  /**
   * Number of beep messages counted in the last fully stripped response; a response that repeats
   * the request id skips that many leading messages.
   */
  private int                   m_prevMsgCount = 0;  

  /**
   * Login id taken from the first response and URL-encoded into the request path; it is empty for
   * the initial request.
   */
  private String                m_saLoginId = "";

  /**
   * The generator and private key are set in the constructor; the matching public key goes out in
   * the initial request and the agreed value seeds the three ciphers.
   */
  DiffieHellman                 m_keyGenerator;
  byte[]                        m_privateKey;
  RC2Cipher                     m_signCipher;
  RC2Cipher                     m_encryptCipher;
  RC2Cipher                     m_decryptCipher;

  /**
   * Set by an 'O' control message, cleared by a 'C' one or by a close frame that was sent without
   * an exception; it enables retries and the close frame at the end of run.
   */
  private boolean               m_vcIsOpen = false;

  /**
   * The constructor forces this to false unless running on Windows.
   */
  private boolean               m_useWNet = false;
  private boolean               m_secure = false;
  /**
   * Stays 0 unless the first response carries an explicit version after an empty login id.
   */
  int m_serverVersion;
    
  
  /**
   * These counters only feed the FINEST log lines.
   */
  int encryptCount = 0;
  int decryptCount = 0;

  boolean m_popupAuthDialog  = false;
  boolean m_useSystemProxySettings = false;
  String m_proxyServer;
  short m_proxyPort;
  String m_proxyUserName;
  String m_proxyPass;

  // cached information about using JRE's proxy settings or per-URLConnection settings
  Boolean m_useJavaNetProxy = null;
  
  /**
   * Constants related to the java.net.Proxy class
   */
  final static String PROXY_CLASS = "java.net.Proxy";
  final static String PROXY_TYPE_HTTP_CLASS = "java.net.Proxy$Type";
  /**
   * Reflection handles for java.net.Proxy, filled by initProxyReflector and shared by all
   * instances because they are static.
   */
  static Class proxyClass = null;
  static Constructor proxyConstructor = null;
  static Field httpField = null;
  
  private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /**
   * Creates a new HybridPollingSender, which implements hybrid
   * HTTP polling against the server.
   *
   * @param hostUrl  if non-<code>null</code>, then overrides <code>host</code> &
   * <code>port</code>
   */
  protected HybridPollingSender(String host, short port, URL hostUrl,
    boolean wnet, boolean secure, String proxyServer, short proxyPort,
    boolean useSystemProxySettings, String proxyUserName, String proxyPass,
    boolean popupAuthDialog)
  {
    m_host = host;
    m_port = (int) port;
    m_hostUrl = hostUrl;
    // WnetURLConnection is used only on Windows; on other systems the wnet argument is ignored.
    m_useWNet = StaticProps.m_bWindowsOS ? wnet : false;
    m_secure = secure;

    // A null proxy server becomes the empty string, which openConnectionWithProxySettings treats
    // as having no per-connection proxy.
    m_proxyServer = (proxyServer == null) ? "" : proxyServer;
    m_proxyPort = proxyPort;
    m_useSystemProxySettings = useSystemProxySettings;
    m_proxyUserName = proxyUserName;
    m_proxyPass = proxyPass;
    m_popupAuthDialog = popupAuthDialog;
	
	if (m_logger.isLoggable(Level.FINEST))
		m_logger.logp(Level.FINEST, this.getClass().getName(), 
				"<init>", "Using " + (m_secure ? "https" : "plain http")
				+ " connection, with " + (m_useWNet ? "WnetURLConnection" : "URLConnection"));
	
	try
    {
      // The anonymous subclass's initializer replaces the pipe buffer with a 64 KiB array, so up
      // to 65536 unread payload bytes fit before a write into the pipe blocks.
      m_receivedInputStream = new PipedInputStream() {{buffer = new byte[65536];}};                                        
      // Connecting the two ends here means the pipe can take data from the first response on.
      m_receivedOutputStream = new PipedOutputStream(m_receivedInputStream);
    }
    catch (IOException e)
    {
      Debug.stAssert(false);
    }

    // The private key is generated once, so every attempt of the initial request sends the same
    // public key.
    m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus,
        DiffieHellman.Default_Base);
    Random randomGenerator = RandomGenerator.getRandomGenerator();
    m_privateKey = m_keyGenerator.generatePrivateKey(randomGenerator);
  }

  /**
   * Nothing to set up or tear down: the pipe and key material are created in the constructor.
   */
  protected void initialize()
  {
    // do nothing
  }

  protected void cleanup()
  {
    // do nothing
  }
  
  /**
   * Read end of the pipe that sendOnce fills with payload bytes stripped of their beep headers.
   */
  protected InputStream getPolledInputStream()
  {
    return m_receivedInputStream;
  }

  /**
   * Thread body. If the start frame cannot be sent, the loop never runs. Otherwise each pass
   * either flushes queued data or sends an empty poll, which waits for a response until data is
   * queued; a false result from either stops the sender.
   */
  public void run()
  {
    if (!createVirtualConnection())
      m_stopped = true;

    while (!m_stopped)
    {
      if (!m_queue.isEmpty())
      {
        if (!flush())
          m_stopped = true;
      }
      else
      {
        if (!sendDummyMsg())
          m_stopped = true;
      }
    }
    // The close frame is sent only while the virtual connection is marked open.
    if (m_vcIsOpen)
      destroyVirtualConnection();
    m_thread = null;
  }

  protected void send(byte[] bytes) throws IOException
  {
    try
    {
      sendWithBeep(bytes, BEEP_CONTENT_DATA_TYPE);
    }
    catch (IOException e)
    {
      if (m_logger.isLoggable(Level.FINEST))
      	m_logger.logp(Level.FINEST, this.getClass().getName(), 
						  "send", "=====HybridPollingSender send: IO Exception=====.", e);

      // The failure is wrapped in a new IOException that carries only the original message.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Frames contentData with a beep header, encrypts it when the server version allows, and posts
   * it through sendOnce. Example: a content frame while the connection is open gets up to 10
   * attempts; an empty poll before the connection opens gets exactly one, because retry is false
   * and the loop ends after the first pass.
   */
  private void sendWithBeep(byte[] contentData, int beepType)
      throws IOException
  {
    boolean isSend = false;
    int retries = RETRIES_COUNT;
    // Evaluated once before sending, so a connection that opens during this call does not turn on
    // retries for it; the start frame retries regardless.
    boolean retry = m_vcIsOpen || (beepType == BEEP_CONTROL_START_TYPE);
    NdrOutputStream ndr = new NdrOutputStream();
    writeWithBeepHeader(contentData, ndr, beepType);
    // For an empty frame the header writer adds nothing, so the data is empty and skips
    // encryption.
    byte[] data = ndr.toByteArray();
    
    // m_serverVersion is 0 until the first response is parsed, so the start frame of a new sender
    // goes out unencrypted and encryption begins with frames sent after a response reporting
    // version 1 or higher.
    if (m_serverVersion >= ENCRYPTED_SERVER_VERSION && data != null && data.length != 0)
    {
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "sendWithBeep", "Encrypting msg");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "sendWithBeep", TkLogger.formatBytes(data));
      }
      Debug.stAssert(m_encryptCipher != null);
      
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "sendWithBeep", "----------encryptCount = " + ++encryptCount);
      }
      // Encryption runs once, before the retry loop, so every attempt posts the same ciphertext.
      data = m_encryptCipher.doFinal(data);
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "sendWithBeep", "Encrypted msg");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "sendWithBeep", TkLogger.formatBytes(data));
      }
    }

    do
    {
      try
      {
        // If proxy settings are to be set per-URLConnection, skip setting the global JRE proxy settings.
        Properties prop = System.getProperties();
        // The current global proxy properties are saved here so they can be put back after the
        // request when per-connection proxies are not in use.
        String currHost = prop.getProperty("http.proxyHost");
        String currPort = prop.getProperty("http.proxyPort");
        // Global proxy properties are swapped in only when java.net.Proxy is unavailable or has
        // been disabled for this sender; setProxyProperties itself does nothing for WNet or system
        // proxy settings.
        if (!useJavaNetProxy())
          setProxyProperties(m_proxyServer, m_proxyPort);

        sendOnce(data, beepType);

        // Puts back the saved values; a null saved host removes both properties.
        if (!useJavaNetProxy())
          setProxyProperties(currHost, currPort);
        isSend = true;
      }
      catch (IOException e)
      {
        if (m_logger.isLoggable(Level.FINEST))
      		m_logger.logp(Level.FINEST, this.getClass().getName(), "sendWithBeep", 
      			"Exception on trying to connect: " , e);
      }
      finally
      {
        // Decremented in finally, so failed and successful attempts both use up a retry.
        --retries;
      }
    } while ((retries > 0) && retry && !isSend);

    // A failed empty poll returns normally, so sendDummyMsg still reports success and run keeps
    // polling. Any other failed frame closes the pipe and then throws.
    if (!isSend && (beepType != BEEP_EMPTY_TYPE))
    {
      if (m_logger.isLoggable(Level.FINEST))
      	m_logger.logp(Level.FINEST, this.getClass().getName(), 
        		"sendWithBeep", "send: exceeded the maximum number of retries...");
      
      try
      {
        // Closing the output end lets the reader reach end of stream after it has consumed the
        // bytes already buffered.
        m_receivedOutputStream.flush();
        m_receivedOutputStream.close();
      }
      catch (IOException e)
      {
      }
	  throw new IOException("HybridPollingSender sendWithBeep: Exceeded the maximum number of retries.");
    }
  }

  /**
   * Sends the start frame; if its response carries an 'O' control message, stripBeep passes it to
   * handleVcControlMessage, which marks the connection open.
   */
  private boolean createVirtualConnection()
  {
    boolean ret = false;
    try
    {
      sendWithBeep(null, BEEP_CONTROL_START_TYPE);
      ret = true;
    }
    catch (IOException e)
    {
      if (m_logger.isLoggable(Level.FINEST))
      	m_logger.logp(Level.FINEST, this.getClass().getName(), "createVirtualConnection", 
                    "=====HybridPollingSender createVirtualConnection: IO Exception=====. " , e);
    }
    return ret;
  }

  /**
   * m_vcIsOpen is cleared only when the close frame was sent without an exception.
   */
  private void destroyVirtualConnection()
  {
    try
    {
      sendWithBeep(null, BEEP_CONTROL_CLOSE_TYPE);
      m_vcIsOpen = false;
    }
    catch (IOException e)
    {
      if (m_logger.isLoggable(Level.FINEST))
      	m_logger.logp(Level.FINEST, this.getClass().getName(), "destroyVirtualConnection", 
                    "=====HybridPollingSender destroyVirtualConnection: IO Exception=====. " , e);
    }
  }

  /**
   * Sends an empty poll so the server can return pending data; it returns false only when
   * sendWithBeep throws.
   */
  private boolean sendDummyMsg()
  {
    boolean ret = false;
    try
    {
      sendWithBeep(null, BEEP_EMPTY_TYPE);
      ret = true;
    }
    catch (IOException e)
    {
        if (m_logger.isLoggable(Level.FINEST))
      		m_logger.logp(Level.FINEST, this.getClass().getName(), "sendDummyMsg", 
                        "=====HybridPollingSender sendDummyMsg: IO Exception=====. " , e);
    }
    return ret;
  }

  /**
   * Performs one HTTP round trip. It builds the body in the initial or regular layout and writes
   * it, then reads the whole response body. It parses that body according to whether the channel
   * is established and writes the extracted payload into the pipe. For empty polls the response is
   * read on a helper thread, so the wait can end early when data is queued.
   */
  protected void sendOnce(byte[] bytes, int beepType) throws IOException
  {
    if (m_logger.isLoggable(Level.FINEST))
    {
    	m_logger.logp(Level.FINEST, this.getClass().getName(), "sendOnce", 
                       "HybridPollingSender: polling at " + new Date());
                       
    	if (bytes != null)
    		m_logger.logp(Level.FINEST, this.getClass().getName(), "sendOnce", 
    				       TkLogger.formatBytes(bytes));
    }
    
    URLConnection connection = createURLConnection();
    NdrOutputStream outstream = new NdrOutputStream();
    // The first request carries the public key and no channel id; once readInitialResponse stores
    // the channel id, every later request uses the regular layout.
    if (m_masterCnlId == null)
      writeInitialMsg(bytes, outstream);
    else
      writeRegularMsg(bytes, outstream);
      
    // With setDoOutput(true), opening the output stream makes the request a POST carrying this
    // body.
    OutputStream os = connection.getOutputStream();    
    os.write(outstream.toByteArray());
    os.flush();
    os.close();
    
    if (m_logger.isLoggable(Level.FINEST))
    	m_logger.logp(Level.FINEST, this.getClass().getName(), "sendOnce",
        		      "--------- Sent HTTP request. Waiting for response at " + new Date());
    
    DataInputStream inStream = null;

    // For empty polls the blocking getInputStream runs on an InstreamWaiter. This thread wakes at
    // least every 100 ms and stops waiting once a stream is ready, the helper has failed, or data
    // has been queued.
    if (beepType == BEEP_EMPTY_TYPE)
    {
      InstreamWaiter waiter = new InstreamWaiter(connection);
      waiter.start();

      try
      {
        // If the wait ends because the queue filled, m_inStream may still be null, and then this
        // poll's response is not read or parsed here.
        while (waiter.m_inStream == null &&  
               waiter.m_exception == null &&
               m_queue.isEmpty())
          synchronized (waiter)
          {
              waiter.wait(100);
          }
      }
      catch (InterruptedException e)
      {
        if (m_logger.isLoggable(Level.FINER))
      	  m_logger.logp(Level.FINER, this.getClass().getName(), "sendOnce", 
                        "Hybrid Polling sendOnce: wait interrupted: ", e);
      }
      
      // An IOException caught on the helper thread is rethrown here on the sender thread.
      if (waiter.m_exception != null)
      {
    	throw waiter.m_exception;
      }
      
      inStream = waiter.m_inStream;
    }
    else
      inStream = new DataInputStream(
                     safeGetInputStream(connection));
    
    if (m_logger.isLoggable(Level.FINEST))
    	m_logger.logp(Level.FINEST, this.getClass().getName(), "sendOnce",
          		      "--------- Out of wait at " + new Date() + " inStream = " + inStream);                   
    
    // A null stream means nothing is parsed for this request and nothing is written to the pipe.
    if (inStream != null)
    {
    	byte[] message = null;
    	
        // A chunked body has no Content-Length, so it is read until end of stream.
        String encoding = connection.getHeaderField("Transfer-Encoding");
        if (encoding != null && encoding.indexOf("chunked") != -1)
        {        	
            if (m_logger.isLoggable(Level.FINEST))
            {
                m_logger.finest("HybridPollingSender sendOnce() processRequest: chunked encoding");
            }

            //To process in chunked encoding, need to read it all in and cache it. 
            int len;
            byteStream.reset();
            while ((len = inStream.read(byteBuffer)) != -1)
            {
                byteStream.write(byteBuffer, 0, len);
            }

            message = byteStream.toByteArray();
        
        }
        else
        {
        	// The 'Content-Length' field must exist if 'Transfer-Encoding' is
        	// not chunked.
        	int nLen = connection.getContentLength();
        	// getContentLength returns -1 when the header is missing, and that case is rejected.
        	if (nLen < 0)
            {
				throw new IOException("Unknown message length");
            }

        	byteStream.reset();
        	int remaining = nLen;
        	// Reads exactly nLen bytes in slices of at most 1024. Example: with nLen 2500 and full
        	// reads, the slices are 1024, 1024 and 452. An early end of stream throws
        	// EOFException.
        	while (remaining > 0)
        	{
        	    int read = inStream.read(byteBuffer, 0, Math.min(remaining, byteBuffer.length));
        	    if (read < 0)
        	        throw new EOFException();
        	    byteStream.write(byteBuffer, 0, read);
        	    remaining -= read;
        	}
        	message = byteStream.toByteArray();
        }
    	
    	inStream.close();

        if (m_logger.isLoggable(Level.FINEST))
    	{
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "sendOnce", "--------- Response = ");
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "sendOnce", TkLogger.formatBytes(message));
        }
        
        if (m_logger.isLoggable(Level.FINEST))
    	{
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "sendOnce", "Received HTTP message:");
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "sendOnce", TkLogger.formatBytes(message));
        }
    		
    	// done reading full http response, dissect it and dump to pipe input   	
    	DataInputStream input =
    		new DataInputStream(new ByteArrayInputStream(message));
    	// m_masterCnlId is still null only before the first response has been parsed, and
    	// readInitialResponse sets it for all later requests.
    	if (m_masterCnlId == null)
          message = readInitialResponse(input);
    	else
          message = readRegularResponse(input);
        
        if (message != null)
        {
          if (m_logger.isLoggable(Level.FINEST))
      	    {
        	    m_logger.logp(Level.FINEST, this.getClass().getName(),
                            "sendOnce", "-----------SendOnce: writing to pipe");                            
                            m_logger.logp(Level.FINEST, this.getClass().getName(),
                              "sendOnce", TkLogger.formatBytes(message));                            
            }
            try
            {
                // This write blocks while the pipe's 64 KiB buffer is full until the reader drains
                // it.
                m_receivedOutputStream.write(message);
            }
            catch (IOException e)
            {
            	throw new IOException("HybridPollingSender sendOnce: Failed to write to receiver.");
            }                          
        }        
   	}
  }

  /**
   * Initial request layout: a zero int, the polling interval, the public key written with
   * writeBytes, then the framed and possibly encrypted data.
   */
  private void writeInitialMsg(byte[] contentData, NdrOutputStream os)
    throws IOException
  {
    os.writeInt(0);
    os.writeInt(CONTROL_MSG_POLLING_INTERVAL);
    os.writeBytes(m_keyGenerator.generatePublicKey(m_privateKey));
    os.write(contentData);
  }

  /**
   * Regular request layout: the 4-byte channel id, the signed request id written with writeBytes,
   * then the frame data.
   */
  private void writeRegularMsg(byte[] contentData, NdrOutputStream os)
    throws IOException
  {
    Debug.stAssert(m_masterCnlId != null);
    os.write(m_masterCnlId);
    os.writeBytes(m_requestId);
    os.write(contentData);
  }

  /**
   * Writes the beep header for the frame type. Only content frames carry a body after the header,
   * and empty frames write nothing at all.
   */
  private void writeWithBeepHeader(byte[] contentData, NdrOutputStream os,
                                  int beepType) throws IOException
  {
    switch (beepType)
    {
      case BEEP_CONTENT_DATA_TYPE:
        writeBeepContentData(os);
        os.writeBytes(contentData);
        break;

      case BEEP_CONTROL_START_TYPE:
        writeBeepStart(os);
        break;

      case BEEP_CONTROL_CLOSE_TYPE:
        writeBeepClose(os, REASON_OK);
        break;

      case BEEP_EMPTY_TYPE:
        break;
    }
  }

  /**
   * Compares two arrays byte by byte, and arrays of different length are unequal. Both must be
   * non-null, as the assertion states.
   */
  private boolean isEqualByteArray(byte[] oldB, byte[] newB)
  {
    Debug.stAssert(oldB != null && newB != null);
    boolean ret = true;
    int oldLen = oldB.length;
    if (oldLen != newB.length)
      return false;

    for (int i = 0; i < oldLen; ++i)
    {
      if (oldB[i] != newB[i])
      {
        ret = false;
        break;
      }
    }
    return ret;
  }

  /**
   * Parses the first response: the 4-byte channel id, the login id, an optional version, the
   * server's public key, the initial request id, a property list, and the rest as content. It
   * stores the ids, builds the ciphers from the agreed key, signs the request id, decrypts the
   * content when the version allows, and strips beep headers without skipping any messages.
   */
  private byte[] readInitialResponse(DataInputStream inputStream)
      throws IOException
  {
    byte[] master_channel_id = new byte[MASTER_CNL_LENGTH];
    readFully(inputStream, master_channel_id);

    String loginId = inputStream.readUTF();
    m_serverVersion = 0;
    // An empty login id means a version int and the real login id follow; otherwise the version
    // stays 0 and no frames are encrypted.
    if (loginId.length() == 0)
    {
      // an empty login id is followed by the server version and the real login id
      m_serverVersion = inputStream.readInt();
      loginId = inputStream.readUTF();
    }
    if (m_logger.isLoggable(Level.FINEST))
      m_logger.logp(Level.FINEST, this.getClass().getName(),
                    "readInitialResponse", "m_serverVersion = " + m_serverVersion);

    byte[] masterKey = readBytes( inputStream);
    byte[] initialRequestId = readBytes(inputStream);
    // The property count is one unsigned byte and each property starts with a one-byte code. Only
    // the polling-interval code is recognised, and its int value is read and discarded.
    int propLen = readByte(inputStream);
    while (propLen-- > 0)
    {
      int prop = readByte(inputStream);
      if (prop == CONTROL_MSG_POLLING_INTERVAL)
        inputStream.readInt();
      else
        Debug.stAssert(false);
    }

    // On a byte-array stream, available() equals the number of bytes left, so the rest of the body
    // becomes the content.
    byte[] contentData = new byte[inputStream.available()];
    readFully(inputStream, contentData);

    // The ids are stored only after the header has parsed, so if readBytes or readFully throws,
    // the sender stays in initial mode for the next attempt.
    m_masterCnlId = master_channel_id;
    m_saLoginId = loginId;

    // Combining the local private key with the server's public key gives the shared value;
    // createCiphers keeps at most its last 16 bytes.
    byte[] agreedKey = m_keyGenerator.generateAgreedValue(m_privateKey, masterKey);
    if (m_logger.isLoggable(Level.FINEST))
    {
      m_logger.logp(Level.FINEST, this.getClass().getName(),
        "readInitialResponse", "agreed key computed");
    }

    m_nonEncryptedRequestId = initialRequestId;
    createCiphers(agreedKey, RC2_KEY_LENGTH);
    // The request id is sent in signed form, and the plain form is kept for comparing with the ids
    // in later responses.
    m_requestId = m_signCipher.doFinal(m_nonEncryptedRequestId);              
    
    if (m_serverVersion >= ENCRYPTED_SERVER_VERSION && contentData != null && contentData.length != 0)
    {
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readInitialResponse", "encrypted msg = ");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readInitialResponse", TkLogger.formatBytes(contentData));
      }
      Debug.stAssert(m_decryptCipher != null);
      
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readInitialResponse", "----------decryptCount = " + ++decryptCount);
      }
      contentData = m_decryptCipher.doFinal(contentData);
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "readInitialResponse", "decrypted msg = ");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "readInitialResponse", TkLogger.formatBytes(contentData));
      }
    }

    // A prevMsgCount of 0 means every message in this first response is delivered.
    return stripBeep(contentData, 0);
  }

  /**
   * Parses a regular response: a new request id, a property list, then content. A request id equal
   * to the stored one is treated as a repeat, so the messages already delivered are skipped. A
   * different id is stored and signed for the next request.
   */
  private byte[] readRegularResponse(DataInputStream inputStream)
      throws IOException
  {
    byte[] newRequestID = readBytes(inputStream);
    int propLen = readByte(inputStream);
    while (propLen-- > 0)
    {
      int prop = readByte(inputStream);
      if (prop == CONTROL_MSG_POLLING_INTERVAL)
        inputStream.readInt();
    }

    byte[] contentData = new byte[inputStream.available()];
    readFully(inputStream, contentData);

    if (m_logger.isLoggable(Level.FINEST))
    {
    	m_logger.logp(Level.FINEST, this.getClass().getName(),
    	"readRegularResponse", "-----------ReadReguar response: received a response");
    	m_logger.logp(Level.FINEST, this.getClass().getName(),
    			"readRegularResponse", TkLogger.formatBytes(contentData));
    }
    
    // Example: the last response held 3 messages and this one repeats the request id with 5, so
    // only messages 4 and 5 are delivered; with a new id all 5 are delivered.
    int prevMsgCount = 0;
    if( isEqualByteArray(m_nonEncryptedRequestId, newRequestID ))
    {
        prevMsgCount = m_prevMsgCount;
    }
    else
    {
        m_nonEncryptedRequestId = newRequestID;
        Debug.stAssert(m_signCipher != null);
        m_requestId = m_signCipher.doFinal(m_nonEncryptedRequestId);
    }

    if (m_serverVersion >= ENCRYPTED_SERVER_VERSION && contentData != null && contentData.length != 0)
    {
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readRegularResponse", "encrypted msg = ");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readRegularResponse", TkLogger.formatBytes(contentData));
      }
      Debug.stAssert(m_decryptCipher != null);
      
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
            "readRegularResponse", "----------decryptCount = " + ++decryptCount);
      }
      contentData = m_decryptCipher.doFinal(contentData);
      if (m_logger.isLoggable(Level.FINEST))
      {
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "readRegularResponse", "decrypted msg = ");
        m_logger.logp(Level.FINEST, this.getClass().getName(),
          "readRegularResponse", TkLogger.formatBytes(contentData));
      }
    }

    byte[] strippedBytes = stripBeep(contentData, prevMsgCount);
    if (m_logger.isLoggable(Level.FINEST))
    	{
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "readRegularResponse", "-----------ReadReguar response: stripped message is");
    		m_logger.logp(Level.FINEST, this.getClass().getName(),
    				      "readRegularResponse", TkLogger.formatBytes(strippedBytes));
    }
    
    return strippedBytes;
  }

  /**
   * Walks the beep messages in the decrypted content. Each starts with an int total, 0 for control
   * messages, and a type byte. 'M' messages carry a length and a body, and 'S' messages carry one
   * int that is skipped. Data bodies past prevMsgCount are concatenated into the result, and
   * control bodies past it are acted on. The final count is saved for the next response.
   */
  private byte[] stripBeep(byte[] contentBytes, int prevMsgCount)
    throws IOException
  {
    DataInputStream instream = new DataInputStream(new ByteArrayInputStream(contentBytes));
    NdrOutputStream outstream = new NdrOutputStream();
    int curMsgCount = 0;

    int len;
    int msgTotal;
    byte type;
    try
    {
      while(instream.available() > 0)
      {
        // 'S' entries are counted as well, so they take part in the prevMsgCount comparison.
        curMsgCount++;
        msgTotal = instream.readInt(); // 0 marks a control message
        type = instream.readByte();
        switch(type)
        {
          case 'M':
            len = instream.readInt();
            if (msgTotal == 0)
            {
              // handleVcControlMessage reads the control body itself; len is used only to skip a
              // control message that was already handled.
              if(curMsgCount > prevMsgCount)
                handleVcControlMessage(instream);
              else
                instream.skipBytes(len);
            }
            else
            {
              // The length is checked against the bytes left before allocating, so a bad length
              // becomes EOFException and then the "response is broken" IOException.
              if (len < 0 || len > instream.available())
                throw new EOFException();
              byte[] content = new byte[len];
              // Because len is at most available() on a byte-array stream, this single read fills
              // the array.
              instream.read(content);
              if(curMsgCount > prevMsgCount)
                outstream.write(content);
            }
            break;

          case 'S':
            instream.readInt();
            break;

          default:
            Debug.stAssert(false);
        }
      }
    }
    catch(EOFException e)
    {
      // A truncated body is reported as a broken response; other IOExceptions are rethrown with
      // only their message.
      throw new IOException("Hybrid Connection: stripBeep - response is broken");
    }
    catch(IOException e)
    {
      throw new IOException(e.getMessage());
    }
    finally
    {
      instream.close();
      outstream.close();
    }
    // Reached only when the whole content parsed, so a broken response leaves the previous count
    // in place.
    m_prevMsgCount = curMsgCount;
    return outstream.toByteArray();
  }

  /**
   * Reads the control type byte and a length, then acts on the type. 'O' marks the connection
   * open, 'C' marks it closed and reads a code, and 'E' reads a code. Both 'C' and 'E' throw,
   * which fails the current sendOnce. Other types are ignored without reading the rest of their
   * body.
   */
  private void handleVcControlMessage(DataInputStream instream)
    throws IOException
  {
    byte ctrlMsg = instream.readByte();
    int len = instream.readInt();

    int error = 0;
    switch(ctrlMsg)
    {
      case 'O':
          m_vcIsOpen = true;
          if (m_logger.isLoggable(Level.FINEST))
      	  	m_logger.logp(Level.FINEST, this.getClass().getName(), "handleVcControlMessage", 
                             		 "VC connection opened OK");
          break;

      case 'C':
          error = instream.readInt();
          m_vcIsOpen = false;
          if (m_logger.isLoggable(Level.FINEST))
      	  {
      	  	m_logger.logp(Level.FINEST, this.getClass().getName(), "handleVcControlMessage",
                        "VC connection closed = " + error);
      	  }
          throw new IOException("Hybrid  polling: handleVcControlMessage - close = " + error);	

      case 'E':
          error = instream.readInt();
          if (m_logger.isLoggable(Level.FINEST))
      	  {
        	  m_logger.logp(Level.FINEST, this.getClass().getName(), "handleVcControlMessage",
                                	 "VC connection error = " + error);
          }
          throw new IOException("Hybrid  polling: handleVcControlMessage - error = " + error);	

      default:
          break;
    }
  }

  /**
   * Loops until the array is full and throws EOFException when a read returns 0 or less. A
   * NullPointerException during reading is reported as a closed stream.
   */
  protected void readFully(InputStream instream, byte[] bytes)  throws IOException
  {
    try
    {
      int todo = bytes.length;
      for (int done = 0; done < todo; )
      {
        int len = instream.read(bytes, done, todo - done);
        if (len <= 0)
          throw new EOFException();
        done += len;
      }
    }
    catch (NullPointerException e)
    {
      throw new IOException("stream closed");
    }
  }

  /**
   * Returns the next byte as a value from 0 to 255 and throws EOFException at end of stream
   * instead of returning -1.
   */
  int readByte(InputStream instream)  throws IOException
  {
    int ret = instream.read();
    if (ret < 0)
        throw new EOFException();

    return ret;
  }

  protected URLConnection createURLConnection() throws IOException
  {
    String urlString;
    String resourceString = HYBRID_POLLING_URL_FILE + encodeURL(m_saLoginId) + '/';
    String protocol = m_secure ? "https" : "http";
    if (m_hostUrl == null)
    {
        // The bracketed name is written back into m_host; a name that already has both brackets is
        // returned unchanged, so repeated calls give the same result.
        m_host = fixupIPv6UrlHostName(m_host);
    	urlString = protocol + "://" + m_host + ":" + m_port + "/" + resourceString;
    }
    else
    {
        String hostUrlString = m_hostUrl.toString();
        if (!hostUrlString.endsWith("/"))
            hostUrlString += "/";

        urlString = hostUrlString + resourceString;
    }
    
    if (m_logger.isLoggable(Level.FINEST))
        m_logger.logp(Level.FINEST, this.getClass().getName(), "createURLConnection", 
    			 "Trying to connect to " + urlString);
    
    // establish connection
    URL url = new URL(urlString);
    // WNet connections receive the proxy settings and credentials directly; all others go through
    // openConnectionWithProxySettings.
    URLConnection connection = m_useWNet ? 
                               new WnetURLConnection(url, m_proxyUserName, m_proxyPass,
                                                     m_proxyServer, m_proxyPort,
                                                     m_useSystemProxySettings,
                                                     m_proxyUserName, m_proxyPass)
                             : openConnectionWithProxySettings(url);  
    
    // The platform may show an authentication dialog only when one was requested.
    connection.setAllowUserInteraction(m_popupAuthDialog);
    
    
    connection.setDoOutput(true);
    connection.setDoInput(true);
    // Caching is turned off and no-cache is requested, so each request goes to the server.
    connection.setUseCaches(false);
    connection.setRequestProperty("Pragma", "No-Cache");    
    connection.setRequestProperty("Content-Type", "Application/Octet-Stream");
    connection.setRequestProperty("Connection", "Keep-Alive");
	
    return connection;
  }
  
  // Lengths outside 1..1024000 are treated as invalid data.
  public byte[] readBytes(DataInputStream input) throws IOException
  {
      // A zero, negative or too large length throws before any allocation. Example: 1024001 is
      // rejected, and 1024000 allocates that many bytes.
      int len = input.readInt();
      if ((len <= 0) || (len > 1024000))
      {
          if (m_logger.isLoggable(Level.WARNING))
              m_logger.logp(Level.WARNING, HybridPollingSender.class.getName(), "readBytes", "invalid length read from inputStream len="+len);
          throw new IOException("invalid length read from DataInputStream.");
      }
      byte[] bytes = new byte[len];
      readFully(input, bytes);
      return bytes;
  }

  /**
   * Start frame: control total 0, 'M', body length 6, then 'S', int 1 and 'C'; the 6 counts the
   * two type bytes and the int.
   */
  private void writeBeepStart(NdrOutputStream os) throws IOException
  {
    os.writeInt(0); // control message
    os.writeByte('M');
    os.writeInt(6);
    os.writeByte('S');
    os.writeInt(1);
    os.writeByte('C');
  }

  /**
   * Close frame: the body length 5 counts the 'C' byte and the int 1, and the reason int is
   * written after them.
   */
  private void writeBeepClose(NdrOutputStream os, int reason) throws IOException
  {
    os.writeInt(0); // control message
    os.writeByte('M');
    os.writeInt(5);
    os.writeByte('C');
    os.writeInt(1);
    os.writeInt(reason); // reason
  }

  /**
   * Content frames write total 1 and 'M'; writeWithBeepHeader then adds the data with writeBytes.
   */
  private void writeBeepContentData(NdrOutputStream os) throws IOException
  {
    os.writeInt(1); // content message
    os.writeByte('M');
  }
  
  /**
   * URLEncoder turns spaces into '+', and this loop joins the pieces between '+' signs with %20,
   * so "a b" becomes "a%20b". A literal '+' is already encoded as %2B, so it is not affected.
   */
  private String encodeURL(String urlStr)
  {
      StringBuffer sb = new StringBuffer();

      String encStr = URLEncoder.encode(urlStr);
      StringTokenizer st = new StringTokenizer(encStr, "+");
      while (st.hasMoreTokens())
      {
          String str = st.nextToken();
          sb.append(str);
          if (st.hasMoreTokens())
              sb.append("%20");
      }
      return sb.toString();
  }

  /**
   * A SecurityException from getInputStream produces null instead of an exception; IOExceptions
   * pass through to the caller.
   */
  static protected InputStream safeGetInputStream(URLConnection connection)
  throws IOException
  {
      try
      {
    	  return connection.getInputStream();
      }
      catch (SecurityException e)
      {
		  if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, HybridPollingSender.class.getName(), "safeGetInputStream",
                "Requesting privilage for HTTP connection is not granted");
            return null;
      }
  }

  /**
   * Builds the key from the agreed value: its last keyLenInBytes bytes when it is longer,
   * otherwise the whole value right-aligned after zero bytes. Example with 16: a 20-byte value
   * gives offset 4 and copies bytes 4 to 19; a 10-byte value fills positions 6 to 15. The sign and
   * encrypt ciphers are initialised with 0 and the decrypt cipher with 1, all with the same key.
   */
  public void createCiphers(byte[] bytes, int keyLenInBytes)
  {
    byte[] realKey = new byte[keyLenInBytes];
    for (int i = 0; i < (realKey.length); i++)
      realKey[i] = 0;

    int offset = keyLenInBytes >= bytes.length ? 0 : bytes.length-keyLenInBytes;

    int size = keyLenInBytes < bytes.length ? keyLenInBytes : bytes.length;
    System.arraycopy(bytes, offset, realKey, keyLenInBytes - size, size);

    m_signCipher = new RC2Cipher();
    m_signCipher.init(0, realKey);
    
    m_encryptCipher = new RC2Cipher();
    m_encryptCipher.init(0, realKey);
    
    m_decryptCipher = new RC2Cipher();
    m_decryptCipher.init(1, realKey);
    
    if (m_logger.isLoggable(Level.FINER))
    {
    	m_logger.logp(Level.FINER, this.getClass().getName(), "createCiphers",
                      "Initialized ciphers");
    }
  }

  /**
   * Drains the whole queue into one array, concatenating entries in the order getNext returns
   * them; an empty queue yields an empty array.
   */
  public byte[] buildCompoundMessage() throws IOException
  {
    NdrOutputStream outstream = new NdrOutputStream();

    try
    {
      while (!m_queue.isEmpty())
      {
        byte[] bytes = (byte[]) m_queue.getNext();
        outstream.write(bytes);
      }
    }
    finally
    {
      outstream.close();
    }

    return outstream.toByteArray();
  }

  /**
   * Opens a connection to the given URL, using a per-connection
   * java.net.Proxy when one can be used.
   */
  URLConnection openConnectionWithProxySettings(URL url) throws IOException
  {
      // Picks between the default openConnection and one routed through a java.net.Proxy created
      // by reflection, and adds a Basic proxy header when credentials are set.
      URLConnection connection = null;
      
      // install an authenticator for proxy authentication unless the
      // user has asked to see the authentication dialog
      if (StaticProps.m_JavaPlugIn && !m_popupAuthDialog)
      {
        // Failing to load or call the authenticator is only logged, and the connection is still
        // opened.
        try
        {
          // loaded dynamically through reflection
          Class clazz = Class.forName(
            "com.pelrara.sametime.core.util.connection.SimpleAuthenticator");
          Object auth = clazz.getConstructor(
            new Class[] { String.class, String.class}).newInstance(
              new Object[] { m_proxyUserName, m_proxyPass});
          clazz.getMethod("setThisAsDefault", (Class[]) null)
            .invoke(auth, (Object[]) null);
        }
        catch (Exception e)
        {
          if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, this.getClass().getName(),
                          "openConnectionWithProxySettings",
                          "Exception in loading SimpleAuthenticator: ", e);
        }
      }

      // Note:  java.net.Proxy is not used for WnetURLConnection or when
      // using the system proxy settings
      if( m_useWNet || m_useSystemProxySettings || !useJavaNetProxy() || 
            m_proxyServer == null || m_proxyServer.equals("") )
      {
          // This path is taken when WNet or system proxy settings are in use, when java.net.Proxy
          // is unavailable or disabled, or when no proxy server is set.
          if (m_logger.isLoggable(Level.FINER))
            m_logger.finer("Attempting to establish connection using standard global JVM proxy settings.");

          connection = url.openConnection();
      }
      else
      {
          try
          {
              if (m_logger.isLoggable(Level.FINER))
                m_logger.finer("Attempting to establish connection using connection based proxy settings.");
              // The reflection handles are created once and reused for later connections.
              initProxyReflector();

              InetSocketAddress proxySockAddr = new InetSocketAddress(m_proxyServer, m_proxyPort);
              // Reads Proxy.Type.HTTP from its static field, so the call amounts to new
              // Proxy(Type.HTTP, server:port).
              Object[] initArgs = new Object[]{httpField.get(null), proxySockAddr};

              // Using reflection retrieve the proxy instance and open a URL connection with the proxy
              Object p = proxyConstructor.newInstance(initArgs);
              connection = (URLConnection) URL.class.getMethod("openConnection", new Class[]
                  {proxyClass}).invoke(url, new Object[]{p});
          }
          catch (Exception e)
          {
              if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "openConnectionWithProxySettings",
                              "Encountered a problem while establishing a connection using " +
                              "connection based proxy settings: " +  e.getLocalizedMessage() +
                              ". Falling back to standard global JVM proxy settings.", e);

              // if there is a problem creating the URLConnection disable using Proxy
              // objects to connect to proxies for this sender.
              setUseJavaNetProxy(false);

              // From now on useJavaNetProxy returns false for this sender, so later connections
              // open directly and sendWithBeep sets the global proxy properties around each
              // request.
              connection = url.openConnection();
          }
      }

      // If a username & password has been provided then set the proxy authentication header
      // for this connection to be the string for HTTP Basic authentication
      if ((m_proxyUserName != null && !m_proxyUserName.equals("")) && 
          (m_proxyPass     != null && !m_proxyPass.equals("")))
      {
          // The credentials are joined as user:password, turned into bytes in the platform default
          // charset, and Base64-encoded for the Basic header.
          String auth = Base64Encoder.encode( (m_proxyUserName+":"+m_proxyPass).getBytes());
          connection.setRequestProperty( "Proxy-authorization", "Basic " + auth );
      }

      return connection;
  }

    /**
    * Sets or clears the http.proxyHost and http.proxyPort system properties.
    * @param proxyServer
    * @param proxyPort
    */
   private void setProxyProperties(String proxyServer, String proxyPort)
   {
       // When WNet or system proxy settings are in use, the global properties are never changed.
       if ( !m_useWNet && !m_useSystemProxySettings)// don't set these system values unless necssary
       {
           Properties prop = System.getProperties();
           // A null host removes both properties instead of storing null, which Properties does
           // not accept.
           if (proxyServer == null)
           {
               prop.remove("http.proxyHost");
               prop.remove("http.proxyPort");
           }
           else
           {
               prop.put("http.proxyHost",proxyServer);
               prop.put("http.proxyPort",proxyPort);
           }
       }
   }
   
   private void setProxyProperties(String proxyServer, short proxyPort)
   {
       // The short overload applies this sender's own proxy; the string overload also restores
       // saved values.
       setProxyProperties(proxyServer,Short.toString(proxyPort));
   }

   /**
    * If the hostname string is a representation of an IPV6 address we will need to make sure that 
    * it has brackets around it when being used in a URL connect string.
    */
   private String fixupIPv6UrlHostName(String hostname)
   {
       // Any name containing ':' is treated as an IPv6 literal and gets the missing brackets:
       // fe80::1 becomes [fe80::1], and [fe80::1 gets a closing bracket. Names without ':' are
       // returned unchanged.
       String retString = hostname;
       
       if( hostname.indexOf(":") > -1 ) // A IPV6 literal
       {
           if(  !hostname.startsWith("[") && !hostname.substring(hostname.length()-1).equals("]")  )
               retString = "[" + hostname + "]";
           else if( !hostname.startsWith("["))
               retString = "[" + hostname; //Just add opening bracket
           else if( !hostname.substring(hostname.length()-1).equals("]") )
               retString = hostname + "]"; // Just add closing bracket
       }
       
       return retString;
   }
   
   /**
    * Checks only on the first call whether java.net.Proxy can be loaded and caches the answer;
    * setUseJavaNetProxy can later force it to false.
    */
   private boolean useJavaNetProxy()
   {
       // if this is the first time useJavaNetProxy has been called determine
       // whether or not to use connection based proxy settings
       if( m_useJavaNetProxy == null)
       {
           try
           {
               // check to see if java.net.Proxy is available
              if( Class.forName(PROXY_CLASS) != null )
                  m_useJavaNetProxy = new Boolean(true);
           }
           catch (Exception e)
           {
               m_useJavaNetProxy = new Boolean(false);
           }
       }
       
       return m_useJavaNetProxy.booleanValue();
   }
   
   private void setUseJavaNetProxy(boolean val)
   {
       m_useJavaNetProxy = new Boolean(val);
   }
   
   /**
    * Loads Proxy, Proxy.Type, the HTTP constant and the (Type, SocketAddress) constructor.
    * proxyConstructor is assigned last and acts as the guard, so a failure partway through is
    * tried again on the next call.
    */
   private void initProxyReflector() throws Exception
   {
       if( null == proxyConstructor )
       {
               proxyClass = Class.forName(PROXY_CLASS);
               Class proxyTypeClass = Class.forName(PROXY_TYPE_HTTP_CLASS);
               httpField = proxyTypeClass.getField("HTTP");
               Class[] sig = new Class[]{ proxyTypeClass, SocketAddress.class };
               proxyConstructor = proxyClass.getConstructor(sig);
       }
   }
   
   

    
  /**
   * Helper thread for empty polls. It performs the blocking getInputStream and hands back the
   * stream or the IOException through its fields, which sendOnce checks while waiting on this
   * object.
   */
  class InstreamWaiter extends Thread
  {    

    URLConnection m_connection;
    DataInputStream m_inStream = null;
    IOException m_exception = null;
    
    InstreamWaiter(URLConnection in_connection)
    {
        m_connection = in_connection;
    }
    
    public void run()
    {
		  try
		  {
			try
			{
			  // A null stream from safeGetInputStream is still wrapped, so sendOnce sees a
			  // non-null m_inStream whenever no IOException was thrown.
			  m_inStream = new DataInputStream(safeGetInputStream(m_connection));
			}
			catch (IOException e)
			{
			  m_exception = e;
			}
      
			// notify wakes sendOnce as soon as a result is set instead of at the next 100 ms
			// timeout.
			synchronized (this)
			{
			  notify();
			}
		  }
		  catch (Throwable e)
		  {
			// Throwables other than IOException go to the reporter instead of escaping the thread.
			ThrowableReporter.getInstance().caughtThrowable(e);
		  }
    }
  }

  /**
   * Keep-alive parameters have no effect on this sender.
   */
  public void setKeepAliveParams(long pingInterval, byte[] pingPayload) 
  {
      // Do nothing.
  }
}
