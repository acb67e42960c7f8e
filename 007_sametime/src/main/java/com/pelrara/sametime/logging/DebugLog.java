package com.pelrara.sametime.logging;

import java.util.Hashtable;

/**
 * A named debug log on System.err. Warnings and errors always print; trace, debug, log and info
 * lines print only once the log is enabled or made verbose.
 */
public class DebugLog {

	/**
	 * One log per name, shared by every caller. getLog is synchronized, so two threads never make
	 * two logs for one name.
	 */
	private static final Hashtable logs = new Hashtable();

	private final String name;

	private boolean enabled = false;

	private boolean verbose = false;

	private DebugLog(String name) {
		this.name = name;
	}

	/** Returns the log of that name, made on first use. */
	public static synchronized DebugLog getLog(String name) {
		DebugLog log = (DebugLog) logs.get(name);
		if (log == null) {
			log = new DebugLog(name);
			logs.put(name, log);
		}
		return log;
	}

	/**
	 * Same as getLog: repeated calls return the same log.
	 */
	public static DebugLog create(String name) {
		return getLog(name);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void trace(String msg) {
		detail("TRACE", msg);
	}

	public void debug(String msg) {
		detail("DEBUG", msg);
	}

	public void log(String msg) {
		detail("LOG", msg);
	}

	public void info(String msg) {
		detail("INFO", msg);
	}

	public void warn(String msg) {
		print("WARN", msg);
	}

	public void error(String msg) {
		print("ERROR", msg);
	}

	/**
	 * Printed whether or not the log is enabled. The stack trace also goes to System.err.
	 */
	public void logException(String msg, Exception e) {
		print("ERROR", msg + ": " + e);
		e.printStackTrace();
	}

	private void detail(String level, String msg) {
		// Either flag turns on trace, debug, log and info output.
		if (enabled || verbose) {
			print(level, msg);
		}
	}

	private void print(String level, String msg) {
		System.err.println(level + " " + name + " " + msg);
	}
}
