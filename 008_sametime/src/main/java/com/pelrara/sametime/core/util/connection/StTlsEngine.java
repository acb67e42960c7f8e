package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.ByteBufferUtil;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

/**
 * A wrapper over the {@link SSLEngine} class, with the following features:
 * <ul>
 * <li>initializes the SSL engine to common defaults based on the {@link StTlsConfig} settings
 * <li>implements access to data buffers to encode/decode the various packets needed to handle the state
 * <li>allows to reuse the session if disconnected abnormally
 * <li>checks hosts against the DN and optionally a preconfigured value
 * <li>implements extra cipher suite checks beyond what the base class natively supports
 * <li>provides information such as version, cipher, peer DN, etc
 * </ul>
 */
public class StTlsEngine {



	private static final Logger s_log = Logger.getLogger ("com.pelrara.sametime.core.util.connection"); //$NON-NLS-1$

	
	
	
	/* ================================================================================================================
	 * Private members
	 * ================================================================================================================ 
	 */
	
	private final StTlsConfig m_config;
	private SSLEngine m_sslEngine;

	/**
	 * Scratch buffers are shared per thread, not per engine, so many engines on one I/O thread
	 * allocate one packet-sized buffer each way. Their contents are only valid until the next
	 * wrap/unwrap on the same thread, which is why results are always copied into the instance
	 * buffers.
	 */
	private static final ThreadLocal<ByteBuffer> s_outNetBuffer = new ThreadLocal<ByteBuffer> ();
	private static final ThreadLocal<ByteBuffer> s_inAppBuffer = new ThreadLocal<ByteBuffer> ();

	private ByteBuffer m_inNetBuffer;
	private ByteBuffer m_outNetBuffer;
	private ByteBuffer m_inAppBuffer;
	private ByteBuffer m_outAppBuffer;

	private int m_readCount;
	private int m_writeCount;

	private boolean m_handshakeCompleted;
	private boolean m_handshakeInProgress;
	
	private String m_asString = null;
	
	/**
	 * Field initializers run before the constructor body, so m_id is already set when the
	 * constructor passes it to initSslEngine and when toString() logs it.
	 */
	private final int m_id = s_ids.getAndIncrement ();
	private static final AtomicInteger s_ids = new AtomicInteger (0);

	
	private String m_trustedHost;
	private boolean m_reused;
	
	
	/* ================================================================================================================
	 * Public methods
	 * ================================================================================================================ 
	 */


	
	public StTlsEngine (StTlsConfig config, boolean client) {
		// Client engines get the engine id as the peer host string and as the peer port, so the
		// engine has a host/port pair to pass to the session cache; servers pass no host. The same
		// pair is read back by reuse() so a fresh engine asks for the same cached session.
		m_sslEngine = initSslEngine (config, client, client ? String.valueOf(m_id) : null, m_id);
		
		// Every instance buffer starts with limit 0 so it reads as empty; the buffers are kept in
		// read mode between calls and switched to write mode with prepareWrite only for the time
		// they are being filled.
		m_inNetBuffer = ByteBuffer.allocate (2048);
		m_inNetBuffer.limit (0);
		m_outNetBuffer = ByteBuffer.allocate (2048);
		m_outNetBuffer.limit (0);
		m_inAppBuffer = ByteBuffer.allocate (2048);
		m_inAppBuffer.limit (0);
		m_outAppBuffer = ByteBuffer.allocate (2048);
		m_outAppBuffer.limit (0);

		m_config = config;

		m_readCount = 0;
		m_writeCount = 0;

		m_handshakeCompleted = false;
		m_handshakeInProgress = false;

		m_trustedHost = null;
		m_reused = false;

		if (s_log.isLoggable (Level.FINER) ) {
			s_log.logp (Level.FINER, s_log.getName (), "<init>", toString () + " created"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	

	//========================================================================================
	private static SSLEngine initSslEngine (StTlsConfig config, boolean client, String peerHost, int peerPort) {
		String [] enabledCipherSuites = config.getEnabledCipherSuites ();
		String [] enabledProtocols = config.getEnabledProtocols ();
		boolean wantClientAuth = config.getWantClientAuth ();
		boolean needClientAuth = config.getNeedClientAuth ();

		SSLEngine sslEngine;
		sslEngine = config.createSslEngine (peerHost, peerPort);
		sslEngine.setUseClientMode (client);
		if (enabledCipherSuites != null) {
			sslEngine.setEnabledCipherSuites (enabledCipherSuites);
		}
		sslEngine.setEnabledProtocols (enabledProtocols);
		sslEngine.setWantClientAuth (wantClientAuth);
		sslEngine.setNeedClientAuth (needClientAuth);

		return sslEngine;
	}


	//================================================================================================
	/**
	 * @param data		to encrypt
	 * @return true if all data completely encoded
	 */
	public boolean encode (ByteBuffer data) {
		
		// prepare internal buffers
		ByteBufferUtil.prepareWrite (m_outNetBuffer);
		// The app buffer is put in write mode because encode may also decrypt peer data during a
		// handshake.
		ByteBufferUtil.prepareWrite (m_inAppBuffer);
		
		// append new data
		if (data != null) {
			ByteBufferUtil.prepareWrite (m_outAppBuffer);
			m_outAppBuffer = ByteBufferUtil.append (m_outAppBuffer, data);
			m_outAppBuffer.flip ();
		}
		
		// A handshake can be driven from either direction. Wrapping our handshake messages may be
		// all that is left to finish it, after which any application data the peer already sent
		// must be decrypted now, or it would sit in m_inNetBuffer until the next decode.
		if (! m_handshakeCompleted || m_handshakeInProgress) {
			if (! handshake ()) {
				return false;
			}
			if (m_handshakeCompleted && ! m_handshakeInProgress) {
				if (! decrypt ()) {
					return false;
				}
			}
		}
		
		// Application data queued before the handshake finished stays in m_outAppBuffer and is
		// sent here on the first call after completion.
		if (m_handshakeCompleted) {
			if (! encrypt ()) {
				return false;
			}
		}
		
		if (! renegotiateIfNeeded ()) {
			return false;
		}
		
		
		// prepare output buffer
		m_outNetBuffer.flip ();
		// reset input buffer to allow writing again
		m_inAppBuffer.flip ();
		
		return true;
	}
	
	
	
	//================================================================================================
	public boolean decode (ByteBuffer data) {
		// prepare internal buffers
		ByteBufferUtil.prepareWrite (m_outNetBuffer);
		ByteBufferUtil.prepareWrite (m_inAppBuffer);
		
		// grow incoming buffer if needed
		if (data != null) {
			ByteBufferUtil.prepareWrite (m_inNetBuffer);
			// append data to incoming buffer
			m_inNetBuffer = ByteBufferUtil.append (m_inNetBuffer, data);
			m_inNetBuffer.flip ();
		}
		
		// The mirror of encode: unwrapping the peer's last handshake message may leave us with our
		// own Finished or queued application data to send, so encrypt runs before the method
		// returns.
		if (! m_handshakeCompleted || m_handshakeInProgress) {
			if (! handshake ()) {
				return false;
			}
			if (m_handshakeCompleted && ! m_handshakeInProgress) {
				if (! encrypt ()) {
					return false;
				}
			}
		}
		
		if (m_handshakeCompleted) {
			if (! decrypt ()) {
				return false;
			}
			// Decrypting may have consumed the peer's close_notify; if we already sent ours, both
			// directions are done and the handshake flags are cleared.
			checkClosure ();
		}
		
		if (! renegotiateIfNeeded ()) {
			return false;
		}
		
		// prepare output buffer
		m_outNetBuffer.flip ();
		// reset input buffer to allow writing again
		m_inAppBuffer.flip ();
		
		return true;
	}
	
	
	//=========================================================================================
	private boolean encrypt () {
		SSLEngineResult result;
		try {
			result = wrap ();
		}
		catch (SSLException e) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "encrypt", toString () + " wrap error", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		SSLEngineResult.Status status = result.getStatus ();
		
		switch (status) {
			case OK: {
				break;
			}
			// CLOSED after closeOutbound still produces the close_notify record in the output, so
			// it counts as success rather than an error.
			case CLOSED: {
				if (s_log.isLoggable (Level.FINER) ) {
					s_log.logp (Level.FINER, s_log.getName (), "encrypt", toString () + " sending a close_notify alert"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			}
			default: {
				if (s_log.isLoggable (Level.FINE) ) {
					s_log.logp (Level.FINE, s_log.getName (), "encrypt", toString () + " wrap returned error [" + status + ']'); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return false;
			}
		}
		
		return true;
	}
	

	//================================================================================================
	private boolean decrypt () {
		SSLEngineResult result;
		SSLEngineResult.Status status;
		// The state is captured before unwrap so that a handshake status appearing only after this
		// record can be told apart from one we were already in, which marks a peer-started
		// renegotiation.
		boolean wasHandshaking = m_sslEngine.getHandshakeStatus () != HandshakeStatus.NOT_HANDSHAKING;
		try {
			result = unwrap ();
		}
		catch (SSLException e) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "decrypt", toString () + " unwrap error", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		
		status = result.getStatus ();
		switch (status) {
			case OK: {
				break;
			}
			// True is returned so the caller keeps any data decrypted before the alert; the closed
			// state is then visible through isClosed and peerClosed.
			case CLOSED: {
				if (s_log.isLoggable (Level.FINER) ) {
					s_log.logp (Level.FINER, s_log.getName (), "decrypt", toString () + " received a close_notify alert"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// we received close_notify from the other party
				return true;
			}
			// A partial record is not an error; its bytes stay in m_inNetBuffer and are retried
			// once decode appends more data.
			case BUFFER_UNDERFLOW: {
				// wait for more packets
				if (s_log.isLoggable (Level.FINER) ) {
					s_log.logp (Level.FINER, s_log.getName (), "decrypt", toString () + " waiting for more application data"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			}
			default: {
				if (s_log.isLoggable (Level.FINE) ) {
					s_log.logp (Level.FINE, s_log.getName (), "decrypt", toString () + " unwrap returned error [" + status + ']'); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return false;
			}
		}
		
		// check if other side wants a re-negotiate
		SSLEngineResult.HandshakeStatus handshakeStatus = result.getHandshakeStatus ();
		if (! wasHandshaking && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			if (s_log.isLoggable (Level.FINER) ) {
				s_log.logp (Level.FINER, s_log.getName (), "decrypt", toString () + " received a request to re-negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The flag is set before handshake() so that, if the exchange cannot finish now, the
			// next encode or decode resumes it instead of treating the session as idle.
			m_handshakeInProgress = true;
			if (! handshake ()) {
				return false;
			}
		}

		return true;
	}


	//================================================================================================
	private boolean handshake () {
		boolean ok = true;
		boolean complete = false;
		boolean canContinue = true;
		
		// Callers start this from whatever state the engine reports, so a call can resume a
		// handshake left half done by an earlier call.
		HandshakeStatus handshakeStatus = m_sslEngine.getHandshakeStatus ();
		
		do {
			if (s_log.isLoggable (Level.FINER) ) {
				s_log.logp (Level.FINER, s_log.getName (), "handshake", toString () + " handshake status [" + handshakeStatus + ']'); //$NON-NLS-1$ //$NON-NLS-2$
			}
			switch (handshakeStatus) {
				
				// NOT_HANDSHAKING here means the first handshake has not begun. Pending peer bytes
				// mean the peer spoke first, as a server sees a ClientHello; otherwise we produce
				// our first flight.
				case NOT_HANDSHAKING: {
					// start a handshake, reading first if peer data is pending
					preHandshake ();
					
					if (m_inNetBuffer.remaining () > 0) {
						handshakeStatus = HandshakeStatus.NEED_UNWRAP;
					}
					else {
						handshakeStatus = HandshakeStatus.NEED_WRAP;
					}
					
					break;
				}
				
				case NEED_UNWRAP: {
					SSLEngineResult result;
					try {
						result = unwrap ();
					}
					catch (SSLException e) {
						if (s_log.isLoggable (Level.FINE) ) {
							s_log.logp (Level.FINE, s_log.getName (), "handshake", toString () + " unwrap error", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
						ok = false;
						break;
					}
					SSLEngineResult.Status status = result.getStatus ();
					switch (status) {
						case OK: {
							handshakeStatus = result.getHandshakeStatus ();
							complete = handshakeStatus == HandshakeStatus.FINISHED || handshakeStatus == HandshakeStatus.NOT_HANDSHAKING;
							break;
						}
						// The loop exits without failing and without completing, so
						// m_handshakeInProgress stays true and the handshake resumes when more
						// bytes arrive.
						case BUFFER_UNDERFLOW: {
							if (s_log.isLoggable (Level.FINER) ) {
								s_log.logp (Level.FINER, s_log.getName (), "handshake", toString () + " waiting for more handshake data"); //$NON-NLS-1$ //$NON-NLS-2$
							}
							canContinue = false;
							break;
						}
						default: {
							if (s_log.isLoggable (Level.FINE) ) {
								s_log.logp (Level.FINE, s_log.getName (), "handshake", toString () + " unwrap returned error [" + status + ']'); //$NON-NLS-1$ //$NON-NLS-2$
							}
							ok = false;
							break;
						}
					}
					break;
				}
				
				case NEED_WRAP: {
					SSLEngineResult result;
					try {
						result = wrap ();
					}
					catch (SSLException e) {
						if (s_log.isLoggable (Level.FINE) ) {
							s_log.logp (Level.FINE, s_log.getName (), "handshake", toString () + " wrap error", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
						ok = false;
						break;
					}
					SSLEngineResult.Status status = result.getStatus ();
					switch (status) {
						case OK: {
							handshakeStatus = result.getHandshakeStatus ();
							complete = handshakeStatus == HandshakeStatus.FINISHED || handshakeStatus == HandshakeStatus.NOT_HANDSHAKING;
							break;
						}
						default: {
							if (s_log.isLoggable (Level.FINE) ) {
								s_log.logp (Level.FINE, s_log.getName (), "handshake", toString () + " wrap returned error [" + status + ']'); //$NON-NLS-1$ //$NON-NLS-2$
							}
							ok = false;
							break;
						}
					}
					break;
				}
				

				// Delegated tasks run synchronously on the calling thread, so certificate checks
				// and key work block this call. The first task is run without a null check because
				// NEED_TASK means at least one task is pending.
				case NEED_TASK: {
					Runnable task = m_sslEngine.getDelegatedTask ();
					do {
						task.run ();
					}
					while ((task = m_sslEngine.getDelegatedTask ()) != null);
					handshakeStatus = m_sslEngine.getHandshakeStatus ();
					// After tasks the engine reports NEED_WRAP or NEED_UNWRAP rather than
					// FINISHED, so only NOT_HANDSHAKING ends the loop here.
					complete = handshakeStatus == HandshakeStatus.NOT_HANDSHAKING;
					break;
				}
				

				default: {
					if (s_log.isLoggable (Level.FINE) ) {
						s_log.logp (Level.FINE, s_log.getName (), "handshake", toString () + " unexpected status [" + handshakeStatus + ']'); //$NON-NLS-1$ //$NON-NLS-2$
					}
					ok = false;
					break;
				}
			}
		}
		while (ok && ! complete && canContinue);

		if (s_log.isLoggable (Level.FINER) ) {
			String status;
			if (ok) {
				if (complete) {
					status = "complete"; //$NON-NLS-1$
				}
				else {
					status = "incomplete"; //$NON-NLS-1$
				}
			}
			else {
				status = "failure"; //$NON-NLS-1$
			}
			s_log.logp (Level.FINER, s_log.getName (), "handshake", toString () + " handshake status [" + handshakeStatus + "] [" + status + ']'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		
		// m_handshakeCompleted is set before postHandshake runs, so a failing host or cipher check
		// returns false while the engine still reports itself completed; the caller has to act on
		// the false result.
		if (complete) {
			m_handshakeInProgress = false;
			m_handshakeCompleted = ok;
			if (ok) {
				// post handshake checks
				ok = postHandshake ();
			}
		}
		else {
			// An unfinished or failed attempt is marked as in progress so encode and decode keep
			// routing through handshake() and reuse() refuses to run.
			if (! m_handshakeInProgress) {
				m_handshakeInProgress = true;
			}
		}
		
		return ok;
	}
	
	
	
	//================================================================================================
	private SSLEngineResult wrap () throws SSLException {
		SSLEngineResult result;
		boolean more;

		// feed the engine until all data in buffer is processed
		do {
			// prepare to see how much output we get, if any
			int position = m_outAppBuffer.position ();
			
			ByteBuffer ob = prepareOutNetBuffer ();

			// wrap the buffer to get packet(s)
			result = m_sslEngine.wrap (m_outAppBuffer, ob);
			
			SSLEngineResult.Status status = result.getStatus ();
			if (status != SSLEngineResult.Status.OK && status != SSLEngineResult.Status.CLOSED) {
				return result;
			}

			int writeRecord;
			if (m_outAppBuffer.position () > position) {
				writeRecord = ++m_writeCount;
			}
			else {
				writeRecord = 0;
			}
			int record = writeRecord;
			
			int length = ob.position ();
			if (s_log.isLoggable (Level.FINEST) ) {
				StringBuilder buffer = new StringBuilder (ByteBufferUtil.hexDumpSize (length));
				ByteBufferUtil.hexDump (buffer, ob, 0, length);
				s_log.logp (Level.FINEST, s_log.getName (), "wrap", toString () + " encoded record [" + record + "] of [" + length + "] bytes\r\n" + buffer.toString ()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (s_log.isLoggable (Level.FINER) ) {
				s_log.logp (Level.FINER, s_log.getName (), "wrap", toString () + " encoded record [" + record + "] of [" + length + "] bytes"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			ob.flip ();
			// The scratch buffer is per thread, so its contents are copied into the instance
			// buffer before the next iteration clears it.
			m_outNetBuffer = ByteBufferUtil.append (m_outNetBuffer, ob);
			
			// check other status
			if (status == SSLEngineResult.Status.OK) {
				HandshakeStatus handshakeStatus = result.getHandshakeStatus ();
				switch (handshakeStatus) {
					case NOT_HANDSHAKING:
					case FINISHED: {
						more = m_outAppBuffer.remaining () > 0;
						break;
					}
					// NEED_WRAP means the engine has more handshake records to emit, such as
					// several messages of one flight, so the loop wraps again even with no
					// application data left.
					case NEED_WRAP: {
						more = true;
						break;
					}
					default: {
						more = false;
						break;
					}
				}
			}
			else {
				more = false;
			}
		}
		while (more);
		
		return result;
	}
	
	
	
	//================================================================================================
	private SSLEngineResult unwrap () throws SSLException {
		SSLEngineResult result;
		boolean more;
		
		// feed engine until all packets (if multiple) processed
		do {
			// The start position is saved so the bytes used by each record can be counted, and so
			// a hex dump starts at the first unread byte.
			int position = m_inNetBuffer.position ();
			int length = m_inNetBuffer.remaining ();
			
			if (s_log.isLoggable (Level.FINEST) ) {
				StringBuilder buffer = new StringBuilder (ByteBufferUtil.hexDumpSize (length));
				ByteBufferUtil.hexDump (buffer, m_inNetBuffer, position, length);
				s_log.logp (Level.FINEST, s_log.getName (), "unwrap", toString () + " decoding [" + length + "] bytes\r\n" + buffer.toString ()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (s_log.isLoggable (Level.FINER) ) {
				s_log.logp (Level.FINER, s_log.getName (), "unwrap", toString () + " decoding [" + length + "] bytes"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			ByteBuffer ob = prepareInAppBuffer ();

			int inAppPos = ob.position ();

			// unwrap incoming packet to application data
			result = m_sslEngine.unwrap (m_inNetBuffer, ob);
			
			// check status
			SSLEngineResult.Status status = result.getStatus ();
			switch (status) {
				case OK: {
					// count the bytes we have processed out of the buffer
					int input = m_inNetBuffer.position () - position;
					
					int readRecord;
					if (ob.position () > inAppPos) {
						readRecord = ++m_readCount;
					}
					else {
						readRecord = 0;
					}
					int record = readRecord;
					
					if (s_log.isLoggable (Level.FINER) ) {
						s_log.logp (Level.FINER, s_log.getName (), "unwrap", toString () + " decoded record [" + record + "] of [" + input + "] bytes out of [" + length + "] available bytes"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					ob.flip ();

					// feed any data to output buffer
					m_inAppBuffer = ByteBufferUtil.append (m_inAppBuffer, ob);

					// check other status
					HandshakeStatus handshakeStatus = result.getHandshakeStatus ();
					switch (handshakeStatus) {
						case NOT_HANDSHAKING:
						case FINISHED: {
							// Several records can arrive in one read; the loop continues until the
							// buffer is drained or a partial record causes an underflow.
							more = m_inNetBuffer.remaining () > 0;
							break;
						}
						case NEED_UNWRAP: {
							more = true;
							break;
						}
						// NEED_WRAP or NEED_TASK stop the loop so the handshake logic can answer
						// before more records are decoded.
						default: {
							more = false;
							break;
						}
					}
					
					break;
				}
				case BUFFER_UNDERFLOW: {
					// wait for more
					return result;
				}
				default: {
					// error
					return result;
				}
			}
		}
		while (more);
		
		return result;
	}
	



	private ByteBuffer prepareOutNetBuffer () {
	    SSLSession session = m_sslEngine.getSession ();
	    int packetBufferSize = session.getPacketBufferSize ();
	    ByteBuffer outNetBuffer = s_outNetBuffer.get ();
	    // The buffer is replaced when the session needs bigger packets, which can happen once the
	    // negotiated protocol is known; a smaller need reuses the larger buffer.
	    if (outNetBuffer == null || outNetBuffer.capacity () < packetBufferSize) {
	    	outNetBuffer = ByteBuffer.allocate (packetBufferSize);
	    	s_outNetBuffer.set (outNetBuffer);
	    }
	    else {
	    	outNetBuffer.clear ();
	    }
	    return outNetBuffer;
	    
	}
	
	
	private ByteBuffer prepareInAppBuffer () {
	    SSLSession session = m_sslEngine.getSession ();
	    int applicationBufferSize = session.getApplicationBufferSize ();
	    ByteBuffer inAppBuffer = s_inAppBuffer.get ();
	    if (inAppBuffer == null || inAppBuffer.capacity () < applicationBufferSize) {
	    	inAppBuffer = ByteBuffer.allocate (applicationBufferSize);
	    	s_inAppBuffer.set (inAppBuffer);
	    }
	    else {
	    	inAppBuffer.clear ();
	    }
	    return inAppBuffer;

	}
	
	
	
	public ByteBuffer getOutNetBuffer () {
		return m_outNetBuffer;
	}
	
	
	public ByteBuffer getInAppBuffer () {
		return m_inAppBuffer;
	}
	
	
	private Principal getPeerPrincipal () {
		SSLSession sslSession = m_sslEngine.getSession ();
		Principal principal;
		try {
			principal = sslSession.getPeerPrincipal ();
		}
		catch (SSLPeerUnverifiedException e) {
			return null;
		}

		return principal;
	}
	
	
	
	/**
	 * @return Distinguished Name of the peer, or null if the peer is not verified.
	 */
	public String getPeerIdentity () {
		Principal principal = getPeerPrincipal ();
		if (principal == null) {
			return null;
		}
		
		return principal.toString ();
	}
	
	
	/**
	 * Check whether given host is part of the peer certificate SAN or DN.
	 * @param host		To verify against.
	 * @return Whether given host is allowed.
	 */
	public boolean verifyHost (String host) {
		X509Certificate peerCertificate = getPeerCertificate ();
		if (peerCertificate == null) {
			return false;
		}
		
		HostnameChecker hostnameChecker = HostnameChecker.getInstance (HostnameChecker.TYPE_TLS);
		
		boolean allowed;
		try {
			hostnameChecker.match (host, peerCertificate);
			allowed = true;
		}
		catch (CertificateException e) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "verifyHost", toString () + " host verification failed against [" + host + ']'); //$NON-NLS-1$ //$NON-NLS-2$
			}
			allowed = false;
		}
		
		return allowed;
	}
	
	
	
	/**
	 * Check whether any of the given hosts is part of the peer certificate SAN or DN.
	 * @param hosts		Array of host names to verify against.
	 * @return Whether given host is allowed.
	 */
	public boolean verifyHosts (String [] hosts) {
		X509Certificate peerCertificate = getPeerCertificate ();
		
		HostnameChecker hostnameChecker = HostnameChecker.getInstance (HostnameChecker.TYPE_TLS);
		
		boolean allowed = false;
		// A null array throws here; an empty array fails verification because allowed stays false.
		for (String host : hosts) {
			if (peerCertificate == null) {
				break;
			}
			try {
				hostnameChecker.match (host, peerCertificate);
				allowed = true;
				break;
			}
			catch (CertificateException e) {
				continue;
			}
		}
		
		if (! allowed && s_log.isLoggable (Level.FINE) ) {
			s_log.logp (Level.FINE, s_log.getName (), "verifyHosts", toString () + " host verification failed against " + Arrays.toString (hosts)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return allowed;
	}
	
	//===================================================================================
	private X509Certificate getPeerCertificate () {
		
		// check for no peer certificates
		if (getPeerIdentity () == null) {
			// With no verified peer this returns null, and verifyHost/verifyHosts then report
			// the host as not allowed.
			return null;
		}
		
		// get certificates
		SSLSession sslSession = m_sslEngine.getSession ();
		Certificate [] peerCertificates;
		try {
			peerCertificates = sslSession.getPeerCertificates ();
		}
		catch (SSLPeerUnverifiedException e) {
			return null;
		}
		
		// make sure they're X.509
		Certificate certificate = peerCertificates [0];
		if (! (certificate instanceof X509Certificate)) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "getPeerCertificate", toString () + " expected X509Certificate " + " but got [" + certificate.getClass ().getName () + ']'); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}
		
		return (X509Certificate) certificate;
	}
	
	
	/**
	 * @param host		to verify against the peer certificate once the handshake completes
	 */
	public void setTrustedHost (String host) {
		m_trustedHost = host;
	}
	
	
	
	//=========================================================================
	private void preHandshake () {
		m_config.logSessionCacheState ();
	}
	
	
	//=========================================================================
	private boolean postHandshake () {
		SSLSession sslSession = m_sslEngine.getSession ();
		
		// see if we're using an old session
		Object value = sslSession.getValue ("reused"); //$NON-NLS-1$
		m_reused = value != null && value.equals ("reused"); //$NON-NLS-1$
		
		// mark we've reused
		if (! m_reused) {
			sslSession.putValue ("reused", "reused"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (s_log.isLoggable (Level.FINER) ) {
			s_log.logp (Level.FINER, s_log.getName (), "postHandshake", toString () + " handshake completed" + ", version [" + getProtocolVersionHex () //$NON-NLS-1$ //$NON-NLS-2$
					+ ':' + getProtocolVersionString () + "] cipher [" + getCipherSuite () + "] peer DN [" + getPeerIdentity () + "] reused [" + isSessionReused () + "] session ID [" + getSessionId () + ']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}

		// mark the session invalid if caching disabled
		if (m_config.getSessionCacheSize () == -1) {
			sslSession.invalidate ();
		}

		// check the trusted host against the certificate
		String trustedHost = m_trustedHost;
		// Both host checks must pass: the host set on this engine and, if configured, at least one
		// of the host list from the config.
		if (trustedHost != null && ! verifyHost (trustedHost) ) {
			return false;
		}
		
		// other trusted hosts
		String [] trustedHosts = m_config.getTrustedHosts ();
		if (trustedHosts != null && ! verifyHosts (trustedHosts) ) {
			return false;
		}
		
		
		
		// extra checks for limiting certain cipher suite combinations for certain security levels
		StTlsConfig.SecurityLevel securityLevel = m_config.getSecurityLevel ();
		if (securityLevel == StTlsConfig.SecurityLevel.NONE) {
			return true;
		}
		else {
			// we only care about certificates if we're a client or plan to accept clients
			boolean checkCertificates = isClient () || m_config.getWantClientAuth () || m_config.getNeedClientAuth ();
			if (! checkCertificates) {
				return true;
			}
			
			Certificate [] certificateChain;
			try {
				certificateChain = sslSession.getPeerCertificates ();
				if (StTlsConfig.isCertificateChainSecure (certificateChain, securityLevel, Level.FINE) ) {
					return true;
				}
				return false;
			}
			catch (SSLPeerUnverifiedException e) {
				if (isClient ()) {
					if (s_log.isLoggable (Level.FINE) ) {
						s_log.logp (Level.FINE, s_log.getName (), "postHandshake", toString () + " no server certificate fails security level [" + securityLevel.ordinal () + ']'); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return false;
				}
				// a server accepts a missing client certificate
				return true;
			}
		}
	}
	
	
	public String getProtocolVersionString () {
		return m_sslEngine.getSession ().getProtocol ();
	}
	

	public int getProtocolVersion () {
		return StTlsConfig.getVersionNumber (getProtocolVersionString () );
	}


	public String getProtocolVersionHex () {
		return StTlsConfig.getVersionHexString (getProtocolVersion () );
	}
	

	public String getCipherSuite () {
		return m_sslEngine.getSession ().getCipherSuite ();
	}
	

	public boolean isClient () {
		return m_sslEngine.getUseClientMode ();
	}
	
	
	/**
	 * @return true if the SSL engine has been closed in the inbound direction
	 */
	public boolean isClosed () {
		return m_sslEngine.isInboundDone ();
	}
	
	
	public boolean handshakeStarted () {
		return m_handshakeCompleted || m_handshakeInProgress;
	}

	
	public boolean handshakeCompleted () {
		return m_handshakeCompleted;
	}

	
	public boolean handshakeInProgress () {
		return m_handshakeInProgress;
	}

	
	/**
	 * Call to reuse session when disconnected in abnormal states such as entirely closing the socket.
	 * Note that this only works for clients.
	 * Any previous handshake state is reset and a fresh SSL engine is created. 
	 * @return true if successful
	 */
	public boolean reuse () {
		
		if (s_log.isLoggable (Level.FINER) ) {
			s_log.logp (Level.FINER, s_log.getName (), "reuse", toString () ); //$NON-NLS-1$
		}
		
		if (m_handshakeInProgress) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "reuse", toString () + " cannot reuse while handshake in progress"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		
		// make sure we're a client
		if (! m_sslEngine.getUseClientMode ()) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "reuse", toString () + " server cannot initiate session reuse"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		
		// Host and port are read from the old engine before it is replaced; a matching pair lets
		// the session cache offer the earlier session for resumption.
		String peerHost = m_sslEngine.getPeerHost ();
		int peerPort = m_sslEngine.getPeerPort ();
		
		// set up new SSL engine with same peer host/port
		m_sslEngine = initSslEngine (m_config, true, peerHost, peerPort);

		// empty all the buffers
		m_inNetBuffer.limit (0);
		m_outNetBuffer.limit (0);
		m_inAppBuffer.limit (0);
		m_outAppBuffer.limit (0);

		// simulate a fresh handshake for a client
		m_handshakeCompleted = false;

		return true;
	}
	

	public boolean isSessionReused () {
		return m_reused;
	}
	

	public String getSessionId () {
		return getSessionId (m_sslEngine.getSession () );
	}
	
	
	private static String getSessionId (SSLSession session) {
		// id should never be null
		byte [] sessionId = session.getId ();
		int count = sessionId.length;
		StringBuilder buffer = new StringBuilder (3 * count);
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buffer.append (' ');
			}
			// Each byte is masked to 0..255 before formatting; for example byte -1 becomes 255 and
			// prints as "ff"-style two-digit hex, space separated.
			ByteBufferUtil.appendHex (buffer, sessionId [i] & 0xFF, 2);
		}
		return buffer.toString ();
	}
	
	/**
	 * @return true if successful or not currently allowed to renegotiate
	 * @see #renegotiateAllowed()
	 * @see #renegotiateNeeded()
	 * @see StTlsConfig#getMaxSessionAge()
	 */
	public boolean renegotiate () {
		if (!renegotiateAllowed ()) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "renegotiate", toString () + " not allowed to re-negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Not being allowed is reported as success so callers can ask for a renegotiation at
			// any time without treating busy states as failures.
			return true;
		}
		
		// prepare buffer
		ByteBufferUtil.prepareWrite (m_outNetBuffer);

		boolean ok = renegotiateImpl ();

		// prepare buffer for reading
		m_outNetBuffer.flip ();
		
		return ok;
		
	}


	private boolean renegotiateImpl () {
		if (s_log.isLoggable (Level.FINER) ) {
			s_log.logp (Level.FINER, s_log.getName (), "renegotiateImpl", toString () ); //$NON-NLS-1$
		}
		
		SSLSession session = m_sslEngine.getSession ();
		if (session.isValid ()) {
			// Invalidating first keeps beginHandshake from resuming the same session, so a full
			// handshake with new keys follows.
			session.invalidate ();
		}
		
		try {
			m_sslEngine.beginHandshake ();
		}
		catch (SSLException e) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "renegotiateImpl", toString () + " error re-negotiating", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}

		// Set before encrypt so the hello produced here leaves later encode/decode calls in
		// handshake mode until the peer answers.
		m_handshakeInProgress = true;
		
		// create initial hello packets
		if (! encrypt ()) {
			return false;
		}		

		return true;
	}

	
	/**
	 * @return true if the initial handshake completed and no handshake is under way
	 */
	public boolean renegotiateAllowed () {
		// can't renegotiate before or while doing a handshake
		if (! m_handshakeCompleted || m_handshakeInProgress) {
			return false;
		}

		// but only if not in the middle of other stuff
		return m_sslEngine.getHandshakeStatus () == HandshakeStatus.NOT_HANDSHAKING;
	}
	

	/**
	 * @return true if {@link StTlsConfig#getMaxSessionAge()} elapsed since the session was created
	 */
	private boolean renegotiateNeeded () {
		int maxAge = m_config.getMaxSessionAge ();
		if (maxAge == 0) {
			return false;
		}
		
		SSLSession session = m_sslEngine.getSession ();
		// Max age is in seconds and creation time in milliseconds; for example maxAge 3600 on a
		// session created at t ms allows use until t + 3,600,000 ms. A value of 0 turns the limit
		// off.
		long maxTime = session.getCreationTime () + 1000L * maxAge;
		return System.currentTimeMillis () >= maxTime;
	}


	/**
	 * Renegotiate if needed.
	 * @return true if not needed or successful
	 * @see #renegotiate()
	 */
	private boolean renegotiateIfNeeded () {
		// can we renegotiate?
		if (! renegotiateAllowed ()) {
			return true;
		}

		// do we need to renegotiate?
		if (! renegotiateNeeded ()) {
			return true;
		}
		
		if (! renegotiateImpl ()) {
			return false;
		}
		
		return true;
	}
	

	/**
	 * Initiate a closure.
	 * @return true if successful 
	 */
	public boolean close () {
		
		if (s_log.isLoggable (Level.FINER) ) {
			s_log.logp (Level.FINER, s_log.getName (), "close", toString () ); //$NON-NLS-1$
		}

		// must have done the initial handshake to send a close
		if (! m_handshakeCompleted) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "close", toString () + " cannot close without initial handshake"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		
		// check if already closed
		if (m_sslEngine.isOutboundDone ()) {
			if (s_log.isLoggable (Level.FINE) ) {
				s_log.logp (Level.FINE, s_log.getName (), "close", toString () + " already closed"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		
		// closeOutbound only queues close_notify; the following encrypt wraps it into
		// m_outNetBuffer, where the caller must still send it.
		m_sslEngine.closeOutbound ();

		ByteBufferUtil.prepareWrite (m_outNetBuffer);
		
		// produce the final close packet
		if (! encrypt ()) {
			return false;
		}
		
		// prepare buffer for reading
		m_outNetBuffer.flip ();

		// If the peer had already closed, sending our close completes the mutual closure and the
		// handshake flags are cleared.
		checkClosure ();
		
		return true;
	}

	
	/**
	 * @return true if peer has initiated a closure
	 */
	public boolean peerClosed () {
		return m_sslEngine.isInboundDone ();
	}
	
	
	
	/**
	 * Invalidate state if both sides have completed a closure.
	 */
	private void checkClosure () {
		if (m_sslEngine.isInboundDone () && m_sslEngine.isOutboundDone ()) {
			m_handshakeCompleted = false;
			m_handshakeInProgress = false;
			if (s_log.isLoggable (Level.FINER) ) {
				s_log.logp (Level.FINER, s_log.getName (), "checkClosure", toString () + " mutually closed"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	

	public StTlsConfig getConfig () {
		return m_config;
	}
	
	
	public int getEngineID () {
		return m_id;
	}


	@Override
	public String toString () {
		// The text is cached on first use; it depends only on the final m_id, so it never goes
		// stale.
		if (m_asString == null) {
			StringBuilder buffer = new StringBuilder (32);
			buffer.append ("StTlsEngine [").append (m_id).append (']');
			m_asString = buffer.toString ();
		}
		return m_asString;
	}
	
	
	
}
