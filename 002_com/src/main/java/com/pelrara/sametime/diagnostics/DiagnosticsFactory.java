package com.pelrara.sametime.diagnostics;

import com.rallarex.ResourceResolver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class to support the configuration and creation of {@link DiagnosticsService} instances.
 *
 * <p>This class supports the following configuration properties:</p>
 *
 * <table border="1">
 *   <tr><th>Property</th><th>Description</th></tr>
 *   <tr>
 *     <td>"<b>DiagnosticsServiceProvider.classname</b>"</td>
 *     <td>This property is the fully qualified name of the class to be loaded as the {@link DiagnosticsService}.</td>
 *   </tr>
 * </table>
 *
 * <p>The properties are read from the file named by the "<b>SametimeDiagnostics.filepath</b>" system property,
 * or from "<b>SametimeDiagnostics.properties</b>" if that property is not set.</p>
 */
public class DiagnosticsFactory
{
	/**
	 * Never read or written by the code shown; getService reloads the properties file on every
	 * call.
	 */
	private static boolean initialized = false;

	/**
	 * The name of the property to be used as the name of the Diagnostic Service provider class.
	 */
	private static final String PROVIDER_CLASS_KEY = "DiagnosticsServiceProvider.classname";

	/**
	 * The name of the system property holding the path of the diagnostics properties file.
	 */
	private static final String FILEPATH_KEY = "SametimeDiagnostics.filepath";

	/**
	 * The default name of the diagnostics properties file.
	 */
	private static final String PROPERTIES_FILE = "SametimeDiagnostics.properties";

	/** Opens the named resource from the class loader, the system class loader or the file system, in that order. */
	protected static InputStream openResource( String filename ) throws IOException
	{
		InputStream stream = null;

		// Null for classes loaded by the bootstrap loader, which is why the system loader and the
		// file system are tried next.
		ClassLoader classLoader = DiagnosticsFactory.class.getClassLoader();

		if( null != classLoader )
		{
			try
			{
				// A failure from any loader is swallowed so that the next source is still tried.
				stream = classLoader.getResourceAsStream( filename );
			}
			catch( Throwable t )
			{
				stream = null;
			}
		}
		if( null == stream )
		{
			try
			{
				stream = ClassLoader.getSystemResourceAsStream( filename );
			}
			catch( Throwable t )
			{
				stream = null;
			}
		}
		// Only this last step can throw: a FileNotFoundException when no source has the file. The
		// stream is not closed by callers here.
		if( null == stream ) stream = new FileInputStream( filename );

		return stream;
	}

	/**
	 * Loads the diagnostics configuration settings.
	 *
	 * <p>The file is named by the "<i>SametimeDiagnostics.filepath</i>" system property;
	 * if that property is not set, "<i>SametimeDiagnostics.properties</i>" is used.</p>
	 *
	 * @return A properties object loaded with the settings, or <code>null</code> if they could not be loaded.
	 */
	protected static Properties loadProperties()
	{
		Properties properties = new Properties();

		try
		{
			// Unlike SystemOutDiagnostics, a missing or unreadable file yields null here, not an
			// empty Properties.
			String filepath = System.getProperty(FILEPATH_KEY);

			if (filepath == null) filepath = PROPERTIES_FILE;

			properties.load( openResource( filepath ) );
		}
		catch( Exception x )
		{
			// Any failure, including a missing file or a malformed escape, disables the provider
			// lookup entirely.
			properties = null;
		}

		return properties;
	}

	/**
	 * Returns a configured {@link DiagnosticsService DiagnosticsService} object.
	 *
	 * @return A {@link DiagnosticsService DiagnosticsService} object specified in the configuration properties.
	 *
	 * If a customized {@link DiagnosticsService DiagnosticsService} can not be created using the
	 * configuration properties, or a class name is not specified in the configuration properties,
	 * a {@link SystemOutDiagnostics SystemOutDiagnostics} will be returned.
	 */
	public synchronized static DiagnosticsService getService(String serviceContext)
	{
		DiagnosticsService service = null;
		String className = null;

		Properties properties = loadProperties();

		// Both a missing file and a missing key lead to the SystemOutDiagnostics fallback below.
		if ((null != properties) && (properties.containsKey(PROVIDER_CLASS_KEY)))
		{
			try
			{
				className = properties.getProperty(PROVIDER_CLASS_KEY);

				Class clazz = ResourceResolver.findClass(className);

				// A class that is not a DiagnosticsService fails the cast, and a failing
				// initialize also lands in the catch; in both cases service is cleared.
				service = (DiagnosticsService) clazz.newInstance();
				service.initialize(serviceContext);
			}
			catch (Throwable t)
			{
				service = null;
			}
		}

		// If construction or initialize failed, service is null and the fallback provider is
		// returned.
		if (service == null)
		{
			service = new SystemOutDiagnostics();
			service.initialize(serviceContext);
		}

		return service;
	}

	/**
	 * Creates a {@link Diagnostics} for the named source: the configured provider class where it is a
	 * <code>Diagnostics</code>, otherwise one that reports through the service of {@link #getService}.
	 */
	public synchronized static Diagnostics createDiagnostics(String diagnosticsName)
	{
		Properties properties = loadProperties();

		if ((null != properties) && (properties.containsKey(PROVIDER_CLASS_KEY)))
		{
			try
			{
				Diagnostics solution = (Diagnostics) ResourceResolver.findClass(properties.getProperty(PROVIDER_CLASS_KEY)).newInstance();
				solution.initialize(diagnosticsName);
				return solution;
			}
			catch (Throwable t)
			{
			}
		}

		final DiagnosticsService service = getService(diagnosticsName);
		return new Diagnostics()
		{
			public void initialize(String name) {}
			public void logPerfOutput(String message) { service.trace(message); }
			public void logPerfOutput(String message, Properties extensions) { service.trace(message + " " + extensions); }
			public void traceOutput(String message) { service.trace(message); }
			public void traceOutput(String message, Throwable exception) { service.trace(message, exception); }
			public void notifyOutput(String message) { service.notify(message); }
			public void notifyOutput(String message, Throwable exception) { service.notify(message, exception); }
			public void warningOutput(String message) { service.warn(message); }
			public void warningOutput(String message, Throwable exception) { service.warn(message, exception); }
			public void errorOutput(String message) { service.error(message); }
			public void errorOutput(String message, Throwable exception) { service.error(message, exception); }
			public void exceptionOutput(String message) { service.critical(message); }
			public void exceptionOutput(String message, Throwable exception) { service.critical(message, exception); }
		};
	}

	/**
	 * Instantiates a newly allocated <code>DiagnosticsFactory</code> object.
	 */
	protected DiagnosticsFactory() { super(); }
}
