/*
 * Relays item additions and removals from an item event source to a MeetingComponentImpl, passing
 * only the key for an addition, or the key with its removed value for a removal.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.event.ItemEvent;
import com.pelrara.sametime.util.event.ItemEventAdapter;

class ItemEventForwarder extends ItemEventAdapter {
	
	/**
	 * Set once by the constructor; both callbacks delegate to this component.
	 */
	private final MeetingComponentImpl conferenceMonitor;
	

	public void itemAdded(ItemEvent event) {
		
		String key = event.getAddedKey();
		conferenceMonitor.handleItemAdded(key);
		
	}
	

	public void itemRemoved(ItemEvent event) {
		
		String key = event.getRemovedKey();
		Object value = event.getRemovedValue();
		conferenceMonitor.handleItemRemoved(key, value);
		
	}

	ItemEventForwarder(MeetingComponentImpl conferenceMonitorField) {
		conferenceMonitor = conferenceMonitorField;
	}

}
