package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Listens to the section changes of the local user in a place.
 */
public interface MySectionListener extends EventListener {

	void sectionChanged(MyselfEvent event);

	/**
	 * Called when the local user's request to change section fails.
	 */
	void changeSectionFailed(MyselfEvent event);
}
