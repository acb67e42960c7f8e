/*
 * Waits for the answer to a CANCEL sent on a leg's MCU session. A success response ends the leg at
 * once: its context is found by call-id, removed as an MCU context and terminated. An error
 * response does nothing beyond logging unless setCleaningUpSession(true) was called. In that case
 * a BYE is sent on the context's MCU session, and the MCU state becomes StateByeMcuPending, which
 * finishes the teardown when the BYE is answered. The client call-id and MCU conference URI are
 * carried over to that state.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

/**
 *
 * Waiting for a response to CANCEL sent to MCU
 * transitions to:   StateByeMcuPending
 */
public class StateCancelMcuPending extends ConferenceState {
	private static final Logger logger = Logger.getLogger( StateCancelMcuPending.class.getName());
	private static final Logger conferenceLogger = Logger.getLogger( "TelephonyConferencing" );
	private static final String CNAME = StateCancelMcuPending.class.getName();
	

	private String mcuConfUri;
	private String clientCallId;
	/**
	 * False by default, so an error response to the CANCEL is only logged. Set it to true before
	 * that response arrives to have the leg closed with a BYE instead.
	 */
	private boolean cleaningUpSession=false;
	//
	// Constructor
	//
	public StateCancelMcuPending(ConferenceInstance conferenceInstance, SipSession sipSession, 
			                     String clientCallId, String mcuConfUri) {
		super(conferenceInstance, sipSession, "StateCancelMcuPending");
		this.clientCallId=clientCallId;
		this.mcuConfUri=mcuConfUri;
	}
	
	public void setCleaningUpSession(boolean val) {
		cleaningUpSession = val;
	}
	
	//
	// ConferenceState interface
	//
	@Override
	protected boolean doSuccessResponse(SipServletResponse resp) {
		boolean retCode = true;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME, "doSuccessResponse",
							"Received Response for CANCEL for ConferenceId" 
							+ conferenceInstance.getId() + " and SIP URI " 
							+ resp.getTo().getURI() 
							+ "<<<<\n" + resp);
				conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse",
						"Received Response for CANCEL for ConferenceId" 
						+ conferenceInstance.getId() + " and SIP URI " 
						+ resp.getTo().getURI() 
						+ "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
			}

			// This is the same teardown as a success response to a BYE: remove the MCU context,
			// then terminate it. An unknown call-id leaves everything in place.
			String epCallId = resp.getCallId();
			UAContext uaContext = conferenceInstance.getContextForCallId(epCallId);
			if (uaContext != null) {
				conferenceInstance.removeMcuContext(epCallId);
				uaContext.terminate();
			}
		} catch (Throwable t) {
			logger.logp( Level.SEVERE, CNAME, "doSuccessResponse", t.getMessage(), t);
			conferenceLogger.logp( Level.SEVERE, CNAME, "doSuccessResponse", 
				     t.getMessage(),
				     ConferenceLog.formatThrowable(conferenceInstance,t));
		}
		return(retCode);
	}
	
	@Override
	protected boolean doErrorResponse(SipServletResponse resp) {
		boolean retCode = true;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doErrorResponse",
						"Received Error Response for CANCEL for ConferenceId" 
						+ conferenceInstance.getId() + " and SIP URI " 
						+ resp.getTo().getURI() 
						+ "<<<<\n" + resp);
			conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse",
					"Received Error Response for CANCEL for ConferenceId" 
					+ conferenceInstance.getId() + " and SIP URI " 
					+ resp.getTo().getURI() 
					+ "<<<<\n" + resp,ConferenceLog.formatArg(conferenceInstance));
		}
		
		if (cleaningUpSession) { 
			//
			// when cleaning up, end the MCU session with a BYE
			//
			try {
				// The context is found by the CANCEL response's call-id. With no context or no MCU
				// session, no BYE is sent and the state stays as it is.
				String epCallId = resp.getCallId();
				UAContext uaContext = conferenceInstance.getContextForCallId(epCallId);
				if (uaContext != null) {
					SipSession mcuSession=uaContext.getMcuSession();
					if (mcuSession != null) {
						// The BYE is created on the existing MCU session, so it is sent within
						// that dialog.
						SipServletRequest byeSentToMcu = mcuSession.createRequest("BYE");
						byeSentToMcu.send();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "doErrorResponse",
										"ConferenceInstance with URI " + conferenceInstance.getUri() +
										" sending BYE to MCU\n>>>\n" +  byeSentToMcu.toString());
							conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse",
									"ConferenceInstance with URI " + conferenceInstance.getUri() +
									" sending BYE to MCU\n>>>\n" +  byeSentToMcu.toString(),
									ConferenceLog.formatArg(conferenceInstance));
						}
						
						//
						// set our state to pending BYE sent to the server
						//
						StateByeMcuPending stateByeMcuPending = new StateByeMcuPending(conferenceInstance, mcuSession,
								                                                       clientCallId, mcuConfUri);
						// The new state is installed only after the BYE has been sent. If send
						// throws, the catch below logs it and this state stays in place. The
						// session passed on is the same MCU session the BYE used.
						uaContext.setMcuState(stateByeMcuPending);
						if (logger.isLoggable(Level.FINE)) {
							logger.logp( Level.FINE, CNAME, "doErrorResponse", 
								     "ConferenceInstance with URI " + conferenceInstance.getUri() 
								     + " setting state to "
								     + stateByeMcuPending.getStateName());
							conferenceLogger.logp( Level.FINE, CNAME, "doErrorResponse", 
								     "ConferenceInstance with URI " + conferenceInstance.getUri() 
								     + " setting state to "
								     + stateByeMcuPending.getStateName(),
								     ConferenceLog.formatArg(conferenceInstance));
						}
					}
				}
			} catch (Throwable t) {
				// Failures while building or sending the BYE are logged, and the handler still
				// returns true.
				logger.logp( Level.SEVERE, CNAME, "doErrorResponse", t.getMessage(), t);
				conferenceLogger.logp( Level.SEVERE, CNAME, "doErrorResponse", 
					     t.getMessage(),
					     ConferenceLog.formatThrowable(conferenceInstance,t));
			}
		}
		
		return(retCode);
	}	
}
