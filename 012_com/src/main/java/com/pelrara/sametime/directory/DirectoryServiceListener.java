package com.pelrara.sametime.directory;

import java.util.EventListener;

/**
 * Listens to the directory service: the list of all directories, and the service coming up and
 * going down.
 *
 * @see DirectoryService#addDirectoryServiceListener
 */
public interface DirectoryServiceListener extends EventListener {

	/**
	 * The event's getDirectories holds the list (id 8); other events leave it null.
	 */
	void allDirectoriesQueried(DirectoryEvent event);

	void allDirectoriesQueryFailed(DirectoryEvent event);

	void serviceAvailable(DirectoryEvent event);

	void serviceUnavailable(DirectoryEvent event);
}
