package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An RC2 encrypted network connection.
 * This class wraps an existing connection to be one which encrypts and decrypts
 * the data sent and received.  If the wrapped connection is not yet ready,
 * initializeConnection() must be called on the wrapper to activate it
 * (not on the wrapped connection).
 * @see Connection
 */
public class RC2Connection extends Connection {
	private Connection m_realConn;
	private byte[] m_key;

	/**
	 * Create a new RC2Connection.
	 * @param realConn Connection to encrypt and decrypt
	 * @param key byte array containing the key
	 */
	public RC2Connection(Connection realConn, byte[] key) {
		// this constructor doesn't connect to any host - it uses
		// the existing connection instead (realConn)
		super(0L);

		// If the real connection is already up it is wrapped here; otherwise initializeConnection
		// on this wrapper does it.
		m_realConn = realConn;
		m_key = key;

		// if realConn is already ready then wrap it immediately; otherwise
		// wrapping happens when initializeConnection() is called on us.
		if (m_realConn.isReady())
			wrapConnection();

		// take the host property from the wrapped connection.
		if (realConn.getHost() != null)
			setHost(realConn.getHost());
	}

	/**
	 * Wraps the real connection and initializes it to a given host.
	 * The real connection must not have been initialized yet.
	 * @param host name of server to connect to
	 * @param initializer object with callbacks to set data and closed listeners
	 * @exception IOException if an I/O error occurred.
	 * @see ConnectionInitializer
	 * @see Connection#initializeConnection
	 */
	protected void initializeConnection(String host, ConnectionInitializer initializer)
		throws IOException {
			// the connection must not currently be connected or in the process of
			// connecting - don't want to override an existing open connection
			Debug.stAssert(!m_realConn.isReady() && !m_realConn.isReadyForInitialSend());

			// wrap the connection before it begins its actual connection process
			wrapConnection();

			// let the real connection do the connection process
			m_realConn.initializeConnection(host, initializer);
	}

	// Most methods are redirected to the wrapped connection.

	protected boolean isReady() {
		return m_realConn.isReady();
	}

	protected boolean isReadyForInitialSend() {
		return m_realConn.isReadyForInitialSend();
	}

	/**
	 * Moves the application's listeners to this wrapper and empties the real connection's slots,
	 * which RC2Receiver.initialize then fills with the receiver itself.
	 */
	protected void wrapConnection() {
		// move the real connection's listeners onto this connection.
		setDataListener(m_realConn.getDataListener());
		m_realConn.setDataListener(null);
		setClosedListener(m_realConn.getClosedListener());
		m_realConn.setClosedListener(null);

		// create a sender and a receiver and start them up.
		try {
			// Both directions use the same key, and the receiver is started before the sender.
			m_receiver = new RC2Receiver(m_realConn, m_key, this);
			m_sender = new RC2Sender(m_realConn, m_key);
			m_receiver.startReceiver();
			m_sender.startSender();
		} catch (IOException e) {
			Debug.stAssert(false);
		}
	}

	/**
	 * Keep-alives are set on the real connection, not on this wrapper's sender.
	 */
	public void setKeepAliveParams(long keepAliveRate, byte[] keepAliveMessage) {
		m_realConn.setKeepAliveParams(keepAliveRate, keepAliveMessage);
	}

	public ConnectionInfo getConnectionInfo() {
		return m_realConn.getConnectionInfo();
	}

	public InetAddress getLocalAddress() {
		return m_realConn.getLocalAddress();
	}
}
