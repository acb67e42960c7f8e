package com.pelrara.sametime.conference;

import com.pelrara.sametime.token.TokenEvent;
import com.pelrara.sametime.token.TokenServiceAdapter;

class MeetingFactoryTokenListener extends TokenServiceAdapter {
	private final MeetingFactoryComp factory;

	public void generateTokenFailed(TokenEvent event) {
		MeetingFactoryComp.Diagnostics.info("generate token failed!");
	}
	
	/**
	 * Hands only the token string to the factory. Failures are just logged by generateTokenFailed.
	 */
	public void tokenGenerated(TokenEvent event) {
		factory.processToken(event.getToken().getTokenString());
	}

	MeetingFactoryTokenListener(MeetingFactoryComp factory) {
		super();
		this.factory = factory;
	}

}
