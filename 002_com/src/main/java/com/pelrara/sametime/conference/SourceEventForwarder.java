/*
 * When a resource table's source changes, the component loads that table, attaches the table's
 * activity under the component's own activity id, and then removes the table.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ResourceTable;
import com.pelrara.sametime.util.event.SourceEvent;
import com.pelrara.sametime.util.event.SourceEventAdapter;

class SourceEventForwarder extends SourceEventAdapter {
	
	private final MeetingComponentImpl conferenceMonitor;
	

	public void sourceChanged(SourceEvent event) {
		
		// The event source must be a ResourceTable, or this cast throws ClassCastException.
		ResourceTable resourceTable = (ResourceTable)event.getSource();
		conferenceMonitor.loadResourceTable(resourceTable);
		conferenceMonitor.attachActivity(resourceTable.getActivity(), MeetingComponentImpl.getActivityId(conferenceMonitor));
		conferenceMonitor.removeResourceTable(resourceTable);
		
	}

	SourceEventForwarder(MeetingComponentImpl conferenceMonitorField) {
		conferenceMonitor = conferenceMonitorField;
	}

}
