/*
 * Collects the numeric identifiers for message types, protocol versions, protocol types and
 * service types as plain constants. Several service types have bit 31 set, which makes them
 * negative ints. Some are derived from protocol types, so the two stay in step when the protocol
 * value changes.
 */
package com.pelrara.sametime.core.constants;

public class SvcTypes
{
	public static final short ST_WATSON_SERVER_MINOR = 25;

	public static final short ST_WATSON_SERVER_MAJOR = 30;

	public static final short ST_MSG_TYPE_SUBSCRIBE = 100;

	public static final short ST_OTM_RESOLVE_RESPONSE = 0x0010;
	/**
	 * The request is the response with bit 15 set: 0x0010 | 0x8000 = 0x8010, which as a short is
	 * -32752.
	 */
	public static final short ST_OTM_RESOLVE_REQUEST = (short)(ST_OTM_RESOLVE_RESPONSE | 0x8000);

	// Versions of the services
	public static final int ST_PROT_VERSION_BROWSE_WITH_POSITION = 4;
	public static final int ST_PROT_VERSION_BROWSING = 5;
	public static final int ST_PROT_VERSION_GROUP_CONTENT = 0;
	public static final int ST_PROT_VERSION_STORAGE_EVENT_OTM = 0;
	public static final int ST_PROT_VERSION_ATTRIBUTES = 1;
	public static final int ST_PROT_VERSION_PLACE = 4;
	public static final int ST_PROT_VERSION_WIH = 1;
	public static final int ST_PROT_VERSION_DIRECTORY = 0;
	public static final int ST_PROT_VERSION_RESOLVE = 0;
	/**
	 * 196613 is 0x00030005, three in the upper 16 bits and five in the lower. The back-compatible
	 * value 0x00030004 differs only in the low half.
	 */
	public static final int ST_PROT_VERSION_WIO = 196613;
	public static final int ST_PROT_VERSION_WIO_BACK_COMPATIBLE = 196612;
	public static final int ST_PROT_VERSION_CONF_ENC_BACK_COMPATIBLE = 3;
	public static final int ST_PROT_VERSION_CONF = 2;
	public static final int ST_PROT_VERSION_OM = 3;
	
	// Protocol types
	public static final int ST_PROT_TYPE_UNKNOWN = 0;
	public static final int ST_PROT_TYPE_GET_TOKEN = 0x24;
	public static final int ST_PROT_TYPE_PLACE = 0x21;
	public static final int ST_PROT_TYPE_ATTRIBUTES = 0x19;
	public static final int ST_PROT_TYPE_WIH = 0x1D;
	public static final int ST_PROT_TYPE_DIRECTORY_BROWSE = 0x1C;
	public static final int ST_PROT_TYPE_DIRECTORY_SEARCH = 0x1B;
	public static final int ST_PROT_TYPE_RESOLVE = 0x15;
	public static final int ST_PROT_TYPE_WIO = 17;
	public static final int ST_PROT_TYPE_CONF = 16;
	public static final int ST_PROT_TYPE_ADHOC = 4097;
	public static final int ST_PROT_TYPE_OM = 4096;

	// Service types
	public static final int ST_SVC_TYPE_GET_TOKEN = (int)0x8000002D;

	public static final int ST_SVC_TYPE_GROUP_CONTENT = 39;

	public static final int ST_SVC_TYPE_STORAGE_EVENT_OTM = (int)0x80000026;

	public static final int ST_SVC_TYPE_PLACE = (int)0x80000022;

	public static final int ST_SVC_TYPE_ATTRIBUTES = 24;
	public static final int ST_SVC_TYPE_WIH = (int)0x8000001B;

	public static final int ST_SVC_TYPE_DIRECTORY = 26;

	public static final int ST_SVC_TYPE_RESOLVE = 21;
	public static final int ST_SVC_TYPE_WIO = 17;
	/**
	 * Sets bit 31 on the conference protocol type: 0x80000000 | 16 gives 0x80000010, a negative
	 * int.
	 */
	public static final int ST_SVC_TYPE_CONF = (int)(0x80000000 | ST_PROT_TYPE_CONF);

	/**
	 * Reuses the OM protocol type, so both values are 4096.
	 */
	public static final int ST_SVC_TYPE_OM = ST_PROT_TYPE_OM;

}
