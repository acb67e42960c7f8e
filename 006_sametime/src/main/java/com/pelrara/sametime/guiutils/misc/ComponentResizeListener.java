package com.pelrara.sametime.guiutils.misc;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards resize events to the buttons panel, keeping a reference to it so that panel can
 * relayout its buttons.
 */
class ComponentResizeListener extends ComponentAdapter {
	
	final com.pelrara.sametime.guiutils.misc.ButtonsPanel buttonsPanel;
	
	ComponentResizeListener (com.pelrara.sametime.guiutils.misc.ButtonsPanel newButtonsPanel) {
		this.buttonsPanel = newButtonsPanel;
	}
	
	/**
	 * Runs on the AWT event thread for each size change and passes the event unchanged to the
	 * panel.
	 */
	public void componentResized(ComponentEvent componentEvent) {
	  buttonsPanel.onComponentResized(componentEvent);
	}
}
