package com.pelrara.sametime.diagnostics;

/**
 * This is the interface required for the consumers of the
 * <code>Diagnostic</code> interface.
 */
public interface DiagnosticHandler
{

	/**
	 * This interface is intended to be used to communicate events at the
	 * debug level.
	 */
	public void debug( Diagnostic d, String debug );

	/**
	 * This interface is intended to be used to communicate detailed events
	 * to the consumer.
	 */
	public void detail( Diagnostic d, String detail );

	/**
	 * This interface is intended to be used to communicate events at the
	 * trace level.
	 */
	public void trace( Diagnostic d, String trace );

	// ------------------- ADMINISTRATIVE MESSAGES --------------------

	/**
	 * This interface is intended to be used to communicate administrative
	 * information to the consumer. Nominally, this is an informative message
	 * that is not considered by the API as a warning or an error.
	 */
	public void info( Diagnostic d, String comment );

	/**
	 * This interface is intended to be used to communicate administrative
	 * errors to the consumer.
	 */
	public void error( Diagnostic d, String error, Throwable t );
}
