package com.pelrara.sametime.monitoring.rest;

import com.pelrara.sametime.monitoring.core.InvalidInputException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sametime Monitoring Web framework provides APIs to :
 * <p> - Fetch data across all active conferences
 * <p> - Fetch data for a given conference
 * <p>
 * <h2> Monitoring Features</h2>
 * <h3>-Fetch data across all active conferences </h3>
 * This API is used to fetch details of all active conferences for the following event types:<P>
 *			<ul>
 *           <li> AcrossConferenceData</li>
             <li>AcrossConferenceRequestedData</li>
			</ul>
 * <p>
 * This can be requested by calling the following<p>
 *           <li> GET /STConferenceMonitor/MonitoringRestServlet?method=AcrossConferenceData</li>
  				  Where STConferenceMonitor is the context root.<p>
 * <p>
 * <h3>-Fetch data for a given conference</h3>
 * This API is used to fetch details for a given context for the following event types:<P>
 *			<ul>
 *           <li> PerConferenceRequestedData</li>
             <li> ConferenceData</li>
			</ul>
 * <p>
 * This can be requested by calling the following
 *			<ul>
 *           <li> GET /STConferenceMonitor/MonitoringRestServlet?method=ConferenceData&conferenceId=1234</li>
  				  Where STConferenceMonitor is the context root.<p>
 *
 * @see ResponseProcessor
 */
public class MonitoringRestServlet extends HttpServlet {
	private static final long serialVersionUID = -92545307524118694L;
	private final static String CNAME = MonitoringRestServlet.class.getName();
	private static final Logger logger = Logger
			.getLogger(CNAME);

	
	/**
	 * The container creates the servlet through this no-argument constructor; the class keeps no
	 * per-request state in fields.
	 */
	public MonitoringRestServlet( ) {}	
	
	/**************************************************************
	* Fetches data for requested httpRequest in the request.
	* HTTP method is GET only. If success then data is sent 
	* back in the response, otherwise an error object is sent.
	* @param request
	* @param response
	*/
	
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		logger.entering(CNAME, "doGet");
		// Parsing runs in the constructor, before the try block, so anything it throws is not
		// turned into a JSON error response and leaves doGet as is.
		RequestProcessor requestProcessor = new RequestProcessor(request);
		ResponseProcessor responseProcessor = new ResponseProcessor(response);
		try {
			// Validation and the monitoring call both happen inside getResult, so bad input
			// reaches the catch blocks and is answered as a JSON error body.
			responseProcessor.sendSuccessResponse(requestProcessor.getResult());
		} catch (InvalidInputException ex) {
		    responseProcessor.sendErrorResponse(ex);
		} catch (Exception ex) {
			responseProcessor.sendErrorResponse(ex);
		}
		logger.exiting(CNAME, "doGet");
	}
}
