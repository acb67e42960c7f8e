package com.pelrara.sametime.token;

import java.util.EventListener;

/**
 * Listens to the token service for the answer to a token request.
 *
 * @see TokenService#addTokenServiceListener
 */
public interface TokenServiceListener extends EventListener {

	void tokenGenerated(TokenEvent event);

	/**
	 * Counterpart of tokenGenerated, for a request that did not produce a token.
	 */
	void generateTokenFailed(TokenEvent event);
}
