package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.pelrara.sametime.telephony.InternalAdapterContext;
import com.pelrara.sametime.telephony.ServiceLauncher;
import com.pelrara.sametime.telephony.TelephonyServiceContext;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.TimerListener;
import javax.servlet.sip.TimerService;

/**
 * The conference focus's SIP servlet: it starts the telephony service with the container's SIP
 * factory and timer service, and hands the requests, responses and timer expiries it gets to the
 * ConferenceManager. It is the service's internal adapter context, which gives the service the
 * servlet context (getServletContext) and so the container's commonj TimerManager.
 */
public class FocusServlet extends SipServlet implements TimerListener, InternalAdapterContext {

	private static final long serialVersionUID = 1L;

	/**
	 * Obtained once, when the servlet is constructed.
	 */
	private final ConferenceManager manager = ConferenceManager.getInstance();

	private ServiceLauncher launcher;

	public void init() throws ServletException {
		// The factory and timer service are set before the service is launched, so they are in
		// place when it starts.
		manager.setSipFactory((SipFactory) getServletContext().getAttribute(SIP_FACTORY));
		manager.setSipTimerService((TimerService) getServletContext().getAttribute(TIMER_SERVICE));
		// Starts the telephony service with this servlet as its adapter context.
		launcher = new ServiceLauncher(new TelephonyServiceContext(this));
		// the telephony service has set the SIP proxy, which is the registrar too
		if (manager.getSipProxyUri() != null) {
			manager.setSipProxyRegistrarURI(manager.getSipProxyUri().toString());
		}
		// Only after the factory, timer service and registrar are set is the manager told SIP is
		// available.
		manager.sipAvailable();
	}

	public void destroy() {
		// Shuts down the telephony service started in init.
		launcher.shutdown();
	}

	/** A service whose class this web application loads, not an external provider's class loader. */
	public boolean isInternalAdapterService(Class clazz) {
		// Both must hold: a ConferenceService class from another class loader counts as external.
		return ConferenceService.class.isAssignableFrom(clazz) && clazz.getClassLoader() == getClass().getClassLoader();
	}

	/** The service's files lie under server.root: no other base path. */
	public String getBaseContextPath() {
		return null;
	}

	public Properties getAVPolicies() {
		// A new, empty Properties on each call, so changes a caller makes to it are not kept.
		return new Properties();
	}

	/** The focus keeps no conferences of the services. */
	public void disposeConferenceForService(ConferenceService aService, String aConferenceId, boolean aRemoveFromService) {
	}

	protected void doInvite(SipServletRequest req) throws ServletException, IOException {
		// Each SIP request and response goes to the manager as is; its exceptions reach the
		// container.
		manager.doInvite(req);
	}

	protected void doAck(SipServletRequest req) throws ServletException, IOException {
		manager.doAck(req);
	}

	protected void doOptions(SipServletRequest req) throws ServletException, IOException {
		manager.doOptions(req);
	}

	protected void doBye(SipServletRequest req) throws ServletException, IOException {
		manager.doBye(req);
	}

	protected void doCancel(SipServletRequest req) throws ServletException, IOException {
		manager.doCancel(req);
	}

	protected void doSubscribe(SipServletRequest req) throws ServletException, IOException {
		manager.doSubscribe(req);
	}

	protected void doNotify(SipServletRequest req) throws ServletException, IOException {
		manager.doNotify(req);
	}

	protected void doMessage(SipServletRequest req) throws ServletException, IOException {
		manager.doMessage(req);
	}

	protected void doInfo(SipServletRequest req) throws ServletException, IOException {
		manager.doInfo(req);
	}

	protected void doUpdate(SipServletRequest req) throws ServletException, IOException {
		manager.doUpdate(req);
	}

	protected void doProvisionalResponse(SipServletResponse resp) throws ServletException, IOException {
		manager.doProvisionalResponse(resp);
	}

	protected void doSuccessResponse(SipServletResponse resp) throws ServletException, IOException {
		manager.doSuccessResponse(resp);
	}

	protected void doErrorResponse(SipServletResponse resp) throws ServletException, IOException {
		manager.doErrorResponse(resp);
	}

	public void timeout(ServletTimer timer) {
		// Timer expiries go to the manager too; this servlet is the container's TimerListener.
		manager.timeout(timer);
	}
}
