/*
 * Writes the outcome of one request as JSON to the servlet response. The constructor sets the JSON
 * content type, sendSuccessResponse serializes a result map, and sendErrorResponse serializes an
 * error code and message while also setting the HTTP status. Either send method closes the writer,
 * so each instance sends one response.
 */
package com.pelrara.sametime.monitoring.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.telephony.conferencing.ConferenceException;
import com.pelrara.sametime.monitoring.core.InvalidInputException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/************************************************************
* ResponseProcessor : This class is responsible for
* preparing the response string for the corresponding httpRequest
*
 * @see RequestProcessor
 */

public class ResponseProcessor {

	/**
	 * Uses RequestProcessor's class name, so this class logs under that class's logger name.
	 */
	private final static String CNAME = RequestProcessor.class.getName();

	private static final Logger logger = Logger
			.getLogger(CNAME);

	private HttpServletResponse response = null;
	private static String ERROR_CODE_KEY = "errorCode";
	private static String ERROR_TEXT_KEY = "errorText";

	/**************************************************************
	 * ResponseProcessor Constructor which stores the response and
	 * sets its JSON content type.
	 */
	ResponseProcessor(HttpServletResponse response) {
		this.response = response;
		this.response.setHeader("Content-Type", "application/json;charset=UTF-8");
	}
	
	/**************************************************************
	 * sendErrorResponse is used to prepare the error response
	 */

	public void sendErrorResponse(Exception ex)  {

		logger.entering(CNAME, "sendErrorResponse(Exception , HttpServletResponse)");		
		logger.fine("Exception in processing Response : " + ex.getMessage());
		logger.finest("Exception : " + ex);
		JSONObject errorResponse = getJSONObjectforError(ex);
		PrintWriter out;
		try {
			out = response.getWriter();
			out.write(errorResponse.serialize());
			out.flush();
			out.close();
		} catch (IOException e) {
			// An IOException while writing the error is only logged, so sendErrorResponse never
			// throws and the client may get the status without a body.
			logger.severe("Error serializing object : " + e.getMessage());
		}
		logger.exiting(CNAME, "sendErrorResponse(Exception , HttpServletResponse)");
	}

	private JSONObject getJSONObjectforError(Exception ex){
		JSONObject errorResponse = new JSONObject();

		// An InvalidInputException supplies its own code, a ConferenceException gives 500, and any
		// other exception falls back to 417 (Expectation Failed).
		int errorCode = HttpServletResponse.SC_EXPECTATION_FAILED;
		if(ex instanceof InvalidInputException){
			errorCode = ((InvalidInputException)ex).getHttpErrorCode();
		} else if (ex instanceof ConferenceException){
			errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		// The body takes the shape {"errorCode":[code],"errorText":[message]}, each value wrapped
		// in a one-element array.
		JSONArray errorCodeList = new JSONArray();
		errorCodeList.add(errorCode);
		errorResponse.put(ERROR_CODE_KEY, errorCodeList);
		// Set here, before sendErrorResponse obtains the writer, so the status is in place ahead
		// of the body.
		response.setStatus(errorCode);

		JSONArray errorCodeText = new JSONArray();
		errorCodeText.add(ex.getMessage());
		errorResponse.put(ERROR_TEXT_KEY, errorCodeText);

		return errorResponse;

	}
	/**
	 * Writes the given result map to the response as a JSON object.
	 */

	public void sendSuccessResponse(Map<String, List<String>> response) throws IOException {
		logger.entering(CNAME, "sendSuccessResponse(Map<String, List<String>>)");

		// The parameter named response is the result map and shadows the field, so the servlet
		// response is reached through this.response.
		PrintWriter out = this.response.getWriter();
		JSONObject jsonResponse = new JSONObject();
		JSONArray jsonArray;
		
		// Each map entry becomes a key holding a JSON array of its strings, e.g. key A with list
		// x, y serializes as {"A":["x","y"]}.
		for(Map.Entry<String,List<String>> entry: response.entrySet()){
			jsonArray = new JSONArray();
			jsonArray.addAll(entry.getValue());
			jsonResponse.put(entry.getKey(),jsonArray);
		}

		out.write(jsonResponse.serialize());
		out.flush();
		out.close();
		logger.exiting(CNAME, "sendSuccessResponse(Map<String, List<String>>)");
	}
}
