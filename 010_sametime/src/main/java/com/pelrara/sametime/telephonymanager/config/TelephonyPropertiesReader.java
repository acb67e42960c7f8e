package com.pelrara.sametime.telephonymanager.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the telephony adapter properties once per process from the class path, and lets a caller
 * replace the whole set.
 */
class TelephonyPropertiesReader
{
	private static String s_className = TelephonyPropertiesReader.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	protected static final String TELEPHONY_PROPERTIES_FILE = "st.telephony.properties";

	/**
	 * Null until the first read or override. After that, one set is shared by every caller in the
	 * process.
	 */
	private Properties _properties = null;

	private static final TelephonyPropertiesReader s_instance = new TelephonyPropertiesReader();

	public static TelephonyPropertiesReader getInstance()
	{
		return s_instance;
	}

	private TelephonyPropertiesReader()
	{
	}

	public Properties getProperties()
	{
		if (_properties == null)
		{
			_properties = new Properties();
			// Looked up through the system class loader. A missing file leaves an empty set
			// instead of failing.
			InputStream in = ClassLoader.getSystemResourceAsStream(TELEPHONY_PROPERTIES_FILE);
			if (in != null)
			{
				try
				{
					// A failed load is logged, and whatever was read stays in use. The file is not
					// tried again, because the set is no longer null.
					_properties.load(in);
					in.close();
				}
				catch (IOException e)
				{
					s_logger.logp(Level.SEVERE, s_className, "getProperties", "Error loading properties from file:"
						+ TELEPHONY_PROPERTIES_FILE + ", reason: " + e.getLocalizedMessage());
				}
			}
		}
		return _properties;
	}

	/**
	 * A non-null argument replaces the current set; null keeps it (or gives an empty one).
	 */
	public Properties overrideProperties(Properties properties)
	{
		if (properties != null)
		{
			_properties = properties;
		}
		else if (_properties == null)
		{
			_properties = new Properties();
		}
		return _properties;
	}
}
