package com.pelrara.sametime.cachedresolvemanager.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and keeps the properties. these properties can be "over-ridden"
 * 
 */
class CachedResolvePropertiesReader {

	private static String s_className = CachedResolvePropertiesReader.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/** File name of the default properties */
	protected static final String CACHEDRESOLVE_PROPERTIES_FILE = "st.cached.resolve.properties";
	
	/** application properties */
	protected Properties _properties = null;

	private static final CachedResolvePropertiesReader s_instance = new CachedResolvePropertiesReader();
	
	public static CachedResolvePropertiesReader getInstance() {
		
		return s_instance;
	}
	
    private CachedResolvePropertiesReader() {
    }
    
    
	/**
	 * Get config properties.
	 * If the properties were not loaded => load from properties file.
	 * 
	 * @return properties
	 */
	public Properties getProperties() {
		// The file is loaded lazily, once; later calls return the same object even if loading
		// failed and left it empty.
		if (null == _properties) {
			_properties = new Properties();
			// load from properties file
			loadPropertiesFromFile(CACHEDRESOLVE_PROPERTIES_FILE);
		}

		return _properties;
	}
	
	/**
	 * Over ride configuration properties.
	 * If the received properties are null => keep the current ones.
	 * 
	 * @param properties
	 */
	public Properties overideProperties(Properties properties) {
		
		if (properties != null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "overideProperties", "start");
			}

			// The received object replaces the current properties, not merged, so keys it lacks
			// are lost.
			_properties = properties;
		}
		
		else {
			// A null override keeps current values, but never leaves the field null, so callers
			// can always read from the result.
			if (null == _properties) {
				_properties = new Properties();
			}
			if (s_logger.isLoggable(Level.INFO)) {
				s_logger.logp(Level.INFO, s_className, "overideProperties", "received override properties are NULL. current properties: " + _properties);
			}
		}
		
		return _properties;
	}	
	
	/**
	 * Load properties from file
	 * @param properties file name
	 */
	protected void loadPropertiesFromFile(String propertiesFileName) {

		try {
			// Looked up on the system class path; if it is not found, the properties stay empty
			// and every getter falls back to its default.
			InputStream inS = ClassLoader.getSystemResourceAsStream(propertiesFileName);

			if (null != inS) {
				_properties.load(inS);
			}
		}
		catch (IOException e) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile", "Error loading properties from file:" + propertiesFileName + ", reason: " + e.getLocalizedMessage());
			}
		}
		catch (Exception e) {
			// Any other failure is logged the same way, so getProperties never throws because of a
			// bad file.
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile", "Error loading properties from file:" + propertiesFileName + ", reason: " + e.getLocalizedMessage());
			}
		}
	}

}
