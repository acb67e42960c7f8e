/*
 * Tracks the state of one conference token and turns request methods into blocking send-and-wait
 * pairs over an McsConnection. Each request sends a token message and then waits on lock. A
 * protocol callback (grabConfirm, releaseIndication, placeIndication, giveConfirm or
 * inhibitConfirm) updates state and calls notifyAll. The request then reports success by comparing
 * state with the value it expects. giveIndication either queues a TOKEN_DISPATCHED event, after
 * which a listener answers through complete, or replies at once when no listener is registered.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.conference.event.TokenEvent;
import com.pelrara.sametime.conference.event.TokenEventListener;

import java.util.Vector;

public class ConferenceToken extends ConferenceState {

	private int tokenId = 0;
	/**
	 * Set when a dispatch event is queued. complete replies only while this is set and then clears
	 * it, so a second complete call does nothing.
	 */
	private boolean pending;
	private boolean stopRequested;
	private ConfletEventQueue dispatcher;
	/**
	 * Holds one of the STATE_* values and is guarded by lock. It starts at STATE_ERROR, so
	 * sendCommand and waitForDone return false until something sets STATE_ACTIVE.
	 */
	private byte state;
	/**
	 * Serves as the monitor for both the state field and the wait/notifyAll handshake between the
	 * request methods and the callbacks.
	 */
	private Object lock;

	public static final byte STATE_SUSPENDED = 7;
	public static final byte STATE_PAUSED = 6;
	public static final byte STATE_HALTED = 5;
	public static final byte STATE_STALLED = 4;
	public static final byte STATE_TERMINATED = 3;
	public static final byte STATE_ACCEPTED = 2;
	public static final byte STATE_ACTIVE = 1;
	public static final byte STATE_OK = 0;
	public static final byte STATE_ERROR = -1;

	/**
	 * Each TokenEvent receives this Vector as its listener list. Vector allows duplicates, and
	 * removeListener drops only the first match.
	 */
	private Vector listeners = new Vector();
	private McsConnection transport = null;

	protected void giveIndication( int tokenType ) {

		// With no listener, nobody will call complete. The reply is therefore sent here, with the
		// same value 15 that complete(false) sends.
		if ( listeners.size() > 0 ) {
			// Set before enqueueing, so a listener that calls complete sees the dispatch as
			// pending.
			pending = true;
			TokenEvent evt = new TokenEvent( TokenEvent.TOKEN_DISPATCHED, this, listeners );
			evt.setResult(tokenType);
			dispatcher.enqueue(evt);
		} else {
			try {
				transport.sendTokenPlace(tokenId, (byte) 15);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void grabConfirm(byte result) {
		synchronized(lock) {
			if (result == STATE_OK) {
				state = STATE_OK;
			} else {
				// A failed grab only downgrades STATE_OK to STATE_ERROR and keeps any other state.
				// placeIndication and giveConfirm follow the same rule for their own success
				// value.
				if ( state == STATE_OK )
					state = STATE_ERROR;
			}
			lock.notifyAll();
		}
	}

	protected void releaseIndication( byte result ) {
		synchronized(lock) {
			// A non-OK result leaves state unchanged but still wakes the waiter.
			if (result == STATE_OK)
				state = STATE_ACCEPTED;
			lock.notifyAll();
		}
	}

	protected void placeIndication(byte result) {
		synchronized(lock) {
			if (result == STATE_OK) {
				state = STATE_TERMINATED;
			}
			else {
				if (state == STATE_TERMINATED) {
					state = STATE_ERROR;
				}
			}

			lock.notifyAll();
		}
	}

	protected void giveConfirm(byte result) {
		synchronized(lock) {
			if (result == STATE_OK)
				state = STATE_ACTIVE;
			else {
				if(state == STATE_ACTIVE)
					state = STATE_ERROR;
			}

			lock.notifyAll();
		}
	}

	protected void inhibitConfirm( byte newState ) {
		synchronized(lock) {
			// Unlike the other callbacks, this stores any byte as given. For example,
			// inhibitConfirm(6) makes queryState return STATE_PAUSED.
			state = newState;
			lock.notifyAll();
		}
	}

	public void removeListener(TokenEventListener aListener) {
		listeners.removeElement( aListener );
	}

	public void addListener(TokenEventListener aListener) {
		listeners.addElement( aListener );
	}


	public int getTokenId() {
		return tokenId;
	}
	
	/**
	 * Call this after processing a <i>dispatch</i> event.

	 * @param result whether the dispatched token was accepted
	 */
	public synchronized void complete(boolean result) throws Exception {

		if ( pending ) {
			// Replies 0 when the dispatch is accepted and 15 otherwise. Only acceptance moves
			// state to STATE_ACTIVE.
			transport.sendTokenPlace(tokenId, (byte) (result ? 0 : 15 ) );
			if ( result ) state = STATE_ACTIVE;
			pending = false;
		}
	}

	/**
	 * Acts only from STATE_ACTIVE: it sends a grab, blocks until any callback calls notifyAll, and
	 * returns true if state is then STATE_OK. Callbacks take only lock, so they run while this
	 * holds the instance monitor, but complete and close block until the wait ends.
	 */
	public synchronized boolean waitForDone() throws Exception {
		if (state == STATE_ACTIVE) {
			synchronized(lock) {
				try {
					transport.sendTokenGrab(tokenId);
					lock.wait();
				} catch (InterruptedException e) {
					// The interrupt is rethrown as a plain Exception that carries only the
					// message.
					throw new Exception(e.getMessage());
				}
			}
			
			return state == STATE_OK;
		}
		return false;
	}

	public synchronized void close() throws Exception {
		// Sends the inhibit without waiting; the outcome arrives later through inhibitConfirm.
		stopRequested = true;
		transport.sendTokenInhibit(tokenId);
	}
	
	public synchronized boolean sendCommand(int data) throws Exception {
		if ( state == STATE_ACTIVE) {
			synchronized( lock ) {
				try {
					transport.sendChannelInvite(tokenId, data);
					lock.wait();
				} catch (InterruptedException e) {
					throw new Exception(e.getMessage());
				}
			}

			// Returns true only if the waking callback left STATE_ACCEPTED.
			return (state == STATE_ACCEPTED);
		} else
			return false;
	}
	
	/**
	 * Unlike waitForDone and sendCommand, this sends in any state. It returns true if the waking
	 * callback set STATE_TERMINATED, which placeIndication does on success.
	 */
	public synchronized boolean requestSuspend() throws Exception {
		synchronized (lock) {

			try {
				transport.sendTokenRelease( tokenId );
				lock.wait();

			} catch (InterruptedException e) {
				throw new Exception(e.getMessage());
			}
		}
		return state == STATE_TERMINATED;
	}
	
	public synchronized boolean requestResume() throws Exception {
		synchronized( lock ) {

			try {

				transport.sendTokenTest( tokenId );
				lock.wait();
			} catch (InterruptedException e) {
				throw new Exception(e.getMessage());
			}
		}
		return state == STATE_ACTIVE;
	}

	/**
	 * Returns the raw state byte after the next callback, for comparison with the STATE_*
	 * constants; -1 means STATE_ERROR.
	 */
	public synchronized int queryState() throws Exception {
		synchronized( lock ) {
			try {
				transport.sendTokenGive( tokenId );
				lock.wait();
			} catch (InterruptedException e) {
				throw new Exception(e.getMessage());
			}
		}

		return state;
	}

	protected ConferenceToken(int id, McsConnection aTransport, ConfletEventQueue tokQueue ) {
		lock = new Object();
		state = STATE_ERROR;
		tokenId = id;
		transport = aTransport;
		dispatcher = tokQueue;
		stopRequested = false;
		pending = false;
	}
}
