package com.pelrara.sametime.status;

import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.message.FormattedMessageListener;

/**
 * Supplies formats by key and passes ConnectionEvent instances to FormattedMessageListener
 * instances. ConnectionEvent reads both message formats and its debug setting through
 * lookupFormat.
 */
public interface ConnectionListener {

/**
 * Looks up format from the bundle according to the key.
 * @return the format string if found; null if not found.
 */
public String lookupFormat(String key);

/**
 * Logs the specified message.
 * @param event ConnectionEvent instance.
 */
public void handleConnectionEvent(ConnectionEvent event);

/**
 * Adds a listener for connection events.
 * @param listener FormattedMessageListener instance.
 */
public void addMessageListener(FormattedMessageListener listener);

/**
 * Removes the listener for connection events.
 * @param listener FormattedMessageListener instance.
 */
public void removeMessageListener(FormattedMessageListener listener);

/**
 * Sets the current language.
 * @param sLanguage the name of the language.
 */
public void setLanguage(String sLanguage);

/**
 * Sets the name of the bundle.
 * @param sBundle the name of the bundle.
 */
public void setBundleName(String sBundle);
}
