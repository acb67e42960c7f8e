package com.pelrara.sametime.diagnostics.event;

/**
 * Interface used by objects that wish to be notified when <code>STDiagnostics</code> objects
 *  have been created and added to, or removed from  the system running in the framework.
 */
public interface STDiagnosticsListener {

	/**
	 * Method called to signal an <code>STDiagnosticsEvent</code> event has occured.
	 * @param event contains information indicating what has happened.
	 */
	public void handleDiagnosticsEvent(STDiagnosticsEvent event);
}
