/*
 * Implements every MeetingComponentListener callback with an empty body, so a subclass overrides
 * only the events it needs.
 */
package com.pelrara.sametime.conference.event;

public class MeetingComponentAdapter implements MeetingComponentListener {
	public void componentStarted(MeetingComponentEvent mce) {};
	public void componentConnected(MeetingComponentEvent mce) {};
	public void componentConnectionFailed(MeetingComponentEvent mce) {};
	public void supportedVersionChanged(MeetingComponentEvent mce) {};
}
