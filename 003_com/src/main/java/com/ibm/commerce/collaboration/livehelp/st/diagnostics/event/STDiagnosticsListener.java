/*
 * Receives registry events; any exception thrown is caught and reported.
 */
package com.ibm.commerce.collaboration.livehelp.st.diagnostics.event;

public interface STDiagnosticsListener {

	public void handleDiagnosticsEvent(STDiagnosticsEvent event);

}
