package com.ibm.telephony.conferencing;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import java.util.List;
import java.util.Properties;

/**
 * Entry point of the conferencing API: creates conferences and starts control of them through
 * the conference services it manages. Requests are asynchronous: the outcome comes back through
 * the handler.
 */
public interface ConferenceManager
{
	/**
	 * Called before start with the settings of the implementation.
	 */
	public void init(Properties properties);

	public void start();

	public void stop();

	public void getConfiguration(ConferenceResponseHandler handler);

	/**
	 * documentXml describes the conference to create; its id comes back through the handler.
	 */
	public void createConference(Login login, String documentXml, ConferenceResponseHandler handler);

	/**
	 * The element type of initialProperties is not fixed by this signature.
	 */
	public void startConferenceControl(Login login, String conferenceId, List initialProperties,
			ConferenceResponseHandler handler);
}
