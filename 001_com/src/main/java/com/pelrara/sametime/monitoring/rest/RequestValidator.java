/*
 * Checks a parsed request against the shape of MonitorAPI. A static table, built once when the
 * class loads, maps each declared API method name to the set of its parameter type names, and each
 * instance turns the request's present parameters into the same kind of set. validateRequest then
 * requires the method name to be in the table and the two sets to be equal, throwing
 * InvalidInputException otherwise.
 */
package com.pelrara.sametime.monitoring.rest;

import com.pelrara.sametime.monitoring.core.InvalidInputException;
import com.pelrara.sametime.monitoring.core.MonitorAPI;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/************************************************************
 * RequestValidator : This class is responsible for
 * validatng the httpRequest API AND the list of parameters
 * against the methods declared by MonitorAPI.
 *
 * @see RequestParser
 */

public class RequestValidator {

	private static final String CNAME = RequestValidator.class.getName();

	private static final Logger logger = Logger
			.getLogger(CNAME);

	private String method = null;
	private String conferenceId = null;
	private List<String> requestedValues = null;
	private static Map<String, Set<String>> validAPIandParamMap = new HashMap<String,Set<String>>();
	/**
	 * Stays empty when neither conferenceId nor requestedValues is present, and an empty set
	 * equals only the set of a method with no parameters.
	 */
	private Set<String> paramSet = Collections.emptySet();
	private static Set<String> requestedValuesPerConferenceSet = new HashSet<String>();
	
	static{
		fillValidParamSet();
	}

	/**
	 * Maps each MonitorAPI method name without its "get" prefix
	 * to the set of its parameter type names.
	 */
	private static void fillValidParamSet(){
		logger.entering(CNAME, "fillValidParamSet");		
		String fullAPIName, APIName;
		Class [] paramList;
		for(Method method: MonitorAPI.class.getDeclaredMethods()) {
			// Parameter types are kept as fully qualified names in a set, so a method taking
			// (String, List) maps to {java.lang.String, java.util.List} and repeated types
			// collapse into one entry.
			Set<String> paramSet = new HashSet<String>();
			paramList = method.getParameterTypes();
			for(int index=0;index<paramList.length;index++)
				paramSet.add(paramList[index].getName());
			fullAPIName = method.getName();
			// The first three characters are dropped whatever they are, so getConferenceData is
			// stored under ConferenceData, the exact spelling a request must use.
			APIName = fullAPIName.substring(3);
			validAPIandParamMap.put(APIName, paramSet);
		}		
		logger.exiting(CNAME, "fillValidParamSet", requestedValuesPerConferenceSet.toString());
		
	}
	
	private boolean isConferenceIdValid(){
		return (conferenceId != null)&&(!conferenceId.isEmpty());
	}

	private boolean isRequestedValuesValid(){
		return (requestedValues!=null)&&(!requestedValues.isEmpty());
	}

	private boolean isAnyValidParams(){
		return isConferenceIdValid() || isRequestedValuesValid();
	}
	
	private void fillParamSets(){
		logger.entering(CNAME, "fillParamSets");
		if(isAnyValidParams()){
			paramSet = new HashSet<String>();
			if(isConferenceIdValid())
				paramSet.add(String.class.getName());

			if(isRequestedValuesValid())
				paramSet.add(List.class.getName());
		}
		logger.exiting(CNAME, "fillParamSets", paramSet.toString());
	}
	
	RequestValidator(String method, String conferenceId,
			List<String> requestedValues) {
		this.method = method;
		this.conferenceId = conferenceId;
		this.requestedValues = requestedValues;
		fillParamSets();
	}
	
	private void validateParams(Set<String> validParamSetOfPassedMethod, String method) throws InvalidInputException{
		// Set equality means extra and missing parameters both fail: a request giving only
		// conferenceId yields {java.lang.String} and is rejected for a method mapped to
		// {java.lang.String, java.util.List}.
		if(!validParamSetOfPassedMethod.equals(paramSet))
			throw new InvalidInputException("Invalid Input Parameters  "+ Arrays.toString(paramSet.toArray()) + "  for API : " + method);

	}
	
	public void validateRequest() throws InvalidInputException {
		logger.entering(CNAME, "validateRequest");
		// containsKey is case-sensitive, and a request without a method parameter arrives here as
		// null and is reported as Invalid Method : null.
		if(validAPIandParamMap.containsKey(method)){
			validateParams(validAPIandParamMap.get(method), method);			
			logger.exiting(CNAME, "validateRequest", method + " is Valid");
		}else{
			logger.exiting(CNAME, "validateRequest", "Invalid Method : " + method);
			throw new InvalidInputException("Invalid Method : " + method);
		}

	}
	

}
