package com.pelrara.sametime.conference;

/**
 *
 * The abstract class STConferenceObject is the most generic object for  
 * the Conference toolkit.  It provides two methods ( setValidityState(),
 * and waitForIsValid()) that are available to all of the Conference  
 * toolkit objects.  These methods allow the developer to block until
 * an object becomes valid before calling methods on it.<br><br>
 * 
 * The validity state may change more than once: an object may start
 * invalid, become valid, and become invalid again, for example when
 * the connection is lost. <br>
 *
 * @see STConference#createChannel
 * @see STConference#createPrivateChannel
 * @see STConference#createUserChannel
 * @see STConference#createToken
 */
public abstract class STConferenceObject {

	/**
	 * A new object starts invalid, so waitForIsValid blocks until a subclass calls
	 * setValidityState.
	 */
	private int Validity_State = IS_INVALID;
	private String Name = null;
	
	/**
	 * 
	 * Valid code
	 */
	public static int IS_VALID = 0;
	
	/**
	 * 
	 * Invalid code 
	 */
	public static int IS_INVALID = -1; 	
	
	/** 
	 * 
	 * Create an instance of STConferenceObject with default validity
	 * state.
	 */
	protected STConferenceObject() {
	}
	/** 
	 * Wait until the validity state is no longer IS_INVALID.
	 * This may block indefinitely.
	 */
	public synchronized void waitForIsValid() {
		// The state is re-checked after every wake-up, so spurious wake-ups and notifyAll calls
		// for other states keep the caller waiting.
		while (getValidityState() == IS_INVALID) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// An interrupt is logged and the wait continues, so interruption cannot end the
				// blocking.
				ie.printStackTrace();
			} catch (IllegalMonitorStateException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Set the validity state and wake up all threads waiting in waitForIsValid().
	 * This method should be called with IS_VALID as soon as the conference
	 * object is ready to respond to requests.
	 * <br>
	 * @see STConferenceObject#getValidityState
	 * @see STConferenceObject#waitForIsValid
	 * 
     * @param state The new state
	 */
	protected synchronized void setValidityState(int state) {
			Validity_State = state;
			// notifyAll wakes every waiter. Each waiter re-checks the state itself.
			notifyAll();
	}
	/**
	 * Determine whether the object is currently valid.  
	 * This call returns IS_INVALID while the object is not ready for use.
	 * <br>
	 * @see STConferenceObject#setValidityState
	 * @see STConferenceObject#waitForIsValid
	 * 
     * @return The current validity state
	 * 
	 */
	public int getValidityState() {
        return Validity_State;
	}
	
	
	/**
	 * Set the name of this object.
	 *
	 * @param name The name
	 */
	public void setName(String name) {
		Name = name;
	}
	
	/**
	 * Return the name of this object.
	 *
	 * @return The name
	 */
	public String getName() {
		return Name;
	}
}
