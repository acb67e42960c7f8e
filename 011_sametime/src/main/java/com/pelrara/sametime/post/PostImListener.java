package com.pelrara.sametime.post;

import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;

/**
 * Hands the events of the Ims that an outgoing post opens on to the post.
 */
class PostImListener extends ImAdapter {

	private final Post m_post;

	PostImListener(Post post) {
		m_post = post;
	}

	public void imOpened(ImEvent event) {
		m_post.onImReady(event);
	}

	/**
	 * A failed open of the Im is reported to the post as a failed send.
	 */
	public void openImFailed(ImEvent event) {
		m_post.onSendFailed(event);
	}

	/**
	 * Any data received on the Im is handed to the post as a response.
	 */
	public void dataReceived(ImEvent event) {
		m_post.onResponseEvent(event);
	}
}
