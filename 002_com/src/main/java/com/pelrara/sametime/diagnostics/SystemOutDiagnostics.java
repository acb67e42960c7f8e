package com.pelrara.sametime.diagnostics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A {@link DiagnosticsService DiagnosticsService} that writes formatted messages to <code>System.out</code>.
 *
 * <p>The "<i>SystemOutDiags</i>" and "<i>SystemOutDiags.level</i>" properties control whether it logs and up to which level.</p>
 */
public class SystemOutDiagnostics extends DiagnosticsService
{
	private String context = null;

	private Properties properties = null;

	/**
	 * Whether this service logs anything.
	 */
	private static boolean enabled = true;

	/** The highest level that is logged. */
	private static int level;

	/**
	 * The date format used in logged messages.
	 */
	public static final String TIME_FORMAT = "MM/dd/yy H:mm:ss.SSS";

	protected String formatMessage( String prefixString, String detail )
	{
		Thread currentThread = Thread.currentThread();

		StringBuffer buffer = new StringBuffer();

		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

		buffer.append( sdf.format( new Date() ) );

		buffer.append(" [");
		buffer.append(prefixString);
		buffer.append("] [ ");
		buffer.append(currentThread.getName());
		buffer.append(" ] [ ");
		buffer.append(this.getContext());
		buffer.append(" ] ");
		buffer.append(detail);

		return buffer.toString();
	}

	/** */
	public static void setLevel( int newLevel )
	{
		level = newLevel;
	}

	/** */
	public static int getLevel()
	{
		return level;
	}

	/**
	 * Configuration properties set this value.
	 *
	 * <p>Support is provided to enable and disable logging based on configuration properties.</p>
	 */
	public static void setEnabled( boolean enable )
	{
		enabled = enable;
	}

	/** */
	public static boolean isEnabled()
	{
		return enabled;
	}

	/** */
	public static final int LEVEL_CRITICAL = 1;

	/** */
	public static final int LEVEL_ERROR = 2;

	public static final int LEVEL_WARN = 3;

	/** */
	public static final int LEVEL_NOTIFY = 4;

	/** */
	public static final int LEVEL_TRACE = 5;

	public static final int LEVEL_DEBUG = 6;

	public static final String LEVEL_PROPERTY = "SystemOutDiags.level";

	/** */
	static
	{
		// Every level is logged until initialize or setLevel lowers this.
		level = Integer.MAX_VALUE;
	}

	private static final String FILEPATH_KEY = "SametimeDiagnostics.filepath";

	private static final String PROPERTIES_FILE = "SametimeDiagnostics.properties";

	/** Opens the named resource from the class loader, the system class loader or the file system, in that order. */
	protected static InputStream openResource( String filename ) throws IOException
	{
		InputStream stream = null;

		// Resolves through DiagnosticsFactory's loader, not this class's own loader.
		ClassLoader classLoader = DiagnosticsFactory.class.getClassLoader();

		if( null != classLoader )
		{
			try
			{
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
		if( null == stream ) stream = new FileInputStream( filename );

		return stream;
	}

	/**
	 * Loads the diagnostics configuration settings.
	 *
	 * <p>The file is named by the "<i>SametimeDiagnostics.filepath</i>" system property;
	 * if that property is not set, "<i>SametimeDiagnostics.properties</i>" is used.</p>
	 *
	 * @return A properties object loaded with the settings; empty if the file could not be loaded.
	 */
	protected static Properties loadProperties()
	{
		Properties properties = new Properties();

		try
		{
			String filepath = PROPERTIES_FILE;

			if( System.getProperties().containsKey( FILEPATH_KEY ) ) filepath = System.getProperty( FILEPATH_KEY );

			properties.load( openResource( filepath ) );
		}
		catch( Throwable t )
		{
		}

		return properties;
	}

	/**
	 * Logs a critical error details to the System.out stream.
	 */
	public void critical(String message, Throwable throwable)
	{
		// A message is logged when its level is at or below the configured level. Example: level 3
		// logs critical, error and warn but not notify or trace.
		if( this.isEnabled() && (LEVEL_CRITICAL <= this.getLevel()) )
		{
			// Holding the stream's lock keeps the message and its stack trace together when
			// threads log at once; a null throwable still fails here.
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Crit  ", message ) );
				throwable.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Logs a critical error details to the System.out stream.
	 */
	public void critical(String message)
	{
		if( this.isEnabled() && (LEVEL_CRITICAL <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Crit  ", message ) );
			}
		}
	}

	/** */
	public void error(String message, Throwable throwable)
	{
		if( this.isEnabled() && (LEVEL_ERROR <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				// This prefix lacks the trailing space the other prefixes use, so columns are one
				// character narrower on this line.
				System.out.println( formatMessage( "Error", message ) );
				throwable.printStackTrace(System.out);
			}
		}
	}

	/** */
	public void error(String message)
	{
		if( this.isEnabled() && (LEVEL_ERROR <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Error ", message ) );
			}
		}
	}

	/** */
	public void warn(String message, Throwable throwable)
	{
		if( this.isEnabled() && (LEVEL_WARN <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Warn  ", message ) );
				throwable.printStackTrace(System.out);
			}
		}
	}

	/** */
	public void warn(String message)
	{
		if( this.isEnabled() && (LEVEL_WARN <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Warn  ", message ) );
			}
		}
	}

	/** */
	public void notify(String message, Throwable throwable)
	{
		if( this.isEnabled() && (LEVEL_NOTIFY <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Notify", message ) );
				throwable.printStackTrace(System.out);
			}
		}
	}

	/** */
	public void notify(String message)
	{
		if( this.isEnabled() && (LEVEL_NOTIFY <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Notify", message ) );
			}
		}
	}

	/** */
	public void trace(String message, Throwable throwable)
	{
		if( this.isEnabled() && (LEVEL_TRACE <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Trace ", message ) );
				throwable.printStackTrace(System.out);
			}
		}
	}

	/** */
	public void trace(String message)
	{
		if( this.isEnabled() && (LEVEL_TRACE <= this.getLevel()) )
		{
			synchronized (System.out)
			{
				System.out.println( formatMessage( "Trace ", message ) );
			}
		}
	}

	/** */
	public void configure( final String context, final Properties p )
	{
	}

	/** */
	public void open( final String context )
	{
	}

	protected String getContext() { return context; }

	protected void setContext( String str ) { context = str; }

	public SystemOutDiagnostics()
	{
		this.context = null;
	}

	/**
	 * Prepares service for operation.
	 *
	 * @param context An optional context object that will be used to help identify the caller.
	 *
	 * <p>This implementation reads the "<i>SystemOutDiags</i>" key, first from the diagnostics
	 * properties file and then from the system properties, to decide whether this service is enabled.
	 * If the key is found in neither, the service is enabled.</p>
	 *
	 * <p>The "<i>SystemOutDiags.level</i>" key is read the same way and sets the highest level
	 * that is logged; without it, all levels are logged.</p>
	 */
	public void initialize( final String context )
	{
		String enabledValue = "true";
		boolean enabled = false;

		String levelValue = Integer.toString( Integer.MAX_VALUE );
		int level = Integer.MAX_VALUE;

		this.properties = loadProperties();

		// The properties file takes precedence over the system property of the same name.
		if( properties.containsKey( ENABLED_PROPERTY ) )
			enabledValue = properties.getProperty( ENABLED_PROPERTY );
		else if( System.getProperties().containsKey( ENABLED_PROPERTY ) )
			enabledValue = System.getProperty( ENABLED_PROPERTY );

		try
		{
			// Boolean.valueOf never throws; any value other than "true" in any case disables the
			// service.
			enabled = Boolean.valueOf(enabledValue).booleanValue();
		}
		catch( Exception e )
		{
			enabled = false;
		}

		setEnabled( enabled );

		if( properties.containsKey( LEVEL_PROPERTY ) )
			levelValue = properties.getProperty( LEVEL_PROPERTY );
		else if( System.getProperties().containsKey( LEVEL_PROPERTY ) )
			levelValue = System.getProperty( LEVEL_PROPERTY );

		try
		{
			// A non-numeric level falls back to logging everything; zero or a negative level logs
			// nothing.
			level = Integer.parseInt(levelValue);
		}
		catch( Exception e )
		{
			level = Integer.MAX_VALUE;
		}

		// Context is never stored by this method, so formatted messages show "null" for it unless
		// setContext is called.
		setLevel( level );
	}

	/**
	 * The property used to enable or disable this service.
	 *
	 * <p>Its value is read as a boolean by {@link #initialize initialize(java.lang.String)}.</p>
	 */
	public static final String ENABLED_PROPERTY = "SystemOutDiags";
}
