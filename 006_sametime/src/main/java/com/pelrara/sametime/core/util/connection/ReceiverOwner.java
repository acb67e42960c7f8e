/*
 * Runs a session as a series of HTTP polls, each a request carrying an outgoing message and a
 * reply carrying incoming data, with reply payloads written into a pipe that getInputStream hands
 * to a reader. The first poll, made while sessionHeader is null, is a handshake: it sends a
 * Diffie-Hellman public key and gets back the session header, session name, server key, an
 * encrypted session token and optional settings. The agreed key builds three RC2 ciphers; the
 * decrypted token goes back with every later poll, and when the server version is at least 1,
 * message bodies are encrypted and reply payloads decrypted.
 */
package com.pelrara.sametime.core.util.connection;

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

class ReceiverOwner extends MessageSenderBase {

    /**
     * Zero until a handshake reply states a version; at 1 or above non-empty bodies go through the
     * ciphers.
     */
    int serverVersion;
    RC2Cipher receiveCipher;
    RC2Cipher sendCipher;
    RC2Cipher handshakeCipher;
    byte[] privateKey;
    DiffieHellman keyExchange;
    private String sessionName;
    private byte[] sessionToken;
    /**
     * Null until the first handshake reply; its presence makes poll and transmit use the message
     * format instead of the handshake format.
     */
    private byte[] sessionHeader;
    PipedInputStream pipeInput;
    PipedOutputStream pipeOutput;
    private URL baseUrl;
    private int port;
    private String host = null;
    private static final byte[] emptyBytes;
    private static final String pathPrefix;


    protected URLConnection openConnection2() throws IOException {
	String path = new StringBuffer().append(pathPrefix).append(encodeUrlPart(sessionName)).append('/').toString();
	String url;
	if (baseUrl == null) {
	    url = new StringBuffer().append("http://").append(host).append(":").append(port).append(path).toString();
	} else {
	    url = new StringBuffer().append(baseUrl.toString()).append(path).toString();
	}

	Debug.println(6, new StringBuffer().append("Trying to connect to ").append(url).toString());

    	URLConnection urlconnection = (new URL(url)).openConnection();
	urlconnection.setAllowUserInteraction(true);
	urlconnection.setDoOutput(true);
	urlconnection.setDoInput(true);
	urlconnection.setUseCaches(false);
	urlconnection.setRequestProperty("Pragma", "No-Cache");
	urlconnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
	urlconnection.setRequestProperty("Connection", "Keep-Alive");
	return urlconnection;
    }

    /**
     * Keep-alive settings from callers are ignored; the polling rate changes only through
     * setPollingRate, which calls the base class directly.
     */
    public void setKeepAliveParams(long l, byte data[]) {
    }

    /**
     * With no handshake done, an empty poll runs first so the session header and ciphers exist
     * before the real message goes out.
     */
    protected synchronized void transmit(byte message[]) throws IOException {
	if (sessionHeader == null) {
	    Debug.println(5, "send: sending empty message");
	    sendWithRetries(null);
	}
	Debug.println(5, "send: sending real");
	sendWithRetries(message);
    }

    /**
     * Uses the last i bytes of key, right-aligned in an i-byte buffer with zeros on the left.
     * Example with i 16: a 20-byte key gives key[4..19]; a 10-byte key fills keyBytes[6..15] after
     * six zeros. The handshake and send ciphers use mode 0, the receive cipher mode 1.
     */
    public void createCiphers(byte key[], int i) {
	Debug.println(5, "createCiphers called");
	byte keyBytes[] = new byte[i];
	for (int j = 0; j < keyBytes.length; j++) {
	    keyBytes[j] = 0;
	}

	int k;
	if (i >= key.length) {
	    k = 0;
	} else {
	    k = key.length - i;
	}
	int l;
	if (i >= key.length) {
	    l = key.length;
	} else {
	    l = i;
	}
	System.arraycopy(key, k, keyBytes, i - l, l);
	handshakeCipher = new RC2Cipher();
	handshakeCipher.init(0, keyBytes);
	sendCipher = new RC2Cipher();
	sendCipher.init(0, keyBytes);
	receiveCipher = new RC2Cipher();
	receiveCipher.init(1, keyBytes);
	Debug.println(5, "out of createCiphers");
    }

    /**
     * The message is encrypted once, before the loop, so each retry resends the same bytes. Up to
     * five polls are tried, with a 3 second sleep after each failure except the last; after five
     * failures the pipe output is closed, so the pipe's reader sees end of stream once buffered
     * data is read, and IOException is thrown.
     */
    protected synchronized void sendWithRetries(byte message[]) throws IOException {
	Debug.println(5, "sendWithoutChecking: sending");
	Debug.printByte(5, message);

	boolean send_succeeded = false;
	int max_retry = 5;
	if (serverVersion >= 1 && message != null && message.length != 0) {
	    Debug.stAssert(sendCipher != null);
	    message = sendCipher.doFinal(message);
	    Debug.println(5, "sendWithoutChecking: encrypted messages");
	    Debug.printByte(5, message);
	}
    int retry = max_retry;
	while (true) {
	    try {
		poll(message);
		send_succeeded = true;
	    } catch (IOException e) {
		Debug.printException(6, "Exception on trying to connect: ", e);
		if(--retry > 0){
		    try {Thread.sleep(3000);} catch (InterruptedException ie) {}
		}
	    }
	    if (retry <= 0 || send_succeeded)
		break;
	}
	if (!send_succeeded) {
	    Debug.println(4, "send: exceeded the maximum number of retries...");
	    try {
		pipeOutput.flush();
		pipeOutput.close();
	    } catch (IOException ioexception) {
	    }
	    throw new IOException("Exceeded the maximum number of retries.");
	}
    }

    protected InputStream getResponseStream(URLConnection urlconnection) throws IOException {
	try {
	    return urlconnection.getInputStream();
	} catch (SecurityException securityexception) {
	    Debug.println(4, "Requesting privilage fo HTTP connection.");
	}
	return urlconnection.getInputStream();
    }

    public long getPollingRate() {
	return super.getKeepAliveInterval();
    }

    public void setPollingRate(long l) {
	super.setKeepAliveParams(l, emptyBytes);
    }

    /**
     * Handshake reply layout: 4-byte session header, UTF session name, length-prefixed server key
     * and encrypted token, an option count byte and that many option bytes. Everything left is the
     * payload.
     */
    private byte[] readHandshake(DataInputStream datainputstream) throws IOException {
	Object obj = null;

	byte header[] = new byte[4];
	long l = getPollingRate();
	readFully(datainputstream, header);
	String s = datainputstream.readUTF();
	serverVersion = 0;
	// an empty name is followed by the server version and then the name
	if (s.length() == 0) {
	    serverVersion = datainputstream.readInt();
	    s = datainputstream.readUTF();
	}
	Debug.println(5, new StringBuffer().append("m_serverVersion = ").append(serverVersion).toString());
	byte serverKey[] = readBytes(datainputstream);
	byte encryptedToken[] = readBytes(datainputstream);
	int j = readUnsignedByte(datainputstream);
	// option 1 carries a new polling rate
	while (j-- > 0) {
	    if (readUnsignedByte(datainputstream) == 1) {
		l = datainputstream.readInt();
	    }
	}
	// available() is the exact remainder here because poll passes a stream over an in-memory copy
	// of the reply.
	byte payload[] = new byte[datainputstream.available()];
	readFully(datainputstream, payload);
	sessionHeader = header;
	sessionName = s;
	setPollingRate(l);
	// The key agreement has to come before the token is decrypted, since createCiphers is what
	// builds handshakeCipher.
	byte[] agreedKey  = keyExchange.generateAgreedValue(privateKey, serverKey);
	createCiphers(agreedKey, 16);
	sessionToken = handshakeCipher.doFinal(encryptedToken);
	return payload;
    }

    /**
     * Handshake request: ints 0 and 1, the length-prefixed public key derived from privateKey,
     * then the message if there is one.
     */
    protected void writeHandshake(byte message[], DataOutputStream dataoutputstream) throws IOException {
	dataoutputstream.writeInt(0);
	dataoutputstream.writeInt(1);
	writeBytes(dataoutputstream, keyExchange.generatePublicKey(privateKey));
	if (message != null) {
	    dataoutputstream.write(message);
	}
    }

    protected void closeConnection() {
    }

    /**
     * Drains the queue in order into one byte array; an empty queue gives an empty array.
     */
    public byte[] buildCompoundMessage() throws IOException {
	NdrOutputStream ndroutputstream = new NdrOutputStream();
	for (; !super.queue.isEmpty(); ndroutputstream.write((byte[]) super.queue.getNext())) {
	}
	return ndroutputstream.toByteArray();
    }

    /**
     * Length-prefixed with a four-byte int; null is written as length 0 with no bytes, which
     * readBytes reads back as an empty array.
     */
    public void writeBytes(DataOutputStream dataoutputstream, byte data[]) throws IOException {
	if (data != null) {
	    dataoutputstream.writeInt(data.length);
	    dataoutputstream.write(data);
	} else {
	    dataoutputstream.writeInt(0);
	}
    }

    /**
     * Same layout as the tail of a handshake reply: token, options, payload. The newly decrypted
     * token replaces the stored one and is sent with the next poll.
     */
    private byte[] readResponse(DataInputStream datainputstream) throws IOException {
	Object obj = null;

	long l = getPollingRate();
	byte encryptedToken[] = readBytes(datainputstream);
	byte payload[] = null;
	int i = readUnsignedByte(datainputstream);
	while (i-- > 0) {
	    if (readUnsignedByte(datainputstream) == 1) {
		l = datainputstream.readInt();
	    }
	}
	payload = new byte[datainputstream.available()];
	readFully(datainputstream, payload);
	setPollingRate(l);
	Debug.stAssert(handshakeCipher != null);
	sessionToken = handshakeCipher.doFinal(encryptedToken);
	return payload;
    }

    public byte[] readBytes(DataInputStream datainputstream) throws IOException {
	int i = datainputstream.readInt();
	byte data[] = new byte[i];
	readFully(datainputstream, data);
	return data;
    }

    /**
     * A keep-alive is an empty transmit, that is a poll with no message; false means all retries
     * failed.
     */
    protected boolean sendKeepAlive() {
	try {
	    transmit(null);
	} catch (IOException ioexception) {
	    return false;
	}
	return true;
    }

    /**
     * Loops over partial reads; zero or end of stream throws EOFException, and a null stream
     * becomes IOException("stream closed").
     */
    protected void readFully(InputStream inputstream, byte buf[]) throws IOException {
	try {
	    int k;
	    for (int i = buf.length,
		    j = 0; j < i; j += k) {
		k = inputstream.read(buf, 0 + j, i - j);
		if (k <= 0) {
		    throw new EOFException();
		}
	    }

	} catch (NullPointerException nullpointerexception) {
	    throw new IOException("stream closed");
	}
    }

    /**
     * Sets up the pipe, a random Diffie-Hellman private key with the default modulus and base, and
     * a polling rate of 1000.
     */
    protected ReceiverOwner(String s, int i, URL url) {
	super();
	host = null;
	port = 0;
	baseUrl = null;
	sessionHeader = null;
	sessionToken = null;
	sessionName = "";
	host = s;
	port = i;
	baseUrl = url;
	try {
	    pipeInput = new PipeInputBuffer(this);
	    pipeOutput = new PipedOutputStream(pipeInput);
	} catch (IOException ioexception) {
	    Debug.stAssert(false);
	}
	keyExchange = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
	Random random = RandomGenerator.getRandomGenerator();
	privateKey = keyExchange.generatePrivateKey(random);
	setPollingRate(1000L);
    }

    protected InputStream getInputStream() {
	return pipeInput;
    }

    /**
     * Returns 0 to 255, throwing EOFException at end of stream.
     */
    int readUnsignedByte(InputStream inputstream) throws IOException {
	int i = inputstream.read();
	if (i < 0) {
	    throw new EOFException();
	} else {
	    return i;
	}
    }

    /**
     * Message request: session header, length-prefixed session token, then the message if any;
     * only valid after the handshake.
     */
    protected void writeMessage(byte message[], DataOutputStream dataoutputstream) throws IOException {
	Debug.stAssert(sessionHeader != null);
	dataoutputstream.write(sessionHeader);
	writeBytes(dataoutputstream, sessionToken);
	if (message != null) {
	    dataoutputstream.write(message);
	}
    }

    /**
     * Writes the request, reads exactly Content-Length bytes of reply, where an unknown length
     * throws IOException, parses it as handshake or response, decrypts the payload when required
     * and writes it into the pipe.
     */
    protected synchronized void poll(byte message[]) throws IOException {
	if (Debug.isDebugLevel(6)) {
	    Debug.println(6, new StringBuffer().append("PollingSender: polling at ").append(new Date()).toString());
	    if (message != null) {
		Debug.printByte(6, message);
	    }
	}
	URLConnection urlconnection = openConnection2();
	DataOutputStream dataoutputstream = new DataOutputStream(urlconnection.getOutputStream());
	if (sessionHeader == null) {
	    writeHandshake(message, dataoutputstream);
	} else {
	    writeMessage(message, dataoutputstream);
	}

	// a body whose length is a multiple of 4096 gets an extra int appended
	if (dataoutputstream.size() % 4096 == 0) {
	    // Example: a 4096-byte body is sent as 4100 bytes.
	    dataoutputstream.writeInt(0);
	}
	dataoutputstream.flush();
	dataoutputstream.close();
	DataInputStream datainputstream = new DataInputStream(getResponseStream(urlconnection));
	int i = urlconnection.getContentLength();
	if (i < 0) {
	    throw new IOException("Unknown message length");
	}
	byte response[] = new byte[i];
	datainputstream.readFully(response);
	datainputstream.close();
	Debug.println(7, "Received HTTP message:");
	Debug.printByte(7, response);
	DataInputStream responseStream = new DataInputStream(new ByteArrayInputStream(response));
	byte received[];
	if (sessionHeader == null) {
	    received = readHandshake(responseStream);
	} else {
	    received = readResponse(responseStream);
	}
	if (serverVersion >= 1 && received.length != 0) {
	    Debug.stAssert(receiveCipher != null);
	    received = receiveCipher.doFinal(received);
	}
	Debug.println(5, "receivedMsg = ");
	Debug.printByte(5, received);
	// Writing into the pipe blocks while its buffer is full, so the poll waits until the reader
	// has drained it.
	if (received != null) {
	    try {
		pipeOutput.write(received);
	    } catch (IOException ioexception) {
		Debug.stAssert(false);
	    }
	}
    }

    protected void onStart() {
    }

    /**
     * URLEncoder turns spaces into '+', which are rewritten as "%20"; a literal '+' is encoded as
     * "%2B" and left alone. Example: "a b" becomes "a+b", then "a%20b".
     */
    private String encodeUrlPart(String s) {
	StringBuffer stringbuffer = new StringBuffer();
	StringTokenizer stringtokenizer = new StringTokenizer(URLEncoder.encode(s), "+");
	while (stringtokenizer.hasMoreTokens()) {
	    stringbuffer.append(stringtokenizer.nextToken());
	    if (stringtokenizer.hasMoreTokens()) {
		stringbuffer.append("%20");
	    }
	}
	return stringbuffer.toString();
    }

    static {
	emptyBytes = new byte[0];
	// pathPrefix works out to "/CommunityCBR/CC.35." since 53 is 35 in hexadecimal.
	pathPrefix = new StringBuffer().append("/CommunityCBR/CC.").append(Integer.toHexString(53)).append('.').toString();
    }
}
