/*
 * Turns one GET request into a monitoring result: the constructor parses the request through
 * RequestParser, and getResult validates the parsed values and then calls the method of the shared
 * MonitorAPI instance whose name matches the method parameter. Validation errors surface as
 * InvalidInputException and API failures as ConferenceException, both thrown to the caller before
 * any result exists.
 */
package com.pelrara.sametime.monitoring.rest;

import com.ibm.telephony.conferencing.ConferenceException;
import com.pelrara.sametime.monitoring.core.ConferenceMonitorManager;
import com.pelrara.sametime.monitoring.core.InvalidInputException;
import com.pelrara.sametime.monitoring.core.MonitorAPI;
import com.pelrara.sametime.monitoring.core.MonitorUtils;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/************************************************************
 * RequestProcessor : This class is responsible for
 * validating the parsed httpRequest and calling the
 * matching monitoring API.
 */
public class RequestProcessor {

	private static final String CNAME = RequestProcessor.class.getName();
	private static final Logger logger = Logger
			.getLogger(CNAME);

	/**
	 * Static, so every RequestProcessor calls the same ConferenceMonitorManager.SINGLETON
	 * instance.
	 */
	private static MonitorAPI monitorAPI = ConferenceMonitorManager.SINGLETON;
	
	private RequestParser requestParams = null;

	/**************************************************************
	 * RequestProcessor Constructor which parses the parameters
	 * of the given request.
	 */
	
	public RequestProcessor(HttpServletRequest request){
		requestParams = new RequestParser(request);
	}
	
	/**************************************************************
	 * getMonitoringResult is used to fetch the result of calling
	 * corresponding functions
	 */

	private Map<String, List<String>> getMonitoringResult() throws ConferenceException,
			InvalidInputException {
		logger.entering(CNAME, "getMonitoringResult");
		Map<String, List<String>> result = null;
		// Runs first so that an unknown method or a wrong mix of conferenceId and requestedValues
		// throws InvalidInputException before any API is called; the validator's lookup is
		// case-sensitive, so the case-insensitive branches below only see names that already
		// passed it exactly.
		requestParams.validateRequest();
		
		String methodToCall = requestParams.getMethod();
		
		// The five names are distinct, so at most one branch assigns result; a name that passes
		// validation but matches none of them leaves result null.
		if ("ConferenceIdList".equalsIgnoreCase(methodToCall))
			result = monitorAPI.getConferenceIdList();

		if ("AcrossConferenceData".equalsIgnoreCase(methodToCall))
			result = monitorAPI.getAcrossConferenceData();

		if ("PerConferenceRequestedData".equalsIgnoreCase(
				methodToCall))
			result = monitorAPI.getPerConferenceRequestedData(requestParams
					.getConferenceId(), requestParams.getRequestedValues());

		if ("AcrossConferenceRequestedData".equalsIgnoreCase(
				methodToCall))
			result = monitorAPI.getAcrossConferenceRequestedData(requestParams
					.getRequestedValues());

		if ("ConferenceData".equalsIgnoreCase(methodToCall))
			result = monitorAPI.getConferenceData(requestParams
					.getConferenceId());

		logger.exiting(CNAME, "getMonitoringResult", MonitorUtils.mapToString(result));
		return result;
	}


	/**************************************************************
	 * getResult is used to fetch the result of calling
	 * corresponding functions
	 */

	public Map<String, List<String>> getResult() throws ConferenceException,
	InvalidInputException {
	logger.entering(CNAME, "getResult");
	Map<String, List<String>> result = null;
		
	result = getMonitoringResult();

	logger.exiting(CNAME, "getResult");
	return result;
}
}
