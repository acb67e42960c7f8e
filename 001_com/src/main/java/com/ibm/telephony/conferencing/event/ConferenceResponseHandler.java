package com.ibm.telephony.conferencing.event;

/**
 * The ConferenceResponseHandler interface defines the facility
 *  by which the client handles responses associated with
 *  requests to the conferencing system.
 *
 */
public interface ConferenceResponseHandler
{
	/**
	 * One callback per ConferenceResponse type, called by ConferenceResponse.deliver.
	 */
	public void getServiceProviders(ConferenceResponse response);

	public void getConfiguration(ConferenceResponse response);

	public void getTurnAuthToken(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to validate
	 *  a conference.
	 */
	public void validateConference(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to create
	 *  a conference.
	 */
	public void createConference(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to edit
	 *  a conference.
	 */
	public void editConference(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to cancel
	 *  a conference.
	 */
	public void cancelConference(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to register 
	 *  a user to an existing conference.
	 */
	public void registerUser(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to unregister 
	 *  a user from an existing conference.
	 */
	public void unregisterUser(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to start conference
	 *  control
	 */
	public void startConferenceControl(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to stop conference
	 *  control
	 */
	public void stopConferenceControl(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to dial a user
	 *  into an existing conference.
	 */
	public void dial(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to associate
	 *  two users.
	 */
	public void associate(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to disconnect a user.
	 */
	public void disconnectUser(ConferenceResponse response);

	/**
	 * This is invoked in response to a request to set a property.
	 */
	public void setProperty(ConferenceResponse response);

	/**
	 * This is invoked in response to a request that has failed.
	 */
	public void requestFailed(ConferenceResponse response);

	/**
	 * Return true if the post request should be blocked until
	 *  the response has been sent from the server.
	 */
	public boolean isSynchronous();

	/**
	 * Return true if this response has been processed.
	 */
	public boolean isProcessed();
	
	/**
	 * Block the posting thread and wait for a response from
	 *  the server.
	 */
	public void blockThread();

	/**
	 * Release the blocked synchronous thread.
	 */
	public void releaseThread();
	
	/**
	 * Return the locale to be used in the post.
	 */
	public String getLocale();

	/**
	 * This is invoked in response to a request to retrieve
	 *  the list of video rooms.
	 */
	public void getVideoRooms(ConferenceResponse response);

    /**
     * Return the name of the property associated with this handler.
     */
    public String getPropertyName();
    
}
