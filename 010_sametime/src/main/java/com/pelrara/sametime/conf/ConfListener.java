package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.EventListener;

/**
 * Listens to the conference service: conferences created, joined, left and destroyed,
 * invitations, and the text and data said in them.
 *
 * @see ConfService#addConfListener
 */
public interface ConfListener extends EventListener {

	/**
	 * Every conference callback identifies its conference by the Integer confId.
	 */
	void conferenceCreated(Integer confId, ConfInfo confInfo, EncLevel encLevel, STUserInstance[] participants);

	void conferenceDenied(Integer confId, int denyCode);

	void conferenceDestroyed(Integer confId, int destroyCode);

	void invitedToConference(Integer confId, ConfInfo confInfo, STUserInstance invitor, EncLevel encLevel, boolean auto, String invitation);

	void invitationDeclined(Integer confId, STUserInstance invitee, int reason);

	void userEntered(Integer confId, STUserInstance userInfo);

	void userLeft(Integer confId, STLoginId loginId);

	/**
	 * from is the sender's login id, which ConfsTable resolves from the short user id in the
	 * message.
	 */
	void textReceived(Integer confId, boolean encrypted, STLoginId from, String text);

	void dataReceived(Integer confId, boolean encrypted, STLoginId from, int dataType, int dataSubType, byte[] data);

	void conferenceIntruded(Integer confId, STUserInstance intruder, short intrudeCode);

	/**
	 * Service state callbacks apply to all conferences and take no arguments.
	 */
	void serviceAvailable();

	void serviceUnavailable();
}
