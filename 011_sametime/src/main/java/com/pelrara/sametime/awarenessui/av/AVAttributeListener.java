/*
 * Passes awareness attribute changes and removals from a watch list to the AVController, which
 * turns them into its audio and video flags; other AttributeAdapter callbacks keep their defaults.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;

/* AVAttributeListener class */
class AVAttributeListener extends AttributeAdapter {
	AVAttributeListener(AVController controller) {
		super();
		this.controller = controller;
	}

	public void attrChanged(AttributeEvent e) {
		controller.onAttributeChanged(e);
	}
	public void attrRemoved(AttributeEvent e) {
		controller.onAttributeRemoved(e);
	}

	final AVController controller;
}
