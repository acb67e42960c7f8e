package com.pelrara.sametime.directory;

import java.util.EventListener;

/**
 * Listens to one directory: its opening and the answers to its entry queries.
 *
 * @see Directory#addDirectoryListener
 */
public interface DirectoryListener extends EventListener {

	/**
	 * Directory.dispatchEvent calls this for id 10; the event's source is the directory.
	 */
	void directoryOpened(DirectoryEvent event);

	/**
	 * This is called for id 9; getReason carries the cause.
	 */
	void directoryOpenFailed(DirectoryEvent event);

	void entriesQueried(DirectoryEvent event);

	void entriesQueryFailed(DirectoryEvent event);
}
