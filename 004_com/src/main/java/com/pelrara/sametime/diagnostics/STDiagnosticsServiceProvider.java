package com.pelrara.sametime.diagnostics;

/**
 * This public interface represents the contract for service provider to manage trace data from
 * multiple sources.
 * <br><br>
 * @see STDiagnostics
 */
public interface STDiagnosticsServiceProvider {

	/**
	 * Prints trace data associated with a particular category associated
	 * with trace status and information supporting a client.
	 *
	 * @param source the source of the tagged trace data.
	 * @param message the tagged trace data to be logged.
	 */
	public void traceOutput(STDiagnostics source,String message);

	/**
	 * Prints notify data associated with a particular category associated
	 * with notification status and information supporting a client.
	 *
	 * @param source the source of the tagged notify data.
	 * @param message the tagged notify data to be logged.
	 */
	public void notifyOutput(STDiagnostics source,String message);

	/**
	 * Prints warning data associated with a particular category associated
	 * with warning status and information supporting a client.
	 *
	 * @param source the source of the tagged warning data.
	 * @param message the tagged warning data to be logged.
	 */
	public void warningOutput(STDiagnostics source,String message);

	/**
	 * Prints error data associated with a particular category associated
	 * with error status and information supporting a client.
	 *
	 * @param source the source of the tagged error data.
	 * @param message the tagged error data to be logged.
	 */
	public void errorOutput(STDiagnostics source,String message);

	/**
	 * Prints trace data and exception stack associated with a particular category associated
	 * with trace status and information supporting a client.
	 *
	 * @param source the source of the tagged trace data.
	 * @param message the tagged trace data to be logged.
	 * @param throwable the exception data to be logged.
	 */
	public void exceptionOutput(STDiagnostics source,String message,Throwable throwable);
}
