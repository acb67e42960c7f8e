/*
 * Registers a MonitorMBeanImpl with the WebSphere MBean factory when the servlet starts, and
 * deregisters it when the servlet is destroyed. A static object name under a static lock keeps
 * this to one activation per loaded class. Each GET or POST looks up any MBean of type
 * MonitorMBean through the AdminService and fetches thirteen named attributes in one getAttributes
 * call. It then writes an HTML summary with a table of active calls, active users and calls
 * started per minute. The page reloads itself every 300 seconds. Absent values show as "?", and
 * lookup failures are logged while the page still completes.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.UserMBeanCollaborator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Servlet implementation class MonitorServlet
 * </p>
 */
public class MonitorServlet extends HttpServlet {
	/**
	 * Holds the name returned by activateMBean; non-null means the MBean is active. It is read and
	 * written only inside lockObj blocks.
	 */
	private static ObjectName monitorMBeanObjectName = null;
	/**
	 * Shared lock that serialises ejbCreate and ejbRemove across all servlet instances.
	 */
	private static Object lockObj = "Lock for MonitorMBean";

	private static final Logger logger = Logger.getLogger(MonitorServlet.class
			.getName());

	private static final String CNAME = MonitorServlet.class.getName();
	/**
	 * Formats the summary heading time as year/month/day hour:minute:second plus zone.
	 */
	private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss z");

	/**
	 * Written into a meta refresh tag, so the browser reloads the page every 300 seconds.
	 */
	private final static int refreshInterval = 300; // 300 seconds between
													// refreshes.

	private static final String[] s_attributeNames = { "sipAvailability",
			"countOfP2PActiveCalls", "countOfPSActiveCalls",
			"countOfMCUActiveCalls", "countOfAllActiveCalls",
			"countOfP2PActiveUsers", "countOfPSActiveUsers",
			"countOfMCUActiveUsers", "countOfAllActiveUsers",
			"countOfP2PCallsStarted", "countOfPSCallsStarted",
			"countOfMCUCallsStarted", "countOfAllCallsStarted" };

	/**
	 * Overridden to get and activate the MBean.
	 * 
	 * @see Servlet#init(ServletConfig).
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "init", "init entered");
		}

		// Runs first so the servlet config is stored before activation is attempted.
		super.init(servletConfig);

		try {
			// Failures are logged, not rethrown, so the servlet still starts. Pages then render
			// "Object name is null" if no MonitorMBean is registered.
			ejbCreate();
		} catch (Exception exception) {
			logger.logp(Level.SEVERE, CNAME, "init", exception.getMessage(),
					exception);
		}
	}

	/**
	 * Overridden to deactivate the MBean.
	 * 
	 * @see Servlet#destroy().
	 */
	public void destroy() {
		// Deactivates before the parent teardown runs.
		ejbRemove();
		super.destroy();
	}

	/**
	 * Activates the MonitorMBean once, if it is not active yet.
	 */
	public void ejbCreate() throws CreateException {
		// The null check inside the lock means concurrent init calls activate the MBean only once.
		synchronized (lockObj) {
			if (monitorMBeanObjectName == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "ejbCreate",
							"Activating MonitorMBean for " + this);
				}
				try {
					// If activation throws, the name stays null, so a later ejbCreate call tries
					// again.
					monitorMBeanObjectName = AdminServiceFactory
							.getMBeanFactory().activateMBean("MonitorMBean",
									new UserMBeanCollaborator(
											new MonitorMBeanImpl()),
									"monitorMBeanId", "MonitorMBean.xml");

					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "ejbCreate",
								"MonitorMBean activation completed!");
					}
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "ejbCreate",
							e.getMessage(), e);
				}
			}
		}
	}

	public void ejbRemove() {
		synchronized (lockObj) {
			if (monitorMBeanObjectName != null) // deactivate MBean
			{
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CNAME, "ejbRemove",
							"Deactivating MonitorMBean "
									+ monitorMBeanObjectName + " for " + this);
				}
				try {
					AdminServiceFactory.getMBeanFactory().deactivateMBean(
							monitorMBeanObjectName);
					// Cleared only after deactivation succeeds; if deactivateMBean throws, the
					// name is kept, so a later ejbRemove retries.
					monitorMBeanObjectName = null;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CNAME, "ejbRemove",
								"MonitorMBean deactivation completed!");
					}
				} catch (Exception e) {
					logger.logp(Level.SEVERE, CNAME, "ejbRemove",
							e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "doPost", "path is " + request.getContextPath() + request.getServletPath());
		}
		
		// POST renders the same page as GET; the request body is not read.
		handleRequest(request, response);
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
    	
    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, this.getClass().getName(), "doGet", "path is " + request.getContextPath() + request.getServletPath() + ", queryString is " + request.getQueryString());
    	}
    	
		handleRequest(request, response);
	}

	/**
	 * Writes the page head, then resolves the MBean name, then fetches all attributes and writes
	 * the table. Each failing step is logged and skipped, so the closing tags are always written
	 * unless getLocalHost or getWriter throws first.
	 */
	private void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		AdminService adminService = null;

		// TODO: Use constants instead of hard-coded values.
		response.setContentType("text/html");

		ObjectName objectName = null;
		Date date;
		
		// UnknownHostException is an IOException, so a failed host lookup leaves this method
		// before any HTML is written.
		String localhost = InetAddress.getLocalHost().getHostName();		
		response.setLocale(new Locale("en", "US"));
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();

		writer.println("<html>");
		writer.println("<head>");
		writer
				.println("<title>Conference Listing: " + localhost
						+ "</title>");
		writer
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		writer.println("<meta http-equiv=\"refresh\" content=\""
				+ refreshInterval + "\">");

		writer.println("</head>");
		writer.println("<body>");
		
		try {
			// Get the adminService
			adminService = AdminServiceFactory.getAdminService();

			// Fetch the MBean instance.
			Set names = adminService.queryNames(new ObjectName(":*,type=MonitorMBean"), null);
			Iterator it = names.iterator();

			if (it.hasNext())
				objectName = (ObjectName) it.next();

		} catch (Exception exception) {
			logger.logp(Level.SEVERE, CNAME, "handleRequest", exception
					.getMessage(), exception);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, this.getClass().getName(), "handleRequest", "objectName is " + objectName);
		}

		writer.println("<br>");
		// This is printed even when the lookup failed, giving "Object name is null" and no table.
		writer.println("Object name is " + objectName);

		if (objectName != null) {
			try {
				// First retrieve all attributes in a single method call.
				AttributeList attributeList = adminService.getAttributes(
						objectName, s_attributeNames);

				if (attributeList != null) {
					date = new Date();
					writer
							.println("<h3>ConferenceManager Summary as of : "
									+ s_dateFormat.format(date) + "</h3>");

					// Output SIP availability.
					Boolean sipIsAvailable = (Boolean) getAttributeValue(
							attributeList, "sipAvailability");

					// The availability line is skipped when that attribute was not returned.
					if (sipIsAvailable != null) {
						writer.println("<br>");
						writer.println("SIP is available: "
								+ sipIsAvailable.booleanValue());
					}
					
					writer.println("<p>");
					writer.println("<table border=\"1\">");
					
					writer.println("<tr>");
					writer.println("<th style=\"width: 200px\">Type</th>");
					writer.println("<th style=\"width: 100px\">All</th>");
					writer.println("<th style=\"width: 100px\">Point-to-Point</th>");
					writer.println("<th style=\"width: 100px\">Packet Switch</th>");
					writer.println("<th style=\"width: 100px\">MCU</th>");
					writer.println("<th></th>");
					writer.println("</tr>");
					
					// Active Calls
					writer.println("<tr>");
					writer.println("<td>Active Calls</td>");
					// getAttributeValue returns null for a missing attribute, which prints "?". A
					// value that is not an Integer throws ClassCastException, handled below after
					// part of the table has already been written.
					Integer countOfAllActiveCallsV = (Integer) getAttributeValue(attributeList,"countOfAllActiveCalls");
					writer.println("<td>" + (countOfAllActiveCallsV != null?countOfAllActiveCallsV.intValue():"?") + "</td>");
					Integer countOfP2PActiveCallsV = (Integer) getAttributeValue(attributeList,"countOfP2PActiveCalls");
					writer.println("<td>" + (countOfP2PActiveCallsV != null?countOfP2PActiveCallsV.intValue():"?") + "</td>");
					Integer countOfPSActiveCallsV = (Integer) getAttributeValue(attributeList,"countOfPSActiveCalls");
					writer.println("<td>" + (countOfPSActiveCallsV != null?countOfPSActiveCallsV.intValue():"?") + "</td>");
					Integer countOfMCUActiveCallsV = (Integer) getAttributeValue(attributeList,"countOfMCUActiveCalls");
					writer.println("<td>" + (countOfMCUActiveCallsV != null?countOfMCUActiveCallsV.intValue():"?") + "</td>");
					writer.println("</tr>");

					// Active Users
					writer.println("<tr>");
					writer.println("<td>Active Users</td>");
					// The Users cells cast to Long; a missing value again prints "?".
					Long countOfAllActiveUsersV = (Long) getAttributeValue(attributeList,"countOfAllActiveUsers");
					writer.println("<td>" + (countOfAllActiveUsersV != null?countOfAllActiveUsersV.longValue():"?") + "</td>");
					Long countOfP2PActiveUsersV = (Long) getAttributeValue(attributeList,"countOfP2PActiveUsers");
					writer.println("<td>" + (countOfP2PActiveUsersV != null?countOfP2PActiveUsersV.longValue():"?") + "</td>");
					Long countOfPSActiveUsersV = (Long) getAttributeValue(attributeList,"countOfPSActiveUsers");
					writer.println("<td>" + (countOfPSActiveUsersV != null?countOfPSActiveUsersV.longValue():"?") + "</td>");
					Long countOfMCUActiveUsersV = (Long) getAttributeValue(attributeList,"countOfMCUActiveUsers");
					writer.println("<td>" + (countOfMCUActiveUsersV != null?countOfMCUActiveUsersV.longValue():"?") + "</td>");
					writer.println("</tr>");

					// Calls Started/Minute
					writer.println("<tr>");
					writer.println("<td>Calls Started/Minute</td>");
					// The Calls Started cells cast to Double, so 2.5 prints as "2.5" and a missing
					// value prints "?".
					Double countOfAllCallsStartedV = (Double) getAttributeValue(attributeList,"countOfAllCallsStarted");
					writer.println("<td>" + (countOfAllCallsStartedV != null?countOfAllCallsStartedV.doubleValue():"?") + "</td>");
					Double countOfP2PCallsStartedV = (Double) getAttributeValue(attributeList,"countOfP2PCallsStarted");
					writer.println("<td>" + (countOfP2PCallsStartedV != null?countOfP2PCallsStartedV.doubleValue():"?") + "</td>");
					Double countOfPSCallsStartedV = (Double) getAttributeValue(attributeList,"countOfPSCallsStarted");
					writer.println("<td>" + (countOfPSCallsStartedV != null?countOfPSCallsStartedV.doubleValue():"?") + "</td>");
					Double countOfMCUCallsStartedV = (Double) getAttributeValue(attributeList,"countOfMCUCallsStarted");
					writer.println("<td>" + (countOfMCUCallsStartedV != null?countOfMCUCallsStartedV.doubleValue():"?") + "</td>");
					writer.println("</tr>");
					writer.println("</table>");
				} // End if -- attributeList != null
				else {
					writer.println("<br>");
					writer.println("Unable to collect Call Information");
				}
			} catch (Exception exception) {
				// The exception text is written into the page after whatever table rows were
				// already sent.
				logger.logp(Level.SEVERE, CNAME, "handleRequest", exception
						.getMessage(), exception);
				writer.println("Unable to collect Call Information due to exception: " 
						+ exception);
			}
		}

		writer.println("</body>");
		writer.println("</html>");
		writer.close();

	}

	/**
	 * Scans the list in order and returns the value of the first Attribute whose name equals
	 * attributeName, or null if none matches. With duplicate names, the first one wins.
	 */
	private Object getAttributeValue(AttributeList attributeList,
			String attributeName) {
		Object result = null;
		boolean foundValue = false;

		for (int i = 0; !foundValue && i < attributeList.size(); i++) {
			Attribute attribute = (Attribute) attributeList.get(i);

			if (attribute.getName().equals(attributeName)) {
				foundValue = true;
				result = attribute.getValue();
			}
		}

		return result;
	}

}
