package com.pelrara.sametime.telephonymanager.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps a telephony status to the action code configured for it: each property is a status number
 * with its action code as value. Without given properties the telephony properties are used.
 */
class StatusToActionTable
{
	private static String s_className = StatusToActionTable.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Returned for a status with no configured action.
	 */
	private static final int NO_ACTION = -1;

	private Hashtable _actions = new Hashtable();

	public void readConfiguration(ConfigurationManager configManager, Properties actions)
	{
		if (actions == null)
		{
			// Null falls back to the shared telephony properties.
			actions = TelephonyPropertiesReader.getInstance().getProperties();
		}
		for (Enumeration e = actions.propertyNames(); e.hasMoreElements();)
		{
			String status = (String)e.nextElement();
			try
			{
				// Key and value are trimmed and must both parse as integers; e.g. "800 = 3" maps
				// status 800 to action 3. Other properties are skipped. Earlier mappings are never
				// cleared.
				_actions.put(Integer.valueOf(status.trim()), Integer.valueOf(actions.getProperty(status).trim()));
			}
			catch (NumberFormatException ex)
			{
				// not a status mapping
				if (s_logger.isLoggable(Level.FINEST))
				{
					s_logger.logp(Level.FINEST, s_className, "readConfiguration", "skipping " + status);
				}
			}
		}
	}

	public int getActionCode(int status)
	{
		Integer action = (Integer)_actions.get(Integer.valueOf(status));
		return action != null ? action.intValue() : NO_ACTION;
	}
}
