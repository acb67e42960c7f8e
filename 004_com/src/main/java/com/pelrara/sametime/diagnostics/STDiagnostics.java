package com.pelrara.sametime.diagnostics;

import com.pelrara.sametime.diagnostics.event.STDiagnosticsEvent;
import com.pelrara.sametime.diagnostics.event.STDiagnosticsListener;
import com.pelrara.sametime.util.STMessageFormat;

import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents the execution profiling and diagnostics
 * information for a specific Java class.
 * <br><br>
 * This implementation supports both a daemon-oriented and a client-oriented
 * runtime environment.  The Daemon-oriented environment is associated with a
 * server process managing multiple components with a single runtime process,
 * while the client-oriented environment is associated with a single client
 * component running in a context of many component simulterminally.
 */
public class STDiagnostics {

	/**
	 * Only used when no service provider is set: it turns off console output for notify, trace and
	 * warning, but error and exception output always print.
	 */
	public static boolean CONSOLE_ENABLED = true;
	/**
	 * Indicates that global tracing is enabled.
	 *
	 */
	public static boolean TRACE_ENABLED = false;

	/**
	 * Indicates that global notification is enabled. The default value is 'false'.
	 */
	public static boolean NOTIFY_ENABLED = false;

	/**
	 * Indicates that global warning is enabled. The default value is 'false'.
	 */
	public static boolean WARNING_ENABLED = false;

	/**
	 * Indicates that global error is enabled. The default value is 'true'.
	 */
	public static boolean ERROR_ENABLED = true;

	/**
	 * Indicates that global exception is enabled. The default value is 'true'.
	 */
	public static boolean EXCEPTION_ENABLED = true;

	/**
	 * The system output stream
	 */
	private static PrintStream System_Out = null;

	/**
	 * The system error stream
	 */
	private static PrintStream System_Err = null;

	/**
	 * The diagnostics for this class.
	 */
	private static STDiagnostics Diagnostics = null;

	/**
	 * The width of the Thread column.
	 * @see #setSize(java.lang.StringBuffer, int)
	 */
	private static final int THREAD_COLUMN_WIDTH = 28;

	/**
	 * The width of the Module column.
	 * @see #setSize(java.lang.StringBuffer, int)
	 */
	private static final int MODULE_COLUMN_WIDTH = 28;

	/**
	 * Default log message format.
	 * @see java.text.MessageFormat
	 */
	public static final String DEFAULT_LOG_FORMAT = "["+"{0,date,MM/dd H:mm:ss.SSS}"+"]\t{1}\t{2}\t{3}";

	/**
	 * "Normal" log level - most common logging setting.  Should be the standard
	 * for shipping code.
	 * 
	 */
	public static final int LOG_LEVEL_NORMAL = 1;
	
	/**
	 * "Minimum" log level - setting should be used very sparingly.  It 
	 * is intended to capture entry and exit points from methods.
	 */
	public static final int LOG_LEVEL_TRACE  = 5;
	
	/**
	 * "Maximum" log level - setting is unlimited.  It is intended to accept
	 * all data input that is intended for the debug mode.
	 * 
	 */
	public static final int LOG_LEVEL_DEBUG = 10;
	
	/**
	 * The list of diagnostics listeners.
	 */
	private static Vector Diagnostics_Listener_List = null;

	/**
	 * The diagnostics associated by name.
	 */
	private static Hashtable Diagnostics_Table = null;

	/**
	 * The list of diagnostics.
	 */
	private static Vector Diagnostics_List = null;

	/**
	 * The log format.
	 * @see #DEFAULT_LOG_FORMAT
	 */
	private static STMessageFormat formatter = null;

	/**
	 * The logging level setting
	 */
	private static int logLevel = 1;
	
	/**
	 * The service provider associated with this runtime environment.
	 * @see STDiagnosticsServiceProvider
	 */
	private static STDiagnosticsServiceProvider Service_Provider = null;

	/**
	 * The diagnostics name.
	 */
	private String Diagnostics_Name = null;

	/**
	 * Indicates if tracing is enabled. The default value is 'true'.
	 */
	private boolean Trace_Enabled = true;

	/**
	 * Indicates if the warning is enabled. The default value is 'true'.
	 */
	private boolean Warning_Enabled = true;

	/**
	 * Indicates if the notify is enabled. The default value is 'true'.
	 */
	private boolean Notify_Enabled = true;

	/**
	 * Indicates if the diagnostic is enabled. The default value is 'true'.
	 */
	private boolean Enabled = true;

	/**
	 * The hashtable of diagnostics names and flag values indicating if the
	 * diagnostics should be enabled on a client-oriented environment. The name
	 * is the key for this hashtable and the flag value indicates whether the
	 * specified diagnostics object should be enabled.
	 */
	private static Hashtable listedDiagnosticsTable = null;

	/**
	 * Indicates if the diagnostics are only enabled when in the list
	 * of names in listedDiagnosticsTable. The default value is 'false'.
	 */
	private static boolean listedDiagnosticsEnabled = false;

	/**
	 * The configuration lists names as a count plus keys numbered from 1, for example count=2 with
	 * name.1=Foo and name.2=Bar.
	 */
	private static final String LISTED_DIAGNOSTICS_COUNT_KEY = "STDiagnostics.ListedDiagnostics.count";
	private static final String LISTED_DIAGNOSTICS_NAME_KEY_PREFIX = "STDiagnostics.ListedDiagnostics.name.";

	static {

		/*
		     * Create the default diagnostics solution.
		 */
		Diagnostics = STDiagnostics.createDiagnostics("Diagnostics");

		// The original streams are kept so setServiceProvider can wrap them and later restore
		// them.
		System_Out = System.out;
		System_Err = System.err;

		// The pattern produces [date] followed by tab-separated thread, module and message
		// columns, for example "[03/14 9:05:07.120]\tmain ...".
		formatter = new STMessageFormat(DEFAULT_LOG_FORMAT);

	}

	/**
	 * Constructs a STDiagnostics object with name set to <code>name</code>
	 * param name the name of the STDiagnostics object.
	 */
	protected STDiagnostics(String name) {
		Diagnostics_Name = name;
	}

	/**
	 * Adds the diagnostics to the diagnostics list.
	 *
	 * @param diagnostics the diagnostics solution to be added to the diagnostics list.
	 */
	protected static void addDiagnostics(STDiagnostics diagnostics) {
		// A second registration under the same name replaces the table entry but adds a second
		// entry to the list.
		getDiagnosticsList().addElement(diagnostics);
		getDiagnosticsTable().put(diagnostics.getDiagnosticsName(),diagnostics);

		// Listeners are notified while the caller's lock is still held, because createDiagnostics
		// is synchronized.
		fireDiagnosticsEvent(new STDiagnosticsEvent(0,diagnostics));
	}

	/**
	 * Adds the given diagnostics listener to the diagnostics listener list.
	 *
	 * @param listener the diagnostics listener to be added to the diagnostics listener list.
	 */
	public static void addDiagnosticsListener(STDiagnosticsListener listener) {
		getDiagnosticsListenerList().addElement(listener);
	}

	/**
	 * Creates and returns an instance of a diagnostics solution named after the
	 * simple name of the given class.
	 *
	 * @param classType the class representing the source of the tagged data.
	 * @return the diagnostics solution.
	 */
	public static synchronized STDiagnostics createDiagnostics(Class classType) {
		String diagnosticName = classType.getName();
		// Keeps only the simple name, for example "a.b.Foo" becomes "Foo", so classes with the
		// same simple name in different packages share one instance.
		String[] parts = diagnosticName.split("\\.");
		if (parts.length > 0)
			diagnosticName = parts[parts.length - 1];
		return (createDiagnostics(diagnosticName));
	}

	/**
	 * Returns the diagnostics solution with the given name, creating and registering
	 * it if it does not exist yet.
	 *
	 * @param diagnosticsName the name for the source of the tagged data.
	 * @return the diagnostics solution.
	 */
	public static synchronized STDiagnostics createDiagnostics(String diagnosticsName) {
		STDiagnostics diagnostics = getDiagnosticsWithName(diagnosticsName);
		if (diagnostics == null) {

			diagnostics = new STDiagnostics(diagnosticsName);

			// Once listed mode is on, names that are not on the list start out disabled, and
			// setEnabled cannot turn them back on.
			if (isListedDiagnosticsEnabled() && !getListedDiagnosticsTable().containsKey(diagnosticsName))
				diagnostics.protectedSetEnabled(false);

			addDiagnostics(diagnostics);
		}
		return (diagnostics);
	}

	/**
	 * Returns the diagnostics list.
	 *
	 * @return the diagnostics list.
	 */
	public static Vector enumerateDiagnostics() {
		// Returns a copy so callers can iterate without being affected by later registrations.
		return ((Vector) getDiagnosticsList().clone());
	}

	/**
	 * Logs the given tagged data representing the error data.
	 *
	 * @param message the tagged data to be logged.
	 *
	 * @see #errorOutput(int, String)
	 * @see #ERROR_ENABLED
	 * @see #getFormattedOutput(String, String)
	 */
	public void errorOutput(String message) {
		errorOutput(LOG_LEVEL_NORMAL,message);			
	}
	
	/**
	 * 
	 * @param level the log level value for the message
	 * @param message the tagged data to be logged
	 * @see #LOG_LEVEL_NORMAL 
	 * @see #LOG_LEVEL_TRACE
	 * @see #LOG_LEVEL_DEBUG
	 */
	public void errorOutput(int level, String message) {
		// Error output ignores the per-instance Enabled flag and CONSOLE_ENABLED, and is gated
		// only by the global flag and the level.
		if (ERROR_ENABLED && logLevel >= level) {
		    if (Service_Provider != null) 
		    	Service_Provider.errorOutput(this,message);
		    else
		    	System.out.println(getFormattedOutput(Diagnostics_Name,message));					
		}		
	}

	/**
	 * Logs the given exception stack with the given tagged data representing
	 * the run-time exception data.
	 *
	 * @param message the tagged data representing the run-time exception data.
	 * @param throwable the exception stack to be included in the logged tagged data.
	 */
	public void exceptionOutput(String message, Throwable throwable) {
		// Exception output ignores both logLevel and the per-instance flags.
		if (EXCEPTION_ENABLED) {

			if (Service_Provider!=null)
				Service_Provider.exceptionOutput(this,message,throwable);

			else {
				System.out.println(" - "+getFormattedOutput(Diagnostics_Name,message));
				// throwable must be non-null here; a null value throws a NullPointerException on
				// the console path.
				System.out.println(" - "+throwable.getMessage());
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * Notifies all of the diagnostics listeners managing a diagnostics event.  Each
	 * diagnostics listener will be notified of the given diagnostics event for
	 * a specific diagnostics solution.
	 *
	 * @param diagnosticsEvent the diagnostics event to be managed by all of the associated
	 * diagnostics listeners.
	 */
	protected static void fireDiagnosticsEvent(STDiagnosticsEvent diagnosticsEvent) {
		Vector listener_List = null;
		Enumeration eventList = null;
		STDiagnosticsListener listener = null;

		if (Diagnostics_Listener_List!=null) {
			synchronized (Diagnostics_Listener_List) {
				// The listeners are iterated over a snapshot, so they can add or remove listeners
				// during the event without a ConcurrentModificationException.
				listener_List = (Vector)Diagnostics_Listener_List.clone();
			}

			for (eventList=listener_List.elements();eventList.hasMoreElements();) {
				listener = (STDiagnosticsListener)eventList.nextElement();

				try {
					listener.handleDiagnosticsEvent(diagnosticsEvent);
				}
				catch (Exception exception) {
					// A failing listener is reported and the loop moves on, so the remaining
					// listeners are still notified.
					Diagnostics.exceptionOutput("fireDiagnosticsEvent",exception);
				}
			}
		}
	}

	/**
	 * Returns the diagnostics list. If the diagnostics list is null, creates
	 * a new Vector for the diagnostics list.
	 *
	 * @return the diagnostics list.
	 */
	protected static Vector getDiagnosticsList() {
		// This lazy creation is not synchronized; it relies on the callers being inside the
		// synchronized static methods.
		if (Diagnostics_List==null) Diagnostics_List = new Vector();

		return (Diagnostics_List);
	}

	/**
	 * Returns the diagnostics listener list. If the diagnostics listener list is null,
	 * creates a new Vector for the diagnostics listener list.
	 *
	 * @return the diagnostics listener list.
	 */
	protected static Vector getDiagnosticsListenerList() {
		if (Diagnostics_Listener_List==null) Diagnostics_Listener_List = new Vector();

		return (Diagnostics_Listener_List);
	}

	/**
	 * Returns the diagnostic name used in output messages.
	 * @return this diagnostic source name.
	 */
	public String getDiagnosticsName() {
		return (Diagnostics_Name);
	}

	/**
	 * Returns the diagnostics table. If the diagnostics table is null, creates a new
	 * Hashtable for the diagnostics table.
	 *
	 * @return the diagnostics table.
	 */
	protected static Hashtable getDiagnosticsTable() {
		if (Diagnostics_Table==null) Diagnostics_Table = new Hashtable();

		return (Diagnostics_Table);
	}

	/**
	 * Returns the diagnostic solution associated with the given name associated
	 * with the source of tagged trace data.
	 *
	 * @param diagnosticsName the name for the source of the tagged trace data.
	 * @return the diagnostic solution associated with the given name associated
	 * with the source of tagged trace data.
	 */
	protected static STDiagnostics getDiagnosticsWithName(String diagnosticsName) {
		return ((STDiagnostics)getDiagnosticsTable().get(diagnosticsName));
	}

	/**
	 * Returns the list of named diagnostics modules that shall be enabled
	 * when iniatializeListedDiagnostics is invoked by a client-oriented runtime
	 * environment.
	 */
	protected static Hashtable getListedDiagnosticsTable() {
		return (listedDiagnosticsTable);
	}

	/**
	 * Initializes the listed diagnostics from the given properties, enabling only
	 * the diagnostics whose names are listed.
	 */
	public static synchronized void initializeListedDiagnostics(Properties diagnosticsProperties) {

		if (diagnosticsProperties.containsKey(LISTED_DIAGNOSTICS_COUNT_KEY)) {
			// A count that is not numeric throws a NumberFormatException to the caller; a count of
			// zero or less leaves everything unchanged.
			int count = Integer.parseInt(diagnosticsProperties.getProperty(LISTED_DIAGNOSTICS_COUNT_KEY));
			if (count > 0) {

				Hashtable listedDiagnosticsTable = new Hashtable();
				Hashtable removedDiagnosticsTable = null;
				STDiagnostics diagnostic = null;

				String key = null;

				/*
				         * Build-up a list of diagnostics to enable.
				         */
				for (int i=1;i<=count;i++) {
					key = LISTED_DIAGNOSTICS_NAME_KEY_PREFIX + Integer.toString(i);
					// Numbering gaps are skipped, and any index above count is never read.
					if (diagnosticsProperties.containsKey(key))
						listedDiagnosticsTable.put(diagnosticsProperties.getProperty(key),new Boolean(true));
				}

				/*
				         * Set the list of diagnostics to remove.
				         */
				removedDiagnosticsTable = getDiagnosticsTable();

				/*
				         * Recreate the diagnostics list and table.
				         */
				Diagnostics_List = new Vector();
				// Both collections are rebuilt, so addDiagnostics below fires a fresh event for
				// every existing instance.
				Diagnostics_Table = new Hashtable();

				/*
				         * Iterate over the removed list of diagnostics, enabling
				         * only those associated with the of names of diagnostics
				         * to be added to the diagnostics list and table.
				         */
				String name = null;
				for (Enumeration enumerator=removedDiagnosticsTable.keys();enumerator.hasMoreElements();) {
					name = (String)enumerator.nextElement();
					diagnostic = (STDiagnostics)removedDiagnosticsTable.get(name);

					// Existing instances are switched on or off according to the list; this
					// overrides any earlier call to setEnabled.
					if (listedDiagnosticsTable.containsKey(diagnostic.getDiagnosticsName()))
						diagnostic.protectedSetEnabled(true);
					else diagnostic.protectedSetEnabled(false);

					addDiagnostics(diagnostic);
				}

				/*
				         * Set listed diagnostics flag to 'true' indicating that all
				         * diagnostics not included in the list of named diagnostics
				         * should not be allowed to reenable.
				         */
				setListedDiagnosticsTable(listedDiagnosticsTable);
				// The flag is set last, after the table is in place, because createDiagnostics
				// reads the table only once this flag is true.
				setListedDiagnosticsEnabled(true);
			}
		}
	}

	/**
	 * Returns if this diagnostic object is enabled.
	 *
	 * @return <code>true</code> if this object is enabled.
	 * Returns <code>false</code> otherwise.
	 */
	public boolean isEnabled() {
		return (Enabled);
	}

	/**
	 * Returns if notify output is globally enabled.
	 * @return <code>true</code> if notify output is enabled.
	 * Returns <code>false</code> otherwise.
	 */
	public static boolean isGlobalNotifyEnabled() {
		return (NOTIFY_ENABLED);
	}

	/**
	 * Returns if trace output is globally enabled.
	 * @return <code>true</code> if trace output is enabled.
	 * Returns <code>false</code> otherwise.
	 */
	public static boolean isGlobalTraceEnabled() {
		return (TRACE_ENABLED);
	}

	/**
	 * Returns if warning output is globally enabled.
	 * @return <code>true</code> if warning output is enabled.
	 * Returns <code>false</code> otherwise.
	 */
	public static boolean isGlobalWarningEnabled() {
		return (WARNING_ENABLED);
	}

	/**
	 * Returns the flag indicating if diagnostics should be enabled on a
	 * client-oriented environment.
	 */
	protected static boolean isListedDiagnosticsEnabled() {
		return (listedDiagnosticsEnabled);
	}

	/**
	 * Returns if notify output is enabled for this object.
	 * @return <code>true</code> if notify output is enabled for this object.
	 * Returns <code>false</code> otherwise.
	 */
	public boolean isNotifyEnabled() {
		return (Notify_Enabled);
	}

	/**
	 * Returns if trace output is enabled for this object.
	 * @return <code>true</code> if trace output is enabled for this object.
	 * Returns <code>false</code> otherwise.
	 */
	public boolean isTraceEnabled() {
		return (Trace_Enabled);
	}

	/**
	 * Returns if warning output is enabled for this object.
	 * @return <code>true</code> if warning output is enabled for this object.
	 * Returns <code>false</code> otherwise.
	 */
	public boolean isWarningEnabled() {
		return (Warning_Enabled);
	}

	/**
	 * Logs the given tagged data representing the notification data.
	 *
	 * @param message the tagged data to be logged.
	 *
	 * @see #notifyOutput(int, String)
	 * @see #NOTIFY_ENABLED
	 * @see #getFormattedOutput(String, String)
	 * @see #CONSOLE_ENABLED
	 */
	public void notifyOutput(String message) {
		notifyOutput(LOG_LEVEL_NORMAL,message);
	}
	
	/**
	 * 
	 * @param level the log level value for the message
	 * @param message the tagged data to be logged
	 * @see #LOG_LEVEL_NORMAL 
	 * @see #LOG_LEVEL_TRACE
	 * @see #LOG_LEVEL_DEBUG
	 */
	public void notifyOutput(int level, String message) {
		// All four conditions must hold: the global flag, the level, the instance's Enabled flag
		// and its notify flag.
		if (NOTIFY_ENABLED && logLevel >= level && Enabled && Notify_Enabled) {
		    if (Service_Provider!=null) 
		    	Service_Provider.notifyOutput(this,message);
		    else if (CONSOLE_ENABLED)
		    	System.out.println(getFormattedOutput(Diagnostics_Name,message));
		}		
	}

	/**
	 * Sets the enabled flag for this object to the given value.
	 *
	 * @param enabled <code>true</code> to enabled this object;
	 * <code>false</code> to disable this object.
	 */
	protected void protectedSetEnabled(boolean enabled) {
		Enabled = enabled;
	}

	/**
	 * Removes the given diagnostics listener from the diagnostics listener list.
	 *
	 * @param listener the diagnostics listener to be removed from the diagnostics listener list.
	 */
	public static void removeDiagnosticsListener(STDiagnosticsListener listener) {
		getDiagnosticsListenerList().removeElement(listener);
	}

	/**
	 * Sets the enabled flag at this object to the indicated value assuming this
	 * is a daemon-oriented environment. If this in a client-oriented environment,
	 * the enabled flag will not be set.
	 *
	 * @param enabled <code>true</code> to enabled this object;
	 * <code>false</code> to disable this object.
	 */
	public void setEnabled(boolean enabled) {
		// In listed mode this call is silently ignored, so the list alone decides which instances
		// are enabled.
		if (!isListedDiagnosticsEnabled()) Enabled = enabled;
	}

	/**
	 * Sets the global enabled flag at this object to the indicated value.
	 *
	 * @param enabled <code>true</code> to enabled notify output;
	 * <code>false</code> to disable notify output.
	 */
	public static void setGlobalNotifyEnabled(boolean enabled) {
		NOTIFY_ENABLED = enabled;
	}

	/**
	 * Sets the global enabled flag at this object to the indicated value.
	 *
	 * @param enabled <code>true</code> to enabled trace output;
	 * <code>false</code> to disable trace output.
	 */
	public static void setGlobalTraceEnabled(boolean enabled) {
		TRACE_ENABLED = enabled;
	}

	/**
	 * Sets the global enabled flag at this object to the indicated value.
	 *
	 * @param enabled <code>true</code> to enabled warning output;
	 * <code>false</code> to disable warning output.
	 */
	public static void setGlobalWarningEnabled(boolean enabled) {
		WARNING_ENABLED = enabled;
	}

	/**
	 * Sets the flag indicating if diagnostics should be enabled on a
	 * client-oriented environment.
	 */
	protected static void setListedDiagnosticsEnabled(boolean enabled) {
		listedDiagnosticsEnabled = enabled;
	}

	/**
	 * Sets the table of names that will match the diagnostic names to be enabled.
	 * This method should not be called directly.
	 */
	protected static void setListedDiagnosticsTable(Hashtable table) {
		listedDiagnosticsTable = table;
	}

	/**
	 * Sets the notify enabled flag at this object to the indicated value.
	 * These flags can be used to perform hierarchical trace filtering
	 * assuming a specialized logging service handles package naming and caches
	 * filtering status for performance.
	 */
	public void setNotifyEnabled(boolean enabled) {
		Notify_Enabled = enabled;
	}

	/**
	 * Sets the service provider for output logging.
	 *
	 * @param serviceProvider the service provider for output logging.
	 */
	public static void setServiceProvider(STDiagnosticsServiceProvider serviceProvider) {
		Service_Provider = serviceProvider;
		if (Service_Provider!=null) {

			// Once a provider is set, everything printed to System.out or System.err is routed,
			// line by line, into diagnostics named "System.out" and "System.err".
			System.setOut(new PrintStream(new STDiagnosticsOutputStream("System.out",false,System_Out)));
			System.setErr(new PrintStream(new STDiagnosticsOutputStream("System.err",true,System_Err)));
		}
		else {
			// Passing null restores the original streams captured when the class was loaded.
			System.setOut(System_Out);
			System.setErr(System_Err);
		}
	}

	/**
	 * Sets the trace enabled flag at this object to the indicated
	 * value. These flags can be used to perform hierarchical trace
	 * filtering assuming a specialized logging service handles package
	 * naming and caches filtering status for performance.
	 */
	public void setTraceEnabled(boolean enabled) {
		Trace_Enabled = enabled;
	}

	/**
	 * Sets the warning enabled flag at this object to the indicated value.
	 * These flags can be used to perform hierarchical trace filtering
	 * assuming a specialized logging service handles package naming and caches
	 * filtering status for performance.
	 */
	public void setWarningEnabled(boolean enabled) {
		Warning_Enabled = enabled;
	}
	
	/**
	 * Sets the pattern used to format log output.
	 * 
	 * @param format the message format pattern; ignored when <code>null</code>
	 */
	public static void setLogFormat(String format){
		if(format != null){
			// A null format is ignored, so the current pattern stays in place.
			if(formatter == null)
				formatter = new STMessageFormat(format);
			else formatter.applyPattern(format);
		}
	}
	
	/**
	 * Sets the logging level of output.
	 * 
	 * @param level the level for the logging output
	 * 
	 * @see STDiagnostics#LOG_LEVEL_DEBUG
	 * @see STDiagnostics#LOG_LEVEL_TRACE
	 */
	public static void setLogLevel(int level) {
		// Values of zero or less are ignored; a message is emitted only when its level is at or
		// below logLevel, for example logLevel 5 lets levels 1 and 5 through but not level 10.
		if (level > 0)
			logLevel = level;
	}
	
	/**
	 * Returns the logging level of output
	 */
	public static int getLogLevel() {
		return logLevel;
	}
	
	/**
	 * Logs the given tagged data representing the trace data associated with
	 * a particular category.
	 *
	 * @param message the tagged data to be logged.
	 * 
	 * @see #traceOutput(int, String)
	 * @see #TRACE_ENABLED
	 * @see #getFormattedOutput(String, String)
	 * @see #CONSOLE_ENABLED
	 */
	public void traceOutput(String message) {
		traceOutput(LOG_LEVEL_NORMAL,message);			
	}
	
	/**
	 * 
	 * @param level the log level value for the message
	 * @param message the tagged data to be logged
	 * @see #LOG_LEVEL_NORMAL 
	 * @see #LOG_LEVEL_TRACE
	 * @see #LOG_LEVEL_DEBUG
	 */
	public void traceOutput(int level, String message) {
		if (TRACE_ENABLED && logLevel >= level && Enabled && Trace_Enabled) {
		    if (Service_Provider != null) 
		    	Service_Provider.traceOutput(this,message);
		    else if (CONSOLE_ENABLED)
		    	System.out.println(getFormattedOutput(Diagnostics_Name,message));
		}		
	}

	/**
	 * Logs the given tagged data representing the warning data.
	 *
	 * @param message the tagged data to be logged.
	 * 
	 * @see #warningOutput(int, String)
	 * @see #WARNING_ENABLED
	 * @see #getFormattedOutput(String, String)
	 * @see #CONSOLE_ENABLED
	 */
	public void warningOutput(String message) {
		warningOutput(LOG_LEVEL_NORMAL,message);
	}
	
	/**
	 * 
	 * @param level the log level value for the message
	 * @param message the tagged data to be logged
	 * @see #LOG_LEVEL_NORMAL 
	 * @see #LOG_LEVEL_TRACE
	 * @see #LOG_LEVEL_DEBUG
	 */
	public void warningOutput(int level, String message) {
		if (WARNING_ENABLED && logLevel >= level && Enabled && Warning_Enabled) {
		    if (Service_Provider != null) 
		    	Service_Provider.warningOutput(this,message);
		    else if (CONSOLE_ENABLED)
		    	System.out.println(getFormattedOutput(Diagnostics_Name,message));
		}		
	}

	/**
	 * Returns a formatted string created with provided sources names and message parameter.
	 * The formatted string will match the following mask:
	 * [date] \t thread \t module \t message <br>
	 * where \t symbolizes tab character, and thread and module names are right padded with
	 * spaces or truncated to fit within THREAD_COLUMN_WIDTH and MODULE_COLUMN_WIDTH.
	 * 
	 * @param diagnosticsName the name of the source of the message
	 * @param message the message to be formatted
	 * @return the formatted output line
	 * 
	 * @see #DEFAULT_LOG_FORMAT
	 * @see #setSize(java.lang.StringBuffer, int)
	 */
	protected String getFormattedOutput(String diagnosticsName,String message) {
		StringBuffer output = new StringBuffer();
		StringBuffer threadName = new StringBuffer(Thread.currentThread().getName());
		StringBuffer source = new StringBuffer(diagnosticsName);
		
		setSize(threadName, THREAD_COLUMN_WIDTH);
		// Both columns are padded or cut to exactly 28 characters, so the tab-separated columns
		// stay aligned.
		setSize(source, MODULE_COLUMN_WIDTH);
		
		Object parameters[] = new Object[]{new Date(),threadName.toString(),source.toString(),message};
		formatter.format(parameters, output, null);
			
		return output.toString();		
	}	
	
	/**
	 * set the size of the provided StringBuffer to the given size padding it with 
	 * spaces if necessary 
	 * 
	 * @param sb the StringBuffer being resized
	 * @param size desired size of the StringBuffer
	 * @see {@link java.lang.StringBuffer}
	 */
	protected void setSize(StringBuffer sb, int size) {
		int length = sb.length();
		// setLength truncates longer content, and when it grows the buffer it fills with NUL
		// characters, which the loop then replaces with spaces.
		sb.setLength(size);
		for (int i = length; i < size; i++)
			sb.setCharAt(i, ' ');
	}


}
