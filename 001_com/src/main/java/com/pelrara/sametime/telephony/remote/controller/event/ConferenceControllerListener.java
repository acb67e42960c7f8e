package com.pelrara.sametime.telephony.remote.controller.event;

import java.util.EventListener;

/**
 * Receives what a ConferenceController learns about its remote conference.
 */
public interface ConferenceControllerListener extends EventListener {

	/**
	 * ConferenceControllerEvent.deliver calls each method for its type, from 1 for connected to 11
	 * for errorMessage.
	 */
	public void connected(ConferenceControllerEvent e);

	public void disconnected(ConferenceControllerEvent e);

	public void userEntered(ConferenceControllerEvent e);

	public void userLeft(ConferenceControllerEvent e);

	public void userPropertyChange(ConferenceControllerEvent e);

	public void userRenamed(ConferenceControllerEvent e);

	public void serviceError(ConferenceControllerEvent e);

	public void conferencePropertyChange(ConferenceControllerEvent e);

	/**
	 * Type 9; the event carries the configuration given to setConfig.
	 */
	public void config(ConferenceControllerEvent e);

	public void conferenceReady(ConferenceControllerEvent e);

	public void errorMessage(ConferenceControllerEvent e);
}
