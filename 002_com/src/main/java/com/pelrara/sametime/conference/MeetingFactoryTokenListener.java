package com.pelrara.sametime.conference;

import com.pelrara.sametime.token.TokenEvent;
import com.pelrara.sametime.token.TokenServiceAdapter;

class MeetingFactoryTokenListener extends TokenServiceAdapter {
	private final MeetingFactoryComp factory;

	public void generateTokenFailed(TokenEvent event) {
		MeetingFactoryComp.Diagnostics.info("generate token failed!");
		factory.processTokenFailed();
	}
	
	/**
	 * Hands only the token string to the factory. A failure is logged by generateTokenFailed,
	 * which lets the factory ask again.
	 */
	public void tokenGenerated(TokenEvent event) {
		factory.processToken(event.getToken().getTokenString());
	}

	MeetingFactoryTokenListener(MeetingFactoryComp factory) {
		super();
		this.factory = factory;
	}

}
