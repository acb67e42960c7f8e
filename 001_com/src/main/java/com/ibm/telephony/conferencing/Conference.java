package com.ibm.telephony.conferencing;

import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

/**
 * A telephony conference: its users register with it, and its properties (mute, lock, ...)
 * hold its state. Requests are asynchronous: the outcome comes back through the handler.
 */
public interface Conference extends PropertyContainer
{
	/**
	 * Identifies the conference in requests such as ConferenceManager.startConferenceControl.
	 */
	public String getId();

	/**
	 * Id used to tag this conference's lines in the conference log.
	 */
	public String getLogId();

	/**
	 * The pin is passed with the name and display name; whether registration succeeded is known
	 * only from the handler.
	 */
	public void registerUser(String name, String displayName, String pin, ConferenceResponseHandler handler);

	/**
	 * The meaning of action and media values lies with the implementation.
	 */
	public void mediaControl(User user, int action, int media, ConferenceResponseHandler handler);

	public void stopControl(ConferenceResponseHandler handler);

	public void addConferenceListener(ConferenceListener listener);

	public void removeConferenceListener(ConferenceListener listener);
}
