package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.ActivityAttributeManager;
import com.pelrara.sametime.util.event.STActivityAttributeManagerAdapter;
import com.pelrara.sametime.util.event.STActivityAttributeManagerEvent;

/**
 * Visitor that hands the resources of an ActivityAttributeManager to its
 * MeetingComponentImpl, adds the activity and then releases the resources.
 */
class ResourceOwner extends STActivityAttributeManagerAdapter
{
	// -- The encapsulated MeetingComponentImpl object --
	private final MeetingComponentImpl conference;

	public void attributesCompleted( STActivityAttributeManagerEvent item ) {
		// The item source must be an ActivityAttributeManager. The resource table is built before
		// the activity is added, and the resources are released only after that.
		ActivityAttributeManager aman = ( ActivityAttributeManager )item.getSource();
		
		// After we've transferred the contents of the resources, we can add the
		// activity.
		conference.buildResourceTable(  aman );
		this.conference.onActivityAdded( aman.getActivity(), 
			MeetingComponentImpl.getConference( conference ));
		// Release the resources held by the attribute manager 
		conference.releaseResources( aman ); 	
	}

	ResourceOwner( MeetingComponentImpl conference )
	{
		this.conference = conference;
	}

}
