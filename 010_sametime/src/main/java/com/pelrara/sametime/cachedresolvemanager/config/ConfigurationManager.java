package com.pelrara.sametime.cachedresolvemanager.config;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration Manager is the singleton class that holds the configuration attributes
 * (from a file in this implementation).
 * Other class use it to get the config data.
 * 
 */
public class ConfigurationManager {
	
	private static String s_className = ConfigurationManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	// FIELDS	
	// attribute names
	private final static String RESOLVE_TIMER_RATE = "resolve.timer.rate";
	/**
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	private final static long DEFAULT_RESOLVE_TIMER_RATE = 1000 * 60 * 5;	// 5 minutes
	
	private final static String RESOLVE_ESTIMATED_TIME = "resolve.estimated.time";
	/**
	 * 1000 * 5 = 5000 ms.
	 */
	private final static long DEFAULT_RESOLVE_ESTIMATED_TIME = 1000 * 5;	// 5 seconds	
	
	private final static String RESOLVE_NOTIFY_START_TIME = "resolve.notifications.start.time";
	/**
	 * 1000 * 60 * 20 = 1200000 ms.
	 */
	private final static long DEFAULT_RESOLVE_NOTIFY_START_TIME = 1000 * 60 * 20;	// 20 minutes

	private final static String CACHE_MAX_ENTRIES = "cache.max.entries";
	private final static int DEFAULT_CACHE_MAX_ENTRIES = 15000;

	private final static String CACHE_SYNC_PERIOD = "cache.sync.period";
	private final static int DEFAULT_CACHE_SYNC_PERIOD = 24;

	private final static String CACHE_OBSOLETE_TIME = "cache.obsolete.time";
	private final static int DEFAULT_CACHE_OBSOLETE_TIME = 0;

	private final static String CACHE_FILE_NUMBER = "cache.persistent.file.number";
	private final static int DEFAULT_CACHE_FILE_NUMBER = 2;

	private final static String CACHE_FOLDER_PATH = "cache.persistent.file.path";
	/**
	 * Read once when the class loads, so a later change of user.dir has no effect.
	 */
	private final static String DEFAULT_CACHE_FOLDER_PATH = System.getProperty("user.dir");
	
	private final static String CACHE_SYNC_START_TIME_STRING	= "cache.sync.start.time";
	private final static String DEFAULT_CACHE_SYNC_START_TIME_STRING = "";
	
	
	private static ConfigurationManager s_instance = new ConfigurationManager();
	
	/** Properties attributes that the class holds */
	private Properties _properties;

	/** Constructor */
	private ConfigurationManager() {		
		
	}

	/** Singleton method - get the class instance */	
	public static ConfigurationManager getInstance() {
		
		return s_instance;
	}
	
	/**
	 *  Read the configuration data.
	 */
	public void readConfiguration() {		
		
		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "readConfiguration", "Start to read configuration");
		}

		// load properties from user property file
		_properties = CachedResolvePropertiesReader.getInstance().getProperties();
		printConfigValues();

	}
	
	/**
	 * Receive properties and overwrite the current props
	 * 
	 * @param receivedProps
	 */
	public void readConfiguration(Properties receivedProps){

		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "readConfiguration with properties", "Start to set configuration");
		}
		
		// A null argument keeps the properties already read; a non-null one replaces them all.
		_properties = CachedResolvePropertiesReader.getInstance().overideProperties(receivedProps);
		printConfigValues();
	}

	/**
	 * Set value in the properties
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue(String key, String value) {
		
		// Either readConfiguration must run first; with assertions off a missing call ends in a
		// NullPointerException here.
		assert(_properties != null);
		_properties.setProperty(key, value);
	}

	/**
	 * Get the string value of the property with the given key
	 * 
	 * @param key
	 * @return value
	 */
	public String getValue(String key) {

		assert(_properties != null);
		return (_properties.getProperty(key));
	}

	/**
	 * Get the Integer value of the property with the given key
	 * 
	 * @param key, default value
	 * @return value
	 */
	public int getIntValue(String key, int defaultValue) {
		
		assert(_properties != null);

		// A missing or non-numeric value gives the default; a bad value is only logged.
		int value = defaultValue;

		// get properties from file
		String str_value = _properties.getProperty(key);

		if (str_value != null) {
			try {
				value = Integer.parseInt(str_value);
			}
			catch (NumberFormatException e) {
				if (s_logger.isLoggable(Level.SEVERE)) {
					s_logger.logp(Level.SEVERE, s_className, "getIntValue", e.getLocalizedMessage());
				}
			}
		}

		return value;
	}

	/**
	 * Get the long value of the property with the given key
	 * 
	 * @param key, default value
	 * @return value
	 */
	public long getLongValue(String key, long defaultValue) {

		assert(_properties != null);
		
		long value = defaultValue;
		
		// get properties from file
		String str_value = _properties.getProperty(key);

		if(str_value != null)
		{
			try {
				value = Long.parseLong(str_value);				
			} 
			catch (NumberFormatException e) {

				if (s_logger.isLoggable(Level.SEVERE)) {
					s_logger.logp(Level.SEVERE, s_className, "getLongValue",e.getLocalizedMessage());
				}
			}
		}			
		
		return value;
	}


	/**
	 * Get the boolean value of the property with the given key
	 * 
	 * @param key, default value
	 * @return value
	 */
	public boolean getBooleanValue(String key, boolean defaultValue) {

		assert(_properties != null);
		
		boolean value = defaultValue;
		
		// get properties from file
		String str_value = _properties.getProperty(key);

		if(str_value != null)
		{
			try {
				// Boolean.valueOf never throws: any text other than "true" in any case gives
				// false, not the default.
				value = Boolean.valueOf(str_value).booleanValue();				
			} 
			catch (NumberFormatException e) {

				if (s_logger.isLoggable(Level.SEVERE)) {
					s_logger.logp(Level.SEVERE, s_className, "getBooleanValue", e.getLocalizedMessage());
				}
			}
		}			
		
		return value;
	}

	/**
	 * Get resolve timer rate in milliseconds
	 * 
	 * @return resolve timer rate
	 */
	public long getResolveTimerRate() {

		return getLongValue(RESOLVE_TIMER_RATE, DEFAULT_RESOLVE_TIMER_RATE);		
	}

	/**
	 * Get resolve estimated time in milliseconds 
	 *
	 * @return resolve estimated time
	 */
	public long getResolveEstimatedTime() {

		return getLongValue(RESOLVE_ESTIMATED_TIME, DEFAULT_RESOLVE_ESTIMATED_TIME);
	}
	
	/**
	 * Get cache sync start time string 
	 * 
	 * @return cache sync start time string
	 */
	public String getCacheSyncStartTimeString(){
		
		String resString = getValue(CACHE_SYNC_START_TIME_STRING);
		// An empty value is treated like a missing one, so a blank entry still gives the default.
		if (resString == null || resString.equals(""))
			resString = DEFAULT_CACHE_SYNC_START_TIME_STRING;
		
		return resString;
	}	
	
	/**
	 * Get notifications time after startup in milliseconds
	 * 
	 * @return notifications time
	 */
	public long getNotificationsTimeAfterStartup() {

		return getLongValue(RESOLVE_NOTIFY_START_TIME, DEFAULT_RESOLVE_NOTIFY_START_TIME);
	}

	/**
	 * Get cache synch period
	 * 
	 * @return cache synch period
	 */
	public int getCacheSynchPeriod() {

		return getIntValue(CACHE_SYNC_PERIOD, DEFAULT_CACHE_SYNC_PERIOD);
	}

	/**
	 * Get cache entries size
	 * 
	 * @return cache entries size
	 */
	public int getCacheEntriesSize() {

		return getIntValue(CACHE_MAX_ENTRIES, DEFAULT_CACHE_MAX_ENTRIES);
	}

	/**
	 * Get cache obsolete time
	 * 
	 * @return cache obsolete time
	 */
	public int getCacheObsoleteTime() {

		return getIntValue(CACHE_OBSOLETE_TIME, DEFAULT_CACHE_OBSOLETE_TIME);
	}
	
	/**
	 * Get cache file number
	 * 
	 * @return cache file number
	 */
	public int getCacheFileNumber() {

		return getIntValue(CACHE_FILE_NUMBER, DEFAULT_CACHE_FILE_NUMBER);
	}
	
	/**
	 * Get cache folder path
	 * 
	 * @return cache folder path
	 */
	public String getCacheFolderPath() {

		String resPath = getValue(CACHE_FOLDER_PATH);
		// An empty path falls back to the working directory, not to an empty folder name.
		if (resPath == null || resPath.equals(""))
			resPath = DEFAULT_CACHE_FOLDER_PATH;
		return resPath;
	}
	
	/**
	 * set cache folder path
	 * 
	 * @param path - the requested folder path for writing cache files
	 */
	public void setCacheFolderPath(String path) {
		
		setValue(CACHE_FOLDER_PATH, path);
	}		

	/**
	 * Print the configuration data to the log
	 */
	public void printConfigValues() {

		// Each getter re-reads and parses its property, so this is only done when INFO is logged.
		if ( s_logger.isLoggable( Level.INFO ) ) {
			printConfigValue( RESOLVE_ESTIMATED_TIME, getResolveEstimatedTime(),  DEFAULT_RESOLVE_ESTIMATED_TIME);		
			printConfigValue( RESOLVE_TIMER_RATE, getResolveTimerRate(),  DEFAULT_RESOLVE_TIMER_RATE );		
			printConfigValue( RESOLVE_NOTIFY_START_TIME, getNotificationsTimeAfterStartup(), DEFAULT_RESOLVE_NOTIFY_START_TIME );
			// int values widen to long and use the long overload.
			printConfigValue( CACHE_MAX_ENTRIES, getCacheEntriesSize(), DEFAULT_CACHE_MAX_ENTRIES);
			printConfigValue( CACHE_SYNC_PERIOD, getCacheSynchPeriod(), DEFAULT_CACHE_SYNC_PERIOD);
			printConfigValue( CACHE_OBSOLETE_TIME, getCacheObsoleteTime(), DEFAULT_CACHE_OBSOLETE_TIME );
			printConfigValue( CACHE_FILE_NUMBER, getCacheFileNumber(), DEFAULT_CACHE_FILE_NUMBER );
			// The path goes through the Object overload, since it is a String.
			printConfigValue( CACHE_FOLDER_PATH, getCacheFolderPath(), DEFAULT_CACHE_FOLDER_PATH );
			printConfigValue( CACHE_SYNC_START_TIME_STRING, getCacheSyncStartTimeString(), DEFAULT_CACHE_SYNC_START_TIME_STRING );
		}
	}

	/**
	 * Print String configuration attribute name, value and the default
	 * 
	 * @param attribute name, value and default
	 */
	private void printConfigValue(String attribute, Object value, Object defaultValue) {
		
		StringBuffer strbuf = new StringBuffer(attribute);
		strbuf.append( "=" );
		strbuf.append( value );
		strbuf.append(", default value=");
		strbuf.append( defaultValue );
		
		s_logger.logp(Level.INFO, s_className, "printData", strbuf.toString() );
	}
	
	/**
	 * Print long configuration attribute name, value and the default
	 * 
	 * @param attribute name, value and default
	 */
	private void printConfigValue(String attribute, long value, long defaultValue) {
		
		StringBuffer strbuf = new StringBuffer(attribute);
		strbuf.append( "=" );
		strbuf.append( value );
		strbuf.append(", default value=");
		strbuf.append( defaultValue );
		
		s_logger.logp(Level.INFO, s_className, "printData", strbuf.toString() );
	}
	
}
