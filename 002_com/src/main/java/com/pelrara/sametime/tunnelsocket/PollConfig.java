/*
 * Supplies fixed polling settings as package-level getters over compile-time constants: polling
 * enabled, a 60000 ms (one minute) interval, a report multiple of 10 and a report level of 3.
 * describe formats these as CRLF-terminated lines, and the private constructor prevents instances.
 */
package com.pelrara.sametime.tunnelsocket;

public class PollConfig {
	private final static long REPORT_LEVEL = 3;

	private final static long REPORT_MULTIPLE = 10;

	/**
	 * Interval in milliseconds.
	 */
	private final static long INTERVAL = 60000;

	private final static boolean ENABLED = true;

	static long getReportLevel() {
		return (REPORT_LEVEL);
	}

	static long getReportMultiple() {
		return (REPORT_MULTIPLE);
	}

	static long getInterval() {
		return (INTERVAL);
	}

	static boolean isEnabled() {
		return (ENABLED);
	}

	public static String describe() {
		StringBuffer sb = new StringBuffer("");
		sb.append("-- Enabled: " + isEnabled() + "\r\n");
		sb.append("-- Interval: " + getInterval() + "\r\n");
		sb.append("-- Report Multiple: " + getReportMultiple() + "\r\n");
		sb.append("-- Report Level: " + getReportLevel() + "\r\n");
		return sb.toString();
	}

	private PollConfig() {
	}
}
