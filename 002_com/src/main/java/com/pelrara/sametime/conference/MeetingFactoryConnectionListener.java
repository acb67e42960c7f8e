/*
 * Feeds conference connection strings from attribute changes on the user's own place presence to
 * the meeting factory. It removes itself once the factory reports its connection properties
 * initialised, and until then every key-13 change is processed again.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.UserInPlaceAdapter;

class MeetingFactoryConnectionListener
	extends UserInPlaceAdapter
{
	private final MeetingFactoryComp factory;

	public void attributeChanged(PlaceMemberEvent event) {
		// key 13 carries the conference connection string
		if(13 ==
		 event.getAttribute().getKey())
		{
			factory.processConnectionString(
			 event.getAttribute().getString());
			boolean connected = 
			 factory.isConnectionPropertiesInit();
			if(true == connected) {
				((MyselfInPlace)event.getSource()).
				 removeUserInPlaceListener(this);
			}
		}
	}

	MeetingFactoryConnectionListener(
	 MeetingFactoryComp factory)
	{
		super();
		this.factory = factory;
	}

}
