/*
 * Sets the factory's user name when login completes. An anonymous factory takes
 * MeetingFactoryComp.getAnonymousId(); otherwise the id and community name come from the community
 * service's logged-in user instance. Logout changes nothing.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.types.STUserInstance;

class MeetingFactoryLoginListener implements LoginListener {
	private final MeetingFactoryComp factory;
	
	public void loggedOut(LoginEvent event) {}
	
	public void loggedIn(LoginEvent event) {
		// organizationName is set only on the non-anonymous path.
		if(true == factory.isAnonymous()) {
			factory.User_Name 
			 = MeetingFactoryComp.getAnonymousId();
		}
		else {
			CommunityService comp =
			 (CommunityService)factory.getSession().
			 getCompApi("com.pelrara.sametime.community.STBase");
			STUserInstance userinstance =
			 comp.getLogin().getMyUserInstance();
			factory.User_Name  =
			 userinstance.getId().getId();
			factory.organizationName =
			 userinstance.getCommunityName();
		}
	}

	MeetingFactoryLoginListener(MeetingFactoryComp factory) {
		super();
		this.factory = factory;
	}
	
}
