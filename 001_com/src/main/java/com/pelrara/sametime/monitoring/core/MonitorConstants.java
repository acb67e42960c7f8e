/*
 * Holds string and index constants shared by the monitoring code. ConferenceMonitorManager reads
 * the fields of the nested PerConstants and AcrossConstants classes by reflection to build its
 * sets of accepted parameter names. So the string value of a field declared there, not its Java
 * name, is what a request must send. The top-level strings name the API operations and request
 * keys.
 */
package com.pelrara.sametime.monitoring.core;

public final class MonitorConstants {

	public static final int SIP_URI_IDX = 0;
	public static final int CLIENT_STATE_IDX = 1;
	public static final int MCU_STATE_IDX = 2;
	public static final int CLIENT_VERSION_IDX = 3;
	public static final int SIP_TRUNK_IDX = 4;
	
	/**
	 * CONFERENCE_ID_LIST and CONFERENCE_ID_API share the value "ConferenceIdList", so they cannot
	 * be told apart by value.
	 */
	public static final String CONFERENCE_ID_LIST = "ConferenceIdList";
	public static final String REQUESTED_VALUES = "RequestedValues";

	public static final String CONFERENCE_ID_API = "ConferenceIdList";
	public static final String ALL_CONFERENCE_DATA_API = "AcrossConferenceData";
	
	public static final String REQUESTED_PER_CONFERENCE_DATA_API = "PerConferenceRequestedData";
	public static final String REQUESTED_ACROSS_CONFERENCE_DATA_API= "AcrossConferenceRequestedData";	
	public static final String PER_CONFERENCE_DATA_API = "ConferenceData";
	
		  	
	/**
	 * Adding, removing or renaming a String field here changes which names
	 * getPerConferenceRequestedData accepts. Each value must also stay distinct from the others,
	 * since the accepted names are kept in a set.
	 */
	public class PerConstants{ 
		
		public static final String CONFERENCE_ID 	= "ConferenceId";
		public static final String TITLE 			= "Title";
		public static final String START_TIME 		= "StartTime";
		public static final String ELAPSED_TIME 	= "ElapsedTime";		
		public static final String TYPE_DESCRIPTION = "TypeDescription";
		public static final String MEDIA_FLAG_STRING= "MediaFlagString";
		public static final String SERVICE_ID 		= "ServiceId";
		public static final String MODERATOR_URI 	= "ModeratorUri";
		public static final String PROXY_STATE_NAME = "ProxyStateName";
		public static final String EXPECTED_USERS 	= "ExpectedUsers";
		public static final String CURRENT_USERS 	= "CurrentUsers";
		public static final String MAXIMUM_USERS 	= "MaximumUsers";
		public static final String MCU_URI 			= "McuURI";
		public static final String CLIENT_DATA 		= "ClientData";		
		
	}
	
	/**
	 * These are the names accepted by getAcrossConferenceRequestedData. Active calls, active users
	 * and calls started each come in P2P, PS, MCU and All variants.
	 */
	public class AcrossConstants{ 

		public static final String P2P_ACTIVE_CALLS  = "P2PActiveCalls";
		public static final String PS_ACTIVE_CALLS   = "PSActiveCalls";
		public static final String MCU_ACTIVE_CALLS  = "MCUActiveCalls";
		public static final String ALL_ACTIVE_CALLS  = "AllActiveCalls";

		public static final String P2P_ACTIVE_USERS  = "P2PActiveUsers";
		public static final String PS_ACTIVE_USERS   = "PSActiveUsers";
		public static final String MCU_ACTIVE_USERS  = "MCUActiveUsers";
		public static final String ALL_ACTIVE_USERS  = "AllActiveUsers";	

		public static final String P2P_CALLS_STARTED   = "P2PCallsStarted";
		public static final String PS_CALLS_STARTED    = "PSCallsStarted";
		public static final String MCU_CALLS_STARTED   = "MCUCallsStarted";
		public static final String ALL_CALLS_STARTED   = "AllCallsStarted";
			
		public static final String EXTERNALLY_INVOKED_CONFERENCES = "ExternallyInvokedConferences";
		public static final String TELEPHONY_ACTIVITIES  = "TelephonyActivities";
		
		
		
	}
	
}
