/*
 * Prints diagnostic lines to standard output for callers that pass a name, a numeric level and a
 * message. initialize picks the enabled flag and the threshold from the given properties, falling
 * back to system properties and then to defaults. It stores them in static fields shared by all
 * instances. Each print call applies both checks and then formats with getFormattedOutput.
 */
package com.pelrara.sametime.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class SystemOutServiceProvider implements DiagnosticsServiceProvider {

	public static final String SYSTEM_OUT_DIAGNOSTICS_ENABLED = "SystemOutDiags";

	public static final String SYSTEM_OUT_DIAGNOSTICS_LEVEL = "SystemOutDiags.level";

	public static final String DATE_TIME_FORMAT = "MM/dd H:mm:ss.SSS";

	/**
	 * Static, so one initialize call switches output for every instance.
	 */
	private static boolean systemOutEnabled = true;

	private static int systemOutLevel = Integer.MAX_VALUE;

	public SystemOutServiceProvider() {
		super();
	}

	/**
	 * @see com.pelrara.sametime.diagnostics.DiagnosticsServiceProvider#initialize(java.util.Properties)
	 */
	public void initialize(Properties properties) {

		String enabledStr = "true";
		boolean enabled = false;

		String levelStr = Integer.toString(Integer.MAX_VALUE);
		int level = Integer.MAX_VALUE;

		// The supplied properties take precedence; the system property is read only when the key
		// is absent. Both must be in place before initialize runs.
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
			// Only "true" in any case enables output; other text disables it.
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
			level = Integer.parseInt(levelStr);
		}
		catch (Exception e) {
			level = Integer.MAX_VALUE;
		}
		setSystemOutLevel(level);
	}

	/**
	 * @see com.pelrara.sametime.diagnostics.DiagnosticsServiceProvider#print(java.lang.String, int, java.lang.String)
	 */
	public void print(String name, int superLevel, String msg) {

		// A message prints when its level is at or below the threshold. With a threshold of 3, a
		// level-2 message prints and a level-4 message does not.
		if (isSystemOutEnabled() && superLevel <= getSystemOutLevel()) {
			String out = getFormattedOutput(name, superLevel, msg);
			System.out.println(out);
		}
	}

	/**
	 * @see com.pelrara.sametime.diagnostics.DiagnosticsServiceProvider#print(java.lang.String, int, java.lang.String,
	 * java.lang.Throwable)
	 */
	public void print(String name, int superLevel, String msg, Throwable exception) {
		if (isSystemOutEnabled() && superLevel <= getSystemOutLevel()) {
			String out = getFormattedOutput(name, superLevel, msg);
			System.out.println(out);
			// printStackTrace() with no argument writes to System.err, so the trace may appear on
			// a different stream from its header line.
			exception.printStackTrace();
		}
	}

	/**
	 * Produces "timestamp name[level] msg". For example, name "Conn" at level 3 becomes "Conn[3]"
	 * after the time, and the date pattern omits the year.
	 */
	protected String getFormattedOutput(String name, int level, String msg) {
		StringBuffer buff = new StringBuffer();

		//Create the output
		buff.append(new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date()));
		buff.append(" ");
		buff.append(name);
		buff.append("[");
		buff.append(Integer.toString(level));
		buff.append("] ");
		buff.append(msg);
		return buff.toString();
	}

	public static boolean isSystemOutEnabled() {
		return systemOutEnabled;
	}

	public static void setSystemOutEnabled(boolean enabled) {
		systemOutEnabled = enabled;
	}

	public static int getSystemOutLevel() {
		return systemOutLevel;
	}

	public static void setSystemOutLevel(int level) {
		systemOutLevel = level;
	}
}
