package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Represents a receiver that decrypts incoming messages from the real
 * connection and writes them onto a pipe, from which receive() reads them.
 */
class RC2Receiver extends Receiver implements ClosedListener, DataListener {
	/** high bit of the first byte marks a keep-alive */
	private static final byte KEEP_ALIVE_MASK = (byte) 0x80;
	
	/** our keepalive message */
	private static final byte[] KEEP_ALIVE_MESSAGE = new byte[] {KEEP_ALIVE_MASK };
	
	/** 4 length bytes on the data messages */
	private static final int LENGTH_BYTES  = 4;

	/*
	 * State-machine based decoding of incoming data.
	 */
	private static final int STATE_RECEIVE_FIRST_BYTE = 0;
	private static final int STATE_RECEIVE_LENGTH = 1;
	private static final int STATE_RECEIVE_MESSAGE = 2;

	private Connection m_realConn;
	private RC2Connection m_parentConn;
	private byte[] m_key;
	private RC2Cipher m_decCipher;
	private PipedOutputStream m_pipeOut;
	private DataInputStream m_pipeIn;
	private int m_receiveState = STATE_RECEIVE_FIRST_BYTE;
	private byte m_firstByte;
	private Logger m_logger = Logger.getLogger("stjavatk.RC2Receiver");
	// line separator used in formatted log output
	private final String lineSeparator = System.getProperty("line.separator");


	/**
	 * Create a new RC2Receiver.
	 * @param realConn connection the encrypted data is received from
	 * @param key key to use to decrypt messages
	 * @param parent parent connection
	 * @exception IOException if pipes cannot be opened
	 */
	protected RC2Receiver(Connection realConn, byte[] key, RC2Connection parent) throws IOException {
		super(parent);
		m_realConn = realConn;
		m_parentConn = parent;
		// create a decipher for decoding incoming messages (mode 1 decrypts).
		m_decCipher = new RC2Cipher();
		m_decCipher.init(1, key);
		// create a stream so that the receiving client can wait to receive the amount
		// of bytes they want
		try {
			m_pipeOut = new PipedOutputStream();
			PipedInputStream pipeIn = new PipedInputStream(m_pipeOut);
			m_pipeIn = new DataInputStream(pipeIn);
		} catch (IOException e) {
			Debug.stAssert(false);
		}
	}

	protected void initialize() throws IOException {
		m_receiveState = STATE_RECEIVE_FIRST_BYTE;
		// listen for closing of and incoming data on the real connection
		m_realConn.setBytesToReceive(1);
		m_realConn.setClosedListener(this);
		m_realConn.setDataListener(this);
	}
	
	protected void cleanup() {
		m_realConn.setClosedListener(null);
		m_realConn.setDataListener(null);
	}

	protected void receive(byte[] block) throws IOException {
		// calling readFully on the pipe input stream will block until readFully's
		// buffer is full or the pipe is closed (receiver is closed).
		m_pipeIn.readFully(block);
		if (StaticProps.m_statisticsTraceEnabled)
			CoreStatistics.rc2ReceiverPipeGetBytes(block.length);
	}
	
	protected void interruptReading() {
		// closing the pipe makes a pending or next readFully in receive() fail.
		try {
			m_pipeOut.close();
		} catch (IOException e) {
			Debug.stAssert(false);
		}
	}

	// message length is written as 4 bytes, most significant first.
	// a first byte with the high bit set is a keep-alive and is skipped.
	/**
	 * Called asynchronously when data is received (as per
	 * the DataListener specification).
	 * Decrypted messages are written to a pipe, from which receive() reads them.
	 * @param data the data received
	 * @param conn connection that received the data
	 * @see #receive
	 * @see DataListener
	 */
	public void onReceive(byte[] data, Connection conn) {
		switch (m_receiveState) {
			case STATE_RECEIVE_FIRST_BYTE: {
				// read exactly one byte: the first byte of the length.
				Debug.stAssert(data.length == 1);
				// if the high bit is set this is a keep alive byte
				if ((data[0] & 0x80) != 0)
					return;

				// keep the byte in m_firstByte, then ask for the three more length bytes
				m_firstByte = data[0];
				m_receiveState = STATE_RECEIVE_LENGTH;
				m_realConn.setBytesToReceive(3);
				break;
			}
			case STATE_RECEIVE_LENGTH: {
				// we have m_firstByte from STATE_RECEIVE_FIRST_BYTE and this
				// is the next 3 bytes of the length.
				Debug.stAssert(data.length == 3);

				// add the multibyte data, most significant first, each byte unsigned
				int length = (m_firstByte & 0xFF);
				for (int i = 0; i < data.length; i++)
					length = (length << 8) | (data[i] & 0xFF);

				if (m_logger.isLoggable(Level.FINER))
				   m_logger.logp(Level.FINER,getClass().getName(),"onReceive", "RC2Receiver ("
				   +Thread.currentThread().getName() + ") [STATE_RECEIVE_LENGTH] Expected message length = " + length );
				
				// As in the kernel's ConnectionHandler, a length above 100,000,000 bytes is not
				// accepted; the state is left unchanged so the next bytes are read as a length again.
				if (length > 100000000)
					break;
				m_receiveState = STATE_RECEIVE_MESSAGE;
				m_realConn.setBytesToReceive(length);
				break;
			}
			case STATE_RECEIVE_MESSAGE: {
				// got the whole message - wait for the next length bytes.
				m_receiveState = STATE_RECEIVE_FIRST_BYTE;
				m_realConn.setBytesToReceive(1);
				
				if (m_logger.isLoggable(Level.FINER))
					 m_logger.logp(Level.FINER,getClass().getName(),"onReceive", "RC2Receiver ("
				   +Thread.currentThread().getName() + ") [STATE_RECEIVE_MESSAGE]: encrypted message length = " + data.length);

				// decrypt the data and write it onto the pipe for receive() to read.
				byte[] decryptedData = m_decCipher.doFinal(data);


				if (m_logger.isLoggable(Level.FINEST)) {
				  StringBuffer buffer = new StringBuffer();
				  buffer.append(lineSeparator);
				  buffer.append(lineSeparator);
				  buffer.append("BEGIN INCOMING RC2Receiver decrypted message chunk");
				  buffer.append(lineSeparator);
				  buffer.append ("byte[] chunk size ["+decryptedData.length+"]");
				  buffer.append(lineSeparator);
				  buffer.append(TkLogger.formatBytes( decryptedData ));
				  buffer.append(lineSeparator);
				  buffer.append("END INCOMING RC2Receiver decrypted message chunk");
				  buffer.append(lineSeparator);
				  m_logger.finest(buffer.toString());
				}

				try {
					m_pipeOut.write(decryptedData);
					m_pipeOut.flush();
					if (StaticProps.m_statisticsTraceEnabled)
						CoreStatistics.rc2ReceiverPipePutBytes(decryptedData.length);
				} catch (IOException e) {
					Debug.stAssert(false);
				}
				break;
			}
			default:
				// wrong state!
				Debug.stAssert(false);
		}
	}
	
	/**
	 * Called asynchronously when the real connection closes (as per
	 * the ClosedListener specification).
	 * This method merely closes the output end of the piped stream
	 * so that receive() gets an exception from readFully.
	 *
	 * @param reason reason for the closure
	 * @param conn connection that closed
	 * @see ClosedListener
	 */
	public void onConnectionClosed(int reason, Connection conn) {
		// simply close the pipe!  this will cause receive() to throw an IOException
		// when it next tries to read from the pipe, or is blocking on it.
		try {
			m_pipeOut.close();
		} catch (IOException e) {
			Debug.stAssert(false);
		}
	}
}
