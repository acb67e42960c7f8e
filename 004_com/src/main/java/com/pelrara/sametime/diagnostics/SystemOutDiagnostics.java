/*
 * Writes diagnostic messages to standard output, filtered by an on/off switch and a numeric
 * severity threshold. initialize reads both settings from a properties file, then from system
 * properties, then from defaults, and stores them in static fields. Because those fields are
 * static, every instance shares them, and the last initialize or setter call wins. Each output
 * method checks the switch and the threshold first. It then formats one line with
 * getFormattedOutput and prints it, together with any stack trace, while holding the System.out
 * lock.
 */
package com.pelrara.sametime.diagnostics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class SystemOutDiagnostics extends Diagnostics {

	public static final String SYSTEM_OUT_DIAGNOSTICS_ENABLED = "SystemOutDiags";

	private static final String DEFAULT_INITIALIZATION_FILEPATH = "SametimeDiagnostics.properties";

	private static final String INITIALIZATION_FILEPATH_KEY = "SametimeDiagnostics.filepath";

	public static final String SYSTEM_OUT_DIAGNOSTICS_LEVEL = "SystemOutDiags.level";

	public static final String DATE_TIME_FORMAT = "MM/dd/yy H:mm:ss.SSS";

	/**
	 * Static, so it is shared by every instance. Output methods return at once while this is
	 * false.
	 */
	private static boolean systemOutEnabled = true;

	/**
	 * Highest severity number that still prints. The default Integer.MAX_VALUE lets every level
	 * through until initialize or setSystemOutLevel lowers it.
	 */
	private static int systemOutLevel = Integer.MAX_VALUE;

	/**
	 * Lower numbers are more severe. A message prints only when its level is at most
	 * systemOutLevel. With a threshold of 3, warnings (3), errors (2) and critical messages (1)
	 * print, but notify (4) and trace (5) are dropped.
	 */
	public static final int LEVEL_PERF_LOG = 6;

	public static final int LEVEL_TRACE = 5;

	public static final int LEVEL_NOTIFY = 4;

	public static final int LEVEL_WARNING = 3;

	public static final int LEVEL_ERROR = 2;

	public static final int LEVEL_CRITICAL = 1;

	private Properties properties = null;

	/**
	 * Per-instance label written into each output line. It stays null until setName is called, and
	 * then StringBuffer.append writes the text "null".
	 */
	private String name = null;

	@Override
    public void initialize(String initParams) {

		// These defaults apply when neither the properties file nor the system properties define a
		// key, so output starts enabled with no level filtering.
		String enabledStr = "true";
		boolean enabled = false;

		String levelStr = Integer.toString(Integer.MAX_VALUE);
		int level = Integer.MAX_VALUE;

		properties = readProperties();

		// The properties file wins over a system property of the same name. The system property is
		// consulted only when the file lacks the key.
		if (properties.containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)) {
			enabledStr = properties.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
		}
		else {
			// Fall back to the system property
			if (System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)) {
				enabledStr = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
			}
		}
		try {
			// Boolean.valueOf yields true only for "true" in any case. Any other text, such as
			// "yes" or "1", disables output rather than reaching the catch.
			enabled = Boolean.valueOf(enabledStr).booleanValue();
		}
		catch (Exception e) {
			enabled = false;
		}
		setSystemOutEnabled(enabled);

		if (properties.containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)) {
			levelStr = properties.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
		}
		else {
			// Fall back to the system property
			if (System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)) {
				levelStr = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
			}
		}
		try {
			// A non-numeric value such as "high" throws NumberFormatException. The level then
			// falls back to Integer.MAX_VALUE, so an unreadable setting prints everything.
			level = Integer.parseInt(levelStr);
		}
		catch (Exception e) {
			level = Integer.MAX_VALUE;
		}
		setSystemOutLevel(level);
	}

	/**
	 * Sets the name of this Diagnostics object.  This is useful for
	 *  differentiating between output from different objects.
	 * @param name String to be associated with this Diagnostics object.
	 */
	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name of this Diagnostics Object
	 * @return The name of this diagnostics object
	 */
	protected String getName() {
		return name;
	}

	@Override
    public void logPerfOutput(String logString) {

	}

	@Override
    public void logPerfOutput(String msg, Properties eParams) {

	}

	@Override
    public void traceOutput(String msg) {
		if (!isSystemOutEnabled())
			return;

		// LEVEL_TRACE is the largest printed level, so trace output is the first to be suppressed.
		// Any threshold of 4 or less hides it.
		if (LEVEL_TRACE > getSystemOutLevel())
			return;

		// Holding the stream's lock keeps this line whole relative to other writers that also lock
		// System.out. In the overloads with a Throwable, it also keeps the stack trace directly
		// under its header line.
		synchronized (System.out) {
			System.out.println(getFormattedOutput("Trace ", msg));
		}
	}

	@Override
    public void traceOutput(String msg, Throwable exception) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_TRACE > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Trace ", msg));
			exception.printStackTrace(System.out);
		}
	}

	@Override
    public void notifyOutput(String msg) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_NOTIFY > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Notify", msg));
		}
	}

	@Override
    public void notifyOutput(String msg, Throwable exception) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_NOTIFY > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Notify", msg));
			exception.printStackTrace(System.out);
		}
	}

	@Override
    public void warningOutput(String msg) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_WARNING > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Warn  ", msg));
		}
	}

	@Override
    public void warningOutput(String msg, Throwable exception) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_WARNING > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Warn  ", msg));
			exception.printStackTrace(System.out);
		}
	}

	@Override
    public void errorOutput(String msg) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_ERROR > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Error ", msg));
		}
	}

	@Override
    public void errorOutput(String msg, Throwable exception) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_ERROR > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Error", msg));
			exception.printStackTrace(System.out);
		}
	}

	@Override
    public void exceptionOutput(String msg) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_CRITICAL > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Crit  ", msg));
		}
	}

	@Override
    public void exceptionOutput(String msg, Throwable exception) {
		if (!isSystemOutEnabled())
			return;

		if (LEVEL_CRITICAL > getSystemOutLevel())
			return;

		synchronized (System.out) {
			System.out.println(getFormattedOutput("Crit  ", msg));
			exception.printStackTrace(System.out);
		}
	}

	protected static Properties readProperties() {
		Properties props = new Properties();

		// Any failure here leaves the returned Properties empty, for example a missing file or an
		// unreadable stream. initialize then falls through to system properties and defaults
		// instead of failing.
		try {
			String initFilepath = DEFAULT_INITIALIZATION_FILEPATH;

			// The SametimeDiagnostics.filepath system property, when set, replaces the default
			// file name. The chosen name is used both as a classpath resource name and as a file
			// path.
			if (System.getProperties().containsKey(INITIALIZATION_FILEPATH_KEY)) {
				initFilepath = System.getProperty(INITIALIZATION_FILEPATH_KEY);
			}
			props.load(loadResource(initFilepath));
		}
		catch (Throwable t) {
			// Not initialized if we get here; the properties stay empty
		}
		return props;
	}

	/**
	 * Opens the named resource, trying the class loader, then the system
	 * class loader, and finally the file system.
	 * 
	 * @param resource The name or path of the resource to open
	 * @return The stream of the resource
	 * @throws IOException Thrown if the resource can't be opened as a file either
	 */
	protected static InputStream loadResource(String resource) throws IOException {
		InputStream is = null;
		// Lookup order is the class loader of DiagnosticsFactory, then the system class loader,
		// then the file system. Errors from either loader are ignored so the next source is still
		// tried.
		ClassLoader loader = (DiagnosticsFactory.class).getClassLoader();
		if (loader != null) {
			try {
				is = loader.getResourceAsStream(resource);
			}
			catch (Throwable t) {
			}
		}
		if (is == null) {
			try {
				is = ClassLoader.getSystemResourceAsStream(resource);
			}
			catch (Throwable t) {
			}
		}
		// Reached only when both loaders found nothing. FileInputStream throws
		// FileNotFoundException for a missing path, which readProperties catches.
		if (is == null) {
			is = new FileInputStream(resource);
		}
		return is;
	}

	public static boolean isSystemOutEnabled() {
		return systemOutEnabled;
	}

	public static void setSystemOutEnabled(boolean b) {
		systemOutEnabled = b;
	}

	public static int getSystemOutLevel() {
		return systemOutLevel;
	}

	public static void setSystemOutLevel(int i) {
		systemOutLevel = i;
	}

	protected String getFormattedOutput(String level, String msg) {
		Thread thread = Thread.currentThread();
		StringBuffer buff = new StringBuffer();
		// A new SimpleDateFormat is built on every call because that class is not thread-safe.
		// Sharing one instance across logging threads could garble timestamps.
		buff.append(new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date()));
		buff.append(" [");
		buff.append(level);
		// The layout is timestamp, [level label], [ thread name ], [ diagnostics name ], then the
		// message, each part separated by spaces.
		buff.append("] [ ");
		buff.append(thread.getName());
		buff.append(" ] [ ");
		buff.append(getName());
		buff.append(" ] ");
		buff.append(msg);
		return buff.toString();
	}
}
