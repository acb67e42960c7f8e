/*
 * Carries a ConferenceToken notification, with an event code and an integer result, to
 * TokenEventListener objects. ConferenceToken.giveIndication builds a TOKEN_DISPATCHED event and
 * stores the incoming token type as its result before queueing it. The result stays 0 when
 * setResult is never called.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.ConferenceToken;

import java.util.EventListener;
import java.util.Vector;

public class TokenEvent extends ConfletEvent {

	private int eventCode = 0;
	private ConferenceToken token = null;
	private int result = 0;

	public static final int TOKEN_FAILED = 402;
	public static final int TOKEN_COMPLETED = 401;
	public static final int TOKEN_DISPATCHED = 400;
	
	public void deliver(EventListener tl) {
		
		((TokenEventListener)tl).onTokenEvent( this );
	}
	

	public int getResult() {
		return result;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	
	public int getEventCode() {
		return eventCode;
	}
	
	public ConferenceToken getToken() {
		return token;
	}
	
	public TokenEvent(int event, ConferenceToken aToken, Vector listeners) {
		super( listeners );
		this.eventCode = event;
		token = aToken;
	}
	
}
