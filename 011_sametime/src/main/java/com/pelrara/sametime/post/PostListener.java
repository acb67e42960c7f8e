package com.pelrara.sametime.post;

import java.util.EventListener;

/**
 * Listens to an outgoing post: a user's response, or a user the post could not reach.
 *
 * @see Post#addPostListener
 */
public interface PostListener extends EventListener {

	void userResponded(PostEvent event);

	/**
	 * Register through Post.addPostListener to get these callbacks.
	 */
	void sendToUserFailed(PostEvent event);
}
