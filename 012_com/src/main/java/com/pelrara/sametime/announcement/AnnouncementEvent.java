package com.pelrara.sametime.announcement;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * An announcement received: its sender, its text, and whether the receiver may answer it.
 */
public class AnnouncementEvent extends STEvent {

	private final STUser m_sender;
	private final String m_msgText;
	private final boolean m_responseAllowed;

	/**
	 * Package-private, so only this package creates these, always with the service as the source.
	 */
	AnnouncementEvent(AnnouncementService source, int id, STUser sender, String msgText, boolean responseAllowed) {
		super(source, id);
		m_sender = sender;
		m_msgText = msgText;
		m_responseAllowed = responseAllowed;
	}

	public STUser getSender() {
		return m_sender;
	}

	public String getMsgText() {
		return m_msgText;
	}

	public boolean isResponseAllowed() {
		// When false, the receiver is not meant to answer the announcement.
		return m_responseAllowed;
	}
}
