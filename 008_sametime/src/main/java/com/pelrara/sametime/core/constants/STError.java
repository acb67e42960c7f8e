package com.pelrara.sametime.core.constants;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class STError {

    /**
     * Filled on the first getMessageString call and then reused. It is public and not final, so
     * setting it back to null forces a rebuild, and putting in a partial table bypasses the build.
     */
    public static Hashtable textErrorMessages = null;

    public static final int ST_OK = 0;

    /**
     * This value is only the high bit, the bare failure marker, and all other failure codes carry
     * it as well.
     */
    public static final int ST_FAIL = 0x80000000;

    /**
     * This code has no high bit, so VpkSucceeded is true for it even though the operation is not
     * finished.
     */
    public static final int ST_PENDING = 0x00000001;

    public static final int ST_INVALID_REQUEST = 0x80000001;

    public static final int ST_NOT_CONNECTED = 0x80000002;

    public static final int ST_UNAUTHORIZED = 0x80000003;

    public static final int ST_ABORT = 0x80000004;

    public static final int ST_ELEMENT_NOT_FOUND = 0x80000005;

    public static final int ST_USER_NOT_FOUND = 0x80000006;

    public static final int ST_INVALID_DATA = 0x80000007;

    public static final int ST_NOT_IMPLEMENTED = 0x80000008;

    public static final int ST_INTERNAL_ERROR = 0x80000009; // used to indicate
                                                            // invalid internal
                                                            // state

    public static final int ST_NO_RESOURCES = 0x8000000A; // out of memory/disk

    public static final int ST_CHANNEL_NONAVAIL = 0x8000000B;

    public static final int ST_CHANNEL_EXISTS = 0x8000000C;

    public static final int ST_SERVICE_NONAVAIL = 0x8000000D;

    public static final int ST_PROTOCOL_NONAVAIL = 0x8000000E;

    public static final int ST_PROTOCOL_ERROR = 0x8000000F;

    public static final int ST_VERSION_MISMATCH = 0x80000010;

    public static final int ST_INVALID_USER = 0x80000011;

    public static final int ST_PARTY_LEFT = 0x80000012;

    public static final int ST_ALREADY_INIT = 0x80000013;

    public static final int ST_NOT_OWNER = 0x80000014;

    public static final int ST_TOKEN_INVALID = 0x80000015;

    public static final int ST_TOKEN_EXPIRED = 0x80000016;

    public static final int ST_TOKEN_IP_MISMATCH = 0x80000017;

    public static final int ST_WK_PORT_IN_USE = 0x80000018;

    public static final int ST_NETWORK_ERROR = 0x80000019;

    public static final int ST_NO_MASTER_CHANNEL = 0x8000001A;

    public static final int ST_ALREADY_SUBSCRIBED = 0x8000001B;

    public static final int ST_NOT_SUBSCRIBED = 0x8000001C;

    // ==================================
    // = Encryption related error codes
    // ==================================
    public static final int ST_ENCRYPTION_FAILED = 0x8000001D;

    public static final int ST_ENCRYPTION_NOT_INITIALIZED = 0x8000001E;

    public static final int ST_ENCRYPTION_TOO_WEAK = 0x8000001F;

    public static final int ST_ENCRYPTION_BAD_ARG = 0x80000020;

    public static final int ST_ENCRYPTION_NO_METHOD = 0x80000021;

    // *******************************************************
    // ST_CHANNEL_'s
    // *******************************************************
    public static final int ST_CHANNEL_REDIRECTION_RECOMMEND = 0x80000022;

    /**
     * The high bit is clear here, unlike ST_CHANNEL_REDIRECTION_RECOMMEND, so this code tests as
     * success.
     */
    public static final int ST_CHANNEL_REDIRECT = 0x00000023;

    // *******************************************************
    // ST_CONNECT_'s
    // *******************************************************

    /*
     * Error codes for the initial connection to the server.
     */

    public static final int ST_CONNECT_VERSION_MISMATCH = 0x80000200;

    public static final int ST_CONNECT_NO_RESOURCES = 0x80000201;

    public static final int ST_CONNECT_NO_PERMISSION = 0x80000202;

    public static final int ST_CONNECT_NO_FILES = 0x80000203;

    public static final int ST_CONNECT_HARDWARE_ERROR = 0x80000204;

    public static final int ST_CONNECT_NET_DOWN = 0x80000205;

    public static final int ST_CONNECT_HOST_DOWN = 0x80000206;

    public static final int ST_CONNECT_HOST_UNREACHABLE = 0x80000207;

    public static final int ST_CONNECT_NET_PROTOCOL_ERROR = 0x80000208;

    public static final int ST_CONNECT_MSG_OVERFLOW = 0x80000209;

    public static final int ST_CONNECT_PROXY_ERROR = 0x8000020a;

    public static final int ST_CONNECT_SERVER_IS_FULL = 0x8000020b;

    public static final int ST_CONNECT_SERVER_NOT_RESPONDING = 0x8000020c;

    public static final int ST_CONNECT_CANNOT_CONNECT = 0x8000020d;

    public static final int ST_CONNECT_THROWN_OUT = 0x8000020e;

    public static final int ST_CONNECT_PROTOCOL_ERROR = 0x8000020f;

    public static final int ST_CONNECT_IN_KICK_MODE = 0x80000210;

    public static final int ST_CONNECT_BAD_LOGIN = 0x80000211;

    public static final int ST_CONNECT_REQUIRE_ENCRYPTION = 0x80000212;

    public static final int ST_CONNECT_UNREGISTERED = 0x80000213;

    public static final int ST_CONNECT_CANNOT_VERIFY = 0x80000214;

    public static final int ST_CONNECT_MISMATCH_USER_NAME = 0x80000215;

    public static final int ST_CONNECT_IDLE_TOOMUCH = 0x80000216;

    public static final int ST_CONNECT_GUEST_NAME_OCCUPIED = 0x80000217;

    public static final int ST_CONNECT_ALREADY_SIGN_ON = 0x80000218;

    public static final int ST_CONNECT_SIGNED_ON_AGAIN = 0x80000219;

    public static final int ST_CONNECT_GUEST_NAME_FORBIDDEN = 0x8000021A;

    public static final int ST_CONNECT_REG_MODE_NOT_ALLOWED = 0x8000021B;

    public static final int ST_CONNECT_NOT_PRIVILEGED = 0x8000021C;

    public static final int ST_CONNECT_MUST_USE_EMAIL = 0x8000021D;

    public static final int ST_CONNECT_DNS_TRANSIENT_ERROR = 0x8000021E;

    public static final int ST_CONNECT_DNS_FATAL_ERROR = 0x8000021F;

    public static final int ST_CONNECT_SERVER_NAME_NOT_FOUND = 0x80000220;

    public static final int ST_CONNECT_BROKEN = 0x80000221;

    public static final int ST_CONNECT_ABORTED = 0x80000222;

    public static final int ST_CONNECT_REFUSED = 0x80000223;

    public static final int ST_CONNECT_RESET = 0x80000224;

    public static final int ST_CONNECT_TIMEDOUT = 0x80000225;

    public static final int ST_CONNECT_CLOSED = 0x80000226;

    public static final int ST_FORCE_LOGOUT_MULTI_SERVERS = 0x80000227;

    public static final int ST_FORCE_LOGOUT_MULTI_SERVERS_OLD = 0x80000228;

    public static final int ST_FORCE_LOGOUT_NEWER_IP_WINNER = 0x80000229;

    public static final int ST_FORCE_LOGOUT_OLDER_IP_WINNER = 0x8000022A;

    public static final int ST_CONNECT_NO_HOME_SERVER = 0x8000022B;

    public static final int ST_CONNECT_HOME_SERVER_TOO_OLD = 0x8000022C;

    // java applet life span, client will logout when the page timer expires
    public static final int ST_CONNECT_JAVA_APPLET_STOPPED = 0x8000022D;

    /**
     * This value leaves a gap after ST_CONNECT_JAVA_APPLET_STOPPED, as does the jump to 0x80000234
     * after it.
     */
    public static final int ST_SERVER_SHUT_DOWN = 0x8000022F;

    //there is too many client login from the same user
    public static final int ST_CONNECT_TOO_MANY_CLIENT_LOGINS = 0x80000234;

    // client forwarded to server failed
    public static final int ST_CONNECT_REJECT_FORWARDED_LOGINS = 0x80000235;

    public static final int ST_SESSION_INIT_REJECTED_BY_CHAT_LOGGING = 0x80000236;

    public static final int ST_SESSION_CLOSED_BY_CHAT_LOGGING = 0x80000237;

    public static final int ST_CONNECT_UNKNOWN_CLUSTER_NAME = 0x80000238;

    public static final int ST_CONNECT_NO_CONNECTION_WITH_HOME_SERVER = 0x80000239;


    // *******************************************************
    // ST_CONNAGENT_'s
    // *******************************************************
    public static final int ST_CONNAGENT_UNABLE_TO_RUN_AGENT_EXE = 0x80000240;

    public static final int ST_CONNAGENT_UNABLE_TO_CREATE_SYNC_OBJS = 0x80000241;

    public static final int ST_CONNAGENT_TIMED_OUT_WAITING_AGENT_EXE = 0x80000242;

    public static final int ST_CONNAGENT_UNABLE_TO_CREATE_MMF_OBJS = 0x80000243;


    // *******************************************************
    // ST_TLS_'s
    // *******************************************************
    public static final int ST_TLS_CONFIGURATION_FAILURE = 0x80000244;

    public static final int ST_TLS_HANDSHAKE_FAILURE = 0x80000245;

    public static final int ST_TLS_PROTOCOL_ERROR = 0x80000246;

    // if client marked as mandatory and the server doesn't support TLS
    public static final int ST_TLS_MANDATORY = 0x80000247;

    /**
     * This value is kept reserved, so it counts as an assigned code and does not belong to a new
     * error.
     */
    public static final int ST_TLS_RESERVED_2 = 0x80000248;

    public static final int ST_TLS_RESERVED_3 = 0x80000249;


    // *******************************************************
    // ST_USER_'s
    // *******************************************************
    public static final int ST_USER_NOT_ONLINE = 0x80002000;

    public static final int ST_USER_DO_NOT_DISTURB = 0x80002001;

    public static final int ST_LOGGED_IN_DIFFERENT_USER = 0x80002002;

    // ======================================
    // = Conference Related Error Codes
    // =====================================

    // *** Error creating conference ***
    public static final int ST_ERROR_CONF_CREATE_FAILED = 0x80010000;

    // *** Conference does not exist ***
    public static final int ST_ERROR_CONF_NOT_EXIST = 0x80030000;

    // *** Participant does not have the privilege
    public static final int ST_ERROR_CONF_PRIVACY_VIOLATION = 0x80040000;

    // *** Conference encryption mode does not match with the client one
    public static final int ST_ERROR_CONF_ENCRYPTION_MISMATCH = 0x80050000;

    // *** Conference type must be open so anonymous user can login
    public static final int ST_ERROR_CONF_TYPE_MISMATCH = 0x80060000;

    // *** User is already in conference
    public static final int ST_ERROR_CONF_ALREADY_IN_CONFERENCE = 0x80070000;

    // *** Conference is full
    public static final int ST_ERROR_CONF_IS_FULL = 0x80080000;

    // *** Remote server down
    public static final int ST_ERROR_CONF_REMOTE_SERVICE_DOWN = 0x80090000;

    // *** Create fail because already existed
    public static final int ST_ERROR_CONF_CREATE_FAILED_ALREADY_EXIST = 0x800A0000;

    // ========================
    // = Place Error Codes
    // ========================

    // *** You are already participating in the place
    public static final int ST_ERROR_PLC_USER_ALREADY_PARTICIPATE = 0x81010000;

    // *** Sorry, the place is full
    public static final int ST_ERROR_PLC_FULL = 0x81020000;

    // *** Invalid password
    public static final int ST_ERROR_PLC_INVALID_PASSWORD = 0x81030000;

    // *** Need to be invited first
    public static final int ST_ERROR_PLC_NOT_AUTHORIZED = 0x81040000;

    // *** Member does not exist
    public static final int ST_ERROR_PLC_MEMBER_NOT_EXIST = 0x81050000;

    // *** Activity already exists
    public static final int ST_ERROR_PLC_ACTIVITY_ALREADY_EXIST = 0x81060000;

    // *** Attribute does not exist
    public static final int ST_ERROR_PLC_ATTR_NOT_EXIST = 0x81070000;

    // *** Already exist
    public static final int ST_ERROR_PLC_ALREADY_EXISTS = 0x81080000;

    // *** Does not exist
    public static final int ST_ERROR_PLC_NOT_EXIST = 0x81090000;

    // *** Section does not exist
    public static final int ST_ERROR_PLC_SECTION_NOT_EXIST = 0x810A0000;

    // *** Stage does not exist
    public static final int ST_ERROR_PLC_STAGE_NOT_EXIST = 0x810B0000;

    // *** Type error (e.g, wrong attribute type, etc)
    public static final int ST_ERROR_PLC_TYPE_ERROR = 0x810C0000;

    // *** Activity does not exist
    public static final int ST_ERROR_PLC_ACTIVITY_NOT_EXIST = 0x810D0000;

    // *** Place deleted
    public static final int ST_ERROR_PLC_DELETED = 0x010A0000;

    // *******************************************************
    // general messaging error codes
    // *******************************************************

    // msg type 0 is reserved in IM
    public static final int ST_IM_TYPE_RESERVED = 0x80002003;

    // registration of IM MsgType failed if already registered
    public static final int ST_IM_TYPE_ALREADY_REGISTERED = 0x80002004;

    public static final int ST_IM_TYPE_NOT_REGISTERED = 0x80002005;

    public static final int ST_IM_CHANNEL_CLOSED_ON_SEND_ATTEMPT = 0x80002006;

    public static final int ST_POST_TYPE_ALREADY_REGISTERED = 0x80003004;

    public static final int ST_POST_TYPE_NOT_REGISTERED = 0x80003005;


//  ================================
//  = Document Awareness Error Codes
//  ================================
  
//	*** Error creating document conference ***
	public static final int ST_ERROR_DOC_AWARENESS_CREATE_FAILED             = 0x80010000;
	
	//	*** Conference already exist so user is in doc ***
	public static final int ST_ERROR_DOC_AWARENESS_ALREADY_IN_DOC            = 0x80020000;
	
	//	*** Conference is full ***
	public static final int ST_ERROR_DOC_AWARENESS_IS_FULL					  	 = 0x80030000;
	


	// =======================
	// = Directory Error Codes
	// =======================
  
//	*** Partial Response in the Notes API ***
	public static final int ST_ERROR_DIR_NOTES_API_PARTIAL_RESPONSE 	 	 = 0x00010000;
  
//	*** String you were looking for is in the mailfile but is shorter than your string search ***
	public static final int ST_ERROR_DIR_STR_NOT_FOUND						 = 0x00020000;
  
//	*** Notes API problem ***
	public static final int ST_ERROR_DIR_NOTES_API_FAILED					 = 0x80010000;
  
//	*** Your maibox is not available. This means the nab can't be opened ***
	public static final int ST_ERROR_DIR_NAB_NOT_AVAILABLE					 = 0x80020000;
  
//	*** The group you searhched for does not exist or you are not authorized to read the group search fields ***
	public static final int ST_ERROR_DIR_GROUP_NOT_FOUND 					 = 0x80030000;
  
//	*** Tried to move outside the legal range of processed names ***
	public static final int ST_ERROR_DIR_POSITION_OUTSIDE					 = 0x80040000;


  // =======================
  // = Buddy List errors
  // =======================
  
//	*** Buddy List errors ***
	public static final int ST_BL_ERROR										 = 0x80010000;
 
//	*** Buddy List Attribute Owner ID is unknown ***
	public static final int ST_BL_ATTR_OWNER_ID_UNKNOWN						 = 0x80010006;


	// =======================
	// = Resolve/vpresolve Error Codes
	// =======================
  
//	*** Resolved ok ***
	public static final int ST_ERROR_VPRESOLVE_OK 							 = 0x00000000;
  
//	*** Didn't get any matches ***
	public static final int ST_ERROR_VPRESOLVE_NO_MATCHES					 = 0x00000001;
  
//	*** Didn't get a unique match ***
	public static final int ST_ERROR_VPRESOLVE_NOT_UNIQUE					 = 0x00000002;
  
//	*** Couldn't resolve name ***
	public static final int ST_ERROR_VPRESOLVE_UNRESOLVABLE					 = 0x00000003;
  
	/**
	 * This value equals ST_ERROR_DIR_NOTES_API_PARTIAL_RESPONSE and has no high bit, so a partial
	 * response tests as success.
	 */
	public static final int ST_ERROR_RESOLVE_PARTIAL_RESPONSE 			 	 = 0x00010000;
	/**
	 * The resolve codes reuse values from the conference and directory groups, so callers must
	 * tell them apart by context, not by value alone.
	 */
	public static final int ST_ERROR_RESOLVE_NOT_UNIQUE						 = 0x80020000;
	public static final int ST_ERROR_RESOLVE_UNRESOLVABLE			  		 = 0x80030000;
	public static final int ST_ERROR_RESOLVE_TOO_MANY_NAMES			  		 = 0x80040000;

	/**
	 * This value equals ST_INVALID_USER without its high bit, so VpkSucceeded is true for it.
	 */
	public static final int STORAGE_ATTRIB_NOT_EXIST                         = 0x00000011;


//	*** LDAP not reachable ***
	public static final int ST_ERROR_LDAP_NOT_REACHABLE			  	 		 = 0x80001001;
	public static final int ST_ERROR_LDAP_REQ_QUEUE_FULL			  	 	 = 0x80001002;



//	*** Group already in the list ***
	public static final int ST_ERROR_GROUP_ALREADY_IN_LIST				   	   = 0x80000500;
//	*** User already in group ***
	public static final int ST_ERROR_USER_ALREADY_IN_GROUP			   	   	   = 0x80000501;
//	*** Group does not exists ***
	public static final int ST_ERROR_GROUP_DOES_NOT_EXISTS			  	 	   = 0x80000502;
//	*** List does not exists ***
	public static final int ST_ERROR_LIST_DOES_NOT_EXISTS			  	 	   = 0x80000503;
//	*** List is a shortcut, so illegal operation ***
	public static final int ST_ERROR_ILEGAL_FOR_SHORTCUT				   	   = 0x80000504;
	
//	*** Meeting listeners have not been registered ***
	public static final int MEETING_LISTENER_NOT_REGISTERED			 	       = 0x80000505;



//	*** Missing token header ***
	public static final int MISSING_TOKEN								       = 0x80000506;
	

//		*** File Share errors ***
//	*** File transfer declined ***
	public static final int ST_DECLINE_FILE_TRANSFER						   = 0x08000606;
//	*** The file is too big to be shared ***
	public static final int ST_FILE_TOO_BIG						     		   = 0x80000026;
//	*** Error accessing one or more of the files to be shared ***
	public static final int ST_ERROR_ACCESSING_FILE				 	    	   = 0x80000027;
	/**
	 * File share codes sit in the low general range, between ST_CHANNEL_REDIRECT and the
	 * ST_CONNECT_ block, so a new general code must avoid these values.
	 */
	public static final int ST_FILE_EXT_NOT_MATCH				 	    	   = 0x8000002E;
	public static final int ST_FILE_TRANSFER_NOT_ALLOWED					   = 0x8000008A;

	/**
	 * This value follows ST_FILE_EXT_NOT_MATCH, and ST_VIRUS_FOUND takes the next value after it.
	 */
	public static final int ST_SCAN_ERROR						 	    	   = 0x8000002F; //cannot scan
	public static final int ST_VIRUS_FOUND						 	    	   = 0x80000030; //virus found
	

	/**
	 * The policy codes reuse values 1 to 4 of the general range, so the same int also means
	 * ST_INVALID_REQUEST through ST_ABORT.
	 */
	public static final int ST_ERROR_POLICY_INTERNAL_ERROR							= 0x80000001;
	public static final int ST_ERROR_POLICY_NOT_FOUND								= 0x80000002;
	public static final int ST_ERROR_POLICY_INCORRECT_CLIENT_REQUEST				= 0x80000003;
	public static final int ST_ERROR_POLICY_DIRECTORY_ERROR							= 0x80000004;

	/**
	 * This value sits next to ST_BL_ATTR_OWNER_ID_UNKNOWN in the 0x8001xxxx block.
	 */
	public static final int ST_ERROR_CAPABILITIES_NO_ATTRIBUTE = 0x80010005;
	

	
	
	/**
	 * The user info codes reuse values 1 to 5 of the general range, from ST_INVALID_REQUEST
	 * through ST_ELEMENT_NOT_FOUND.
	 */
	public static final int ST_USERINFO_CONNECT_ERROR						= 0x80000001;
	public static final int ST_USERINFO_DOCUMENT_FORMAT_ERROR				= 0x80000002;
	public static final int ST_USERINFO_PARSE_ERROR							= 0x80000003;
	public static final int ST_USERINFO_UNAVAILABLE							= 0x80000004;
	public static final int ST_USERINFO_UNKNOWN_USER						= 0x80000005;
	

//	*** Maximum number of IM clients are exceeded ***
	public static final int ST_MAX_IM_SESSION_EXCEEDED						= 0x80000040;

//	*** Selective status list already created ***
	public static final int ST_SELECTIVESTATUS_LIST_ALLREADY_EXISTS			= 0x80000320;

//	*** Offline messaging service is unavailable ***
	public static final int STATUS_OFFLINE_MSG_SERVICE_UNAVAILABLE          = 0x80000400;
		
//	*** Too many recipients in offline recipient list ***
	public static final int STATUS_OFFLINE_MSG_RECIPIENT_LIMIT_EXCEEDED     = 0x80000401;

//	*** Offline messaging not allowed to recipient ***
  	public static final int STATUS_OFFLINE_MSG_NOT_ALLOWED                  = 0x80000402;

//	*** Offline messaging protocol error ***
  	public static final int STATUS_OFFLINE_MSG_PROTOCOL_ERROR               = 0x80000403;
	



	
	///////////////////////////////////////////////
	// DS errors
	///////////////////////////////////////////////
	public static final int ST_CONNECT_SSO_ERROR                            = 0x80001003;
	public static final int ST_CONNECT_USER_NOT_UNIQUE                      = 0x80001004;
	public static final int ST_CONNECT_DIR_BAD_CONFIG                       = 0x80001005;
	public static final int ST_CONNECT_BAD_SEARCH_FILTER                    = 0x80001006;

	///////////////////////////////////////////////
	// Chat Errors
	///////////////////////////////////////////////
	public static final int ST_CHAT_SERVICE_DISABLED  						= 0x80001100;
	public static final int ST_CHAT_SERVICE_OUT_OF_ORDER                    = 0x80001101;
	public static final int ST_CHAT_SERVICE_BUSY                            = 0x80001102;
	public static final int ST_CHAT_CONCURRENT_REQUEST_LIMIT_EXCEEDED       = 0x80001103;
	public static final int ST_CHAT_PARSE_ERROR                             = 0x80001104;
	
	
	
     

// end error codes

// Report Errors Built on the high bit marks them bad
    public static final boolean VpkSucceeded(int errNo) {
        // A code counts as success when bit 31 is clear. ST_PENDING (1) and ST_CHANNEL_REDIRECT
        // (0x23) therefore count as success, and so does ST_ERROR_PLC_DELETED (0x010A0000) despite
        // its name. ST_DECLINE_FILE_TRANSFER (0x08000606) also lacks the high bit and counts as
        // success.
        return ((errNo & 0x80000000) == 0x00000000);
    }

    public static final boolean VpkFailed(int errNo) {
        // This is the exact complement of VpkSucceeded. Every negative int is a failure, including
        // ST_FAIL (0x80000000), which is Integer.MIN_VALUE.
        return ((errNo & 0x80000000) == 0x80000000);
    }

    /**
     * Builds the reverse lookup lazily on the first call and returns the name of a public int
     * constant for a code, or null when no constant has that value. It is synchronized so two
     * first callers cannot both build the table. Many constants share a value, for example
     * 0x80010000 is used by conference, document awareness, directory and buddy list codes, and
     * 0x80000001 by several groups. For such a value only one name survives in the table, and
     * which one depends on the order getFields returns, which the language does not fix.
     */
    public static final synchronized String getMessageString(int code) {
        
        if (null == textErrorMessages) {
            Field[] fields = STError.class.getFields();
            textErrorMessages = new Hashtable();

            for (int i=0; i < fields.length; i++) {

                Field field = fields[i];
                String type = field.getType().getName();

                // Only int fields are taken, so the Hashtable field itself is skipped.
                if (type.equals("int")) {

                    try {
                        // field.getInt ignores its argument for a static field, so passing the
                        // Field itself works. Any reflection failure just leaves that constant out
                        // of the table. Each later put with an equal key overwrites the earlier
                        // name.
                        textErrorMessages.put(new Integer(field.getInt(field)), field.getName());
                    } catch (Exception e) { }
                }
            }
        }

        // A code with no matching constant, such as 0x80000230, returns null rather than a
        // placeholder text.
        return (String)textErrorMessages.get(new Integer(code)); 
    }
}
