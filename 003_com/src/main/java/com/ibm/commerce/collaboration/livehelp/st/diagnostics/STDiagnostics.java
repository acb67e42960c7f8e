/*
 * Keeps a process-wide registry of named diagnostics channels and filters each message by level
 * before passing it to an installed service provider or, with none, to the console.
 * createDiagnostics returns the existing instance for a name or registers a new one. Registering
 * stores it in a name table and an ordered list, then fires a DIAGNOSTICS_ADDED event to each
 * listener. Installing a provider also redirects System.out and System.err through
 * STDiagnosticsOutputStream, so printed lines come back here as messages.
 */
package com.ibm.commerce.collaboration.livehelp.st.diagnostics;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.event.STDiagnosticsEvent;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.event.STDiagnosticsListener;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class STDiagnostics {

	/**
	 * Global switches shared by every instance; trace, notify and warning output also need the
	 * instance's own flags, while error and exception output check only their global flag.
	 */
	public static boolean		CONSOLE_ENABLED = true;
	public static boolean		TRACE_ENABLED = false;
	public static boolean		NOTIFY_ENABLED = false;
	public static boolean		WARNING_ENABLED = false;
	public static boolean		ERROR_ENABLED = true;
	public static boolean		EXCEPTION_ENABLED = true;

	/**
	 * The original standard streams, kept so setServiceProvider can wrap and later restore them
	 * even after System.out has been replaced.
	 */
	private static PrintStream	System_Out = null;
	private static PrintStream	System_Err = null;

	/**
	 * Shared instance named "Diagnostics" that fireDiagnosticsEvent uses to report exceptions
	 * thrown by listeners.
	 */
	private static STDiagnostics	Diagnostics = null;

	private static Vector			Diagnostics_Listener_List = null;
	/**
	 * Maps each name to its instance for lookup; the list beside it keeps registration order for
	 * enumerateDiagnostics, and both are created lazily.
	 */
	private static Hashtable		Diagnostics_Table = null;
	private static Vector			Diagnostics_List = null;

	private static STDiagnosticsServiceProvider		Service_Provider = null;

	static {
		// No listener list exists yet, so this instance's DIAGNOSTICS_ADDED event reaches nobody.
		Diagnostics = STDiagnostics.createDiagnostics("Diagnostics");

		System_Out = System.out;
		System_Err = System.err;
	}

	private String	Diagnostics_Name = null;
	/**
	 * All per-instance flags start true, so by default the global flags alone decide what is
	 * emitted.
	 */
	private boolean	Trace_Enabled = true;
	private boolean	Warning_Enabled = true;
	private boolean	Notify_Enabled = true;
	private boolean	Enabled = true;

	protected STDiagnostics(String diagnostics_name)
	{
		Diagnostics_Name = diagnostics_name;
	}

	public String getDiagnosticsName()
	{
		return Diagnostics_Name;
	}

	public void notifyOutput(String message)
	{
		// With the defaults NOTIFY_ENABLED is false, so nothing is emitted until
		// setGlobalNotifyEnabled(true), even if this instance is enabled.
		if (NOTIFY_ENABLED && Enabled && Notify_Enabled) {
			if (Service_Provider != null) {
				Service_Provider.notifyOutput(this, message);
			}
			else {
				if (CONSOLE_ENABLED) System.out.println(Diagnostics_Name + ":\t" + message);
			}
		}
	}

	public void traceOutput(String message)
	{
		if (TRACE_ENABLED && Enabled && Trace_Enabled) {
			if (Service_Provider != null) {
				Service_Provider.traceOutput(this, message);
			}
			else {
				if (CONSOLE_ENABLED) System.out.println(Diagnostics_Name + " " + message);
			}
		}
	}

	public void warningOutput(String message)
	{
		if (WARNING_ENABLED && Enabled && Warning_Enabled) {
			if (Service_Provider != null) {
				Service_Provider.warningOutput(this, message);
			}
			else {
				if (CONSOLE_ENABLED) System.out.println(Diagnostics_Name + " " + message);
			}
		}
	}

	public void errorOutput(String message)
	{
		// setEnabled(false) does not silence errors, and this console fallback ignores
		// CONSOLE_ENABLED.
		if (ERROR_ENABLED) {
			if (Service_Provider != null) {
				Service_Provider.errorOutput(this, message);
			}
			else {
				System.err.println(Diagnostics_Name + " " + message);
			}
		}
	}

	public void exceptionOutput(String message, Throwable throwable)
	{
		if (EXCEPTION_ENABLED) {
			if (Service_Provider != null) {
				Service_Provider.exceptionOutput(this, message, throwable);
			}
			else {
				// The message goes to standard output, while printStackTrace writes the trace to
				// standard error.
				System.out.println(" - " + Diagnostics_Name + " " + message);
				System.out.println(" - " + throwable.getMessage());
				throwable.printStackTrace();
			}
		}
	}

	public void setEnabled(boolean enabled)
	{
		this.Enabled = enabled;
	}

	public boolean isEnabled()
	{
		return Enabled;
	}

	public void setTraceEnabled(boolean enabled)
	{
		this.Trace_Enabled = enabled;
	}

	public static void setGlobalTraceEnabled(boolean enabled)
	{
		STDiagnostics.TRACE_ENABLED = enabled;
	}

	public boolean isTraceEnabled()
	{
		return Trace_Enabled;
	}

	public static boolean isGlobalTraceEnabled()
	{
		return TRACE_ENABLED;
	}

	public void setNotifyEnabled(boolean enabled)
	{
		this.Notify_Enabled = enabled;
	}

	public boolean isNotifyEnabled()
	{
		return Notify_Enabled;
	}

	public static void setGlobalNotifyEnabled(boolean enabled)
	{
		STDiagnostics.NOTIFY_ENABLED = enabled;
	}

	public static boolean isGlobalNotifyEnabled()
	{
		return NOTIFY_ENABLED;
	}

	public void setWarningEnabled(boolean enabled)
	{
		this.Warning_Enabled = enabled;
	}

	public boolean isWarningEnabled()
	{
		return Warning_Enabled;
	}

	public static void setGlobalWarningEnabled(boolean enabled)
	{
		STDiagnostics.WARNING_ENABLED = enabled;
	}

	public static boolean isGlobalWarningEnabled()
	{
		return WARNING_ENABLED;
	}

	public static void setServiceProvider(STDiagnosticsServiceProvider service_provider)
	{
		// The wrappers forward to the saved originals rather than to the current System.out, so
		// repeated calls do not stack wrappers, and createDiagnostics hands back the same
		// "System.out" and "System.err" instances each time.
		Service_Provider = service_provider;

		// With a provider, route the standard streams through it; otherwise restore the originals.
		if (Service_Provider != null) {
			System.setOut(new PrintStream(new STDiagnosticsOutputStream("System.out", false, System_Out)));
			System.setErr(new PrintStream(new STDiagnosticsOutputStream("System.err", true,  System_Err)));
		}
		else {
			System.setOut(System_Out);
			System.setErr(System_Err);
		}
	}

	/**
	 * Synchronized get-or-create: calling createDiagnostics("Chat") twice returns the same object,
	 * and only the first call registers it and fires an event.
	 */
	public static synchronized STDiagnostics createDiagnostics(String diagnostic_name)
	{
		STDiagnostics	diagnostics = null;

		diagnostics = getDiagnosticsWithName(diagnostic_name);

		if (diagnostics == null) {
			diagnostics = new STDiagnostics(diagnostic_name);
			addDiagnostics(diagnostics);
		}

		return diagnostics;
	}

	public static Vector enumerateDiagnostics()
	{
		// Returns a shallow copy, so callers can change the result without altering the registry.
		return (Vector)getDiagnosticsList().clone();
	}

	protected static Vector getDiagnosticsList()
	{
		if (Diagnostics_List == null) {
			Diagnostics_List = new Vector();
		}

		return Diagnostics_List;
	}

	protected static Hashtable getDiagnosticsTable()
	{
		if (Diagnostics_Table == null) {
			Diagnostics_Table = new Hashtable();
		}

		return Diagnostics_Table;
	}

	protected static void addDiagnostics(STDiagnostics diagnostics)
	{
		// The instance is stored before the event fires, so listeners can already look it up by
		// name.
		getDiagnosticsList().addElement(diagnostics);
		getDiagnosticsTable().put(diagnostics.getDiagnosticsName(), diagnostics);

		STDiagnosticsEvent	event = new STDiagnosticsEvent(STDiagnosticsEvent.DIAGNOSTICS_ADDED, diagnostics);
		fireDiagnosticsEvent(event);
	}

	protected static STDiagnostics getDiagnosticsWithName(String diagnostics_name)
	{
		return (STDiagnostics)getDiagnosticsTable().get(diagnostics_name);
	}

	protected static Vector getDiagnosticsListenerList()
	{
		if (Diagnostics_Listener_List == null) {
			Diagnostics_Listener_List = new Vector();
		}

		return Diagnostics_Listener_List;
	}

	public static void addDiagnosticsListener(STDiagnosticsListener listener)
	{
		getDiagnosticsListenerList().addElement(listener);
	}

	public static void removeDiagnosticsListener(STDiagnosticsListener listener)
	{
		getDiagnosticsListenerList().removeElement(listener);
	}

	protected static void fireDiagnosticsEvent(STDiagnosticsEvent event)
	{
		Vector	listeners = null;
		Enumeration iterator = null;
		STDiagnosticsListener	listener = null;

		// Listeners are snapshotted under the list's lock, so adding or removing one during
		// dispatch does not disturb this loop, and one failing listener does not stop the rest.
		if (Diagnostics_Listener_List != null) {
			synchronized (Diagnostics_Listener_List) {
				listeners = (Vector)Diagnostics_Listener_List.clone();
			}

			iterator = listeners.elements();

			while (iterator.hasMoreElements()) {
				listener = (STDiagnosticsListener)iterator.nextElement();
				try {
					listener.handleDiagnosticsEvent(event);
				}
				catch (Exception exception) {
					Diagnostics.exceptionOutput("fireDiagnosticsEvent", exception);
				}
			}
		}
	}
}
