package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerAdapter;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;

import java.awt.Label;
import java.awt.Panel;

/**
 * Shows beside the navigator the name of the page being shown, kept current through the
 * whiteboard's document manager events until disposed.
 */
class WhiteboardSidePanel extends Panel {
	private final Whiteboard whiteboard;
	private final Label pageName = new Label();
	private final WhiteboardDocumentManagerAdapter listener = new WhiteboardDocumentManagerAdapter() {
		public void whiteboardPageActivated(WhiteboardDocumentManagerEvent event) {
			// An activation without a page leaves the last name shown.
			if (event.getPage() != null) {
				pageName.setText(event.getPage().getName());
			}
		}
	};

	protected void dispose() {
		// The whiteboard holds the listener, and the listener holds this panel's label. Removing
		// it lets the whiteboard let go of the panel.
		whiteboard.removeDocumentManagerListener(listener);
	}

	WhiteboardSidePanel(Whiteboard whiteboard, STProperties properties) {
		this.whiteboard = whiteboard;
		add(pageName);
		whiteboard.addDocumentManagerListener(listener);
	}
}
