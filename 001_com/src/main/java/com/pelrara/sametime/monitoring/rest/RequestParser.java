package com.pelrara.sametime.monitoring.rest;

import com.pelrara.sametime.monitoring.core.InvalidInputException;
import com.pelrara.sametime.monitoring.core.MonitorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/************************************************************
 * RequestParser : This class is responsible for
 * parsing and validating the httpRequest in the GET
 * format : /STConferenceMonitor/MonitoringRestServlet?method={method}&conferenceId={conferenceId}&requestedValues={v1,v2,...}<p>
 * e.g. GET /STConferenceMonitor/MonitoringRestServlet?method=ConferenceData&conferenceId=1234
 * GET method format:<p>
 *			<ul>
 *           <li> method is mandatory & can be one of :</li>
 *           <li> ConferenceIdList</li>
 *           <li> AcrossConferenceData</li>
             <li> PerConferenceRequestedData</li>
             <li> AcrossConferenceRequestedData</li>
             <li> ConferenceData</li>
             <li> conferenceId and requestedValues (a comma-separated list)
                  must match the parameters of the selected method.</li>
			</ul>
 *
 *@see RequestValidator
 */


public class 	RequestParser {

	private static final String CNAME = RequestParser.class.getName();
	private static final Logger logger = Logger
			.getLogger(CNAME);
	
	private static final int TARGET_ELEMENT = 0;
	private static final String DELIMITER = ",";

	private HttpServletRequest request = null;
	private String method = null;
	private String conferenceId = null;
	private List<String> requestedValues = null;
	private RequestValidator requestValidator = null;

	/**************************************************************
	 * RequestParser Constructor which stores the request and
	 * parses its parameters.
	 */
	RequestParser(HttpServletRequest request) {		
		this.request = request;
		// Parameters are read once at construction; later changes to the request are not seen.
		setRequestedParameters();
	}

	public String getMethod() {
		return method;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public List<String> getRequestedValues() {
		return requestedValues;
	}

	private boolean emptyArray(String [] val){

	    // A missing parameter gives a null array; a present but empty first value counts as absent
	    // too, so the field stays null. Only the first value is read when a name repeats.
	    return ((val==null)||(val[TARGET_ELEMENT].isEmpty()));
	}
	
	/*******************************************
	 * Sets the conference parameters like method, 
	 * conferenceId, requestedValues from the
	 * GET request
	 */
	private void setRequestedParameters() {
		logger.entering(CNAME, "setRequestedParameters");
		String value = "";
		
		Map paramMap = request.getParameterMap();
		String[] methodValue = (String[])paramMap.get("method");
		String[] conferenceIdValue = (String[])paramMap.get("conferenceId");
		String[] requestedValuesValue = (String[])paramMap.get("requestedValues");
				
		// Absent parameters are left null rather than set to empty strings, which the validator
		// relies on to tell which parameters were given.
		if(!emptyArray(methodValue))
		    method = methodValue[TARGET_ELEMENT].trim();

		if(!emptyArray(conferenceIdValue))
		    conferenceId = conferenceIdValue[TARGET_ELEMENT].trim();

		if(!emptyArray(requestedValuesValue))
		    requestedValues = getRequestedValuesList(requestedValuesValue[TARGET_ELEMENT]);
		
		value = getMessage();
		logger.exiting(CNAME, "setRequestedParameters", value);
	}

	/*******************************************
	 * Validates if the conference parameters like method, 
	 * conferenceId, requestedValues from the
	 * GET request is valid
	 */
	
	public void validateRequest() throws InvalidInputException {
		logger.entering(CNAME, "validateRequest");		
	    // A new validator is built on every call from the values parsed at construction.
	    requestValidator = new RequestValidator(method, conferenceId,	requestedValues);
		requestValidator.validateRequest();
		logger.exiting(CNAME, "validateRequest");

	}

	/**
	 * Returns a String Object representation of this parser's values.
	 * 
	 * @return a String representation
	 */
	private String getMessage() {
		String result = "";
		if (requestedValues != null) {
			result = MonitorUtils.ListToString(requestedValues);
		}
		return "Values Parsed : method -> " + method + " conferenceId -> " + conferenceId
				+ " RequestedValues -> " + result;
	}


	/**
	 * Parse the requested values provided in httpRequest
	 * 
	 * @return A list of the requested values that have been parsed from the provided string
	 * 
	 * @param valuesToInvoke a String containing a comma-separated list of requested values.
	 */
	private List<String> getRequestedValuesList(String valuesToInvoke) {
		logger.entering(CNAME, "getRequestedValuesList(valuesToInvoke)");
		List<String> result = new ArrayList<String>();
		// String.split drops trailing empty pieces, so "a,b," gives [a, b], while ",a" keeps a
		// leading "" and " , " gives one "" entry.
		for(String value:valuesToInvoke.split(DELIMITER)){
			result.add(value.trim());
		}
		
		logger.exiting(CNAME, "getRequestedValuesList(valuesToInvoke)", "RequestedValuesList : " + MonitorUtils.ListToString(result));
		return result;
	}

}
