/*
 * Holds one received meeting invitation of one of three kinds (conference, places or share), with
 * its inviter, meeting details and message. When it is built with a post, accept and decline
 * answer through that post; without one they do nothing.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.post.Post;

public class Invitation {
	public static final int CONF_INVITE = 1;
	public static final int PLACES_INVITE = 2;
	public static final int SHARE_INVITE = 3;
	 
	 private Post post;
	 
	private STUser inviter;
	 
	private int type;
	 
	private MeetingInfo meetingInfo;
	 
	private String inviteMessage;
	 
	public int getType() {
		return type;
	}
	 
	public MeetingInfo getMeetingInfo() {
		return meetingInfo;
	}
	
	/**
	 * Acceptance is sent as response code 0 with empty text, while decline sends the caller's code
	 * instead.
	 */
	public void accept() {
		if( post != null ) post.respond( 0, "" );		
	}
	
	public Invitation( Post post, int type, STUser inviter, MeetingInfo info, String msg ) {
		this.inviter = inviter;
		this.type = type;
		this.meetingInfo = info;
		this.inviteMessage = msg;
		this.post = post;
	}
	
	public void decline( int responseCode ) {
		if( post != null ) post.respond( responseCode, "" );
	}

	public String getInviteMessage() {
		return inviteMessage;
	}
	 
	public STUser getInviter() {
		return inviter;
	}
}
