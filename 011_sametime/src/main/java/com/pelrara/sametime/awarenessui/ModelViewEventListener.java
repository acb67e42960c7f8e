/*
 * Forwards each awareness model event unchanged to the view's processAwarenessViewEvent, so the
 * view can subscribe to the model without implementing the listener interface.
 */
package com.pelrara.sametime.awarenessui;

/* ModelViewEventListener */
class ModelViewEventListener implements AwarenessModelListener {
   ModelViewEventListener(AwarenessView view) {
		super();
		this.view = view;
	}

	public void processAwarenessViewEvent(AwarenessViewEvent e) {
			view.processAwarenessViewEvent(e);
	}
	final AwarenessView view;

}
