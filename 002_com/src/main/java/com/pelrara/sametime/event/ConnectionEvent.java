package com.pelrara.sametime.event;

import com.pelrara.sametime.message.FormattedMessageListener;
import com.pelrara.sametime.status.ConnectionListener;

import java.text.MessageFormat;
import java.util.Date;

/**
 * A ConnectionEvent instance represents a connection(message or error) event.
 * @see com.pelrara.sametime.message.FormattedMessageListener
 */
public class ConnectionEvent {
	// instance variables
	private Object[] arguments;
	/**
	 * Accessed only through the synchronized accessors. While it is null, lookupFormat returns
	 * null and formatMessage returns "format not found".
	 */
	private ConnectionListener formatSource;
	private String eventName = null;
	private String key;
	private int severity;
	private long timestamp;
	/**
	 * Specifies the type of the severity is an error.
	 */
	public final static int SEVERITY_ERROR = 3;

	/**
	 * Specifies the type of the severity is a warning.
	 */
	public final static int SEVERITY_WARNING = 2;

	/**
	 * Specifies the type of the severity is informational.
	 */
	public final static int SEVERITY_INFORMATION = 1;

	/**
	 * The text for the severity constant SEVERITY_INFORMATION.
	 */
	public final static String LEVEL_INFORMATION = new String("Information");

	/**
	 * The text for the severity constant SEVERITY_WARNING.
	 */
	public final static String LEVEL_WARNING = new String("Warning");

	/**
	 * The text for the severity constant SEVERITY_ERROR.
	 */
	public final static String LEVEL_ERROR = new String("Error");

	/**
	 * Message keys named by the callers; each is the level text it stands for.
	 */
	public final static String TYPE_OK = LEVEL_INFORMATION;
	public final static String TYPE_WARNING = LEVEL_WARNING;
	public final static String CONNECT_FAILED = LEVEL_WARNING;
	public final static String ALL_CONNECTS_FAILED = LEVEL_ERROR;
	public final static String ERROR = LEVEL_ERROR;
	public final static String ERROR_TYPE = LEVEL_ERROR;

	/**
	 * The name of the key that, if set to 1, enables the debug feature for displayed
	 * messages.
	 */
	private final static String DEBUG_SETTING_KEY = new String("DebugStatusMessages");

	/**
	 * Sets an array to hold argument(s).
	 * @param args Object[] that contains argument(s).
	 */
	public void setArguments(Object[] args) {
		arguments = args;
	}

	/**
	 * Returns argument(s) as an Object array.
	 * @return the Object array that holds all argument(s).
	 */
	public Object[] getArguments() {
		// The default list is built on the first call and then kept. Later changes to the key or
		// severity are not reflected unless setArguments(null) clears it first.
		if (null == arguments) { // create the standard list
			// Order is event name, timestamp as a Date, key, then severity.
			arguments = new Object[] { getEventName(), new Date(getTimestamp()), getKey(), new Integer(getSeverity())};
		}
		return arguments;
	}

	/**
	 * Returns the name of the event.
	 * @return the name of the event.
	 */
	public String getName() {
		return getEventName();
	}

	/**
	 * Looks up format from the bundle according to the key.
	 * @return the format string if found; a "format not found" text if not found;
	 *         null if the lookup failed.
	 */
	public String lookupFormat(String key) {
		String result = null;
		try {
			// A null from the source becomes a readable placeholder. Any exception, including a
			// null format source, gives null instead.
			result = getFormatSource().lookupFormat(key);
			if (null == result) {
				result = new String("format not found for '" + key + "'");
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the format string.
	 * @return the format string.
	 */
	public String getFormat() {
		return lookupFormat(getName());
	}

	/**
	 * Formats the message according to the information provided by the event.
	 */
	public String formatMessage(String type) {
		String result = null;
		String format = null;
		try {
			// The key is the event name plus the suffix, e.g. "connect" with ".msg" looks up
			// "connect.msg". A null name gives "null.msg".
			format = lookupFormat(getName() + ((type != null) ? type : ""));
			Object[] list = getArguments();
			if (null == format) {
				result = new String("format not found");
			} else {
				try {
					// A malformed pattern is swallowed here and reported below as "format failed"
					// with the raw pattern.
					result = MessageFormat.format(format, list);
				} catch (Exception e) {
				}
				if (null == result) {
					result = new String("format failed: " + format);
				}
			}

			// check for the debug setting key
			// if we find the debug key, and our value is "1", then dump out
			// the contents of the event, not just the text generated from
			// the format.
			String value = getFormatSource().lookupFormat(DEBUG_SETTING_KEY);
			// Any exception from here on is swallowed by the outer catch, e.g. a non-numeric
			// setting or a null argument during the dump. The result then stays as already
			// formatted.
			if (value != null) {
				// Only the exact integer 1 replaces the message with a dump of name, format,
				// arguments and final message.
				if (Integer.parseInt(value) == 1) {
					StringBuffer sb = new StringBuffer();
					sb.append("event: " + getName() + "\n");
					sb.append("format: " + format + "\n");
					if (list != null && list.length > 0) {
						for (int i = 0; i < list.length; i++) {
							sb.append("arg " + i + ": " + list[i].toString() + "\n");
						}
					}
					sb.append("message: " + result);
					result = sb.toString();
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Looks up the format according to the event type.
	 * @return the message text.
	 */
	public String getMessageText() {
		return formatMessage(".msg");
	}

	/**
	 * Looks up the format according to the event type.
	 * @return the message description.
	 */
	public String getDescription() {
		return formatMessage(".desc");
	}

	/**
	 * Processes the messages.
	 * @param receiver FormattedMessageListener instance.
	 */
	public void accept(FormattedMessageListener receiver) {
		// A null receiver is ignored.
		if (receiver != null) {
			receiver.onMessage(this);
		}
	}

	/**
	 * Sets the key of the message.
	 * @param key the key.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Returns the key of this message.
	 * @return the key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the error level.
	 * @param severity the error level.
	 */
	public void setSeverity(int severity) {
		this.severity = severity;
	}

	/**
	 * Returns the error level.
	 * @return the error level
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * Returns the current timestamp.
	 * @return the timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the name of the event.
	 * @return the name of the event.
	 */
	public String getEventName() {
		return eventName;
	}

	/**
	 * Sets the instance of ConnectionListener.
	 * @param listener the instance of ConnectionListener.
	 */
	synchronized public void setFormatSource(ConnectionListener listener) {
		formatSource = listener;
	}

	/**
	 * Returns the instance of ConnectionListener.
	 * @return the instance of ConnectionListener.
	 */
	synchronized public ConnectionListener getFormatSource() {
		return formatSource;
	}

	/**
	 * Constructs an instance of ConnectionEvent.
	 * @param name the name of event.
	 * @param args an array that contains argument(s).
	 * @param key the key of message.
	 * @param severity the error level of message.
	 */
	public ConnectionEvent(String name, Object[] args, String key, int severity) {
		timestamp = 0L;
		this.severity = 0;
		this.key = null;
		formatSource = null;
		arguments = null;

		eventName = name;
		// The timestamp is taken at construction, not when the event is delivered.
		timestamp = System.currentTimeMillis();
		setArguments(args);
		setKey(key);
		setSeverity(severity);
	}

	/**
	 * Constructs an instance of ConnectionEvent.
	 * @param name the name of event.
	 * @param args an array that contains argument(s).
	 */
	public ConnectionEvent(String name, Object[] args) {
		this(name, args, LEVEL_INFORMATION, SEVERITY_INFORMATION);
	}

	/**
	 * Constructs an instance of ConnectionEvent.
	 * @param name the name of event.
	 */
	public ConnectionEvent(String name) {
		// No arguments are given, so getArguments falls back to the standard list.
		this(name, null);
	}

}
