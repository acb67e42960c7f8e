/*
 * Declares one no-argument callback, onTimerEvent, for implementers to handle.
 */
package com.pelrara.sametime.stlinks.client;

public interface STITimerListener
{
	public void onTimerEvent();
}
