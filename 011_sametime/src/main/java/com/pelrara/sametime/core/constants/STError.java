/*
 * Defines the integer result codes shared across services, where the sign bit marks failure:
 * VpkFailed is true exactly when bit 31 is set, and VpkSucceeded is its negation. Codes are
 * grouped by area, but values repeat across groups. For example, 0x80030000 is used for resolve,
 * directory, document-awareness and conference errors, so a code has one meaning only together
 * with the service that returned it. Some codes that name problems have bit 31 clear, and these
 * pass VpkSucceeded.
 */
package com.pelrara.sametime.core.constants;

public class STError
{
	/**
	 * Token, listener and shortcut errors form one block from 0x80000500 to 0x80000506, one value
	 * per step.
	 */
	public static final int MISSING_TOKEN			  = 0x80000506;   // -2147482362
	public static final int MEETING_LISTENER_NOT_REGISTERED = 0x80000505;  // -2147482363	

	/* Shortcuts errors */
	public static final int ST_ERROR_ILEGAL_FOR_SHORTCUT         = 0x80000504;
	public static final int ST_ERROR_LIST_DOES_NOT_EXISTS        = 0x80000503;
	public static final int ST_ERROR_GROUP_DOES_NOT_EXISTS       = 0x80000502;
	public static final int ST_ERROR_USER_ALREADY_IN_GROUP       = 0x80000501;
	public static final int ST_ERROR_GROUP_ALREADY_IN_LIST       = 0x80000500;
	/**
	 * STORAGE_ATTRIB_NOT_EXIST is 17 with bit 31 clear, so VpkSucceeded returns true for it.
	 */
	public static final int STORAGE_ATTRIB_NOT_EXIST   = 0x00000011;
	
	/**
	 * A hex literal with bit 31 set is already a negative int, so the cast changes nothing. This
	 * value equals ST_ERROR_DOC_AWARENESS_IS_FULL, which has no cast, and both are -2147483648 +
	 * 0x30000 = -2147287040.
	 */
	public static final int ST_ERROR_RESOLVE_UNRESOLVABLE = (int)0x80030000;
	public static final int ST_ERROR_RESOLVE_NOT_UNIQUE = (int)0x80020000;
	/**
	 * Partial response is 0x00010000 with bit 31 clear, so it is classed as success.
	 * ST_ERROR_DIR_NOTES_API_PARTIAL_RESPONSE below has the same value.
	 */
	public static final int ST_ERROR_RESOLVE_PARTIAL_RESPONSE = 0x00010000;
	
	/**
	 * The VP resolve codes run from 0 to 3, all non-negative, so each of them passes VpkSucceeded,
	 * the unresolvable one included.
	 */
	public static final int ST_ERROR_VPRESOLVE_UNRESOLVABLE = 0x0003;
	public static final int ST_ERROR_VPRESOLVE_NOT_UNIQUE = 0x0002;
	public static final int ST_ERROR_VPRESOLVE_NO_MATCHES = 0x0001;
	public static final int ST_ERROR_VPRESOLVE_OK = 0x0000;
	
	/**
	 * ST_BL_ERROR and ST_ERROR_DIR_NOTES_API_FAILED share 0x80010000 with the document-awareness
	 * and conference create failures, so these cannot be told apart by value alone.
	 */
	public static final int ST_BL_ERROR = (int) 0x80010000;
	public static final int ST_ERROR_DIR_POSITION_OUTSIDE = (int) 0x80040000;
	public static final int ST_ERROR_DIR_GROUP_NOT_FOUND = (int) 0x80030000;
	public static final int ST_ERROR_DIR_NAB_NOT_AVAILABLE = (int) 0x80020000;
	public static final int ST_ERROR_DIR_NOTES_API_FAILED = (int) 0x80010000;
	public static final int ST_ERROR_DIR_STR_NOT_FOUND = 0x00020000;
	public static final int ST_ERROR_DIR_NOTES_API_PARTIAL_RESPONSE = 0x00010000;
	
	// Doc Awareness errors
	public static final int ST_ERROR_DOC_AWARENESS_IS_FULL                      = 0x80030000;
	public static final int ST_ERROR_DOC_AWARENESS_ALREADY_IN_DOC               = 0x80020000;
	public static final int ST_ERROR_DOC_AWARENESS_CREATE_FAILED                = 0x80010000;
	
	/**
	 * Post types, IM types and the user states below form small blocks at 0x80003000 and
	 * 0x80002000. Within a block the values count up by one: user states 0 to 2, IM types 3 to 5,
	 * post types 4 to 5.
	 */
	public static final int ST_POST_TYPE_NOT_REGISTERED =  0x80003005;    // -2147471355	
	public static final int ST_POST_TYPE_ALREADY_REGISTERED =  0x80003004;    // -2147471356
	public static final int ST_IM_TYPE_NOT_REGISTERED						= 0x80002005;   // -2147475451
	public static final int ST_IM_TYPE_ALREADY_REGISTERED = 0x80002004;    // -2147475452
	public static final int ST_IM_TYPE_RESERVED				   = 0x80002003;   // -2147475453
	
	// Place related error
	public static final int ST_ERROR_PLC_DELETED = (int) 0x010A0000;   // 17432576
	public static final int ST_ERROR_PLC_ACTIVITY_NOT_EXIST	 = (int) 0x810D0000;   // -2129854464
	public static final int ST_ERROR_PLC_TYPE_ERROR				 = (int) 0x810C0000;   // -2129920000
	public static final int ST_ERROR_PLC_STAGE_NOT_EXIST = (int) 0x810B0000;  // -2129985536
	public static final int ST_ERROR_PLC_SECTION_NOT_EXIST = (int) 0x810A0000;   // -2130051072
	public static final int ST_ERROR_PLC_NOT_EXIST						  = (int) 0x81090000;   // -2130116608
	public static final int ST_ERROR_PLC_ALREADY_EXISTS	 = (int) 0x81080000;   // -2130182144
	public static final int ST_ERROR_PLC_ATTR_NOT_EXIST	 = (int) 0x81070000;   // -2130247680
	public static final int ST_ERROR_PLC_ACTIVITY_ALREADY_EXIST	= (int) 0x81060000;   // -2130313216
	public static final int ST_ERROR_PLC_MEMBER_NOT_EXIST	 = (int) 0x81050000;   // -2130378752
	public static final int ST_ERROR_PLC_NOT_AUTHORIZED = (int) 0x81040000;   // -2130444288
	public static final int ST_ERROR_PLC_INVALID_PASSWORD = (int) 0x81030000;   // -2130509824
	public static final int ST_ERROR_PLC_FULL							    = (int) 0x81020000;   // -2130575360
	public static final int ST_ERROR_PLC_USER_ALREADY_PARTICIPATE		= (int) 0x81010000;   // -2130640896
		
	
	/**
	 * Conference errors step by 0x00010000 from 0x80010000 up to 0x800A0000, with no entry at
	 * 0x80020000.
	 */
	public static final int ST_ERROR_CONF_CREATE_FAILED_ALREADY_EXIST = 0x800A0000;
	public static final int ST_ERROR_CONF_REMOTE_SERVICE_DOWN                = 0x80090000;
	public static final int ST_ERROR_CONF_IS_FULL                            = 0x80080000;
	public static final int ST_ERROR_CONF_ALREADY_IN_CONFERENCE              = 0x80070000;
	public static final int ST_ERROR_CONF_TYPE_MISMATCH                      = 0x80060000;
	public static final int ST_ERROR_CONF_ENCRYPTION_MISMATCH                = 0x80050000;
	public static final int ST_ERROR_CONF_PRIVACY_VIOLATION                  = 0x80040000;
	public static final int ST_ERROR_CONF_NOT_EXIST                          = 0x80030000;
	public static final int ST_ERROR_CONF_CREATE_FAILED                      = 0x80010000;

	public static final int ST_LOGGED_IN_DIFFERENT_USER					= (int) 0x80002002; // -2147475454
	public static final int ST_USER_DO_NOT_DISTURB							= (int) 0x80002001; // -2147475455
	public static final int ST_USER_NOT_ONLINE		= (int) 0x80002000; // -2147475456
	
	/**
	 * The connect and forced-logout codes are written in decimal. Reading upward from
	 * ST_CONNECT_VERSION_MISMATCH, which is -2147483648 + 512 = 0x80000200, each value is one more
	 * than the one below it, ending at 0x8000022D on this line.
	 */
	public static final int ST_CONNECT_JAVA_APPLET_STOPPED = -2147483091;
	public static final int ST_CONNECT_HOME_SERVER_TOO_OLD = -2147483092;
	public static final int ST_CONNECT_NO_HOME_SERVER      = -2147483093;
	public static final int ST_FORCE_LOGOUT_OLDER_IP_WINNER      = -2147483094;
	public static final int ST_FORCE_LOGOUT_NEWER_IP_WINNER      = -2147483095;
	public static final int ST_FORCE_LOGOUT_MULTI_SERVERS_OLD    = -2147483096;
	public static final int ST_FORCE_LOGOUT_MULTI_SERVERS        = -2147483097;
	public static final int ST_CONNECT_CLOSED               = -2147483098;
	public static final int ST_CONNECT_TIMEDOUT             = -2147483099;
	public static final int ST_CONNECT_RESET                = -2147483100;
	public static final int ST_CONNECT_REFUSED              = -2147483101;
	public static final int ST_CONNECT_ABORTED              = -2147483102;
	public static final int ST_CONNECT_BROKEN               = -2147483103;
	public static final int ST_CONNECT_SERVER_NAME_NOT_FOUND  = -2147483104;
	public static final int ST_CONNECT_DNS_FATAL_ERROR      = -2147483105;
	public static final int ST_CONNECT_DNS_TRANSIENT_ERROR = -2147483106;
	public static final int ST_CONNECT_MUST_USE_EMAIL     = -2147483107;
	public static final int ST_CONNECT_NOT_PRIVILEGED     = -2147483108;
	public static final int ST_CONNECT_REG_MODE_NOT_ALLOWED        = -2147483109;
	public static final int ST_CONNECT_GUEST_NAME_FORBIDDEN= -2147483110;
	public static final int ST_CONNECT_SIGNED_ON_AGAIN 		 = -2147483111;
	public static final int ST_CONNECT_ALREADY_SIGN_ON 		 = -2147483112;
	public static final int ST_CONNECT_GUEST_NAME_OCCUPIED = -2147483113;
	public static final int ST_CONNECT_IDLE_TOOMUCH        = -2147483114;
	public static final int ST_CONNECT_MISMATCH_USER_NAME  = -2147483115;
	public static final int ST_CONNECT_CANNOT_VERIFY = -2147483116;
	public static final int ST_CONNECT_UNREGISTERED  = -2147483117;
	public static final int ST_CONNECT_REQUIRE_ENCRYPTION = -2147483118;
	public static final int ST_CONNECT_BAD_LOGIN        = -2147483119;
	public static final int ST_CONNECT_IN_KICK_MODE     = -2147483120;
	public static final int ST_CONNECT_PROTOCOL_ERROR   = -2147483121;
	public static final int ST_CONNECT_THROWN_OUT       = -2147483122;
	public static final int ST_CONNECT_CANNOT_CONNECT   = -2147483123;
	public static final int ST_CONNECT_SERVER_NOT_RESPONDING = -2147483124;
	public static final int ST_CONNECT_SERVER_IS_FULL     = -2147483125;
	public static final int ST_CONNECT_PROXY_ERROR 		 = -2147483126;
	public static final int ST_CONNECT_MSG_OVERFLOW 		 = -2147483127;
	public static final int ST_CONNECT_NET_PROTOCOL_ERROR = -2147483128;
	public static final int ST_CONNECT_HOST_UNREACHABLE   = -2147483129;
	public static final int ST_CONNECT_HOST_DOWN          = -2147483130;
	public static final int ST_CONNECT_NET_DOWN           = -2147483131;
	public static final int ST_CONNECT_HARDWARE_ERROR     = -2147483132;
	public static final int ST_CONNECT_NO_FILES           = -2147483133;
	public static final int ST_CONNECT_NO_PERMISSION      = -2147483134;
	public static final int ST_CONNECT_NO_RESOURCES       = -2147483135;
	public static final int ST_CONNECT_VERSION_MISMATCH = -2147483136;
	/**
	 * ST_CHANNEL_REDIRECT is a positive 35, so it counts as success. The redirection
	 * recommendation below it is -2147483648 + 34 = 0x80000022, a failure code.
	 */
	public static final int ST_CHANNEL_REDIRECT = 35;
	public static final int ST_CHANNEL_REDIRECTION_RECOMMEND = -2147483614;
	public static final int ST_ENCRYPTION_NO_METHOD = -2147483615;
	public static final int ST_ENCRYPTION_BAD_ARG = -2147483616;
	public static final int ST_ENCRYPTION_TOO_WEAK	= -2147483617;
	public static final int ST_ENCRYPTION_NOT_INITIALIZED = -2147483618;
	public static final int ST_ENCRYPTION_FAILED = -2147483619;

	/**
	 * The generic codes count up from ST_FAIL. ST_INVALID_REQUEST is 0x80000001, and each line
	 * above it adds one, through the subscription and encryption codes up to 0x80000021 for
	 * ST_ENCRYPTION_NO_METHOD.
	 */
	public static final int ST_NOT_SUBSCRIBED = -2147483620;
	public static final int ST_ALREADY_SUBSCRIBED = -2147483621;
	public static final int ST_NO_MASTER_CHANNEL = -2147483622;
	public static final int ST_NETWORK_ERROR = -2147483623;
	public static final int ST_WK_PORT_IN_USE = -2147483624;
	public static final int ST_TOKEN_IP_MISMATCH = -2147483625;
	public static final int ST_TOKEN_EXPIRED = -2147483626;
	public static final int ST_TOKEN_INVALID = -2147483627;
	public static final int ST_NOT_OWNER = -2147483628;
	public static final int ST_ALREADY_INIT = -2147483629;
	public static final int ST_PARTY_LEFT = -2147483630;
	public static final int ST_INVALID_USER = -2147483631;
	public static final int ST_VERSION_MISMATCH = -2147483632;
	public static final int ST_PROTOCOL_ERROR = -2147483633;
	public static final int ST_PROTOCOL_NONAVAIL = -2147483634;
	public static final int ST_SERVICE_NONAVAIL = -2147483635;
	public static final int ST_CHANNEL_EXISTS = -2147483636;
	public static final int ST_CHANNEL_NONAVAIL = -2147483637;
	public static final int ST_NO_RESOURCES = -2147483638;
	public static final int ST_INTERNAL_ERROR = -2147483639;
	public static final int ST_NOT_IMPLEMENTED = -2147483640;
	public static final int ST_INVALID_DATA = -2147483641;
	public static final int ST_USER_NOT_FOUND = -2147483642;
	public static final int ST_ELEMENT_NOT_FOUND = -2147483643;
	public static final int ST_ABORT = -2147483644;
	public static final int ST_UNAUTHORIZED = -2147483645;
	public static final int ST_NOT_CONNECTED = -2147483646;
	public static final int ST_INVALID_REQUEST = -2147483647;
	/**
	 * ST_PENDING (1) and ST_OK (0) both have bit 31 clear, so both pass VpkSucceeded.
	 */
	public static final int ST_PENDING = 1;
	/**
	 * ST_FAIL equals Integer.MIN_VALUE, the only int with bit 31 set and every other bit clear.
	 */
	public static final int ST_FAIL = -2147483648;
	public static final int ST_OK = 0;
	
	/**
	 * Masks bit 31. ST_FAIL gives 0x80000000, which is not zero, so the result is false.
	 * ST_PENDING gives 0, so the result is true.
	 */
	public static final boolean VpkSucceeded(int dwRC)
	{return (dwRC & 0x80000000) != 0 ? false : true;}
	
	/**
	 * Returns the exact negation of VpkSucceeded for every int, so any negative code counts as
	 * failed.
	 */
	public static final boolean VpkFailed(int dwRC)
	{return (dwRC & 0x80000000) == 0 ? false : true;}
}
