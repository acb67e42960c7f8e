package com.pelrara.sametime.status.event;

import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.util.STMessageFormat;

import java.util.Date;

/**
 * Status notice whose text comes from formats looked up on its StatusService by meta type and
 * suffix.
 */
public class StatusEvent {

	/**
	 * A value of 1 under this key makes getText append event, format and arguments.
	 */
	private static final String DEBUG_FORMAT_NAME = new String("DebugStatusMessages");
	public static final String LEVEL_INFO = new String("Information");
	public static final String LEVEL_WARNING = new String("Warning");
	public static final String LEVEL_ERROR = new String("Error");
	/**
	 * Lower numbers mean higher priority.
	 */
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_MEDIUM = 2;
	public static final int PRIORITY_LOW = 3;
	private String metaType = null;
	private long timestamp = 0;
	private int priority = 0;
	private String level = null;
	private StatusService statusService = null;
	private Object[] formatParameters = null;


/**
	Common construtor that initializes the members of StatusEvent.
*/

public StatusEvent(String metaType) {
		this(metaType, null);
}


/**
	Common construtor that initializes the members of StatusEvent.
*/

public StatusEvent(String metaType, Object[] formatParameters) {
		// Defaults to LEVEL_INFO and PRIORITY_LOW.
		this(metaType, formatParameters, LEVEL_INFO, PRIORITY_LOW);
}


/**
	Common construtor that initializes the members of StatusEvent.
*/

public StatusEvent(String metaType, Object[] formatParameters, String level, int priority) {
		this.metaType = metaType;
		timestamp = System.currentTimeMillis();
		// Null here lets getFormatParameters build the four default parameters on first use.
		setFormatParameters(formatParameters);
		setLevel(level);
		setPriority(priority);
}


/**
	Allows the client to access the status's Status Services object.
*/
public synchronized StatusService getStatusService() {
		return statusService;
}


/**
	Allows the client to specify the status's Status Services object.
*/
public synchronized void setStatusService(StatusService statusService) {
		this.statusService = statusService;
}

/**
	Returns the status's meta type.
*/
public String getMetaType() {
		return metaType;
}


/**
	Returns the status's timestamp.
*/
public long getTimestamp() {
		return timestamp;
}


/**
	Returns the status's priority.
*/
public int getPriority() {
		return priority;
}


/**
	Sets the status's priority.
*/
public void setPriority(int priority) {
		this.priority = priority;
}


/**
	Returns the status's level.
*/
public String getLevel() {
		return level;
}


/**
	Sets the status's level.
*/
public void setLevel(String level) {
		this.level = level;
}


/**
	Invoke the <code>statusEvent()</code> method of the listener, passing <code>this</code> in as the event.
*/

public void deliver(StatusListener consumer) {
		if (consumer != null) {
			consumer.statusEvent(this);
		}
}


public String getDescription() {
		// Key is the format name plus .desc, e.g. meta type login gives login.desc.
		return getText(".desc");
}


public String getMessage() {
		return getText(".msg");
}


public String getText(String textSuffix) {
		String returnString = null;
		String debugString = null;
		try {
			// String.valueOf turns a null format name into the key prefix null.
			String formatKey = String.valueOf(getFormatName());
			if (textSuffix != null) {
				formatKey += textSuffix;
			}
			String format = getFormat(formatKey);
			Object[] formatParameters = getFormatParameters();
			// Here null means the lookup threw, such as with no StatusService set; a missing
			// format already came back as placeholder text.
			if(format == null) {
				returnString = new String("format not found");
			} else {
				try {
					returnString = STMessageFormat.format(format, formatParameters);
				} catch (Exception e) {
					// just fall through do debug message
				}
				// Also reached when STMessageFormat threw.
				if(returnString == null) {
					returnString = new String("format failed: " + format);
				}
			}
			// A missing service or a non-numeric value throws into the outer catch, returning the
			// plain message.
			debugString = getStatusService().getFormat(DEBUG_FORMAT_NAME);
			if((debugString != null) && (Integer.parseInt(debugString) == 1)) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("event: " + getFormatName() + "\n");
				stringBuffer.append("format: " + format + "\n");
				if(formatParameters != null) {
					if(formatParameters.length > 0) {
						for(int i = 0; i < formatParameters.length; i++) {
							// A null parameter throws here and the plain message is returned
							// without debug details.
							stringBuffer.append("arg " + i + ": " + formatParameters[i].toString() + "\n");
						}
					}
				}
				stringBuffer.append("message: " + returnString);
				returnString = stringBuffer.toString();
			}
		} catch (Exception e2) {
			// dont really care, taking no action
		}
		return returnString;
}


/**
	Returns the format based on the format's key.
	@return This will return either null or a valid string.
*/

public String getFormat() {
		return getFormat(getFormatName());
}


/**
	Returns the format based on the format's key.
	@return This will return either null or a valid string.
*/

public String getFormat(String formatName) {
		String format = null;
		try {
			// With no service set the call throws and null is returned.
			format = getStatusService().getFormat(formatName);
			if (format == null) {
				format = new String("format not found for '" + formatName + "'");
			}
		} catch (Exception e) {
			// taking no action
		}
		return format;
}


/**
	This returns the key for the new <code>MessageFormat</code>
	This method may be overridden for different effectors.
	@return Returns the String describing the format this effector uses.
*/
public String getFormatName() {
		return getMetaType();
}


/**
	This will create an array of objects to be inserted into the default
	effectors format.
	<p>The returning <code>Object</code> [] contains
	<p><code>[0]</code> meta type <i>aka</i> this object's meta type
	<p><code>[1]</code> the event's timestamp as a date
	<p><code>[2]</code> level for this event <i>aka</i> {LEVEL_INFO|LEVEL_WARNING|LEVEL_ERROR}
	<p><code>[3]</code> priority for this event <i>aka</i> {PRIORITY_HIGH|PRIORITY_MEDIUM|PRIORITY_LOW}
*/

public Object[] getFormatParameters() {
		// Built once and cached, so later setLevel or setPriority calls do not change the
		// parameters.
		if(formatParameters == null) {
			formatParameters = new Object[4];
			formatParameters[0] = getMetaType();
			formatParameters[1] = new Date(getTimestamp());
			formatParameters[2] =  getLevel();
			formatParameters[3] = new Integer(getPriority());
		}
		return formatParameters;
}


/**
	This will set the format parameters.
*/

public void setFormatParameters(Object[] formatParameters) {
		this.formatParameters = formatParameters;
	}
}
