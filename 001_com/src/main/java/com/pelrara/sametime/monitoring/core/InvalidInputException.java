/*
 * Checked exception for rejected monitoring input; getHttpErrorCode maps it to HTTP status 400. It
 * carries an optional invalidParamName, which no constructor sets, so it stays null until
 * setInvalidParamName is called. The constructors do nothing beyond the superclass call except log
 * entry and exit when FINEST logging is on.
 */
package com.pelrara.sametime.monitoring.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InvalidInputException extends Exception {

	private static final long serialVersionUID = -4015754574792703065L;

	private static String CNAME = InvalidInputException.class.getName();
	private static Logger logger = Logger.getLogger(CNAME);
	
	/**
	 * This is separate from the exception message; the messages built by ConferenceMonitorManager
	 * list the bad names there instead.
	 */
	private String invalidParamName = null;	
	
	public InvalidInputException() {
		super();
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CNAME, "InvalidInputException");
			logger.exiting(CNAME, "InvalidInputException");
		}
	}
	
	public InvalidInputException(String msg) {
		super(msg);
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CNAME, "InvalidInputException");
			logger.exiting(CNAME, "InvalidInputException");
		}
	}
	
	public InvalidInputException(Throwable cause) {
		super(cause);
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CNAME, "InvalidInputException");
			logger.exiting(CNAME, "InvalidInputException");
		}
	}
	
	public InvalidInputException(String msg, Throwable cause) {
		super(msg, cause);
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CNAME, "InvalidInputException");
			logger.exiting(CNAME, "InvalidInputException");
		}
	}
	
	// HTTP 400 Bad Request
	public int getHttpErrorCode() {
		// The code is fixed: every instance reports 400, whatever its message or cause.
		int errorCode = 400;
			if (logger.isLoggable(Level.FINEST)) {
				logger.entering(CNAME, "getHttpErrorCode");
				logger.exiting(CNAME, String.valueOf(errorCode));
			}		
		return errorCode;
	}
	
	public String getInvalidParamName() {
		return invalidParamName;
	}

	public void setInvalidParamName(String InvalidParamName) {
		this.invalidParamName = InvalidParamName;
	}

}
