package com.pelrara.sametime.telephony.remote.controller.event;

import java.util.EventObject;
import java.util.Properties;

/**
 * Event of a ConferenceController. The type picks the listener method: 1 connected,
 * 2 disconnected, 3 user entered, 4 user left, 5 user property change, 6 user renamed,
 * 7 service error, 8 conference property change, 9 configuration, 10 conference ready,
 * 11 error message. Only the fields of its type are set.
 */
public class ConferenceControllerEvent extends EventObject {

	private int type;
	private int reason;
	private String userId;
	private String userName;
	private String displayName;
	private String propertyKey;
	private String propertyValue;
	private Properties config;
	private String errorCode;
	private String errorMessage;

	/**
	 * Only type and source are set here; the setters fill the fields of the type, the rest stay
	 * null or 0.
	 */
	public ConferenceControllerEvent(int type, Object source) {
		super(source);
		this.type = type;
	}

	public void deliver(ConferenceControllerListener listener) {
		// Types outside 1 to 11 reach no listener method.
		switch (type) {
			case 1: listener.connected(this); break;
			case 2: listener.disconnected(this); break;
			case 3: listener.userEntered(this); break;
			case 4: listener.userLeft(this); break;
			case 5: listener.userPropertyChange(this); break;
			case 6: listener.userRenamed(this); break;
			case 7: listener.serviceError(this); break;
			case 8: listener.conferencePropertyChange(this); break;
			case 9: listener.config(this); break;
			case 10: listener.conferenceReady(this); break;
			case 11: listener.errorMessage(this); break;
			default: break;
		}
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public void setConfig(Properties config) {
		this.config = config;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String toString() {
		// Only the type is printed, not the fields.
		return "Type: " + type;
	}
}
