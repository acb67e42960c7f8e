package com.pelrara.sametime.post;

import java.util.EventListener;

/**
 * Listens to the post service for posts that other users send us.
 *
 * @see PostService#addPostServiceListener
 */
public interface PostServiceListener extends EventListener {

	void posted(PostEvent event);
}
