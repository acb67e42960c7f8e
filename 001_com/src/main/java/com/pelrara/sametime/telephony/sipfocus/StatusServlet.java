/*
 * Serves an HTML status page for the SIP conference focus and picks one of three views from the
 * request parameters: a single conference's details (placeId), that conference's log entries
 * (logId), or a home listing of all conferences, service providers, server hosts and build
 * information. GET and POST both go through handleRequest, which reads live data from
 * ConferenceManager, its telephony service and the service manager on every request. Service
 * provider configurations are fetched lazily. The home view asks the conference manager for each
 * provider not yet cached in serviceProviderConfigurations, and a ConfigurationListener stores
 * each answer through handleConfiguration, so a provider's row shows real values only once its
 * answer has been stored. init sets the build tag that the home heading shows.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.log.ConferenceLogParser;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.wasconfigutil.ConfigAccessor;
import com.pelrara.sametime.telephony.IConferenceServiceManager;
import com.pelrara.sametime.telephony.STConferenceManager;
import com.pelrara.sametime.telephony.UserManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one mutable cache that all request threads share; buildInfo is set once in init and every
 * other field is fixed at class load.
 */
public class StatusServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(StatusServlet.class.getName());

    /**
     * Shared by all requests; it formats conference start times in the JVM default time zone with
     * the zone name appended.
     */
    private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
    /**
     * Rotated conference log names are this prefix followed by a digit from 0 to 9, and
     * getLogFiles probes each one.
     */
    private static final String CONFERENCE_LOGGER_FILE_PREFIX = "conference.log.";
    
    /**
     * System property read in init together with the build id; both must be present for a build
     * tag to be shown.
     */
    public static final String JAVA_PROPERTY_MEDIA_SERVER_BUILD_VERSION =
    		"ST_MEDIA_SERVER_BUILD_VERSION";
    public static final String JAVA_PROPERTY_MEDIA_SERVER_BUILD_ID =
    		"ST_MEDIA_SERVER_BUILD_ID";
    
    /**
     * Keys read from each provider's configuration Properties when the home page builds its
     * provider table.
     */
    private static final String SERVICE_NAME_PROPERTY = "ConferenceServiceName";
    private static final String SIP_ENABLED_PROPERTY = "SIPConferenceEnabled";
    private static final String VIDEO_ENABLED_PROPERTY = "VideoConferenceEnabled";
    private static final String TEL_ENABLED_PROPERTY = "TelephoneConferenceEnabled";
    private static final String AUTO_MUTE_SUPPORTED_PROPERTY = "AutoMuteSupported";
    
    /**
     * HTML character references for a check mark and a ballot X, used as the yes/no cells in the
     * provider table.
     */
    private static final String CHECK_MARK = "&#x2713;";
    private static final String CROSS_MARK = "&#x2717;";
    
    /**
     * Configuration for each service provider id, filled by handleConfiguration and read by the
     * home view. Every access synchronizes on the map itself because callbacks and request threads
     * share it. Entries are never removed, so a provider is requested only until its first
     * non-null answer is stored.
     */
    private HashMap<String, Properties> serviceProviderConfigurations = new HashMap<String, Properties>();
    /**
     * Stays empty unless both build properties are set when init runs; it is appended to the home
     * heading exactly as stored.
     */
    private String buildInfo = "";
    
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, this.getClass().getName(), "doPost", "init entered");
        }
		// super.init keeps the config for the container's servlet lifecycle; the build tag is then
		// built once for all requests.
		super.init(config);
		
		String buildVersion = System.getProperty(JAVA_PROPERTY_MEDIA_SERVER_BUILD_VERSION);
		String buildId = System.getProperty(JAVA_PROPERTY_MEDIA_SERVER_BUILD_ID);
		
		// Both values are required. With version 9.0 and id 123 the tag is "[9.0 123]", and the
		// heading reads "host[9.0 123]" with no space before it.
		if (buildVersion != null && buildId != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append('[');
			buffer.append(buildVersion);
			buffer.append(' ');
			buffer.append(buildId);
			buffer.append(']');
			this.buildInfo = buffer.toString();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, this.getClass().getName(), "doPost", "path is " + req.getContextPath() + (req.getServletPath() != null ? req.getServletPath() : null));
        }
        
        // POST carries the same placeId and logId parameters as GET, so both requests share one
        // renderer.
        handleRequest(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, this.getClass().getName(), "doGet", "path is " + req.getContextPath() + req.getServletPath()
                    + ", queryString is " + req.getQueryString());
        }

        handleRequest(req, resp);
	}
	
	/**
	 * Writes the whole page on one writer. placeId takes precedence over logId, and with neither
	 * parameter the home listing is produced. Every branch falls through to the closing html tags
	 * and the writer is closed. The local host name lookup can throw, in which case nothing is
	 * written.
	 */
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        resp.setContentType("text/html");
        String hostName = InetAddress.getLocalHost().getHostName();
        resp.setLocale(new Locale("en", "US"));
        // Must come before getWriter, because the writer's encoding is fixed at the moment it is
        // obtained.
        resp.setCharacterEncoding("UTF-8");

        PrintWriter out = resp.getWriter();
        
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Conference Listing: " + hostName + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.println("</head>");
        
        out.println("<body>");
        
        // Both parameters are read up front; if a request carries both, logId is ignored.
        String placeId = req.getParameter("placeId");
        String logId = req.getParameter("logId");
        
        // Are we displaying a particular conference's information?
        if (placeId != null) {
        	
        	// An unknown or already removed place id yields null, and the not-found message is
        	// shown instead of the table.
        	ConferenceInstance instance = ConferenceManager.getInstance().getInstanceForPlaceId(placeId);
        	
        	if (instance != null) {
		        out.println("<h3>Conference: " + escapeHtml(instance.getTitle()) + "</h3>");
		        out.println("<table border=\"1\">");

		        String id = instance.getIdWithinService();
		        out.println("<tr>");
		        out.println("<td>ConferenceId</td>");
		        out.println("<td>" + escapeHtml(id) + "</td>");
		        out.println("</tr>");
		        
		        out.println("<tr>");
		        Date date = new Date(instance.getStartTime());
		        out.println("<td>Start Time</td>");
		        out.println("<td>" + s_dateFormat.format(date) + "</td>");
		        out.println("</tr>");
		        
		        out.println("<tr>");
		        String elapsedTime = getElapsedTime(instance);
		        out.println("<td>Elapsed Time</td>");
	
		        out.println("<td>" + elapsedTime + "</td>");
		        out.println("</tr>");
		        
		        out.println("<tr>");
		        // Point-to-point is tested first, so a call flagged both point-to-point and client
		        // hosted shows as Point-to-Point. Server Hosted remains only for a SIP call with
		        // neither flag set.
		        String callType = "Server Hosted";
		        if (instance.getPointToPoint()) {
		        	callType = "Point-to-Point";
		        }
		        else if (instance.getClientHosted()) {
		        	callType = "Client Hosted";
		        }
		        else if (!instance.getIsSip()) {
		        	callType = "Non-SIP";
		        }
		        out.println("<td>Call Type</td>");
		        out.println("<td>" + callType + "</td>");
		        out.println("</tr>");
		        
		        out.println("<tr>");
		        out.println("<td>Media</td>");
		        out.println("<td>" + instance.getMediaFlagString() + "</td>");
		        out.println("</tr>");
		       		        
		        out.println("<tr>");
				out.println("<td>Service Id</td>");
				// Shows the SIP service's id, or the class name for any other kind of service.
				String serviceName = getServiceName(instance.getService());
				out.println("<td>" + serviceName + "</td>");
				out.println("</tr>");
		        
		        out.println("<tr>");
				out.println("<td>PlaceId</td>");
				out.println("<td>" + escapeHtml(instance.getPlaceId()) + "</td>");
				out.println("</tr>");
		        
		        out.println("<tr>");
				out.println("<td>Expected Users</td>");
				out.println("<td>" + instance.getExpectedUsers() + "</td>");
				out.println("</tr>");
		        
		        out.println("<tr>");
				out.println("<td>Current Users</td>");
				int currentUsers = instance.getCurrentUsers();
				out.println("<td>" + currentUsers + "</td>");
				out.println("</tr>");
		        
		        out.println("<tr>");
				out.println("<td>Maximum Users</td>");
				int maxUsers = instance.getMaximumUsers();
				out.println("<td>" + maxUsers + "</td>");				
				out.println("</tr>");
		        
		        out.println("<tr>");
		        String moderatorUri = "";
		        if (instance.getModeratorUri() != null) {
		        	moderatorUri = instance.getModeratorUri();
		        }
				out.println("<td>Moderator URI</td>");
				out.println("<td>" + escapeHtml(moderatorUri) + "</td>");
				out.println("</tr>");
				
		        out.println("<tr>");
		        String mcuUri = "";
		        // The cast assumes the conference is a DefaultConference; a null conference leaves
		        // the MCU URI cell blank.
		        DefaultConference conference = (DefaultConference)instance.getConference();
		        if (conference != null && conference.getSipMcuUri() != null) {
		        	mcuUri = conference.getSipMcuUri();
		        }
				out.println("<td>MCU URI</td>");
				out.println("<td>" + escapeHtml(mcuUri) + "</td>");
				out.println("</tr>");
				
		        out.println("<tr>");
		        String sipPrState = "";
		        if (instance.getProxyState() != null) {
		        	sipPrState = instance.getProxyState().getStateName();
		        }
				out.println("<td>SIP P/R State</td>");
				out.println("<td>" + sipPrState + "</td>");
				out.println("</tr>");
				
				out.println("</table>");
		        
		        out.println("<p>");	
		        // Links back to this servlet with logId set to this place id, which selects the
		        // log view for the same conference.
		        out.println("<a href=\"" + req.getContextPath() + (req.getServletPath() != null ? req.getServletPath() : null) + "?logId=" + escapeHtml(placeId) + "\">Conference Log</a>");

		        // Display the collection of clients associated with this conference.
		        Collection clientContexts = instance.getClientContexts();
		        if (clientContexts != null && !clientContexts.isEmpty()) {
			        out.println("<h3>Users</h3>");	
			        out.println("<table border=\"1\">");	
			        
			        // Display headers for client columns
			        out.println("<tr>");
			        out.println("<th>SIP URI</th>");
			        out.println("<th>Client Version</th>");
			        out.println("<th>SIP Trunk</th>");
			        out.println("<th>Client State</th>");
			        out.println("<th>MCU State</th>");		        

			        out.println("</tr>");	

					// Each element is cast to UAContext. A null element still produces a row, with
					// blank fields and SIP Trunk shown as false.
					for (Iterator i = clientContexts.iterator(); i.hasNext();)
					{
						UAContext context = (UAContext) i.next();
						
						ConferenceState clientState = null;
						ConferenceState mcuState = null;
						String clientVersion = "";
				        boolean isSipTrunking = false;
				        String participantUri = "";
						
						if (context != null) {
							clientState = context.getClientState();
							mcuState = context.getMcuState();
							String uri = context.getUri();
							if (uri != null) {
								participantUri = uri;
								// Get the client version.
								clientVersion = instance.getClientVersion(participantUri);
								isSipTrunking = instance.getSipTrunkingEndpoint(participantUri);
							}
						}
							
				        // Display a entry for each client connection
				        out.println("<tr>");
				        String uriData = participantUri != null ? participantUri : "";
				        out.println("<td>" + escapeHtml(uriData) + "</td>");
				        String version = clientVersion != null ? clientVersion : "";
				        out.println("<td>" + escapeHtml(version) + "</td>");
				        String trunked = isSipTrunking ? "true" : "false";
				        out.println("<td>" + trunked + "</td>");				        
				        String clientStateData = clientState != null ? clientState.getStateName() : "";
				        out.println("<td>" + clientStateData + "</td>");
				        String mcuStateData = mcuState != null ? mcuState.getStateName() : "";
				        out.println("<td>" + mcuStateData + "</td>");
				        out.println("</tr>");
					}
		        	
			        out.println("</table>");
		        }
		        
        	}
        	else {
        		out.println("<br>");
        		out.println("Requested Conference not Found");
        	}
        }
        else {
        	// Determine if we are to display a conference log.
        	if (logId != null) {
                // The log view runs only for a conference that is still known, and logId also
                // serves as the selector passed to the parser.
                ConferenceInstance instance = ConferenceManager.getInstance().getInstanceForPlaceId(logId);
                if (instance != null) {
                	String content = "";
                	// Files arrive in order from conference.log.9 down to conference.log.0, and
                	// the parsed output is appended in that order.
                	File[] files = getLogFiles();
                	if (files != null && files.length > 0) {
                	
                		boolean encounteredException = false;
                		
	                	try {
	                		boolean success = false;

	                		StringBuffer fileContent = new StringBuffer();
	                		// The loop stops at the first file the parser reports as failed, and
	                		// the content gathered so far is then discarded.
	                		for (int i = 0; !encounteredException && i < files.length; i++) {	
								StringWriter contentWriter = new StringWriter();
								
								// Each file is parsed into an in-memory writer, so nothing reaches
								// the page until every file has parsed successfully.
								success = new ConferenceLogParser().parseLog(new BufferedReader(new FileReader(files[i])), new BufferedWriter(contentWriter), logId);
								
								if (success) {
									String body = contentWriter.toString();
									
									// The log content must be escaped before writing it.
									StringBuffer toParse = new StringBuffer(body);
									int index = 0;
									
									// Escape less thans.
									index = 0;
									// Each replacement contains no '<', so the next search cannot
									// match the text just inserted, and the index never passes an
									// unescaped '<'. For example, "a<b" becomes "a&lt;b".
									int tempIndex = toParse.indexOf("<", index);
									while (tempIndex >= 0) {
										toParse.replace(tempIndex, tempIndex+1, "&lt;");
										index += 3;
										tempIndex = toParse.indexOf("<", index);
									}
									// Escape greater thans.
									index = 0;
									// Runs the same pass over '>' after all '<' characters have
									// been replaced, so "x>y" becomes "x&gt;y".
									tempIndex = toParse.indexOf(">", index);
									while (tempIndex >= 0) {
										toParse.replace(tempIndex, tempIndex+1, "&gt;");
										index += 3;
										tempIndex = toParse.indexOf(">", index);
									}
																			        			              			              		
									fileContent.append(toParse.toString());
								}
								else {
									out.println("Unable to parse Conference Log File(s)");
									encounteredException = true;
								}
	                		}
							
							if (encounteredException) {
								out.println("Unable to parse Conference Log File");
							}
							else {
								content = fileContent.toString();
							}
	            		
	                	}
	                	catch (Throwable t) {
	                		out.println("<br>");
	                		out.println(t.getMessage());
	                		encounteredException = true;
	                	}
	                	
	                	if (!encounteredException) {	                	
			                out.println("<h3>Conference Log: " + escapeHtml(instance.getTitle()) + "</h3>");
			                out.println("<pre>");
			                
			                if (content != null) {
			                	out.println(content);
			                }
			                
			                out.println("</pre>");
		                }
                	}
                	else {
                		out.println("<br>");	                		
                		out.println("Conference Log File not found");
                	}
                }
                else {
                	out.println("<br>");                		
                	out.println("Requested Conference not Found");                	
                }
        	}
        	else {
        		// Do a "home page" listing.

        		IConferenceServiceManager serviceManager = ConferenceInstance.getServiceManager();

        		// Provider ids are read once and reused both for the configuration requests and
        		// for the provider table further down.
        		List serviceProviders = serviceManager.getServiceProviders();

        		// Request the configuration for any providers we don't know about.
        		ArrayList list = new ArrayList();
        		// The lock is held only while reading the cache, and the requests below run after
        		// it is released, so a handleConfiguration call from another thread is not blocked
        		// by them. If two page loads happen before an answer arrives, both request the
        		// same provider.
        		synchronized(serviceProviderConfigurations) {
        			for (int i = 0; i < serviceProviders.size(); i++) {
        				String provider = (String)serviceProviders.get(i);
        				Properties p = serviceProviderConfigurations.get(provider);
        				if (p == null) {
        					list.add(provider);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, this.getClass().getName(), 
                                		"handleRequest", "need to request configuration for ServiceProviderId " + provider);
                            }
        				}
        			}
        		}

        		// An empty list means every known provider is already cached, so no request is
        		// sent.
        		if (list.size() > 0) {
        			for (int i = 0; i < list.size(); i++) {
        				String serviceProviderId = (String)list.get(i);
        				String locale = null;
    					// The JVM default locale, such as en_US, is sent with each request rather
    					// than the locale of the HTTP request.
    					Locale l = Locale.getDefault();
    					if (l != null) {
    						locale = l.toString();
    					}
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, this.getClass().getName(), 
                            		"handleRequest", "Requesting configuration for ServiceProviderId " + serviceProviderId
                            		+ " for locale " + locale);
                        }
        				STConferenceManager conferenceManager = (STConferenceManager)ConferenceManager.getTelephonyService().getConferenceManager();
        				// A new listener is created for each provider so that it remembers which
        				// id the answer belongs to when handleConfiguration stores it.
        				conferenceManager.getConfiguration(serviceProviderId, new ConfigurationListener(serviceProviderId), locale);
        			}
        		}
        		
                out.println("<h2>SIP-Enabled Conference Listing: " + hostName + this.buildInfo + "</h2>");

                Collection conferences = ConferenceManager.getInstance().getConferences();

                if (conferences != null && !conferences.isEmpty()) {
	                out.println("<br>");
	                out.println("<table border=\"1\">");
			        
			        // Display headers for client columns
			        out.println("<tr>");
			        out.println("<th>Title</th>");
			        out.println("<th>Start Time</th>");
			        out.println("<th>PlaceId</th>");
			        out.println("<th>PlaceUsers</th>");
			        out.println("<th>Moderator</th>");		        
			        out.println("</tr>");	
	
			        // Each title links back with placeId set, which selects the detail view for
			        // that conference.
			        for (Iterator i = conferences.iterator(); i.hasNext();)
					{
			        	ConferenceInstance instance = (ConferenceInstance) i.next();
			        	String mappedPlaceId = instance.getPlaceId();
			        	
				        out.println("<tr>");
				        out.println("<td><a href=\"" + req.getContextPath() + (req.getServletPath() != null ? req.getServletPath() : null) + "?placeId=" + escapeHtml(mappedPlaceId) + "\">" + escapeHtml(instance.getTitle()) + "</a></td>");
				        Date date = new Date(instance.getStartTime());
				        out.println("<td>" + s_dateFormat.format(date) + "</td>");
				        out.println("<td>" + escapeHtml(mappedPlaceId) + "</td>");
				        String moderatorName = "";
				        if (instance.getModeratorName() != null) {
				        	moderatorName = instance.getModeratorName();
				        }
				        // "?" is shown when the telephony service has no user manager for the
				        // place.
				        String count = "?";
				        UserManager userManager = ConferenceManager.getTelephonyService().getUserManagerForPlace(mappedPlaceId);
				        if (userManager != null) {
				        	count = Integer.toString(userManager.getPlaceUserCount());
				        }
				        out.println("<td>" + count + "</td>");				        
				        out.println("<td>" + escapeHtml(moderatorName) + "</td>");
				        out.println("</tr>");
					}
			        out.println("</table>");
		        }
                else {
                	out.println("<br>");
                	out.println("No Conferences currently in progress");
                }
                
                out.println("<br>");
                out.println("Current Number of Externally Invoked Conferences: " + ConferenceManager.getTelephonyService().getExternalConferenceCount());
                out.println("<br>");
                out.println("Current Number of Telephony Activities: " + ConferenceManager.getTelephonyService().getTelephonyActivityCount());
                
                // display the output of the Packet Switch MCU's availableMcuDisplay() method (if any)
                if (serviceManager != null) {
                	String serviceProviderId = null;
                	Object result = null;
                	// Obtain the ConferenceService instance of the internal service provider from the service manager.
                	serviceProviderId = serviceManager.getInternalServiceProviderId();
                	
                	if (serviceProviderId != null) {
        				// if we've got an internal service provider configured, try to obtain an associated
        				// conference service.
        				ConferenceService service = serviceManager.getServiceForProviderId(serviceProviderId);
        				
        				if (service != null) {
        					// There is no interface for the availableMcuDisplay, so we have to call it directly using reflection.
        					try {
        						Class clazz = service.getClass();
        						// getDeclaredMethod finds only methods declared on the service's
        						// own class, not inherited ones. A NoSuchMethodException, like any
        						// invocation error, is caught below and printed to standard error
        						// only, and the page carries on.
        						Method method = clazz.getDeclaredMethod("availableMcuDisplay");
        						if (method != null) {
        							result = method.invoke(service);
        							
        							if (result != null) {
        								// Only a String result is written, and it is inserted into
        								// the page as raw HTML.
        								if (result instanceof String) {
        					                out.println("<h2>Packet Switch MCUs Available</h2>");
        					                out.println(result);
        								}
        							}
        						}
        					} catch (Throwable t) {
        						t.printStackTrace();
        					}
        				}
                	}
                }
                
                if (serviceManager != null) {
	                // Display all service provider configurations.
	
	                // Display title section
	                out.println("<h2>Service Providers</h2>");	
			        out.println("<table border=\"1\">");	
			        
			        // Display headers for service provider columns
			        out.println("<tr>");
			        out.println("<th>Name</th>");
			        out.println("<th>ServiceProvider Id</th>");
			        out.println("<th>SIP</th>");
			        out.println("<th>Video</th>");
			        out.println("<th>Telephony</th>");
			        out.println("<th>AutoMute</th>");			        
			        out.println("<th>Max Users</th>");
			        out.println("<th>Max Audio Users</th>");
			        out.println("<th>Max Video Users</th>");		        

			        out.println("</tr>");
	
	                // Defaults used until a configuration is cached: a blank name, "?" limits, SIP
	                // and video crossed, telephony checked and auto-mute "?".
	                for (int i = 0; i < serviceProviders.size(); i++) {
	                	
	                	String name = "";
	                	String maxUsers = "?";
	                	String maxAudioUsers = "?";
	                	String maxVideoUsers = "?";
	                	String sipEnabled = CROSS_MARK;
	                	String videoEnabled = CROSS_MARK;
	                	String telpehoneEnabled = CHECK_MARK;
	                	String autoMuteSupported = "?";
	                	
	                	String serviceProviderId = (String)serviceProviders.get(i);
	                	Properties p = null;
	                	
	                	synchronized(serviceProviderConfigurations) {
	                		p = serviceProviderConfigurations.get(serviceProviderId);
	                	}
	                	
	                	
	                	if (p != null) {
	                		String s = p.getProperty(SERVICE_NAME_PROPERTY);
	                		if (s != null) {
	                			name = s;
	                		}
	                		// A limit is shown only when the property is a non-negative integer; a
	                		// missing or invalid value keeps "?".
	                		int val = getIntPropertyVal(p, "MaximumConferenceUsers");
	                		if (val >= 0) {
	                			maxUsers = Integer.toString(val);
	                		}
	                		val = getIntPropertyVal(p, "MaximumAudioConferenceUsers");
	                		if (val >= 0) {
	                			maxAudioUsers = Integer.toString(val);
	                		}
	                		val = getIntPropertyVal(p, "MaximumVideoConferenceUsers");
	                		if (val >= 0) {
	                			maxVideoUsers = Integer.toString(val);
	                		}
	                		
	                		// SIP and video need the value "true" in any letter case. Telephony is
	                		// crossed only by an explicit "false", so a value such as "no" still
	                		// shows a check.
	                		if (p.getProperty(SIP_ENABLED_PROPERTY, "false").equalsIgnoreCase(Boolean.TRUE.toString())) {
	                			sipEnabled = CHECK_MARK;
	                		}
	                		if (p.getProperty(VIDEO_ENABLED_PROPERTY, "false").equalsIgnoreCase(Boolean.TRUE.toString())) {
	                			videoEnabled = CHECK_MARK;
	                		}
	                		if (p.getProperty(TEL_ENABLED_PROPERTY, "true").equalsIgnoreCase(Boolean.FALSE.toString())) {
	                			telpehoneEnabled = CROSS_MARK;
	                		}
	                		// AutoMute has three states: "?" when the property is unset, a check
	                		// for "true", and a cross for any other value.
	                		s = p.getProperty(AUTO_MUTE_SUPPORTED_PROPERTY);
	                		if (s != null) {
	                			if (s.equalsIgnoreCase(Boolean.TRUE.toString())) {
			                		autoMuteSupported = CHECK_MARK;
	                			}
	                			else {
			                		autoMuteSupported = CROSS_MARK;	                				
	                			}
	                		}
	                	}
	                	
				        out.println("<tr>");
				        out.println("<td>" + name + "</td>");
				        out.println("<td>" + serviceProviderId + "</td>");				        
				        out.println("<td align=\"center\">" + sipEnabled + "</td>");				        
				        out.println("<td align=\"center\">" + videoEnabled + "</td>");
				        out.println("<td align=\"center\">" + telpehoneEnabled + "</td>");
				        out.println("<td align=\"center\">" + autoMuteSupported + "</td>");				        				        
				        out.println("<td align=\"right\">" + maxUsers + "</td>");
				        out.println("<td align=\"right\">" + maxAudioUsers + "</td>");
				        out.println("<td align=\"right\">" + maxVideoUsers + "</td>");
				        out.println("</tr>");
	                }
	                out.println("</table>");	
                }
                
                // Display conferencing Community Server Toolkit Host information - if any.
    			Collection hosts = ConferenceManager.getTelephonyService().getServerHosts();
                if (hosts != null && hosts.size() > 0) {
                	
                	out.println("<h2>Community Server Hosts</h2>");
                	
                	for (Iterator i = hosts.iterator(); i.hasNext();) {
                		String host = (String)i.next();
                		out.println(host);
                	}
                }
                
                // Display the Community Server Toolkit stcommsrvrtk build information if any.
                String buildInfo = System.getProperty("ST_COMMUNITY_SERVER_TOOLKIT_BUILD_INFO");
                if (buildInfo != null) {
                	out.println("<h2>Community Server Toolkit (stcommsrvrtk) Build Information</h2>");
                	
                	int count = 0;
                	// Splitting on both CR and LF means a CRLF pair yields no empty token, and
                	// trimmed blank lines are skipped. For "a\r\n\r\n  b" the output is a, then
                	// <br>, then b.
                	StringTokenizer st = new StringTokenizer(buildInfo, "\n\r");
                	while (st.hasMoreTokens()) {
                		String line = st.nextToken().trim();
                		if (line.length() > 0) {
                			if (count > 0) {
                				out.println("<br>");
                			}
                			out.println(line);
                			count++;
                		}
                	}
                }
        	}
        }

        // Every view reaches this point, so each page gets its closing tags and the writer is
        // released.
        out.println("</body>");
        out.println("</html>");        
        out.close();		
		
	}
	
	/**
	 * Escapes the five characters that are special in HTML text and attribute values; for example,
	 * Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null input returns null, which string concatenation
	 * prints as "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Uses the id of a SIP conference service and falls back to the class name for any other
	 * service.
	 */
	private String getServiceName(ConferenceService service) {
		String name = service.getClass().getName();
		
		if (service instanceof AbstractSipConferenceService) {
			AbstractSipConferenceService s = (AbstractSipConferenceService)service;
			name = s.getId();
		}
		return name;
	}
	
    /**
     * Called by ConfigurationListener. A null configuration is not cached, so that provider is
     * requested again on the next home view. A later answer for the same id replaces the earlier
     * one.
     */
    private void handleConfiguration(String serviceProviderId, Properties p) {
        synchronized(this.serviceProviderConfigurations) {
        	if (p != null) {
        		this.serviceProviderConfigurations.put(serviceProviderId, p);
        	}
        }
    }

	/**
	 * There is nothing to release here, because the configuration cache is owned by this servlet
	 * instance.
	 */
	public void destroy() {
	}
	
	/**
	 * Collects the rotated conference logs under the log root, adding the WAS server name as a
	 * subdirectory when WAS_SERVER_NAME is set, for example root/server1/conference.log.3. Missing
	 * rotations are skipped, and a null log root gives an empty array rather than null.
	 */
	private File[] getLogFiles() {
		File[] files = null;
		ArrayList list = new ArrayList();

		// Get the log root and append the names of the conference log files.
		String logRoot = ConfigAccessor.getLogRoot();
    	
    	if (logRoot != null) {
	    	String directory = logRoot;

	    	String serverName = System.getProperty("WAS_SERVER_NAME");
	    	if (serverName != null) {
	    		directory += File.separatorChar + serverName;
	    	}
	    	
	    	// Counts down so the returned files run from suffix 9 to suffix 0.
	    	for (int i = 9; i >= 0; i--) {
	    		File file = new File(directory + File.separatorChar + CONFERENCE_LOGGER_FILE_PREFIX + Integer.toString(i));
	    		if (file.exists()) {
	    			list.add(file);
	    		}
	    	}
    	}
    	
    	files = new File[list.size()];
    	if (list.size() > 0) {
    		list.toArray(files);
    	}
		return files;
	}
	
	/**
	 * Returns the property as an int, or -1 when it is missing, not a number or negative: "12"
	 * gives 12, while "abc" and "-5" both give -1. Callers treat -1 as unknown.
	 */
	private int getIntPropertyVal(Properties p, String propertyBase) {
		int val = -1;
		String strVal = p.getProperty(propertyBase);
		if (strVal != null) {
			try {
				int intVal = Integer.parseInt(strVal);
				if (intVal >= 0) {
					val = intVal;
				}
			}
			catch (NumberFormatException e) {
				// val stays -1.
			}
		}
		
		return val;
		
	}

    /**
     * Declared as an inner class so its callback can reach this servlet's cache through
     * handleConfiguration; one listener is created for each requested provider.
     */
    class ConfigurationListener extends ConferenceResponseAdapter
	{
        private String serviceProviderId;

        public ConfigurationListener(String serviceProviderId)
		{
            this.serviceProviderId = serviceProviderId;
		}

        /*
         * @see com.ibm.telephony.conferencing.event.ConferenceResponseAdapter#getConfiguration(com.ibm.telephony.conferencing.event.ConferenceResponse)
         */
        @Override
        public void getConfiguration(ConferenceResponse response)
		{
            // Passes the response's configuration to the cache under the provider id this listener
            // was created with.
            handleConfiguration(serviceProviderId, response.getConfiguration());
		}
	}
	
	/**
	 * Formats the time from the conference start to now as hh:mm:ss with fields at least two
	 * digits wide. A conference started 3,725,000 ms ago gives 3725 s: sec is 5, min is 125 / 60 =
	 * 2 and hr is 1, so the result is "01:02:05". Hours do not wrap at 24 and grow past two
	 * digits.
	 */
	private String getElapsedTime(ConferenceInstance instance) {
		int size = 2;

		// Calculate elapsed time.
    	long elapsedTime = System.currentTimeMillis() - instance.getStartTime();
    	
    	// Determine the format for the fields. We're always using std fields
    	// like hr, min, sec. So we know how big they are. Default to 2 digits.
    	String baseFormat = String.format("%%0%dd", size);
    	
    	// Calculate the elapsed time in seconds since the elapsedTime is in ms.
    	long seconds = elapsedTime/1000;

    	String sec = String.format(baseFormat, seconds % 60);
    	String min = String.format(baseFormat, (seconds % 3600) / 60);
    	String hr = String.format(baseFormat, seconds / 3600);
    	
    	String elapsed = hr + ":" + min + ":" + sec;
    	return elapsed;
	}
}
