package com.pelrara.sametime.announcement;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STObject;

/**
 * Sends announcements to users and groups, and receives those that others send.
 */
public interface AnnouncementService extends STCompApi {

	/**
	 * Listeners get an AnnouncementEvent for each announcement received from another user.
	 */
	void addAnnouncementListener(AnnouncementListener l);

	void removeAnnouncementListener(AnnouncementListener l);

	/**
	 * @param responseAllowed whether the receivers may answer the announcement
	 */
	void sendAnnouncement(STObject[] dests, boolean responseAllowed, String message);
}
