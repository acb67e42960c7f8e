/*
 * Describes one configuration value by four strings (group path, object name, instance id and
 * attribute name) and moves it to and from the Ndr streams. dump writes the four strings, then a
 * short type code from getType, then lets the subclass write its value through dumpValue. load
 * reads the same fields in the same order and maps the code to a subclass name through classNames.
 * It then builds that subclass by reflection and hands it the stream, so the subclass reads its
 * own value. Any failure in load yields null rather than an exception, and the string constants
 * give the paths and item names that attributes are addressed by.
 */
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
	This class represents an attribute in a configuration object.  An attribute
	is a named value in a server configuration object.

	The GroupPath is the directory name.
	The ObjectName is the name of the configuration object in the directory.
	The InstanceId is the instance of the configuration object in the directory.
	The Name is the name of the attribute.

	This is an abstract class.  Use ConfigAttributeString, ConfigAttributeInteger,
	ConfigAttributeBoolean or ConfigAttributeOpaque.
*/

public abstract class ConfigAttribute
{
	/**
	 * Valid type codes run from FIRST to LAST inclusive, and load rejects any code outside that
	 * range. Adding a type means raising LAST, adding a code constant and appending a class name
	 * to classNames.
	 */
	public static final short STCONFIG_ATTRIBUTE_FIRST = 1;
	protected static final short STCONFIG_ATTRIBUTE_STRING = 1;
	protected static final short STCONFIG_ATTRIBUTE_INTEGER = 2;
	protected static final short STCONFIG_ATTRIBUTE_BOOLEAN = 3;
	protected static final short STCONFIG_ATTRIBUTE_OPAQUE = 4;
	public static final short STCONFIG_ATTRIBUTE_LAST = 4;

	/**
	 * Indexed by type code minus one, so the order must match the code constants: code 1 gives
	 * ConfigAttributeString and code 4 gives ConfigAttributeOpaque. Reordering this array makes
	 * load build the wrong subclass for every stored attribute.
	 */
	private static final String [] classNames = {
		"com.pelrara.sametime.configuration.ConfigAttributeString",
		"com.pelrara.sametime.configuration.ConfigAttributeInteger",
		"com.pelrara.sametime.configuration.ConfigAttributeBoolean",
		"com.pelrara.sametime.configuration.ConfigAttributeOpaque"
	};

	/**
	 * Each group path starts with the path delimiter and separates levels with it. In Java source
	 * "\\" is a single backslash, so this value reads \SametimeCommunity\Cluster\Servers at run
	 * time.
	 */
	public static final String  ST_DDA_CONFIG_SAMETIME_SERVERS_PATH = "\\SametimeCommunity\\Cluster\\Servers";
	public static final String  ST_DDA_CONFIG_ANON_PATH             = "\\SametimeCommunity\\AnonymousAccess";
	public static final String  ST_DDA_CONFIG_LOG_PATH              = "\\SametimeCommunity\\Cluster\\LogEvents";
	public static final String  ST_DDA_CONFIG_SERVICE_PATH          = "\\SametimeCommunity\\Cluster\\Services";
	public static final String  ST_DDA_CONFIG_LDAP_PATH             = "\\SametimeCommunity\\Cluster\\LDAP";
	/**
	 * Nests one level below ST_DDA_CONFIG_LDAP_PATH, ending in the same text as
	 * ST_DDA_CONFIG_LDAP_DIR_SETTINGS.
	 */
	public static final String  ST_DDA_CONFIG_LDAP_SERVER_PATH      = "\\SametimeCommunity\\Cluster\\LDAP\\DirectorySettings";
	public static final String  ST_DDA_CONFIG_SIP_PATH              = "\\SametimeCommunity\\Sip";
	public static final String  ST_DDA_CONFIG_CONNECTIVITY_PATH     = "\\SametimeCommunity\\Cluster\\Connectivity";
	public static final String  ST_DDA_CONFIG_HOST_XML_PATH         = "\\SametimeCommunity\\Cluster\\Host\\Xml";
	public static final String  ST_DDA_CONFIG_USER_INFO_SERVICE_PATH  	= "\\SametimeCommunity\\UserInfoService";
	
	/**
	 * Unlike the paths above, the remaining constants are single names with no delimiter, used as
	 * object names, instance ids or attribute names.
	 */
	public static final String  ST_DDA_CONFIG_SCOPE_FIELD_NAME      = "ConfigurationScope";
	public static final String  ST_DDA_CONFIG_DEF_INSTANCE_ID       = "0";
	public static final String	ST_DDA_CONFIG_DEF_OBJECT_NAME       = "Cluster";
	/**
	 * getServerPath uses this character to find the last path segment, so it must stay the same as
	 * the separator written in the path constants above.
	 */
	public static final char    ST_DDA_CONFIG_PATH_DELIMITER        = '\\';
	
	public static final String  ST_DDA_CONFIG_NET_ADDR_ITEM_NAME              = "NetAddress";

	public static final String  ST_DDA_CONFIG_LOGING_ITEM_NAME                = "CommunityUserLoginLogout";
	public static final String  ST_DDA_CONFIG_FAILED_ITEM_NAME                = "CommunityUserFailedLogin";
	public static final String  ST_DDA_CONFIG_PLACE_LOGIN_FAILED_ITEM_NAME    = "CommunityUserPlaceFailedLogin";
	public static final String  ST_DDA_CONFIG_SERVER_ITEM_NAME                = "CommunityServerComponentStatus";
	public static final String  ST_DDA_CONFIG_CONNECTIONS_ITEM_NAME           = "CommunityServerStatistics";
	public static final String  ST_DDA_CONFIG_FREQ_ITEM_NAME					            = "CommunityServerStatisticsFreq";
	
	public static final String  ST_DDA_CONFIG_STATISTICS_ITEM_NAME      = "Statistics";
	public static final String  ST_DDA_CONFIG_STATISTICS_FREQ_ITEM_NAME = "StatisticsFreq";
	public static final String  ST_DDA_CONFIG_BROWSE_CHUNK_ITEM_NAME    = "BrowseChunkSize";
	public static final String  ST_DDA_CONFIG_DIR_REFRESH_ITEM_NAME     = "DirRefreshInterval";
	public static final String  ST_DDA_CONFIG_CONFIG_REFRESH_ITEM_NAME  = "ConfigRefreshInterval";

	public static final String  ST_DDA_CONFIG_USER_NAME_DELI_ITEM_NAME        = "UserNameDelimiter";
	public static final String  ST_DDA_CONFIG_WEB_SSL_PORT_ITEM_NAME          = "WebSslPort";
	public static final String  ST_DDA_CONFIG_WEB_SERVER_ITEM_NAME            = "WebServerName";
	public static final String  ST_DDA_CONFIG_CHAT_LOG_ITEM_NAME              = "ChatLoggingFlag";
	public static final String  ST_DDA_CONFIG_SNATCH_SRV_TYPE_ITEM_NAME       = "SnatchSrvType";
	public static final String  ST_DDA_CONFIG_FIXED_CHAT_ITEM_NAME            = "FixedChatSupported";
	public static final String  ST_DDA_CONFIG_FILE_TRANSFER_ITEM_NAME         = "FileTransfer";
	public static final String  ST_DDA_CONFIG_ANON_FILE_TRANSFER_ITEM_NAME    = "AnonFileTransfer";
	public static final String  ST_DDA_CONFIG_FILE_TRANSFER_MAX_SIZE_ITEM_NAME= "FileTransferMaxSize";
	public static final String  ST_DDA_CONFIG_ANOUNCEMENT_ITEM_NAME           = "Anouncement";

	public static final String  ST_DDA_CONFIG_ANON_ACCESS_ITEM_NAME			  = "AccessEnabled";
	public static final String  ST_DDA_CONFIG_ANON_BROWSE_ITEM_NAME			  = "BrowseEnabled";
	public static final String  ST_DDA_CONFIG_ANON_RESOLVE_ITEM_NAME		  = "ResolveEnabled";
	public static final String  ST_DDA_CONFIG_ANON_GROUPS_ITEM_NAME			  = "ViewGroupsEnabled";
	public static final String  ST_DDA_CONFIG_ANON_MEET_ITEM_NAME			  = "AttendMeetingsEnabled";
	public static final String  ST_DDA_CONFIG_ANON_PREFIX_ITEM_NAME			  = "NamePrefix";
	public static final String  ST_DDA_CONFIG_ANON_DOMAIN_ITEM_NAME			  = "Domain";

	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_ITEM_NAME             	 = "Connector";
	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_TLS_DNS_ITEM_NAME        = "ConnectorTLSDNS";
	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_TLS_PORT_ITEM_NAME       = "ConnectorTLSPort";
	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_DOMAIN_ITEM_NAME      	 = "ConnectorDomain";
	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_ENC_ITEM_NAME          	 = "ExternCommunityEncryption";
	public static final String  ST_DDA_CONFIG_SIP_CONNECTOR_CERTIFICATE_ITEM_NAME    = "ExternCommunityCertificate";
	public static final String  ST_DDA_CONFIG_SIP_GATEWAY_MOD_ITEM_NAME              = "GatewayMod";
	public static final String  ST_DDA_CONFIG_SIP_GATEWAY_CONVERT_ID_ITEM_NAME       = "GatewayConvertId";

	public static final String  ST_DDA_CONFIG_HTTP_TUNNEL_HOST_ITEM_NAME             = "CommunityHttpTunnelingHost";
	public static final String  ST_DDA_CONFIG_HTTP_TUNNEL_PORT_ITEM_NAME             = "CommunityHttpTunnelingPort";
	public static final String  ST_DDA_CONFIG_DIRECT_TCP_HOST_ITEM_NAME              = "CommunityDirectTcpHost";
	public static final String  ST_DDA_CONFIG_DIRECT_TCP_PORT_ITEM_NAME              = "CommunityDirectTcpPort";
	public static final String  ST_DDA_CONFIG_HTTPS_HOST_ITEM_NAME                   = "CommunityHttpsHost";
	public static final String  ST_DDA_CONFIG_HTTPS_PORT_ITEM_NAME                   = "CommunityHttpsPort";
	public static final String  ST_DDA_CONFIG_MUX_HTTP_HOST_ITEM_NAME                = "CommunityMuxHttpServerIp";
	public static final String  ST_DDA_CONFIG_MUX_HTTP_PORT_ITEM_NAME                = "CommunityMuxHttpServerPort";
	public static final String  ST_DDA_CONFIG_MEET_DIRECT_HOST_ITEM_NAME             = "CommunityMeetingDirectServerHost";
	public static final String  ST_DDA_CONFIG_MEET_DIRECT_PORT_ITEM_NAME             = "CommunityMeetingDirectServerPort";
	public static final String  ST_DDA_CONFIG_BROAD_DIRCT_HOST_ITEM_NAME             = "CommunityBroadcastDirectServerHost";
	public static final String  ST_DDA_CONFIG_BROAD_DIRCT_PORT_ITEM_NAME             = "CommunityBroadcastDirectServerPort";
	public static final String  ST_CONFIG_TRUSTED_IPS_ITEM_NAME	                     = "CommunityTrustedIps";
	public static final String  ST_CONFIG_HOST_DNS_ITEM_NAME	                         = "CommunityHostDns";
	public static final String  ST_CONFIG_HOST_PORT_ITEM_NAME	                         = "CommunityHostPort";
    public static final String  ST_CONFIG_HTTP_SERVER_ITEM_NAME	                         = "CommunityHttpServer";
	public static final String  ST_CONFIG_HTTP_PORT_ITEM_NAME		                     = "CommunityHttpPort";
	
	// LDAP configuration attributes
	public static final String   ST_DDA_CONFIG_LDAP_GENERAL_OBJ_NAME          = "GeneralSettings";
	public static final String   ST_DDA_CONFIG_LDAP_DIR_SETTINGS 		      = "DirectorySettings";
	public static final String   ST_DDA_CONFIG_LDAP_DIRS_NUMBER               = "NumberOfDirectories";
	public static final String   ST_DDA_CONFIG_LDAP_DIR_NAMES                 = "DirectoryNames";
	/**
	 * A limit on the number of directories, kept alongside the LDAP item names.
	 */
	public static final int      ST_DDA_CONFIG_LDAP_MAX_DIECTORIES            = 100;

	public static final String   ST_DDA_CONFIG_LDAP_ORG_NAME_ITEM_NAME        = "OrganizationName";
	public static final String   ST_DDA_CONFIG_LDAP_SERVER_NAME_ITEM_NAME     = "HostName";
	public static final String   ST_DDA_CONFIG_LDAP_PORT_ITEM_NAME            = "Port";
	public static final String   ST_DDA_CONFIG_LDAP_BIND_USER_ITEM_NAME       = "BindEntryDn";
	public static final String   ST_DDA_CONFIG_LDAP_BIND_USER_PWD_ITEM_NAME   = "BindEntryPwd";
	public static final String   ST_DDA_CONFIG_LDAP_ANON_BINDING_ENABLE_ITEM_NAME = "AnonymousBindingEnable";
	public static final String   ST_DDA_CONFIG_LDAP_SSL_ITEM_NAME             = "SSLEnabled";
	public static final String   ST_DDA_CONFIG_LDAP_SSL_PORT_ITEM_NAME        = "SSLPort";
	public static final String   ST_DDA_CONFIG_LDAP_SEARCH_ORDER_ITEM_NAME    = "SearchOrder";
	public static final String   ST_DDA_CONFIG_LDAP_AUTH_FILTER_ITEM_NAME        = "UserDnSearchFilter";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_BASE_ITEM_NAME     = "PersonResolveBase";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_FILTER_ITEM_NAME   = "PersonResolveFilter";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_SCOPE_ITEM_NAME    = "PersonResolveScope";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_BASE_ITEM_NAME      = "GroupResolveBase";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_FILTER_ITEM_NAME    = "GroupResolveFilter";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_SCOPE_ITEM_NAME     = "GroupResolveScope";
	public static final String   ST_DDA_CONFIG_LDAP_MIX_BASE_ITEM_NAME        = "MixedResolveBase";
	public static final String   ST_DDA_CONFIG_LDAP_MIX_FILTER_ITEM_NAME      = "MixedResolveFilter";
	public static final String   ST_DDA_CONFIG_LDAP_MIX_SCOPE_ITEM_NAME       = "MixedResolveScope";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_ID_ITEM_NAME       = "UserIdAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_ATTR_ITEM_NAME     = "NameAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_DESC_ITEM_NAME     = "DescAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_EMAIL_ITEM_NAME           = "EmailAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_NAME_ITEM_NAME      = "GroupNameAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_DESC_ITEM_NAME      = "GroupDescAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_PERSON_CLASS_ITEM_NAME    = "PersonObjectClass";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_CLASS_ITEM_NAME     = "GroupObjectClass";
	public static final String   ST_DDA_CONFIG_LDAP_HOME_SERVER_ITEM_NAME     = "HomeServerAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_MEMBER_ATTR_ITEM_NAME     = "GroupMemberAttribute";
	public static final String   ST_DDA_CONFIG_LDAP_MEMBER_FORMAT_ITEM_NAME   = "GroupMemberFormat";
	public static final String   ST_DDA_CONFIG_LDAP_MEMBER_BASE_ITEM_NAME     = "MemberSearchBase";
	public static final String   ST_DDA_CONFIG_LDAP_MEMBER_SEARCH_ITEM_NAME       = "MemberSearchScope";
	public static final String   ST_DDA_CONFIG_LDAP_MEMBER_FILTER_ITEM_NAME   = "MemberSearchFilter";
	public static final String   ST_DDA_CONFIG_LDAP_BASE_MEMBERSHIP_ITEM_NAME = "BaseMembership";
	public static final String   ST_DDA_CONFIG_LDAP_GROUP_MEMBERSHIP_ITEM_NAME= "GroupMembership";

	// Configuration items for accessing user info service 
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_ADDRESS_ITEM_NAME = "bcAddress";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_COMPANY_ITEM_NAME = "bcCompany";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_NAME_ITEM_NAME = "bcName";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_EMAIL_ITEM_NAME = "bcEmailAddress";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_TELEPHONE_ITEM_NAME = "bcTelephone";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_TITLE_ITEM_NAME = "bcTitle";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_PHOTO_ITEM_NAME = "bcPhoto";
	public final static String ST_DDA_CONFIG_USER_INFO_SERVICE_ATTRIBUTES_ITEM_NAME = "bcAttributes";
	
	/**
	 * The four address fields are set once in the constructor and have no setters, so an
	 * attribute's address does not change after it is built.
	 */
	private String m_groupPath = null;
	private String m_objectName = null;
	private String m_instanceId = null;
	private String m_name = null;

	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.configuration");

	/**
	 * Stores the four strings as given, with no null or empty checks. Subclasses pass them
	 * through, either from their own callers or from load after reading them off a stream.
	 */
	protected ConfigAttribute(String groupPath, String objectName, String instanceId, String name)
	{
		m_groupPath = groupPath;
		m_objectName = objectName;
		m_instanceId = instanceId;
		m_name = name;
	}

	/**
	 * Returns the subclass's value as an Object, so callers cast it to the type that matches the
	 * subclass.
	 */
	public abstract Object getValue();

	/**
	 * Must return the code whose classNames entry names this subclass, or an attribute written by
	 * dump is read back by load as a different class.
	 */
	protected abstract short getType();

	/**
	 * Writes only the value, after the shared header written by dump. It must write exactly what
	 * the subclass's stream constructor reads back, or the following records in the stream fall
	 * out of step.
	 */
	protected abstract void dumpValue(NdrOutputStream out);

	/**
	 * Final, so every attribute shares one header layout that load can read before it knows the
	 * subclass.
	 */
	public final void dump(NdrOutputStream out)
	{
		try
		{
			// The write order here (group path, object name, instance id, name, type, value) is
			// the order load reads back and must not change on one side only.
			out.writeUTF(m_groupPath);
			out.writeUTF(m_objectName);
			out.writeUTF(m_instanceId);
			out.writeUTF(m_name);
			out.writeShort(getType());
			dumpValue(out);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads one attribute written by dump and returns the matching subclass instance, or null when
	 * the type code is out of range or any reading or reflection step fails.
	 */
	public static ConfigAttribute load(NdrInputStream in)
	{
		try
		{
			String groupPath = in.readUTF();
			String objectName = in.readUTF();
			String instanceId = in.readUTF();
			String name = in.readUTF();
			short type = in.readShort();

			// The range check keeps classNames[type-1] inside the array. For example, code 0 or 5
			// is logged and returns null instead of throwing ArrayIndexOutOfBoundsException.
			if(type >= STCONFIG_ATTRIBUTE_FIRST && type <= STCONFIG_ATTRIBUTE_LAST)
			{
				Class cls = Class.forName(classNames[type-1]);
				// getConstructor matches parameter types exactly. The subclass therefore needs a
				// public constructor of four Strings followed by a parameter of exactly the
				// stream's runtime class, not merely a supertype of it.
				Class [] args = {
					groupPath.getClass(),
					objectName.getClass(),
					instanceId.getClass(),
					name.getClass(),
					in.getClass()
				};
				Object [] values = {
					groupPath,
					objectName,
					instanceId,
					name,
					in
				};

				Constructor cst = cls.getConstructor(args);
				// The cast holds as long as every classNames entry extends this class. An
				// exception thrown inside the subclass constructor, for example while it reads its
				// value, arrives here wrapped in InvocationTargetException.
				return (ConfigAttribute) cst.newInstance(values);
			}
			else
			{
				if (m_logger.isLoggable(Level.FINER)) {m_logger.logp(Level.FINER, ConfigAttribute.class.getName(), "load", "Error: bad attribute type "+type);}
			}
		}
		catch(IOException ie)
		{
			ie.printStackTrace();
		}
		catch(ClassNotFoundException ce)
		{
			ce.printStackTrace();
		}
		catch(NoSuchMethodException nse)
		{
			nse.printStackTrace();
		}
		catch(IllegalAccessException ae)
		{
			ae.printStackTrace();
		}
		catch(InstantiationException ie)
		{
			ie.printStackTrace();
		}
		catch(InvocationTargetException te)
		{
			te.printStackTrace();
		}

		// Reached after any caught exception and after an out-of-range type, so callers must check
		// for null before using the result.
		return null;
	}
	
	public String toString()
	{
		// Because the first operand is a String, each ' ' char is joined in as text and not added
		// as a number. Group \A, object Cluster, instance 0 and name Port give "\A Cluster 0 Port:
		// ", with the value left to follow the colon.
		return m_groupPath+' '+m_objectName+' '+m_instanceId+' '+m_name+": ";
	}

	public String getGroupPath()
	{
		return m_groupPath;
	}

	public String getObjectName()
	{
		return m_objectName;
	}

	public String getInstanceId()
	{
		return m_instanceId;
	}

	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the part of the group path after its last path delimiter,
	 * if the group path contains the Sametime servers path.
	 * @return the last part of the group path, or null if group path is different.
	 */
	public String getServerPath () {
		// Stays null unless the group path contains the servers path.
		String serverPath = null;
		String currentGroup = getGroupPath();
		// indexOf tests for the servers path anywhere in the group path, not only at its start. A
		// null group path throws NullPointerException here.
		int serversIndex = currentGroup.indexOf(ConfigAttribute.ST_DDA_CONFIG_SAMETIME_SERVERS_PATH);
		if (serversIndex > -1) {
			// The separator is ST_DDA_CONFIG_PATH_DELIMITER on every platform. For example,
			// \SametimeCommunity\Cluster\Servers\srv1 gives srv1.
			serverPath = currentGroup.substring(currentGroup.lastIndexOf(ConfigAttribute.ST_DDA_CONFIG_PATH_DELIMITER) + 1);
		}		
		return serverPath;
	}
}
