package com.pelrara.sametime.monitoring.core;

import com.ibm.telephony.conferencing.ConferenceException;

import java.util.List;
import java.util.Map;

/**
 * 
 * This Interface provides APIs for the Monitoring
 * 
 */
public interface MonitorAPI {

	//**--------------------------------------------------------------------
	//
	//Conference Id List API returns a Map of Conference Id's and Status of Each
	
	/**
	 * 
	 * This function returns a list of conference Ids and its status
	 * 
	 * @return Map of Conference Ids and Status
	 * @throws com.ibm.telephony.conferencing.ConferenceException
	 * 
	 */
	public Map<String, List<String>>getConferenceIdList() 
			throws ConferenceException;	
	
	//--------------------------------------------------------------------
	//Across Conference Data APIs
	
	/**
	 * 
	 * This Function returns Across Conference Details 
	 * @return Map of parameters and values 
	 * @throws com.ibm.telephony.conferencing.ConferenceException
	 * 
	 */	
	public Map<String, List<String>> getAcrossConferenceData() 
				throws ConferenceException;
	
	/**
	 * This function returns Across Conference Details of requested values
	 * 
	 * <p>
	 * When an invalid request is sent, the error message will contain list of invalid parameters 
	 * 
	 * @param requestedValues List of requested parameters
	 * @return Map of parameters and values 
	 * @throws com.ibm.telephony.conferencing.ConferenceException
	 * @throws InvalidInputException
	 * 
	 */	
	
	public Map<String, List<String>> getAcrossConferenceRequestedData(List<String> 
	requestedValues) throws ConferenceException, InvalidInputException;
		
	//----------------------------------------------------------------------------
	//Per Conference Data APIs
	
	/**
	 * This function returns Conference Details of the given conference id
	 * 
	 * @param conferenceId Id of the conference
	 * @return Map of parameters and values 
	 * @throws com.ibm.telephony.conferencing.ConferenceException
	 * @throws InvalidInputException
	 * 
	 */	
	
	public Map<String, List<String>> getConferenceData(String 
	conferenceId) throws ConferenceException, InvalidInputException;	
	
	
	/**
	 * This function returns Conference Details of the given conference id with requested values
	 * 
	 * When an invalid request is sent, the error message will contain list of invalid parameters
	 * 
	 * @param conferenceId Id of the conference
	 * @param requestedValues List of requested parameters
	 * @return Map of parameters and values 
	 * @throws com.ibm.telephony.conferencing.ConferenceException
	 * @throws InvalidInputException
	 * 
	 */	
	
	public Map<String, List<String>> getPerConferenceRequestedData(String 
	conferenceId, List<String> requestedValues) throws ConferenceException, InvalidInputException;	
	
}
