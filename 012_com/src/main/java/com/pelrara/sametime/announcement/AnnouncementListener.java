package com.pelrara.sametime.announcement;

import java.util.EventListener;

/**
 * Listens to the announcements that other users send.
 *
 * @see AnnouncementService#addAnnouncementListener
 */
public interface AnnouncementListener extends EventListener {

	/**
	 * One event per announcement, carrying its sender, text and response flag.
	 */
	void announcementReceived(AnnouncementEvent event);
}
