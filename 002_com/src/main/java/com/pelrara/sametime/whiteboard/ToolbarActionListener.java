package com.pelrara.sametime.whiteboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Asks for the document named on the pressed toolbar item to become the active one.
 */
class ToolbarActionListener implements ActionListener {
	private final WhiteboardControlPanel panel;

	public void actionPerformed(ActionEvent event) {
		Vector documents = WhiteboardControlPanel.getWhiteboard(panel).getDocuments();
		// With no documents yet, the press does nothing.
		if (documents != null) {
			Enumeration e = documents.elements();
			while (e.hasMoreElements()) {
				WhiteboardDocument document = (WhiteboardDocument) e.nextElement();
				// The action command must be a document name. Only the first document with that
				// name is asked to activate.
				if (document.getName().equals(event.getActionCommand())) {
					document.activateRequest();
					break;
				}
			}
		}
	}

	ToolbarActionListener(WhiteboardControlPanel panel) {
		this.panel = panel;
	}
}
