/*
 * Holds the numeric codes the toolkit exchanges with the server: service types, protocol types and
 * protocol versions as int constants, then resolve-message, subscription-message, user-info and
 * server major/minor values as short constants. Nothing here is computed. Because almost every
 * field is static final with a constant initializer, the compiler copies its value into each class
 * that reads it, so a changed number reaches those classes only after they are recompiled. Service
 * types and protocol types are separate groups that often share values, so a code only has meaning
 * once its group is known.
 */
package com.pelrara.sametime.core.constants;

public class SvcTypes {
	/**
	 * ST_SVC_TYPE_OM and ST_PROT_TYPE_OM share 0x1000 (4096), and so do several other pairs such
	 * as WIO (0x11), RESOLVE (0x15), CAPABILITIES (0x42) and MANAGE_ATTRIBUTES (0x44), so a bare
	 * value cannot say whether it is a service type or a protocol type.
	 */
	public static final int ST_SVC_TYPE_OM                   =0x00001000; // OfflineMessages
    /**
     * Values written with bit 31 set, such as 0x80000010 here, are negative Java ints (this one is
     * -2147483632). Signed comparisons therefore sort them below every other service type, and
     * widening to long keeps the sign unless the value is masked with 0xFFFFFFFFL. Its low bits,
     * 0x10, equal ST_PROT_TYPE_CONF.
     */
    public static final int ST_SVC_TYPE_CONF                 =0x80000010;
    public static final int  ST_SVC_TYPE_WIO                  =0x0011; // 17
    public static final int ST_SVC_TYPE_ONLINE_DIRECTORY     = 0x80000012;
    public static final int ST_SVC_TYPE_LOCATE_USER          =0x0020;
    public static final int ST_SVC_TYPE_RESOLVE              =0x0015;
    public static final int ST_SVC_TYPE_DIRECTORY            =0x001A;
    public static final int ST_SVC_TYPE_WIH                  =0x8000001B;
    public static final int ST_SVC_TYPE_ATTRIBUTES           =0x18;  // 24
    public static final int ST_SVC_TYPE_DEBUG_CHANNEL        =0x80000021;
    public static final int  ST_SVC_TYPE_PLACE                =0x80000022;
    public static final int ST_SVC_TYPE_STORAGE_EVENT_OTM    =0x80000026;
	public static final int ST_SVC_TYPE_GROUP_CONTENT        =0x0027;
	public static final int  ST_SVC_TYPE_GET_TOKEN            =0x8000002D;
	public static final int ST_SVC_TYPE_COMMUNITY_EVENTS     =0x0001;
	public static final int ST_SVC_TYPE_PUSH_OBJECT          =0x002C;
	public static final int  ST_SVC_TYPE_SAMETIME_LINKS  	  =0x31;    // Sametime links (0x31=49)
	public static final int  ST_SVC_TYPE_SAMETIME_PROXY       =0x90;    // HTTP Gateway SvcType
	public static final int  ST_SVC_TYPE_STATISTICS           =0x0034; //52
	public static final int   ST_SVC_TYPE_POLLING_CONNECTION   =0x0035; //53
	public static final int  ST_SVC_TYPE_FILE_TRANSFER        =0x0038; // 56 // File transfer
	public static final int  ST_SVC_TYPE_HYBRID_POLLING_CONNECTION   =0x0039; //57
	public static final int   ST_SVC_TYPE_POLICY               =0x0040; //64
    public static final int  ST_SVC_TYPE_CAPABILITIES         =0x0042; //66  // capabilites
    public static final int  ST_SVC_TYPE_SELECTIVE_STATUS     =0x004E; //78

    //
    // VPK Svc Types
    //==================
    public static final int VPK_SVC_TYPE_BUDDYLIST_PEER       =0x8000001D;
    public static final int VPK_SVC_TYPE_PSP                  =0x0078; // VPK
    public static final int VPK_SVC_TYPE_PM                   =0x0079; // VPK
    public static final int VPK_SVC_TYPE_BUDDYLIST_FOREIGN    =0x80000024;
    public static final int ST_SVC_TYPE_BC                    =0x007A;
    public static final int ST_SVC_TYPE_SM                    =0x007B;
	public static final int ST_SVC_TYPE_MANAGE_ATTRIBUTES     = 0x00000044; //68
	public static final int  ST_SVC_TYPE_CONFIGURATION         =0x0017;
	public static final int ST_SVC_TYPE_GATEWAY                =0x8000003C;
	public static final int ST_SVC_TYPE_GATEWAY_AWARENESS     = 0x3B;	//59
	public static final int ST_SVC_TYPE_GATEWAY_GLOBAL_AWARENESS    = 0x80000051;
	public static final int  SVC_TYPE_USER_DETAILS              =0x003A; //58
	/**
	 * Although it sits among the service types, this is a version number, and its value 1 equals
	 * ST_SVC_TYPE_COMMUNITY_EVENTS, so comparing it against service-type codes would match that
	 * service.
	 */
	public static final int  USER_DETAILS_PROT_VERSION           =0x0001;
	public static final int  ST_SVC_TYPE_REFLECTOR_FINDER        =0x80000052; //82
	public static final int  ST_SVC_USER_USER_INFO                =0x0053;     //83
	public static final int  ST_SVC_TYPE_SHORTCUT                 =0x0028;   //40
	/**
	 * This field alone is not final, so it is not a compile-time constant: it cannot be a switch
	 * case label, readers fetch its current value at run time instead of a copied one, and any
	 * assignment anywhere changes it for every reader.
	 */
	public static int  ST_SVC_TYPE_HOME_CLUSTER             = 0x0032;	// 50

	/**
	 * ST_SVC_TYPE_OFFLINE_MESSAGES (0x7C) is a different code from ST_SVC_TYPE_OM (0x1000), and
	 * its protocol type 0x45 also differs from ST_PROT_TYPE_OM.
	 */
	public static final int ST_SVC_TYPE_OFFLINE_MESSAGES =0x007C;
	public static final int ST_SVC_TYPE_USER_FEATURE_CONTROL =0x0048;
	public static final int ST_SVC_TYPE_CHAT_HISTORY =0x0050;

    //
    // Protocol Types
    //===============
	public static final int ST_PROT_TYPE_OM                  =0x00001000; // OfflineMessages
    public static final int ST_PROT_TYPE_ADHOC               =0x00001001; //4097        Adhoc chat
    public static final int ST_PROT_TYPE_CONF                =0x00000010;
    public static final int  ST_PROT_TYPE_WIO                 =0x0011; // 17  // WIO
    public static final int  ST_PROT_TYPE_RESOLVE             =0x0015; // Resolve trsvc (21)
    public static final int  ST_PROT_TYPE_RESOLVE_SA          =0x0002; // Resolve trsvc (2)
    public static final int  ST_PROT_TYPE_DIRECTORY_SEARCH           =0x001B; // Directory TrSVc  (27)
    public static final int  ST_PROT_TYPE_DIRECTORY_BROWSE           =0x001C; // Directory TrSVc  (28)
    public static final int  ST_PROT_TYPE_WIH                 =0x001D; // WIH svc (29)
    public static final int  ST_PROT_TYPE_ATTRIBUTES          =0x0019; // 25
    public static final int  ST_PROT_TYPE_ATTRIBUTES_SA       =0x0026; // for the SA service
    public static final int  ST_PROT_TYPE_PLACE               =0x0021; // Place
    public static final int  ST_PROT_TYPE_PLACE_ADMIN         =0x0022; // Place Admin
	public static final int	ST_PROT_TYPE_PTG                 =0x0023; // Presence Tickle Generated
    /**
     * ST_PROT_TYPE_ACTIVITY, ST_PROT_TYPE_UNKNOWN, ST_PROT_TYPE_PUSH_OBJECT and
     * ST_PROT_TYPE_FILE_TRANSFER are all 0x0000, so a protocol type of zero cannot be told apart
     * among them, and a switch can name only one of them as a case label because duplicate
     * constant labels do not compile.
     */
    public static final int	ST_PROT_TYPE_ACTIVITY            =0x0000;
    public static final int ST_PROT_TYPE_PERSISTENT_ROUTING   =0x0029;
	public static final int ST_PROT_TYPE_GET_TOKEN            =0x0024;
	public static final int ST_PROT_TYPE_UNKNOWN         =0x0000;
	public static final int  ST_PROT_TYPE_COMMUNITY_EVENTS    =0x0003;
	public static final int  ST_PROT_TYPE_PUSH_OBJECT         =0x0000;
	public static final int  ST_PROT_TYPE_FILE_TRANSFER       =0x0000;
	public static final int  ST_PROT_TYPE_LOCATE               =0x0017;
	public static final int  ST_PROT_TYPE_POLICY               =0x0041; //65
    public static final int ST_PROT_TYPE_CAPABILITIES          =0x0042; //66
	public static final int  ST_PROT_TYPE_MANAGE_ATTRIBUTES   = 0x0044; //68
	public static final int	ST_PROT_TYPE_CONFIGURATION        =0x0018;
	public static final int  ST_PROT_TYPE_SELECTIVE_STATUS    =0x0030; //48
	public static final int	ST_PROT_TYPE_REFLECTOR_FINDER     =0x0052;
	public static final int	ST_PROT_TYPE_USER_INFO            =0x0053;
    public static final int ST_PROT_TYPE_DIRECTORY_SHORTCUT   = 0x001F;

    public static final int ST_PROT_TYPE_OFFLINE_MESSAGES =0x0045;
    public static final int ST_PROT_TYPE_USER_FEATURE_CONTROL =0x0048;
    public static final int ST_PROT_TYPE_CHAT_HISTORY =0x0050;
	public static final int  ST_PROT_TYPE_STATISTIC            =0x0034;
    //
    // Protocol Version
    //=================
	public static final int  ST_PROT_VERSION_OM              =0x0003;
    public static final int  ST_PROT_VERSION_CONF            =0x0002;
    public static final int	ST_PROT_VERSION_CONF_ENC_BACK_COMPATIBLE  =0x0003;
    /**
     * Both WIO versions exceed 16 bits (0x30004 = 196612, 0x30005 = 196613), unlike the other
     * versions here, so storing them in a short or a two-byte field would drop their upper part.
     */
    public static final int  ST_PROT_VERSION_WIO_BACK_COMPATIBLE=0x30004;
    public static final int  ST_PROT_VERSION_WIO             =0x30005;
    public static final int  ST_PROT_VERSION_RESOLVE         =0x0000;
    public static final int  ST_PROT_VERSION_RESOLVE_SA      =0x0000;
    public static final int  ST_PROT_VERSION_DIRECTORY       =0x0000;
    public static final int  ST_PROT_VERSION_WIH             =0x0001;
    public static final int  ST_PROT_VERSION_PLACE         	=0x0005;
    public static final int  ST_PROT_VERSION_PLC_ADMIN    	=0x0004;
	public static final int	ST_PROT_VERSION_PTG             =0x0001;
    public static final int	ST_PROT_VERSION_ACTIVITY        =0x0000;
    public static final int	ST_PROT_VERSION_ATTRIBUTES       =0x0001;
	public static final int ST_PROT_VERSION_STORAGE_EVENT_OTM  =0x0000;
	public static final int ST_PROT_VERSION_GROUP_CONTENT     =0x0000;
	public static final int	ST_PROT_VERSION_BROWSING          =0x0005;
	public static final int ST_PROT_VERSION_BROWSE_WITH_POSITION = 0x0004;
	public static final int	ST_PROT_VERSION_COMMUNITY_EVENTS  =0x0000;
	public static final int ST_PROT_VERSION_PUSH_OBJECT       =0x0000;
	public static final int ST_PROT_VERSION_FILE_TRANSFER     =0x0000;
	public static final int ST_PROT_VERSION_LOCATE			    =0x0000;
	public static final int ST_PROT_VERSION_STATISTIC		   =0x0001;
	public static final int ST_PROT_VERSION_POLICY			= 0x0000;
    public static final int  ST_PROT_VERSION_CAPABILITIES       = 0x0000;
	public static final int  ST_PROT_VERSION_MANAGE_ATTRIBUTES = 0x0001;
	public static final int	ST_PROT_VERSION_CONFIGURATION     = 0x0001;
	public static final int  ST_PROT_VERSION_SELECTIVE_STATUS  = 0x0001;
	public static final int	ST_PROT_VERSION_REFLECTOR_FINDER  =0x0001;
	public static final int	ST_PROT_VERSION_HOME_CLUSTER	=0x0001;

	public static final  int ST_PROT_VERSION_OFFLINE_MESSAGES = 0x0000;
	public static final  int ST_PROT_VERSION_USER_FEATURE_CONTROL = 0x0000;
	public static final  int ST_PROT_VERSION_CHAT_HISTORY = 0x0000;

    public static final int ST_PROT_VERSION_DIR_SHORTCUT       =0x0003;

	//
	// OTM Resolve Request messages
	//===============================================================
	public static final short ST_OTM_RESOLVE_REQUEST = (short) 0x8010;
	/**
	 * The request literal 0x8010 (32784) is above the short maximum of 32767, so its cast stores
	 * -32752. This response value, 0x0010 (16), equals the request's low 15 bits, so the two
	 * differ only in the sign bit of the short.
	 */
	public static final short ST_OTM_RESOLVE_RESPONSE = (short) 0x0010;

	// Message types
	public static final short ST_MSG_TYPE_SUBSCRIBE =(short) 100;
	/**
	 * The subscription message types, 100 and 101, lie well inside the short range, so the cast
	 * leaves their values unchanged.
	 */
	public static final short ST_MSG_TYPE_UNSUBSCRIBE = (short) 101;
	//
    // End of Protocol Types/Versions
    //===============================

    public static final short USERINFO_MSG_BASIC = 0x0000;

	// Watson Major and Minor versions
	public static final short ST_WATSON_SERVER_MAJOR = 30;
	/**
	 * Both server entries share major 30 and differ only in minor, 25 against 29.
	 */
	public static final short ST_WATSON_SERVER_MINOR = 25;
	// Savannah Major and Minor versions
	public static final short ST_SAVANNAH_SERVER_MAJOR = 30;
	public static final short ST_SAVANNAH_SERVER_MINOR = 29;

}
