package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ServiceLauncher;

import java.io.IOException;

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
 * ConferenceManager.
 */
public class FocusServlet extends SipServlet implements TimerListener {

	private static final long serialVersionUID = 1L;

	private final ConferenceManager manager = ConferenceManager.getInstance();

	private ServiceLauncher launcher;

	public void init() throws ServletException {
		manager.setSipFactory((SipFactory) getServletContext().getAttribute(SIP_FACTORY));
		manager.setSipTimerService((TimerService) getServletContext().getAttribute(TIMER_SERVICE));
		launcher = new ServiceLauncher(null);
		// the telephony service has set the SIP proxy, which is the registrar too
		if (manager.getSipProxyUri() != null) {
			manager.setSipProxyRegistrarURI(manager.getSipProxyUri().toString());
		}
		manager.sipAvailable();
	}

	public void destroy() {
		launcher.shutdown();
	}

	protected void doInvite(SipServletRequest req) throws ServletException, IOException {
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
		manager.timeout(timer);
	}
}
