package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;

/**
 * Passes the document manager's page activation requests on to the controller, which sends them
 * to the whiteboard service; the service's answer activates the page.
 */
class WhiteboardManagerListener extends WhiteboardDocumentManagerAdapter {
	private final WhiteboardController controller;

	public void whiteboardPageActivateRequested(WhiteboardDocumentManagerEvent event) {
		// The page is not activated here. The event tag goes with the request, so the service's
		// answer can be matched to it.
		controller.sendActivatePageRequest(event.getPage(), event.getEventTag());
	}

	WhiteboardManagerListener(WhiteboardController controller) {
		this.controller = controller;
	}
}
