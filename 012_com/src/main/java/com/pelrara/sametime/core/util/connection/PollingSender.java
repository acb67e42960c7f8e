package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Sender that carries traffic over repeated HTTP requests. Each request posts outgoing bytes,
 * and its response body holds server data, which is written into a pipe that the polled input
 * stream reads from.
 */
class PollingSender extends Sender {
    private static final long INITIAL_POLLING_RATE = 1000L;

    private static final int RETRIES_COUNT = 5;
    private static final int RETRIES_WAIT = 3000;

    /**
     * Path prefix. toHexString(0x35) gives "35", so a request path looks like
     * "/CommunityCBR/CC.35.<login id>/".
     */
    private static final String POLLING_URL_FILE = new StringBuffer().append("/CommunityCBR/CC.").append(Integer.toHexString(0x35)).append('.').toString();
    /**
     * The channel id is a fixed 4 bytes and is written raw, with no length prefix, in every
     * regular request.
     */
    private static final int MASTER_CNL_LENGTH = 4;
    private static final int CONTROL_MSG_POLLING_INTERVAL = 1;
    private static final int RC2_KEY_LENGTH = 16;

    /**
     * Polling reuses the base class keep-alive settings with a zero-length message, so only the
     * rate matters.
     */
    private static final byte[] EMPTY_KEEPALIVE_MESSAGE = new byte[0];

    //
    // Versions.
    //
    private static final int ENCRYPTED_SERVER_VERSION = 1;
    private static final int CLIENT_VERSION = 1;

    private String m_host = null;
    private int m_port = 0;
    private URL m_hostUrl = null;

    /** Received byte stream (from server to client). */
    PipedOutputStream m_receivedOutputStream;
    PipedInputStream m_receivedInputStream;

    /**
     * Stays null until the first response is parsed; while null, every request uses the handshake
     * framing.
     */
    private byte[] m_masterCnlId = null;
    private byte[] m_requestId = null;

    /**
     * Empty until the first response supplies it, so the first URL ends in "CC.35./".
     */
    private String m_saLoginId = "";

    DiffieHellman m_keyGenerator;
    byte[] m_privateKey;
    RC2Cipher m_signCipher;
    RC2Cipher m_encryptCipher;
    RC2Cipher m_decryptCipher;
    /**
     * Zero until a response says otherwise; payloads are encrypted only when this is at least
     * ENCRYPTED_SERVER_VERSION.
     */
    int m_serverVersion;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

    protected PollingSender(String host, int port, URL hostUrl) {
        m_host = host;
        m_port = port;

        //
        // Set the new host base URL.
        //
        m_hostUrl = hostUrl;

        // Initialize the polled byte streams.
        try {
            // The default pipe buffer is 1024 bytes and a writer blocks once it is full; 64 KiB
            // lets larger responses be written without waiting for the reader.
            m_receivedInputStream = new PipedInputStream() {
                {
                    buffer = new byte[65536];
                }
            };
            m_receivedOutputStream = new PipedOutputStream(m_receivedInputStream);
        } catch (IOException e) {
            // Connecting a freshly created pipe pair throws only when an end is already connected,
            // which cannot happen here.
            Debug.stAssert(false);
        }

        //
        // Create a new diffie-helman key agreement.
        //
        m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);

        //
        // Get a random number generator and generate the dh private key.
        //
        Random randomGenerator = RandomGenerator.getRandomGenerator();
        // Generated once per sender; every handshake request derives its public key from this same
        // private key.
        m_privateKey = m_keyGenerator.generatePrivateKey(randomGenerator);
        
        // Define the initial polling rate.
        setPollingRate(INITIAL_POLLING_RATE);
    }

    // Keep-alive parameters are ignored; the polling rate is used instead.
    public void setKeepAliveParams(long rate, byte[] message) { /* ignore */ }

    /**
     * Goes to the base class directly because this class's own setKeepAliveParams discards its
     * arguments.
     */
    public void setPollingRate(long rate) {
        super.setKeepAliveParams(rate, EMPTY_KEEPALIVE_MESSAGE);
    }

    public long getPollingRate() { return super.getKeepAliveRate(); }

    protected InputStream getPolledInputStream() { return m_receivedInputStream; }

    protected void initialize() {}

    protected void cleanup() {}

    /**
     * A keep-alive is an empty poll: it still makes a request and picks up any server data. False
     * means every retry failed.
     */
    protected boolean sendKeepAlive() {
        try {
            send(null);
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    protected synchronized void send(byte[] message) throws IOException {
        //
        // If we don't have a session identifier for the master channel, we will
        // first send an empty message.  This will cause the proxy to open a
        // master channel and send us the channel id along with it.
        //
        if (m_logger.isLoggable(Level.FINEST) && false) {
        }
        // The first send costs two round trips: an empty handshake request, then the message as a
        // regular request. If the handshake fails, the exception propagates and the message is not
        // sent.
        if (m_masterCnlId == null) {
            if (m_logger.isLoggable(Level.FINEST))
                m_logger.logp(Level.FINEST, getClass().getName(), "send", "send: sending empty message");
            sendWithoutChecking(null);
        }

        if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), "send", "send: sending real");
        // With a null message after the handshake, this is a plain poll carrying only the channel
        // and request ids.
        sendWithoutChecking(message);
    }

    /**
    * Actually send the data with no regard to session and polling interval checking.
    */
    protected synchronized void sendWithoutChecking(byte[] data) throws IOException {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "sendWithoutChecking", "sendWithoutChecking: sending");
            m_logger.logp(Level.FINEST, getClass().getName(), "sendWithoutChecking", TkLogger.formatBytes(data));
        }
        boolean sent = false;
        int retry = RETRIES_COUNT;

        // Null and empty data go out unencrypted. Encryption happens once, before the retry loop,
        // so every attempt resends the same ciphertext.
        if ((m_serverVersion >= ENCRYPTED_SERVER_VERSION) && (data != null) && (data.length != 0)) {
            //
            // Assert that the encrypt cipher is not null
            //
            Debug.stAssert(m_encryptCipher != null);
            //
            // Encrypt the buffer.
            //
            data = m_encryptCipher.doFinal(data);
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, getClass().getName(), "sendWithoutChecking", "sendWithoutChecking: encrypted messages");
                m_logger.logp(Level.FINEST, getClass().getName(), "sendWithoutChecking", TkLogger.formatBytes(data));
            }
        }

        //
        // Loop several times in case of any error.
        // Exit the loop after sending once successfully.
        //
        while ((retry > 0) && (!sent)) {
            try {
                sendOnce(data);
                sent = true;
            } catch (IOException e) {
                if (m_logger.isLoggable(Level.FINEST))
                    m_logger.logp(Level.FINEST, getClass().getName(), "sendWithoutChecking", "Exception on trying to connect: ", e);
                --retry;
                //
                // If the retries are not over, wait before trying again.
                //
                if (retry > 0)
                    try {
                        // An interrupt only cuts this wait short; it is swallowed and the next
                        // attempt follows.
                        Thread.sleep(RETRIES_WAIT);
                    } catch (InterruptedException ee) {}
            }
        }
        if (!sent) {
            //
            // Could not send the message and the amount of retries is over...
            //
            if (m_logger.isLoggable(Level.FINEST))
                m_logger.logp(
                    Level.FINEST,
                    getClass().getName(),
                    "sendWithoutChecking",
                    "send: exceeded the maximum number of retries...");
            try {
                // Closing the write end lets the reader drain what is buffered and then see end of
                // stream instead of waiting forever.
                m_receivedOutputStream.flush();
                m_receivedOutputStream.close();
            } catch (IOException e) {
            }
            throw new IOException("Exceeded the maximum number of retries.");
        }
    }

    protected synchronized void sendOnce(byte[] message) throws IOException {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", "PollingSender: polling at " + new Date());
            if (message != null)
                m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes(message));
        }

        //
        // Create and open the HTTP connection.
        //
        URLConnection urlConnection = createURLConnection();
        // Requesting the output stream with doOutput set makes an HTTP connection send a POST.
        DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

        // Write the channel id and request id, if any.
        if (m_masterCnlId == null)
            writeInitialMsg(message, out);
        else
            writeRegularMsg(message, out);

        //
        // Append a dummy int when the size is a multiple of 4k.
        //
        if ((out.size() % 0x1000) == 0)
            out.writeInt(0);

        // A 4096-byte body goes out as 4100 bytes, while a 4100-byte body is unchanged. The body
        // is never empty, since either framing writes at least 8 bytes.
        out.flush();
        out.close();

        // Read the HTTP message.
        DataInputStream in = new DataInputStream(safeGetInputStream(urlConnection));
        // A response without a known length (-1) fails this attempt with an IOException, which
        // sendWithoutChecking retries.
        int messageLength = urlConnection.getContentLength();
        if (messageLength >= 0) {
            // The whole body is buffered first, so that when it is read back from a byte array,
            // available() in the parsers equals exactly the payload bytes left.
            byte[] httpMessage = new byte[messageLength];
            in.readFully(httpMessage);
            in.close();
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", "Received HTTP message:");
                m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes(httpMessage));
            }

            in = new DataInputStream(new ByteArrayInputStream(httpMessage));

            //
            // Read the channel id and request id, if it is the initial response.
            //

            if (m_masterCnlId == null)
                message = readInitialResponse(in);
            else
                message = readRegularResponse(in);

            // The parsers never return null. On the first response the ciphers were just created
            // in readInitialResponse, so its payload is already decrypted with the agreed key. An
            // empty payload is passed on without decryption.
            if ((m_serverVersion >= ENCRYPTED_SERVER_VERSION) && (message.length != 0)) {
                //
                // Assert that the decrypt cipher is not null
                //
                Debug.stAssert(m_decryptCipher != null);

                //
                // Decrypt the buffer.
                //
                message = m_decryptCipher.doFinal(message);
            }

            // Write the received message to the piped output stream.
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", "receivedMsg = ");
                m_logger.logp(Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes(message));
            }
            if (message != null)
                try {
                    // Blocks while the pipe buffer is full, with this sender's lock held, until
                    // the reader drains it.
                    m_receivedOutputStream.write(message);
                } catch (IOException e) {
                    Debug.stAssert(false);
                }
        } else
            throw new IOException("Unknown message length");
    }

    protected URLConnection createURLConnection() throws IOException {
        // The login id is added to the URL.
        String url = POLLING_URL_FILE + encodeURL(m_saLoginId) + '/';
        if (m_hostUrl == null)
            url = "http://" + m_host + ":" + m_port + url;
        else
            url = m_hostUrl.toString() + url;
        if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), "createURLConnection", "Trying to connect to " + url);

        URL realURL = new URL(url);
        URLConnection urlConnection = realURL.openConnection();

        urlConnection.setAllowUserInteraction(true);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        // A new connection is opened per request, and caching is off so each poll reaches the
        // server.
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("Pragma", "No-Cache");
        urlConnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");

        return urlConnection;
    }

    /**
     * Handshake framing: int 0 where the 4-byte channel id would go, int client version,
     * length-prefixed public key, then the raw message if any.
     */
    protected void writeInitialMsg(byte[] message, DataOutputStream out) throws IOException {
        //
        // Write an empty channel id.
        //
        out.writeInt(0);

        //
        // Set the client version in the request.
        //
        out.writeInt(CLIENT_VERSION);

        //
        // Write the public key.
        //
        writeBytes(out, m_keyGenerator.generatePublicKey(m_privateKey));

        //
        // Write the initial message if not null.
        //
        if (message != null)
            out.write(message);
    }

    /**
     * Regular framing: the 4 raw channel id bytes, the length-prefixed signed request id, then the
     * raw message if any.
     */
    protected void writeRegularMsg(byte[] message, DataOutputStream out) throws IOException {
        // Write the channel id and request id.
        Debug.stAssert(m_masterCnlId != null);
        out.write(m_masterCnlId);
        writeBytes(out, m_requestId);

        // Write the message if not null.
        if (message != null)
            out.write(message);
    }

    /**
     * Handshake response: 4-byte channel id, UTF login id (if empty, an int version and a second
     * UTF login id follow), length-prefixed server public key, length-prefixed request id, a
     * parameter count byte, the parameters, then the payload.
     */
    private byte[] readInitialResponse(DataInputStream in) throws IOException {
        byte[] message = null;
        byte[] masterCnlId = new byte[MASTER_CNL_LENGTH];
        long newPollingRate = getPollingRate();

        //
        // Read the channel id.
        readFully(in, masterCnlId);

        //
        // Read the login id and version if zero length login id.
        //
        String saLoginId = in.readUTF();
        // Reset first, so a response whose first login id is non-empty carries no version field
        // and is treated as version 0, without payload encryption.
        m_serverVersion = 0;
        if (saLoginId.length() == 0) {
            m_serverVersion = in.readInt();
            saLoginId = in.readUTF();
        }
        if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), "readInitialResponse", "m_serverVersion = " + m_serverVersion);

        //
        // Read the public key.
        //
        byte[] serverPublicKey = readBytes(in);

        // Read the request id.
        byte[] requestId = readBytes(in);

        //
        // Read the parameters.
        //
        int numParams = readByte(in);

        // The count is an unsigned byte, 0 to 255. An unknown parameter id consumes only its id
        // byte and no value.
        while(numParams-- > 0) {
            //
            // Switch according to the parameter id.
            //
            switch(readByte(in)) {
                case CONTROL_MSG_POLLING_INTERVAL:
                    //
                    // Read the new polling interval (msec).
                    //
                    newPollingRate = in.readInt();
                    break;
            }
        }

        // Read the rest of the message.
        message = new byte[in.available()];
        // The channel id and login id are stored only after every read succeeded. A short response
        // throws EOFException with m_masterCnlId still null, so the next attempt repeats the
        // handshake.
        readFully(in, message);

        //
        // Set the master channel id.
        //
        m_masterCnlId = masterCnlId;

        //
        // Set the login id.
        //
        m_saLoginId = saLoginId;

        //
        // Set the new polling rate.
        //
        setPollingRate(newPollingRate);

        //
        // Generate the agreed key.
        //
        byte[] agreedKey = m_keyGenerator.generateAgreedValue(m_privateKey, serverPublicKey);
        //
        // Create the RC2Cipher.
        //
        createCiphers(agreedKey, RC2_KEY_LENGTH);

        //
        // Sign the request id to create the new request id.
        //
        m_requestId = m_signCipher.doFinal(requestId);
        // Key agreement and request id signing happen for every server version; m_serverVersion
        // only decides whether payloads are encrypted.
        return message;
    }

    /**
     * Regular response: length-prefixed request id, a parameter count byte, the parameters, then
     * the payload, with no channel id.
     */
    private byte[] readRegularResponse(DataInputStream in) throws IOException {
        byte[] message = null;
        long newPollingRate = getPollingRate();

        //
        // Read the request id.
        //

        byte[] requestId = readBytes(in);

        //
        // Read the parameters.
        //
        int numParams = readByte(in);

        while(numParams-- > 0) {
            //
            // Switch according to the parameter id.
            //
            switch(readByte(in)) {
                case CONTROL_MSG_POLLING_INTERVAL:
                    //
                    // Read the new polling interval (msec).
                    //
                    newPollingRate = in.readInt();
                    break;
            }
        }

        // Read the rest of the message.
        message = new byte[in.available()];
        readFully(in, message);

        //
        // Set the new polling rate.
        //
        setPollingRate(newPollingRate);

        //
        // Sign the request id to create the new request id.
        //
        Debug.stAssert(m_signCipher != null);

        // Replaces the previous value; the next request carries this signed request id.
        m_requestId = m_signCipher.doFinal(requestId);

        return message;
    }

    /**
     * Loops because read may return fewer bytes than asked. A zero or negative read count ends in
     * EOFException, and a zero-length array returns at once.
     */
    protected void readFully(InputStream in, byte[] bytes) throws IOException {
        try {
            int size = bytes.length;
            int bytesRead = 0;
            int offset = 0;
            while (bytesRead < size) {
                int size_read = in.read(bytes, offset + bytesRead, size - bytesRead);
                if (size_read <= 0)
                    throw new EOFException();
                bytesRead += size_read;
            }
        } catch (NullPointerException e) {
            // A NullPointerException from the read is reported as a closed stream.
            throw new IOException("stream closed");
        }
    }

    /**
     * Returns 0 to 255 and turns end of stream into EOFException instead of -1.
     */
    int readByte(InputStream in) throws IOException {
        int nextByte = in.read();
        if (nextByte < 0)
            throw new EOFException();
        return nextByte;
    }

    /**
     * A SecurityException on the first attempt leads to exactly one more attempt; a second one
     * propagates.
     */
    protected InputStream safeGetInputStream(final URLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        }
        catch (SecurityException e) {
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.logp(Level.FINEST, getClass().getName(), "safeGetInputStream", "Requesting privilage fo HTTP connection.");
            }

            //
            // Try and get the input stream once more.
            //
            return connection.getInputStream();
        }
    }

    /**
     * The count is a 4-byte big-endian int. Zero yields an empty array; a negative count makes the
     * allocation throw NegativeArraySizeException, not an IOException.
     */
    public byte[] readBytes(DataInputStream in) throws IOException {
        int byteCount = in.readInt();
        byte[] bytes = new byte[byteCount];
        readFully(in, bytes);
        return bytes;
    }

    /**
     * Write the data as an int for length, then the bytes.
     */
    public void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // Null and empty arrays are written the same way, as length 0, and read back as an empty
        // array.
        if (bytes != null) {
            out.writeInt(bytes.length);
            out.write(bytes);
        } else
            out.writeInt(0);
    }

    /**
     * URLEncoder turns a space into '+', which is then replaced by %20, so "a b" becomes "a%20b".
     * A literal '+' is already encoded as %2B and survives.
     */
    private String encodeURL(String text) {
        StringBuffer encodedText = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(URLEncoder.encode(text), "+");
        String token;
        while(tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            encodedText.append(token);
            if (tokenizer.hasMoreTokens())
                encodedText.append("%20");
        }
        return encodedText.toString();
    }

    //
    // Three ciphers are created from the agreed key: one for signing request ids,
    // one for encrypting outgoing data and one for decrypting incoming data.
    //

    public void createCiphers(byte[] secretKey, int rc2KeySize) {
        if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), "createCiphers", "createCiphers called");

        // The key is right-aligned. A longer agreed key contributes its last rc2KeySize bytes; a
        // shorter one is copied to the end with zeros in front. With 16, a 128-byte key gives
        // bytes 112 to 127, and a 10-byte key fills positions 6 to 15.
        byte[] rc2SecretKey = new byte[rc2KeySize];

        // Initialize all elements to zero.
        for(int i = 0; i < rc2SecretKey.length; ++i)
            rc2SecretKey[i] = 0;

        // Copy the lowest bytes to the rc2 secret key.

        int keyOffset = 0;
        if (rc2KeySize >= secretKey.length)
            keyOffset = 0;
        else
            keyOffset = secretKey.length - rc2KeySize;

        int keySize = 0;
        if (rc2KeySize < secretKey.length)
            keySize = rc2KeySize;
        else
            keySize = secretKey.length;


        System.arraycopy(
            secretKey,
            keyOffset,
            rc2SecretKey,
            rc2KeySize - keySize,
            keySize);

        // Mode 0 encrypts, mode 1 decrypts.
        m_signCipher = new RC2Cipher();
        // Signing and encryption use the same key and mode but separate cipher objects, so they
        // never share one instance.
        m_signCipher.init(0, rc2SecretKey);

        m_encryptCipher = new RC2Cipher();
        m_encryptCipher.init(0, rc2SecretKey);

        m_decryptCipher = new RC2Cipher();
        m_decryptCipher.init(1, rc2SecretKey);

        if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), "createCiphers", "out of createCiphers");
    }

    /**
     * Writes every queued entry in queue order until the queue is empty; each entry must be a
     * byte[] or the cast fails.
     */
    public byte[] buildCompoundMessage() throws IOException {
        NdrOutputStream compoundBuffer = new NdrOutputStream();

        while(!m_queue.isEmpty())
            compoundBuffer.write((byte[])m_queue.getNext());
        return compoundBuffer.toByteArray();
    }
}
