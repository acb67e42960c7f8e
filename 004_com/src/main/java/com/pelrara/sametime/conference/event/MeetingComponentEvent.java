/*
 * Carries one meeting component notification, with an optional activity type and version, and
 * routes it to a listener by its type code. deliver maps each of the four type constants to one
 * MeetingComponentListener callback; any other type calls nothing.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STEvent;

public class MeetingComponentEvent extends STEvent {

	private static STDiagnostics Diagnostics =
		STDiagnostics.createDiagnostics("MeetingComponentEvent");

	public static final int COMPONENT_STARTED = 1;
	public static final int COMPONENT_CONNECTED = 2;
	public static final int COMPONENT_CONNECTION_FAILED = 3;
	public static final int SUPPORTED_VERSION_CHANGED = 4;

	/**
	 * These stay 0 and null when the two-argument constructor is used.
	 */
	private int activityType = 0;
	private String activityVersion = null;

	/** 
	 * Constructs a <CODE>MeetingComponentEvent</CODE> object from the event type
	 * and the object which created it.
	 */
	public MeetingComponentEvent(int type, Object creatorObject) {
		super(type, creatorObject);
	}

	public MeetingComponentEvent(int type, Object creatorObject, int activityType, String activityVersion) {
      // Delegates to the base constructor first so the type and creator are set before the
      // activity fields.
      this(type, creatorObject);
	  this.activityType = activityType;
	  this.activityVersion = activityVersion;
	}
	
	public int getActivityType() {
		return activityType;
	}
	
	public String getActivityVersion() {
		return activityVersion;
	}
	
	/**
	 * Handles a meeting component event by calling the
	 * corresponding method on the listener with this event.
	 */
	public void deliver(MeetingComponentListener l) {
		try {
			// A type outside the four constants matches no case, so the listener is not called.
			switch (getType()) {
				case COMPONENT_STARTED:
					l.componentStarted(this);
					break;
				case COMPONENT_CONNECTED:
					l.componentConnected(this);
					break;
				case COMPONENT_CONNECTION_FAILED:
					l.componentConnectionFailed(this);
					break;
				case SUPPORTED_VERSION_CHANGED:
					l.supportedVersionChanged(this);
					break;
			}

		} catch (Exception e) {
			Diagnostics.exceptionOutput("deliver", e);
		}
	}


}
