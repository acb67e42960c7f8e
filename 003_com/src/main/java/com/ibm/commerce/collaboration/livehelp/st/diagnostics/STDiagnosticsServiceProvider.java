/*
 * Receives every message that passes STDiagnostics' level checks, together with the instance that
 * emitted it, in place of console output.
 */
package com.ibm.commerce.collaboration.livehelp.st.diagnostics;

public interface STDiagnosticsServiceProvider {

	public void	traceOutput(STDiagnostics diagnostics, String message);
	public void	notifyOutput(STDiagnostics diagnostics, String message);
	public void	warningOutput(STDiagnostics diagnostics, String message);
	public void	errorOutput(STDiagnostics diagnostics, String message);
	public void	exceptionOutput(STDiagnostics diagnostics, String message, Throwable exception);

}
