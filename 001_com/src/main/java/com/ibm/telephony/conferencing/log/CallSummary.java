/*
 * Holds one conference call's summary as a map from field-name constants to typed values, and
 * renders it as an XML call element for the summary log. The public constructor and the setField
 * overloads store Integer, Long, Boolean or String values. The protected map constructor, used by
 * CallSummaryParser, turns string attributes back into those types. asXmlString writes the
 * ATTR_NAMES fields as attributes and every other non-null field as a child element, wrapping
 * CDATA_NAMES values in CDATA. The typed getters fall back to 0 or false when a field is missing
 * or holds another wrapper type.
 */
package com.ibm.telephony.conferencing.log;

import java.util.HashMap;
import java.util.Map;

public class CallSummary {

    public static final String LOGGER_NAME = "CallSummaryLog";

	public static final String FIELD_NAME_TITLE				= "title";
	public static final String FIELD_NAME_MODERATOR_NAME	= "modName";
	public static final String FIELD_NAME_START_TIME		= "startTime";
	public static final String FIELD_NAME_END_TIME			= "endTime";
	public static final String FIELD_NAME_MAX_USERS			= "maxUsers";
	public static final String FIELD_NAME_SERVICE_PROVIDER_ID = "serviceProviderId";
	public static final String FIELD_NAME_CONFERENCE_ID		= "confId";
	public static final String FIELD_NAME_PLACE_ID			= "placeId";
	public static final String FIELD_NAME_IS_VIDEO			= "isVideo";
	public static final String FIELD_NAME_IS_MEETING        = "isMeeting";
	public static final String FIELD_NAME_IS_SIP            = "isSip";
	
	public static final String XML_ELEMENT_NAME = "call";
	private static final String CDATA_PREFIX = "<![CDATA[";
	private static final String CDATA_SUFFIX = "]]>";
	/**
	 * Platform line separator, so the XML and toString output break lines the way the host's text
	 * files do.
	 */
	private static final String s_nl = System.getProperty("line.separator");
	
	// Fields written as attributes of the XML element
	public static final String [] ATTR_NAMES =
	{
		CallSummary.FIELD_NAME_PLACE_ID,
		CallSummary.FIELD_NAME_MAX_USERS,
		CallSummary.FIELD_NAME_START_TIME,
		CallSummary.FIELD_NAME_END_TIME,
		CallSummary.FIELD_NAME_IS_MEETING,
		CallSummary.FIELD_NAME_IS_VIDEO
	};
	
	// Fields written as child elements wrapped in CDATA
	public static final String [] CDATA_NAMES =
	{
		CallSummary.FIELD_NAME_TITLE,
		CallSummary.FIELD_NAME_MODERATOR_NAME,
		CallSummary.FIELD_NAME_SERVICE_PROVIDER_ID
	};
	
	/**
	 * Maps field name to value. The setters skip null values, and both writers also skip any null
	 * entry, so an absent key and a null value are written the same way.
	 */
	private Map<String, Object> fields;
	//-----------------------------------------------------------------------
	public CallSummary(
		String title,
		String modName,
		long   startTime,
		long   endTime,
		String serviceProviderId,
		int    maxUsers
	){
		// Title, moderator and provider id are optional and are left out of the map when null. The
		// times and maxUsers are primitives, so they are always stored.
		fields = new HashMap<String, Object>();
		
		if (title != null)
			this.setField(FIELD_NAME_TITLE, title);
		if (modName != null)
			this.setField(FIELD_NAME_MODERATOR_NAME, modName);
		if (serviceProviderId != null)
			this.setField(FIELD_NAME_SERVICE_PROVIDER_ID, serviceProviderId);
		// startTime and endTime are long, so the long overload stores a Long, which is the only
		// type getStartTime and getEndTime accept.
		this.setField(FIELD_NAME_START_TIME, startTime);
		this.setField(FIELD_NAME_END_TIME, endTime);
		this.setField(FIELD_NAME_MAX_USERS, maxUsers);
	}
	//-----------------------------------------------------------------------
	protected CallSummary (Map<String, String> attrs)
	{
		fields = new HashMap<String, Object>();
		
		// Each value arrives as a string and is converted by field name: startTime and endTime to
		// Long, maxUsers to Integer, the three is-flags to Boolean, and anything else is kept as
		// the string. A value that fails to parse, such as maxUsers="ten", prints a stack trace
		// and that key is left out, so its getter returns the default.
		for (String attrName : attrs.keySet()) {
			try {
				if (isLongField(attrName)) {
					Long longValue = Long
					.parseLong(attrs.get(attrName));
					fields.put(attrName, longValue);
				
				} else if (isIntField(attrName)) {
					Integer intValue = Integer
					.parseInt(attrs.get(attrName));
					fields.put(attrName, intValue);
				
				} else if (isBooleanField(attrName)) {
					// parseBoolean never throws; any text other than a case-insensitive "true"
					// becomes false.
					Boolean boolValue = Boolean
					.parseBoolean(attrs.get(attrName));
					fields.put(attrName, boolValue);
				
				} else
					fields.put(attrName, attrs.get(attrName));
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	//-----------------------------------------------------------------------
	public String getTitle()
	{
		return (String) getValue(FIELD_NAME_TITLE);
	}
	//-----------------------------------------------------------------------
	public String getModeratorName()
	{
		return (String) getValue(FIELD_NAME_MODERATOR_NAME);
	}
	//-----------------------------------------------------------------------
	public String getServiceProviderId()
	{
		return (String) getValue(FIELD_NAME_SERVICE_PROVIDER_ID);
	}
	//-----------------------------------------------------------------------
	public long getStartTime()
	{
		// Returns 0 when startTime is absent or is not a Long. For example, a value stored with
		// setField(name, int) is an Integer and reads back as 0 here.
		long startTime = 0L;
		
		Object value = getValue(FIELD_NAME_START_TIME);
		if (value != null) {
			if (value instanceof Long)
				startTime = ((Long) value).longValue();
		}
		return startTime;
	}
	//-----------------------------------------------------------------------
	public long getEndTime()
	{
		long endTime = 0L;
		
		Object value = getValue(FIELD_NAME_END_TIME);
		if (value != null) {
			if (value instanceof Long)
				endTime = ((Long) value).longValue();
		}
		return endTime;
	}
	//-----------------------------------------------------------------------
	public int getMaximumNumberOfParticipants()
	{
		// maxUsers must be stored as an Integer; a Long stored under this name reads back as 0.
		int maxUsers = 0;
		
		Object value = getValue(FIELD_NAME_MAX_USERS);
		if (value != null) {
			if (value instanceof Integer)
				maxUsers = ((Integer) value).intValue();
		}
		return maxUsers;
	}
	//-----------------------------------------------------------------------
	public boolean getIsVideo()
	{
		// The boolean getters return false when the flag is absent, as it is for isVideo,
		// isMeeting and isSip after the public constructor, which sets none of them.
		boolean isVideo = false;
		
		Object value = getValue(FIELD_NAME_IS_VIDEO);
		if (value != null) {
			if (value instanceof Boolean)
				isVideo = ((Boolean) value).booleanValue();
		}
		return isVideo;
	}
	//-----------------------------------------------------------------------
    public boolean getIsSip()
    {
        boolean isSip = false;
        
        Object value = getValue(FIELD_NAME_IS_SIP);
        if (value != null) {
            if (value instanceof Boolean)
                isSip = ((Boolean) value).booleanValue();
        }
        return isSip;
    }
    //-----------------------------------------------------------------------
    public boolean getIsMeeting()
    {
        boolean isMeeting = false;
        
        Object value = getValue(FIELD_NAME_IS_MEETING);
        if (value != null) {
            if (value instanceof Boolean)
                isMeeting = ((Boolean) value).booleanValue();
        }
        return isMeeting;
    }
    //-----------------------------------------------------------------------
	public void setField(String fieldName, int value)
	{
		// The overload is picked by the argument's static type, and the getters check the exact
		// wrapper type, so the overload used must match the type the getter expects.
		fields.put(fieldName, Integer.valueOf(value));
	}
	//-----------------------------------------------------------------------
	public void setField(String fieldName, long value)
	{
		fields.put(fieldName, Long.valueOf(value));
	}
	//-----------------------------------------------------------------------
    public void setField(String fieldName, Boolean value)
    {
        fields.put(fieldName, Boolean.valueOf(value));
    }
    //-----------------------------------------------------------------------
    public void setField(String fieldName, String value)
    {
        // A null String is ignored, so an existing value for that field is kept rather than
        // removed.
        if (value != null)
            fields.put(fieldName, value);
    }
	//-----------------------------------------------------------------------
	public void setField(String fieldName, Object value)
	{
	    if (value != null) fields.put(fieldName, value);
	}
	//-----------------------------------------------------------------------
	public Object getValue(String fieldName)
	{
		return fields.get(fieldName);
	}
	//-----------------------------------------------------------------------
	public String asXmlString()
	{
		// Builds one call element. For example, a summary holding only placeId p1 and title Weekly
		// gives <call placeId="p1">, then <title><![CDATA[Weekly]]></title>, then </call>, each
		// followed by the line separator. Attribute values are written with toString as they are.
		StringBuffer sb = new StringBuffer();
		sb.append('<');
		sb.append(XML_ELEMENT_NAME);
		
		for (int i = 0; i < ATTR_NAMES.length; i++) {
		    Object value = fields.get(ATTR_NAMES[i]);
		    if (value != null) {
		        sb.append(' ');
		        sb.append(ATTR_NAMES[i]);
		        sb.append("=\"");
		        sb.append(value.toString());
		        sb.append('"');
		    }
		}
		
		sb.append(">"); sb.append(s_nl);
		
		// Child elements follow HashMap iteration order, so their sequence is not fixed. Fields in
		// neither array, such as isSip, are written as plain element text without CDATA.
		for (String key : fields.keySet()) {
		    
		    Object value = fields.get(key);
		    
		    // test which keys have non-null values.
		    if  (value != null && !inArray(key, ATTR_NAMES)) {
		        sb.append('<');
		        sb.append(key);
		        sb.append(">");
		        if (inArray(key, CDATA_NAMES))
		            sb.append(CDATA_PREFIX);
		        sb.append(value.toString());
		        if (inArray(key, CDATA_NAMES))
		            sb.append(CDATA_SUFFIX);
		        sb.append("</");
			    sb.append(key);
			    sb.append(">");
		        sb.append(s_nl);
		    }
		}
		
		sb.append("</");
		sb.append(XML_ELEMENT_NAME);
		sb.append('>');
		
		sb.append(s_nl);
		
		return sb.toString();
	}
	//-----------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Gives a readable form such as call(placeId="p1" maxUsers="8"), using first to put spaces
		// only between attributes, followed by one "key: value" line for each other non-null
		// field.
		StringBuffer sb = new StringBuffer();
		
		sb.append(XML_ELEMENT_NAME);
		sb.append('(');
		
		boolean first = true;
		for (int i = 0; i < ATTR_NAMES.length; i++) {
			final String f_cur = ATTR_NAMES[i];
			Object value = fields.get(f_cur);
			
			if (value != null) {
				if (first) {
					first = false;
				} else {
					sb.append(' ');
				}
				sb.append(f_cur);
				sb.append("=\"");
				sb.append(value.toString());
				sb.append("\"");
			}
		}
		sb.append(')');
		sb.append(s_nl);
		
		for (String key : fields.keySet()) {
		    if (!isAttrName(key)) {
		        Object value = fields.get(key);
		        if (value != null) {
		            sb.append(key);
		            sb.append(": ");
		            sb.append(value.toString());
		            sb.append(s_nl);
		        }
		    }
		}
		
		return sb.toString();
	}
	//-----------------------------------------------------------------------
	private boolean inArray(String key, String[] attrNames)
	{
		// Linear scan that stops at the first match; it gives the same answer as isAttrName or
		// isCDataField for the matching array.
		boolean found = false;
		
		for (int i = 0; !found && i < attrNames.length; i++ )
			if (attrNames[i].equals(key))
				found = true;
		
		return found;
	}
    //-----------------------------------------------------------------------
    protected boolean isLongField(String key)
    {
    	// These type tests decide how the map constructor converts each string. A new typed field
    	// needs its name added here as well as a getter that checks the same wrapper type.
    	return key.equals(FIELD_NAME_START_TIME) ||
			key.equals(FIELD_NAME_END_TIME);
    }
    //-----------------------------------------------------------------------
    protected boolean isIntField(String key)
    {
    	return key.equals(FIELD_NAME_MAX_USERS);
    }
    //-----------------------------------------------------------------------
    protected boolean isBooleanField(String key)
    {
    	return key.equals(FIELD_NAME_IS_VIDEO) ||
    		key.equals(FIELD_NAME_IS_MEETING) ||
    		key.equals(FIELD_NAME_IS_SIP);
    }
    //-----------------------------------------------------------------------
    protected boolean isCDataField(String key)
    {
    	boolean result = false;
    	for (int i = 0; !result && i < CDATA_NAMES.length; i++) {
    		result = CDATA_NAMES[i].equals(key);
    	}
    	return result;
    }
    //-----------------------------------------------------------------------
    protected boolean isAttrName(String key)
    {
    	boolean result = false;
    	for (int i = 0; !result && i < ATTR_NAMES.length; i++) {
    		result = ATTR_NAMES[i].equals(key);
    	}
    	return result;
    }
	//-----------------------------------------------------------------------
}
