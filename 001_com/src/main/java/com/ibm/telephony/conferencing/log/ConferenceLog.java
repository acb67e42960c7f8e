package com.ibm.telephony.conferencing.log;

import com.ibm.telephony.conferencing.Conference;

public class ConferenceLog {

    public static final String LOGGER_NAME = "TelephonyConferencing";

 	// Consumers of this |ConferenceLog| class are obligated to know
 	// that a Throwable fed to a logger in this project might be
 	// wrapped in here if a Conference instance is available for
 	// help in identifying the place id:
	public static class ThrowableWithId extends Throwable
	{
		private static final long serialVersionUID = 1L;
		public String id;
		public Throwable throwable;
		
		public ThrowableWithId(String id, Throwable throwable)
		{
			this.id = id;
			this.throwable = throwable;
		}
	}
	
	// As above, consumers of this |ConferenceLog| class are obligated to know
 	// that a parameter set fed to a logger from this project might have a
 	// result wrapped in here if a Conference instance is available for help in
 	// identifying the place id.
	public static class ResultWithId
	{
		public boolean resultIncluded = false;
		public String id;
		public Object result = null;
		
		public ResultWithId(String id)
		{
			this.id = id;
			resultIncluded = false;
		}
		
		public ResultWithId(String id, Object result)
		{
			this.id = id;
			this.result = result;
			resultIncluded = true;
		}
	}
 	
 	// Consumers of this |ConferenceLog| class are obligated to know that
 	// a string is fed to a Conference logger in this project when they
 	// want to name a Conference without referring to / relying on an existing
 	// instance of the Conference class.
 	public static String formatArg(String id)
	{
 		String result;
 		if (id != null)
 			result = ConferenceLogFilter.LOG_ID_PREFIX + id;
 		else
 			result = ConferenceLogFilter.LOG_ID_PREFIX + "???";
		return result;
	}
	
	public static String formatArg(Conference conf)
	{
 		String id = null;
 		if (conf != null)
 			id = conf.getLogId();
		return formatArg(id);
	}
 	
	public static Throwable formatThrowable(String id, Throwable ex)
	{
		return new ThrowableWithId(id, ex);
	}
	
	public static Throwable formatThrowable(Conference confId, Throwable ex)
	{
 		String id = null;
 		if (confId != null)
 			id = confId.getLogId();
		return formatThrowable(id, ex);
	}
 	
	public static Object formatResult(String placeId)
	{
		return new ResultWithId(placeId);
	}

	public static Object formatResult(String placeId, Object result)
	{
		return new ResultWithId(placeId, result);
	}
	
	/**
	 * Unlike the other Conference overloads, these dereference conf without a null check.
	 */
	public static Object formatResult(Conference conf)
	{
		return new ResultWithId(conf.getLogId());
	}

	public static Object formatResult(Conference conf, Object result)
	{
		return new ResultWithId(conf.getLogId(), result);
	}
}
