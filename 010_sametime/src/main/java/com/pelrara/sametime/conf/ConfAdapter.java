package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A ConfListener that does nothing, to extend for the events one needs.
 */
public class ConfAdapter implements ConfListener {

	/**
	 * Every method here is empty, so a subclass overrides only the callbacks it needs.
	 */
	public void conferenceCreated(Integer confId, ConfInfo confInfo, EncLevel encLevel, STUserInstance[] participants) {
	}

	public void conferenceDenied(Integer confId, int denyCode) {
	}

	public void conferenceDestroyed(Integer confId, int destroyCode) {
	}

	public void invitedToConference(Integer confId, ConfInfo confInfo, STUserInstance invitor, EncLevel encLevel, boolean auto, String invitation) {
	}

	public void invitationDeclined(Integer confId, STUserInstance invitee, int reason) {
	}

	public void userEntered(Integer confId, STUserInstance userInfo) {
	}

	public void userLeft(Integer confId, STLoginId loginId) {
	}

	public void textReceived(Integer confId, boolean encrypted, STLoginId from, String text) {
	}

	public void dataReceived(Integer confId, boolean encrypted, STLoginId from, int dataType, int dataSubType, byte[] data) {
	}

	public void conferenceIntruded(Integer confId, STUserInstance intruder, short intrudeCode) {
	}

	/**
	 * The two service state callbacks carry no conference id, since they concern the whole
	 * service.
	 */
	public void serviceAvailable() {
	}

	public void serviceUnavailable() {
	}
}
