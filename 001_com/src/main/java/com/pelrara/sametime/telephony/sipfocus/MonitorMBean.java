package com.pelrara.sametime.telephony.sipfocus;

/**
 * This is our MBean which can be used to verify what is in the focus.
 *
 */
public interface MonitorMBean {

	/**
	 * Get the SIP availability status.
	 * 
	 * @return <code>true</code> if the SIP servlet engine is available for making calls
	 */
	public boolean getSipAvailability();

	/**
	 * Get the count of all of the currently active calls
	 * 
	 * @return int the count of active Calls
	 */

	public int getCountOfAllActiveCalls();

	/**
	 * Per-type variants of the active call count, one for each CallType slot.
	 */
	public int getCountOfP2PActiveCalls();

	public int getCountOfPSActiveCalls();

	public int getCountOfMCUActiveCalls();

	public long getCountOfAllActiveUsers();

	public long getCountOfP2PActiveUsers();

	public long getCountOfPSActiveUsers();

	public long getCountOfMCUActiveUsers();

	/**
	 * Started counts are reported as double values.
	 */
	public double getCountOfAllCallsStarted();

	public double getCountOfP2PCallsStarted();

	public double getCountOfPSCallsStarted();

	public double getCountOfMCUCallsStarted();
	

	/**
	 * Get the the list of active Conference/Call Instance id's
	 */
	public String getConferenceIdList();
	
	/**
	 * Takes the requested value names packed into one string and returns the result as a string.
	 */
	public String getAllConferenceValues(String requiredValues);
	
	public String getConferenceValues(String callId, String[] requiredValues);

}
