package com.pelrara.sametime.message;

import com.pelrara.sametime.event.ConnectionEvent;

/**
 * The FormattedMessageListener interface can be implemented to receive
 * connection messages.
 */
public
interface FormattedMessageListener {

/**
 * Called when a connection event is delivered.
 * @param event ConnectionEvent that contains the details of the event.
 */
public void onMessage(ConnectionEvent event);

}
