package com.ibm.telephony.conferencing.event;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an optional handler and forwards each response to it; with no handler every callback does
 * nothing. It also lets a posting thread wait for its response.
 */
public class ConferenceResponseAdapter implements ConferenceResponseHandler {
	
	// Maximum time in milliseconds a synchronous request blocks waiting for its response
	private static long MAX_WAIT = 180000;
	
	private static Logger logger = Logger.getLogger(ConferenceResponseAdapter.class.getName());
	
	private boolean synchronous = false;
	private String blockedThreadName = null;
	private boolean processed = false;
	private ConferenceResponseHandler handler = null;
	private String description = null;
	private String locale = null;
	
	/**
	 * Default constructor.
	 */
	public ConferenceResponseAdapter() {
		
	}
	
	/**
	 * Constructor with synchronous indicator.
	 */
	public ConferenceResponseAdapter(boolean synchronous)
	{
		setSynchronous(synchronous);
	}
	
	/**
	 * Constructor with description and a handler.
	 */
	public ConferenceResponseAdapter(String aDescription, ConferenceResponseHandler aHandler)
	{
		// The wrapped handler's synchronous flag and locale are copied once, here; later changes
		// to the handler are not seen.
		description = aDescription;
		handler = aHandler;
		if (handler != null)
		{
			setSynchronous(handler.isSynchronous());
			setLocale(handler.getLocale());
		}
	}
	
	/**
	 * Return the locale to be used in the post.
	 */
	public String getLocale()
	{
		return locale;
	}
	
	/**
	 * Set the locale to be used in the post.
	 */
	public void setLocale(String aLocale)
	{
		locale = aLocale;
	}
	
	/**
	 * Return the description of this adapter object.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void getServiceProviders(ConferenceResponse response)
	{
		if (handler != null)
			handler.getServiceProviders(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void getConfiguration(ConferenceResponse response)
	{
		if (handler != null)
			handler.getConfiguration(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void getTurnAuthToken(ConferenceResponse response)
	{
		if (handler != null)
			handler.getTurnAuthToken(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void registerUser(ConferenceResponse response)
	{
		if (handler != null)
			handler.registerUser(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void unregisterUser(ConferenceResponse response)
	{
		if (handler != null)
			handler.unregisterUser(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void validateConference(ConferenceResponse response)
	{
		if (handler != null)
			handler.validateConference(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void createConference(ConferenceResponse response)
	{
		if (handler != null)
			handler.createConference(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void editConference(ConferenceResponse response)
	{
		if (handler != null)
			handler.editConference(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void cancelConference(ConferenceResponse response)
	{
		if (handler != null)
			handler.cancelConference(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void startConferenceControl(ConferenceResponse response)
	{
		if (handler != null)
			handler.startConferenceControl(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void stopConferenceControl(ConferenceResponse response)
	{
		if (handler != null)
			handler.stopConferenceControl(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void dial(ConferenceResponse response)
	{
		if (handler != null)
			handler.dial(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void associate(ConferenceResponse response)
	{
		if (handler != null)
			handler.associate(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void disconnectUser(ConferenceResponse response)
	{
		if (handler != null)
			handler.disconnectUser(response);
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void setProperty(ConferenceResponse response)
	{
			if (handler != null) {
				handler.setProperty(response);
			}
	}
	
	/**
	 * Respond to the requested action.
	 */
	public void requestFailed(ConferenceResponse response)
	{
		if (handler != null)
			handler.requestFailed(response);
	}
	
	
	/**
	 * Return true if the post request should be blocked until
	 *  the response has been sent from the server.
	 */
	public boolean isSynchronous()
	{
		return synchronous;
	}
	
	/**
	 * Set the synchronous indicator.
	 */
	public void setSynchronous(boolean aCondition)
	{
		synchronous = aCondition;
	}
	
	/**
	 * Return true if this response has been processed.
	 */
	public boolean isProcessed()
	{
		return processed;
	}
	
	/**
	 * The lock makes the flag change visible to a thread inside blockThread, which checks it under
	 * the same monitor.
	 */
	public void setProcessed(boolean aCondition)
	{
		synchronized (this)
		{
			processed = aCondition;
		}
	}
	
	/**
	 * Release the blocked synchronous thread.
	 */
	public void releaseThread()
	{
		// Asynchronous adapters have no waiter, so no notify is sent.
		if (isSynchronous())
		{
			// notifyAll needs this object's monitor; calling it without the monitor throws
			// IllegalMonitorStateException.
			synchronized (this)
			{
				logger.finest("notifyAll " + blockedThreadName); //$NON-NLS-1$
				notifyAll();
			}
		}
	}
	
	/**
	 * Block the posting thread and wait for a response from
	 *  the server.
	 */
	public void blockThread()
	{
		if (isSynchronous())
		{
			synchronized (this)
			{
				// If the response came before the wait began, the thread skips waiting; otherwise
				// it would sit out the full MAX_WAIT.
				if (!isProcessed())
				{
					try
					{
						blockedThreadName = Thread.currentThread().getName();
						logger.finest("blocking thread " + blockedThreadName); //$NON-NLS-1$
						// There is no loop, so a spurious wakeup or the timeout returns whether or
						// not processed is true; callers should check isProcessed.
						wait(MAX_WAIT);
					} catch (InterruptedException e)
					{
						// An interrupt is logged and swallowed, and the thread's interrupt status
						// is not restored.
						if (logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Return a string representation of this object.
	 */
	public String toString()
	{
		// May be null when the default or boolean constructor was used.
		return description;
	}

	/**
	 * Respond to the request by retrieving the list video rooms.
	 */
	public void getVideoRooms(ConferenceResponse response) {
		logger.fine("Inside Conference response adapter : " + response  + " handler " + handler );
		if (handler != null)
			handler.getVideoRooms(response);
	}
	
	/**
	 * Return the property name of the wrapped handler, or an empty string if there is none.
	 */
	public String getPropertyName()
    	{
        	// Empty string when no handler is wrapped; otherwise whatever the handler returns,
        	// which may be null.
        	String propName ="";
		if (null != handler)
		{
			propName = handler.getPropertyName();
			logger.finest("ConferenceResponseAdapter::getPropertyName value : " + propName);
		}
		return propName;
    	}
}
