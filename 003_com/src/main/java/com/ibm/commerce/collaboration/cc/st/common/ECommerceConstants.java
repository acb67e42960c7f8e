/*
 * Shared constants, all implicitly public static final as interface fields, so any class reads
 * them by name without an instance. They fall into attribute and message IDs typed short, message
 * type codes typed int, and string codes for interaction history and queues. They also cover XML
 * element and attribute names, encoding names and punctuation, and the names and defaults of
 * applet parameters. There are no methods; the values carry the only rules, such as every
 * attribute ID here sitting below CC_MIN_CUSTOMIZED_ATTRIBUTE_ID.
 */
package com.ibm.commerce.collaboration.cc.st.common;

/** ECommerce Commercial Constants.
*
*/
public interface ECommerceConstants
{
	// Customer Care Attribute ID
	static public final short ATTR_CUSTOMER_ID 			= 1;
	/**
	 * Attribute IDs are shorts, and every attribute ID declared here, up to 3052, stays below
	 * CC_MIN_CUSTOMIZED_ATTRIBUTE_ID (8000), so custom IDs above that value cannot collide with
	 * them.
	 */
	static public final short ATTR_CUSTOMER_NAME 			= 2;	
	static public final short ATTR_PROFILE_CHANGED 			= 3;
	static public final short ATTR_PAGE_URL 				= 4;
	static public final short ATTR_PAGE_DESC 				= 5;
	static public final short ATTR_CART_NOT_EMPTY 			= 6;	
	static public final short ATTR_SEARCH_STRINGS			= 9;
	static public final short ATTR_INTERACTION_HISTORY		= 10;
	static public final short ATTR_CUSTOMER_SESSION_ID		= 12;
	static public final short ATTR_CUSTOMER_CONTEXT			= 13;
	static public final short ATTR_STORE_ID					= 14;
	static public final short ATTR_LANG_ID					= 15;
	// Attribute for Shared Meeting Context
	
	static public final short MSG_REQUEST_MEETING			= 21;
	/**
	 * The meeting message codes 21 to 24 share the short type of the attribute IDs but none of
	 * their values.
	 */
	static public final short MSG_ACCEPT_MEETING			= 22;
	static public final short MSG_REJECT_MEETING			= 23;
	static public final short MSG_CONTEXT					= 24;
	
	/**
	 * IDs from 3000 upward are grouped by tens: encoding at 3000, the three counters at 3010 to
	 * 3012, request data at 3020 to 3022 and CSR queue data at 3050 to 3052.
	 */
	static public final short ATTR_ENCODING 				= 3000;
	
	static public final short ATTR_SITE_COUNTER				= 3010;
	static public final short ATTR_PAGE_COUNTER				= 3011;
	static public final short ATTR_WAIT_COUNTER				= 3012;
	
	static public final short ATTR_REQ_QUEUE	            = 3020;
	static public final short ATTR_REQ_ASSIGNED_QUEUE		= 3021;
	static public final short ATTR_REQ_CSR_NAME				= 3022;
	
	static public final short ATTR_CSR_INQUEUE				= 3050;
	static public final short ATTR_CSR_QUEUES				= 3051;
	static public final short ATTR_CSR_PREFERRED_QUEUES		= 3052;
	
	// Sametime Type
	static final public int USER_MESSAGE_TYPE 				= 1970;
	/**
	 * Sub type codes run from 1972 to 1983, just above USER_MESSAGE_TYPE (1970), and are not
	 * declared in numeric order, since 1973 comes after 1983.
	 */
	static final public int PUSH_URL_MESSAGE_SUB_TYPE		= 1972;
	static final public int CREATE_APP_SHARE_MESSAGE_SUB_TYPE		= 1975;
	static final public int APP_SHARE_CREATED_MESSAGE_SUB_TYPE		= 1976;
	
	static final public int AV_CREATED_MESSAGE_SUB_TYPE		= 1977;
	static final public int WB_CREATED_MESSAGE_SUB_TYPE		= 1978;

	
	/**
	 * Each ended sub type equals its created counterpart plus 5: 1976 to 1981, 1977 to 1982 and
	 * 1978 to 1983.
	 */
	static final public int APP_SHARE_ENDED_MESSAGE_SUB_TYPE		= 1981;
	static final public int AV_ENDED_MESSAGE_SUB_TYPE		= 1982;
	static final public int WB_ENDED_MESSAGE_SUB_TYPE		= 1983;
		
	static final public int PUSH_QP_URL_MESSAGE_SUB_TYPE 	= 1973;

	static final public int IM_TYPE 						= 2904;
	
	// Support Interaction Type
	
	static final public String INTERACTION_HISTORY_NONE		= "0";
	/**
	 * History states are the decimal strings "0" to "4", so compare them with equals rather than
	 * ==.
	 */
	static final public String INTERACTION_HISTORY_PENDING	= "1";
	static final public String INTERACTION_HISTORY_APPROVED	= "2";
	static final public String INTERACTION_HISTORY_TALKING	= "3";
	static final public String INTERACTION_HISTORY_CUSTOMER_THINKING	= "4";
	
	static final	public String CC_QUEUE_ALL_CSRS			= "_ALL_";
	static final	public String CC_QUEUE_UNKNOWN		= "_DEFAULT_";
	static final	public String CC_QUEUE_DEFAULT_QUEUEID= "0";
	static final	public int CC_QUEUE_MAX_LENGTH		= 10;
	/**
	 * These are column indices of a queue list row: ID 0, name 1, customer counter 2, CSRs 3 and
	 * description 4. Declaration order differs from index order, since DESCRIPTION is declared
	 * before CSRS but has the higher index.
	 */
	static final	public int CC_QUEUE_LIST_COL_ID		= 0;
	static final	public int CC_QUEUE_LIST_COL_NANE	= 1;
	static final	public int CC_QUEUE_LIST_COL_CUSTOMERCOUNTER = 2;
	static final	public int CC_QUEUE_LIST_COL_DESCRIPTION = 4;
	static final	public int CC_QUEUE_LIST_COL_CSRS 	= 3;
	
	// XML element and attribute names
	static final public String CC_XML_ROOT				= "WCS_CUSTOMERCARE";
	
	/**
	 * Several names share one string, e.g. "ID" for monitoring attributes, CSRs and queues, and
	 * "NAME" or "GROUP" across the URL and question lists. So a name alone cannot tell which list
	 * it belongs to; the enclosing element has to.
	 */
	static final public String CC_XML_MONITORING_LIST	= "MONITORING_LIST";
	static final public String CC_XML_MONITORING_ATTR	= "ATTR";
	static final public String CC_XML_MONITORING_ATTR_ID	= "ID";
	static final public String CC_XML_MONITORING_ATTR_LABEL	= "LABEL";
	static final public String CC_XML_MONITORING_ATTR_DEFAULT= "DEFAULT_VALUE";
	static final public String CC_XML_MONITORING_ATTR_UNIT	= "UNIT";
	
	static final public String CC_XML_CSR				= "CSR";
	static final public String CC_XML_CSR_ID			= "ID";
	static final public String CC_XML_CSR_NAME			= "NAME";
	
	static final public String CC_XML_QUEUES			= "QUEUES";
	static final public String CC_XML_QUEUE				= "QUEUE";
	static final public String CC_XML_QUEUE_ID			= "ID";
	static final public String CC_XML_QUEUE_NAME		= "NAME";
	static final public String CC_XML_QUEUE_DESC		= "DESC";
	static final public String CC_XML_QUEUE_ALLCSR		= "ALLCSR";
	static final public String CC_XML_QUEUE_CSRS		= "CSRS";
	
	static final public String CC_XML_URL_LIST			= "URL_LIST";
	static final public String CC_XML_URL_GROUP			= "GROUP";	
	static final public String CC_XML_URL_GROUP_NAME	= "NAME";
	static final public String CC_XML_URL_PAGE			= "PAGE";
	static final public String CC_XML_URL_PAGE_NAME		= "NAME";
	static final public String CC_XML_URL_PAGE_URL		= "URL";
	
	static final public String CC_XML_QUESTION_LIST			= "QUESTION_LIST";
	static final public String CC_XML_QUESTION_GROUP		= "GROUP";	
	static final public String CC_XML_QUESTION_GROUP_NAME	= "NAME";
	static final public String CC_XML_QUESTION_QUESTION			= "QUESTION";
	static final public String CC_XML_QUESTION_QUESTION_TITLE		= "TITLE";
	static final public String CC_XML_QUESTION_QUESTION_TEXT		= "TEXT";
	
	/**
	 * These are the same strings as APPLET_NO and APPLET_YES.
	 */
	static final public String CC_XML_VALUE_0			= "0";
	static final public String CC_XML_VALUE_1			= "1";
	
	/**
	 * All three counter units are 30, and APPLET_COUNTER_UNIT_PAGE, _SITE and _WAIT name
	 * parameters for the same three counters.
	 */
	static final public int CC_COUNTER_UNIT_SITE			= 30;
	static final public int CC_COUNTER_UNIT_PAGE			= 30;
	static final public int CC_COUNTER_UNIT_WAIT			= 30;
	
	/**
	 * Both encoding names are Java charset aliases accepted by String.getBytes and new String,
	 * e.g. as the enc argument of CCUtil.getByteArray. "8859_1" maps each byte 0 to 255 to exactly
	 * one char, so decoding with it loses no bytes.
	 */
	public static final String CC_ENCODING		= "UTF8";
	public static final String CC_EMPTY_STRING	= "";
	public static final String CC_STRING_SPACE	= " ";
	public static final String CC_STRING_PLUS	= "+";
	public static final String CC_STRING_COMMA	= ",";
	public static final String CC_STRING_PERCENT= "%";
	/**
	 * These are the char forms of the space, plus and percent strings above.
	 */
	public static final char CC_CHAR_SPACE			= ' ';
	public static final char CC_CHAR_PLUS			= '+';
	public static final char CC_CHAR_PERCENT		= '%';
	public static final String CC_DECODING_ENC_STRING = "8859_1";
	
	// Applet Parameter	
	public static final String APPLET_CART_URL 			= "GET_CART_URL";
	public static final String APPLET_COUNTER_UNIT_PAGE = "COUNTER_UNIT_PAGE";
	public static final String APPLET_COUNTER_UNIT_SITE = "COUNTER_UNIT_SITE";
	public static final String APPLET_COUNTER_UNIT_WAIT = "COUNTER_UNIT_WAIT";
	public static final String APPLET_DEBUG_TYPE		= "DEBUG";
	/**
	 * "_blank" is the HTML target keyword for a new browsing context, unlike the named frames that
	 * follow.
	 */
	public static final String APPLET_DISPLAY_FRAME		= "_blank";
	public static final String APPLET_FRAME_CONTENT		= "contentFrame";
	public static final String APPLET_FRAME_READY		= "JSFrame";
	public static final String APPLET_FRAME_SHOPPER_INFO	= "shopperFrame";
	public static final String APPLET_HELP_URL				= "HELP_URL";
	public static final String APPLET_INFO_FRAME_NAME	= "INFO_FRAME_NAME";
	public static final String APPLET_INITIATION_TYPE	= "INITIATION_TYPE";
	public static final String APPLET_INITIATION_TYPE_BOTH	= "B";
	public static final String APPLET_INITIATION_TYPE_SHOPPER	= "S";
	public static final String APPLET_LDAP_ENABLED		= "LDAP_ENABLED";
	public static final String APPLET_LOCALE			= "LOCALE";
	public static final String APPLET_MONITOR_TYPE		= "MONITOR_TYPE";
	public static final String APPLET_MONITOR_TYPE_BOTH		= "B";
	/**
	 * Monitor type uses "A" for the shopper option, where initiation type uses "S", so the two
	 * sets of codes are not interchangeable; only "B" is shared.
	 */
	public static final String APPLET_MONITOR_TYPE_SHOPPER		= "A";
	public static final String APPLET_MONITOR_TYPE_WAIT			= "W";
	
	public static final String APPLET_NO				= "0";	
	public static final String APPLET_PERSONAL_URL = "PERSONAL_URL";
	public static final String APPLET_PROFILE_URL = "GET_PROFILE_URL";
	public static final String APPLET_READY_URL = "READY_URL";
	public static final String APPLET_RECOVERY_TYPE		= "RECOVERY";
	public static final String APPLET_RUNTIME_TYPE		= "RUNTIME_TYPE";
	/**
	 * Several parameter strings differ from their constant names, such as "HELP_SESSION_LIMIT"
	 * here, "GET_PROFILE_URL" above and "SSO_ENABLED" below, so search for the string value when
	 * tracing where a parameter is used.
	 */
	public static final String APPLET_SESSION_LIMIT		= "HELP_SESSION_LIMIT";
	public static final int APPLET_SESSION_LIMIT_DEFAULT= 7;
	public static final int APPLET_SHOPPER_WIN_HEIGHT_DEFAULT = 400;
	public static final int APPLET_SHOPPER_WIN_WIDTH_DEFAULT = 500;
	
	
	public static final String APPLET_SSO_TOKEN			= "SSO_TOKEN";
	public static final String APPLET_SSO_TYPE			= "SSO_ENABLED";
	public static final String APPLET_ST_PLACE			= "PLACE_NAME";
	public static final String APPLET_ST_QUEUE			= "QUEUE_NAME";
	public static final String APPLET_ST_SERVER			= "SAMETIME_SERVER";
	public static final String APPLET_STORE_ID			= "STORE_ID";
	public static final String APPLET_URL_BLANK			= "blankUrl";
	public static final String APPLET_URL_LOGO			= "logoimage";
	public static final String APPLET_URL_READY			= "readyJS";
	
	public static final String APPLET_USER_ID			= "USER_ID";
	public static final String APPLET_USER_NAME			= "USER_NAME";
	public static final String APPLET_USER_PSWD			= "USER_PSWD";
	
	public static final String APPLET_WAIT_RANGE_1		= "WAIT_RANGE_1";
	public static final String APPLET_WAIT_RANGE_2		= "WAIT_RANGE_2";
	public static final String APPLET_WAIT_RANGE_3		= "WAIT_RANGE_3";
	/**
	 * A single default, -1, is declared for the three WAIT_RANGE parameters.
	 */
	public static final int APPLET_WAIT_RANGE_DEFAULT	= -1;
	public static final String APPLET_WCSGUEST_ID			= "WCSGUESTID";
	public static final String APPLET_WCSGUEST_ID_DEFAULT		= "-1002";
	
	public static final String APPLET_YES				= "1";	
	/**
	 * This is an HTML-style hex color with red 00, green 00 and blue FF, i.e. pure blue.
	 */
	public static final String CC_DEFAULT_COLOR_STRING_INCOMING_MSG = "#0000FF";
	/**
	 * "SansSerif" is a Java logical font name, which every Java runtime maps to some installed
	 * font.
	 */
	public static final String CC_DEFAULT_FONT_NAME						= "SansSerif";
	public static final int CC_DEFAULT_FONT_SIZE							= 12;

	// The customized attribute ID in Channel Emulator should be bigger than this value
	public static final int CC_MIN_CUSTOMIZED_ATTRIBUTE_ID			= 8000;

	static final public String APPLET_FRAMESET_TYPE					= "USE_FRAMESET";

	// ml - merge live
	static final public String APPLET_ML_ATTRIBUTES 				= "ML_ATTRIBUTES";
	// should use ML_ATTRIBUTE_<id>
	// <id> is the ID Number of the attribute in the ML Server
	static final public String APPLET_ML_ATTRIBUTE 					= "ML_ATTRIBUTE_";
	/**
	 * With the prefix above, APPLET_ML_ATTRIBUTE + CCUtil.getKeyString(14) gives
	 * "ML_ATTRIBUTE_14".
	 */
	static final public String APPLET_ML_PAGE_URL					= "ML_PAGE_URL";
	static final public String APPLET_ML_PAGE_DESC					= "ML_PAGE_DESC";
	static final public String APPLET_ML_CART					    = "ML_CART";
	static final public String APPLET_ML_SHOPPER_NAME				= "ML_SHOPPER_NAME";
	static final public String APPLET_ML_SHOPPER_ID					= "ML_SHOPPER_ID";
	static final public String APPLET_ML_LANG_ID					= "ML_LANG_ID";
	static final public String APPLET_ML_STORE_ID					= "ML_STORE_ID";

	static final public String APPLET_QUEUE_ID                      = "QUEUE_ID";

	static final public String APPLET_CHAT_FONT_NAME				= "CHAT_FONT_NAME";
	static final public String APPLET_CHAT_FONT_SIZE				= "CHAT_FONT_SIZE";
	static final public String APPLET_CHAT_FONT_COLOR				= "CHAT_FONT_COLOR";

	static final public String APPLET_MSG_FONT_COLOR				= "MSG_FONT_COLOR";
	static final public String APPLET_CHAT_NAME_LENGTH				= "CHAT_NAME_LENGTH";
	/**
	 * A java.text.MessageFormat pattern whose three placeholders are filled in order: the
	 * arguments "1", "05" and "09" give "1:05:09", since the pattern adds no padding.
	 */
	static final public String CC_FORMAT_TIMER						= "{0}:{1}:{2}";
	
	/**
	 * This is a fixed "\n", not the platform's line.separator property.
	 */
	static final public String CC_STRING_LINE_SEPARATEOR = "\n";
	
	static final public int CC_CHAT_AREA_PARAGRAPHS					= 30000;
	static final public int CC_CHAT_AREA_NAME_CHARS					= 18;
	
	static final public String APPLET_CHAT_FRAME_TITLE				= "CHAT_FRAME_TITLE";
	static final public String CC_REQUEUE_PREVIOUS_MESSAGE_BLOCK_DEFAULT = "==========";

	/**
	 * Each message text parameter string is its constant name without the APPLET_ prefix, e.g.
	 * "MSG_TEXT_CANCEL".
	 */
	static final public String APPLET_MSG_TEXT_CANCEL		= "MSG_TEXT_CANCEL";
	static final public String APPLET_MSG_TEXT_WELCOME	= "MSG_TEXT_WELCOME";
	static final public String APPLET_MSG_TEXT_GOODBYE	= "MSG_TEXT_GOODBYE";
	static final public String APPLET_MSG_TEXT_OPEN_HOUR	= "MSG_TEXT_OPEN_HOUR";
	static final public String APPLET_MSG_TEXT_NO_CSR		= "MSG_TEXT_NO_CSR";
	static final public String APPLET_MSG_TEXT_WAIT1		= "MSG_TEXT_WAIT1";
	static final public String APPLET_MSG_TEXT_WAIT2		= "MSG_TEXT_WAIT2";
	static final public String APPLET_MSG_TEXT_WAIT3		= "MSG_TEXT_WAIT3";
	static final public String APPLET_MSG_TEXT_WAIT4		= "MSG_TEXT_WAIT4";
	static final public String APPLET_MSG_TEXT_OPERATOR	= "MSG_TEXT_OPERATOR";
	static final public String APPLET_MSG_TEXT_CSR	= "MSG_TEXT_CSR";

	static final public String APPLET_MSG_TEXT_INVITATION	= "MSG_TEXT_INVITATION";
	static final public String APPLET_MSG_TEXT_NO_CONNECTION	= "MSG_TEXT_NO_CONNECTION";

	static final public String APPLET_MSG_TEXT_PUSH_PAGE				= "MSG_TEXT_PUSH_PAGE";
	static final public String APPLET_MSG_TEXT_CALL_CSR				= "MSG_TEXT_CALL_CSR";

	static final public int CC_INT_60 = 60;
	static final public int CC_INT_10 = 10;
	
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd 1996,2006";
}
