/*
 * Callback for TokenEvent; after a TOKEN_DISPATCHED event, the token waits for complete.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

public interface TokenEventListener extends EventListener {

	public void onTokenEvent( TokenEvent aTokenEvent );
}
