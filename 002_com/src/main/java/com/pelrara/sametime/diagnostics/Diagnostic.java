package com.pelrara.sametime.diagnostics;

import com.pelrara.sametime.event2.DiagnosticEvent;
import com.pelrara.sametime.event2.DiagnosticListener;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A named diagnostic used to log events and data.
 *
 * <p>Instances are obtained with {@link #getDiagnostic getDiagnostic(java.lang.String)}, which creates and registers
 * a <code>Diagnostic</code> for the given name, or returns the one already registered for it.</p>
 *
 * <p>Debug, trace and detail output must be allowed globally ({@link #setDebugAllowed setDebugAllowed(boolean)},
 * {@link #setTraceAllowed setTraceAllowed(boolean)}, {@link #setDetailAllowed setDetailAllowed(boolean)}) and enabled
 * on the instance. Info and error output depend only on the global flags.</p>
 *
 * <p>Output goes to the {@link DiagnosticHandler} set with {@link #setHandler setHandler(DiagnosticHandler)}; without a
 * handler it is printed to <code>System.out</code>.</p>
 *
 * <p>When {@link #loadListedDiagnostics loadListedDiagnostics(java.util.Properties)} finds listed names, only
 * diagnostics with a listed name stay enabled.</p>
 */
public class Diagnostic
{
	private static final String LISTED_NAME_PREFIX = "STDiagnostics.ListedDiagnostics.name.";

	private static final String LISTED_COUNT_KEY = "STDiagnostics.ListedDiagnostics.count";

	private static boolean filteringEnabled = false;

	private static java.util.Hashtable listedNames = null;

	private boolean enabled;

	private boolean detailEnabled;

	private boolean debugEnabled;

	private boolean traceEnabled;

	private String name = null;

	private static DiagnosticHandler handler = null;

	private static Vector listedDiagnostics = null;

	private static Hashtable diagnosticsByName = null;

	private static Vector listeners = null;

	public static final String TIME_FORMAT = "MM/dd H:mm:ss.SSS";

	private static Diagnostic internalLogger = null;

	// the original standard streams, restored when the handler is cleared
	private static PrintStream originalOut = null;

	private static PrintStream originalErr = null;

	static
	{
		// Runs before originalOut and originalErr are captured, and getDiagnostic registers this
		// logger, so it appears in the registry first.
		internalLogger = getDiagnostic( "Diagnostics" );

		// These are captured once at class load; setHandler(null) restores these, not whatever
		// streams were current when a handler was set.
		originalOut = System.out;
		originalErr = System.err;

		listedNames = null;

		filteringEnabled = false;
	}

	/** Convenience method for formatting the message for a logging operation */
	protected String formatMessage( String prefixString, String detail )
	{
		StringBuffer buffer = new StringBuffer();

		// A new formatter per call because SimpleDateFormat is not thread-safe. Example output:
		// "03/07 9:05:12.345 Net:\tconnected".
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

		buffer.append( sdf.format( new Date() ) );

		buffer.append(" ");
		buffer.append(prefixString);
		buffer.append(":\t");
		buffer.append(detail);

		return buffer.toString();
	}

	/** Whether debug, trace and detail output is printed to the console when no handler is set. */
	public static boolean echoToConsole = true;

	/* disable debug output by default */
	public static boolean traceAllowed = false;

	public static boolean detailAllowed = false;

	public static boolean debugAllowed = false;

	public static boolean infoAllowed = true;

	public static boolean errorAllowed = true;

	/** Returns whether filtering by listed names is active. */
	protected static boolean isFiltering() { return filteringEnabled; }

	/** A convenience method used to set the value of the debug flag. */
	public static void setDebugAllowed( boolean setting ) {	debugAllowed = setting ; }

	/** A convenience method used to set the value of the trace flag. */
	public static void setTraceAllowed( boolean setting )	{ traceAllowed = setting ; }

	/** A convenience method used to set the value of the detail flag. */
	public static void setDetailAllowed( boolean setting ) {	detailAllowed = setting ; }

	/**
	 * Sets whether or not this diagnostic is enabled, unless filtering by
	 * listed names is active.
	 */
	public void setEnabledIfUnfiltered( boolean setTo )
	{
		// Once loadListedDiagnostics has turned filtering on, this call has no effect; filtering
		// is never turned off in the shown code.
		boolean unfiltered = (isFiltering() == false);

		if( unfiltered ) enabled = setTo;
	}

	/** Removes a registered listener. */
	public static void removeListener( DiagnosticListener listener )
	{
		getListeners().removeElement( listener );
	}

	/**
	 * Logs detail information if detail output is allowed and enabled for this diagnostic.
	 */
	public void detail( String detail )
	{
		// All three flags must be true: the global switch, the per-instance enable (cleared by
		// filtering) and the per-instance detail flag.
		if( ( true == detailAllowed) && ( true == enabled ) && ( true == detailEnabled ) )
		{
			if( null != handler ) handler.detail( this, detail );
			else if( true == echoToConsole ) System.out.println( formatMessage( this.name, detail ) );
		}
	}

	/**
	 * Logs trace information if trace output is allowed and enabled for this diagnostic.
	 */
	public void trace( String trace )
	{
		if( ( true == traceAllowed) && ( true == enabled ) && ( true == traceEnabled ) )
		{
			if( null != handler ) handler.trace( this, trace );
			else if( true == echoToConsole ) System.out.println( formatMessage( this.name, trace ) );
		}
	}

	/**
	 * Logs debug information if debug output is allowed and enabled for this diagnostic.
	 */
	public void debug( String debug )
	{
		if( ( true == debugAllowed) && ( true == enabled ) && ( true == debugEnabled ) )
		{
			if( null != handler ) handler.debug( this, debug );
			else if( true == echoToConsole ) System.out.println( formatMessage( this.name, debug ) );
		}
	}

	/**
	 * Convenience method used to explicitly set the debug flag on and off.
	 */
	public void setDebugEnabled( boolean enabled ) { debugEnabled = enabled; }

	/**
	 * Convenience method used to explicitly set the trace flag on and off.
	 */
	public void setTraceEnabled( boolean enabled ) { traceEnabled = enabled; }

	/** A convenience command for logging an information message. */
	public void info( String msgKey )
	{
		// Info ignores the per-instance and filtering flags and, without a handler, prints even
		// when echoToConsole is false.
		if( true == infoAllowed )
		{
			if( null != handler ) handler.info( this, msgKey );
			else System.out.println( formatMessage( this.name, msgKey ) );
		}
	}

	/**
	 * Sets the <code>DiagnosticHandler</code> to be used for diagnostic output.
	 *
	 * While a handler is set, <code>System.out</code> and <code>System.err</code> are
	 * routed through diagnostics; setting <code>null</code> restores the original streams.
	 */
	public static void setHandler( DiagnosticHandler database )
	{
		handler = database;

		// While a handler is set, every line written to System.out or System.err is turned into a
		// diagnostic call on the diagnostics named "System.out" and "System.err", and also passed
		// to the original stream.
		if( null != handler )
		{
			// capture "System.out.*()" statements and put into error stream
			System.setOut( new PrintStream( new DiagnosticOutputStream( "System.out", false, originalOut ) ) );
			// The error stream passes its lines to info and the output stream to detail, so
			// ordinary output only reaches the handler when detail is allowed.
			System.setErr( new PrintStream( new DiagnosticOutputStream( "System.err", true, originalErr ) ) );
		}
		else
		{
			// Setting null restores the streams captured at class load.
			System.setOut( originalOut );
			System.setErr( originalErr );
		}
	}

	/**
	 * Convenience method used to explicitly set the detail flag on & off.
	 * @param enabled a boolean indicating whether detail should be turned from this level.
	 */
	public void setDetailEnabled( boolean enabled ) { detailEnabled = enabled; }

	/** Returns a copy of the list of registered diagnostics. */
	public static Vector copyListedDiagnostics()
	{
		// The clone lets callers iterate without seeing later registrations; the Diagnostic
		// objects themselves are shared.
		return (java.util.Vector) getListedDiagnostics().clone();
	}

	/**
	 * Load a the currently filtered list (if any) from the Properties object
	 *
	 * All registered diagnostics whose names are listed are enabled, all others
	 * are disabled, and filtering is turned on for diagnostics created later.
	 */
	public static synchronized void loadListedDiagnostics( Properties props )
	{
		// See if any exist at all
		if( props.containsKey( LISTED_COUNT_KEY ) )
		{
			String amtString = props.getProperty( LISTED_COUNT_KEY );

			// A non-numeric count throws NumberFormatException out of this method before any state
			// changes; zero or a negative count leaves filtering off.
			int listedNamesCount = Integer.parseInt( amtString );

			// they did indicate to filter something
			if( listedNamesCount > 0 )
			{
				Hashtable newSettings = null;
				Hashtable oldSettings = null;
				newSettings = new java.util.Hashtable();

				// Names are read from keys ending in 1 through count; gaps are skipped. Example:
				// count 3 with only name.1 and name.3 lists two names.
				for( int i = 1; i <= listedNamesCount; i++ )
				{
					// NOTE : ID numbers are ONE-BASED!
					StringBuffer buff = new StringBuffer();
					buff.append( LISTED_NAME_PREFIX );
					buff.append( Integer.toString( i ) );

					String key = buff.toString();

					if( props.containsKey( key ) )
					{
						String name = props.getProperty( key );

						newSettings.put( name, new Boolean( true ) );
					}
				}

				// migrate config options into the specified object list
				oldSettings = getDiagnosticsByName();

				// recreate the storage for only the newly configured diagnostics.
				listedDiagnostics = new Vector();
				// The registries are rebuilt and every existing diagnostic is re-registered below,
				// so listeners receive an event for each one again.
				diagnosticsByName = new Hashtable();

				Enumeration diags = oldSettings.keys();
				while( diags.hasMoreElements() )
				{
					String currentKey = (String) diags.nextElement();

					Diagnostic currentDiag = (Diagnostic) oldSettings.get( currentKey );

					if( newSettings.containsKey( currentDiag.getName() ) )
					{
						currentDiag.setEnabled( true );
					}
					else
					{
						currentDiag.setEnabled( false );
					}

					Diagnostic.register( currentDiag );
				}

				// enable filtering for any future requests for objects
				setListedNames( newSettings );
				// Set last so getDiagnostic only consults listedNames after they are in place.
				setFiltering( true );
			}
		}
	}

	protected static Hashtable getListedNames() { return listedNames; }

	protected static void setListedNames( Hashtable newList ) { listedNames = newList; }

	protected static void setFiltering( boolean filtering ) { filteringEnabled = filtering; }

	protected static Hashtable getDiagnosticsByName()
	{
		// Created lazily because the static initializer calls getDiagnostic before this class's
		// static setup completes.
		if( null == diagnosticsByName ) diagnosticsByName = new java.util.Hashtable();

		return diagnosticsByName;
	}

	/**
	 * Convenience method used to find an existing instance of diagnostics for
	 * the given string. Returns <code>null</code> if none is registered.
	 */
	protected static Diagnostic findDiagnostic( String name )
	{
		return (Diagnostic) getDiagnosticsByName().get( name );
	}

	/**
	 * This is the core initializer for a standard diagnostic instance.
	 * All flags start enabled.
	 */
	protected Diagnostic( String p_name )
	{
		super();

		this.traceEnabled = true;
		this.debugEnabled = true;
		this.detailEnabled = true;

		this.enabled = true;

		this.name = p_name;
	}

	/**
	 * Used by diagnostic factory users to get a new or existing diagnostic.
	 *
	 * When a regular DIAG is loaded after filtering has been turned on,
	 * the loader must turn it off unless it was specified in the Hashtable.
	 */
	public static synchronized Diagnostic getDiagnostic( String name )
	{
		Diagnostic oldOne = Diagnostic.findDiagnostic( name );
		Diagnostic returnThis = null;

		if( null == oldOne )
		{
			returnThis = new Diagnostic( name );

			// NOW force it if requested
			if( Diagnostic.isFiltering() && ( getListedNames().containsKey( name ) == false ) )
			{
				returnThis.setEnabled( false );
			}

			Diagnostic.register( returnThis );
		}
		else returnThis = oldOne;

		return returnThis;
	}

	public static void addListener( DiagnosticListener listener )
	{
		getListeners().addElement( listener );
	}

	public boolean isDebugEnabled() { return debugEnabled; }

	public boolean isTraceEnabled() { return traceEnabled; }

	/**
	 * Returns the detail flag of this diagnostic.
	 *
	 * @return a boolean representing the value of the detail flag.
	 */
	public boolean isDetailEnabled() { return detailEnabled; }

	public static boolean isDebugAllowed() { return debugAllowed; }

	/**
	 * Returns the global trace flag.
	 *
	 * @return a boolean representing the value of the trace flag.
	 */
	public static boolean isTraceAllowed() { return traceAllowed; }

	/**
	 * Returns the global detail flag.
	 */
	public static boolean isDetailAllowed() { return detailAllowed; }

	/**
	 * protected because external users should NOT be using this
	 */
	protected void setEnabled( boolean enabled ) { this.enabled = enabled; }

	protected static Vector getListedDiagnostics()
	{
		if( null == listedDiagnostics ) listedDiagnostics = new java.util.Vector();

		return listedDiagnostics;
	}

	protected static Vector getListeners()
	{
		if( null == listeners ) listeners = new java.util.Vector();

		return listeners;
	}

	/** A convenience command for logging an error. */
	public void error( String msgKey, Throwable e )
	{
		if( true == errorAllowed )
		{
			if( null != handler ) handler.error( this, msgKey, e );
			else
			{
				System.out.println( " - " + formatMessage( this.name, msgKey ) );
				// Without a handler, a null throwable causes a NullPointerException here.
				System.out.println( " - " + e.getMessage() );
				e.printStackTrace();
			}
		}

	}

	/** Passes the event to a copy of the current listener list; does nothing if no listener was ever added. */
	protected static void fireEvent( DiagnosticEvent event )
	{
		Vector listeners = null;
		Enumeration engine = null;

		if( null != Diagnostic.listeners )
		{
			// The copy is taken under the list's lock so that listeners may be added or removed
			// during dispatch.
			synchronized( Diagnostic.listeners ) { listeners = (Vector) Diagnostic.listeners.clone(); }

			engine = listeners.elements();

			while( true == engine.hasMoreElements() )
			{
				DiagnosticListener listener = (DiagnosticListener) engine.nextElement();

				try
				{
					listener.handleEvent( event );
				}
				catch( Exception e )
				{
					// A failing listener is logged and the rest still receive the event.
					internalLogger.error( "fireDiagnosticsEvent", e );
				}
			}
		}
	}

	/** Returns the diagnostic registered for the given name, creating and registering it first. */
	public static Diagnostic register( String name ) { return getDiagnostic( name ); }

	/** Returns the diagnostic for the given name, as getDiagnostic does. */
	public static Diagnostic getLogger( String name ) { return getDiagnostic( name ); }

	protected static void register( Diagnostic diag )
	{
		getListedDiagnostics().addElement( diag );
		getDiagnosticsByName().put( diag.getName(), diag );
		// Fired on every registration, including re-registration during loadListedDiagnostics.
		Diagnostic.fireEvent( new DiagnosticEvent( 0, diag ) );
	}

	public String getName() { return name; }
}
