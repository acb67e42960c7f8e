package com.pelrara.sametime.diagnostics;

import java.util.Properties;

/**
 * Base class of the diagnostics services created by {@link DiagnosticsFactory}.
 *
 * <p>Every method of this class throws a <code>RuntimeException</code>; subclasses provide the implementations.</p>
 */
public class DiagnosticsService
{
	/**
	 * Logs a critical error message.
	 *
	 * @param message The message to be logged.
	 *
	 * @param t The throwable whose stack will be dumped.
	 */
	public void critical( final String message, final Throwable t )
	{
		// Every method here throws, so a subclass that does not override a logging call will fail
		// at the call site rather than drop the message.
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a critical error message.
	 *
	 * @param message The message to be logged.
	 */
	public void critical( final String message )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a regular error message.
	 *
	 * @param message The message to be logged.
	 *
	 * @param t The throwable whose stack will be dumped.
	 */
	public void error( final String message, final Throwable t )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a regular error message.
	 *
	 * @param message The message to be logged.
	 */
	public void error( final String message )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a warning message.
	 *
	 * @param message The message to be logged.
	 *
	 * @param t The throwable whose stack will be dumped.
	 */
	public void warn( final String message, final Throwable t )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a warning message.
	 *
	 * @param message The message to be logged.
	 */
	public void warn( final String message )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs an informative message.
	 *
	 * @param message The message to be logged.
	 *
	 * @param t The throwable whose stack will be dumped.
	 */
	public void notify( final String message, final Throwable t )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs an informative message.
	 *
	 * @param message The message to be logged.
	 */
	public void notify( final String message )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a detailed trace message.
	 *
	 * @param message The message to be logged.
	 *
	 * @param t The throwable whose stack will be dumped.
	 */
	public void trace( final String message, final Throwable t )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Logs a detailed trace message.
	 *
	 * @param string The message to be logged.
	 */
	public void trace( final String string )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Configures this service based on the provided properties.
	 *
	 * @param context An context object for  this service configuration.
	 *
	 * @param p The properties to be loaded.
	 */
	public void configure( final String context, final Properties p )
	{
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Opens this service.
	 *
	 * @param context An context object for  the service.
	 */
	public void open( final String context )
	{
		// Callers using this base type directly get an exception from every method, including
		// open, configure and initialize.
		throw new RuntimeException("method not implemented");
	}

	/**
	 * Prepares for service operation.
	 *
	 * @param context An context object for  the service.
	 */
	public void initialize( final String context )
	{
		// DiagnosticsFactory calls this right after creating a service, so a provider class that
		// does not override it throws there and the factory falls back to SystemOutDiagnostics.
		throw new RuntimeException("method not implemented");
	}
}
