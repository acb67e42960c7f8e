/*
 * Runs one SIP leg of a conference through its current state, as an abstract base class whose
 * subclasses are the concrete states. Each request and response kind has a default handler that
 * logs the message as unexpected and returns false, so a subclass overrides only the messages
 * valid in its state. Shared teardown also lives here. An incoming BYE or CANCEL removes the
 * caller from the conference and answers 200. sendBye and sendCancel send requests on a client leg
 * and move that leg's UAContext to a pending state, so the reply reaches the right handler. A
 * second group of helpers turns SIP failure data (status codes, Warning headers, Reason values)
 * into error keys and localized user messages. Most events are written twice, once to a class
 * logger and once to the shared "TelephonyConferencing" logger with the conference attached as a
 * parameter.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.pelrara.sametime.telephony.ConferenceLog;
import com.pelrara.sametime.telephony.strings.LogMessages;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the conference, session and name common to every state, plus flags and a held request that
 * subclasses read and write through the protected accessors.
 */
public abstract class ConferenceState
{
    /**
     * SIP status codes used when building responses; 487 is the default answer to an INVITE that
     * arrives in a state that does not accept it.
     */
    public static final int STATUS_TRYING   = 100;
    public static final int STATUS_RINGING  = 180;
    public static final int STATUS_OK       = 200;
    public static final int STATUS_ACCEPTED = 202;
    public static final int REQUEST_TERMINATED = 487;

    /**
     * Class logger; most messages go here as well as to the conference logger below, which gets
     * ConferenceLog.formatArg or formatThrowable so the entry is tied to the conference.
     */
    private static final Logger logger = Logger.getLogger(ConferenceState.class.getName());
    private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing"); //$NON-NLS-1$
    private static final String CNAME = "ConferenceState"; //$NON-NLS-1$

    /**
     * Owning conference, used to look up UAContexts by call-id, resolve conference users, fetch
     * localized messages and remove legs.
     */
    protected ConferenceInstance conferenceInstance;
    /**
     * Session this state was created for; setSipSession can replace it later, and the BYE path
     * works from the request's own session instead.
     */
    protected SipSession         sipSession;
    /**
     * Starts null and is only stored and returned by this class.
     */
    protected StateChangeCallback callback = null;
    protected String             stateName;
    /**
     * Starts null; this class only stores it and hands it back through the accessors.
     */
    protected StateContext stateContext = null;
    /**
     * A re-INVITE a subclass may hold for later handling; this class only stores and returns it.
     */
    protected SipServletRequest  pendingReinvite = null;
    /**
     * Flag kept for subclasses; it starts false and nothing here changes it except the setter.
     */
    protected boolean infoToClientForMcuPending = false;

    protected ConferenceState(
        ConferenceInstance conferenceInstance,
        SipSession         sipSession,
        String             stateName)
    {
        // Only these three fields are set; the callback, context and pending re-INVITE stay null
        // until a setter is called.
        this.conferenceInstance = conferenceInstance;
        this.sipSession         = sipSession;
        this.stateName          = stateName;
    }

    public String getStateName()
    {
        return stateName;
    }

    protected ConferenceInstance getConferenceInstance()
    {
        return conferenceInstance;
    }

    protected SipSession getSipSession()
    {
        return sipSession;
    }

    protected void setSipSession(SipSession sipSession)
    {
        this.sipSession = sipSession;
    }

    protected boolean getInfoToClientForMcuPending()
    {
        return this.infoToClientForMcuPending;
    }

    protected void setInfoToClientForMcuPending(boolean pendingState)
    {
        this.infoToClientForMcuPending = pendingState;
    }

    protected StateChangeCallback getStateChangeCallback()
    {
        return callback;
    }
    public void setStateChangeCallback(StateChangeCallback callback)
    {
        this.callback = callback;
    }

    protected StateContext getStateContext()
    {
        return stateContext;
    }
    protected void setStateContext(StateContext stateContext)
    {
        this.stateContext = stateContext;
    }

    protected SipServletRequest getPendingReinvite()
    {
        return pendingReinvite;
    }
    protected void setPendingReinvite(SipServletRequest pendingReinvite)
    {
        this.pendingReinvite = pendingReinvite;
    }

    /**
     * Hook with an empty body in the base state; subclasses may override it to release their own
     * resources.
     */
    public void terminate(){};

    /**
     * Package-private default for an INVITE the state does not accept: logs it as unexpected and
     * answers 487. It returns true only if the response was actually sent.
     */
    boolean doInvite(SipServletRequest request)
    {
        boolean sent = false;
        logUnexpectedRequest(request);

        try
        {
            SipServletResponse response = request.createResponse(REQUEST_TERMINATED);
            response.send();
            sent = true;
        }
        catch (Throwable e)
        {
            logger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), e); //$NON-NLS-1$
            conferenceLogger.logp(Level.SEVERE, CNAME, "doInvite", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
        }

        return sent;
    }

    /**
     * Default ACK handler; the false result tells the caller the request was not handled in this
     * state.
     */
    protected boolean doAck(SipServletRequest request)
    {
        logUnexpectedRequest(request);
        return false;
    }

    /**
     * Handles a CANCEL like a leave. It resolves the caller's URI, disconnects and removes the
     * matching conference user, removes the leg by call-id and answers the CANCEL with 200. Unlike
     * doBye it does not invalidate the session or clear the UAContext's client session. It always
     * returns true, even when disconnect or the response fails.
     */
    protected boolean processCancelRequest(SipServletRequest request)
    {
        boolean      result = true;
        SipServletResponse response;
        UAContext uaContext;
        DefaultConference conference;
        DefaultUser user;
        String callId = request.getCallId();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CNAME, "processCancelRequest", //$NON-NLS-1$
                        "Received CANCEL from " + request.getFrom().getURI() + " in state " + stateName + "<<<<\n" +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        request);
            conferenceLogger.logp(Level.FINE, CNAME, "processCancelRequest", //$NON-NLS-1$
                "Received CANCEL from " + request.getFrom().getURI() + " in state " + stateName + "<<<<\n" +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                request, ConferenceLog.formatArg(conferenceInstance));
        }
        // The From URI is only a fallback; when a UAContext exists for this call-id, its stored
        // URI replaces it, because that is the key the conference user was registered under.
        String uri = request.getFrom().getURI().toString();
        uaContext = getConferenceInstance().getContextForClientCallId(callId);
        if (uaContext != null)
        {
            uri = uaContext.getUri();
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, CNAME, "processCancelRequest", //$NON-NLS-1$
                        "For CANCEL from " + request.getFrom().getURI() + ", found UAContext " + (Object)uaContext); //$NON-NLS-1$ //$NON-NLS-2$
            conferenceLogger.logp(Level.FINER, CNAME, "processCancelRequest", //$NON-NLS-1$
                                  "For CANCEL from " + request.getFrom().getURI() + ", found UAContext " + (Object)uaContext, //$NON-NLS-1$ //$NON-NLS-2$
                                  ConferenceLog.formatArg(conferenceInstance));
        }

        // find the user in the Conference and dis-connect them
        conference = (DefaultConference)conferenceInstance.getConference();
        // A null user, for example one already removed, skips disconnect and user removal, but the
        // leg removal and the 200 below still happen.
        user = conference.getUserWithUri(uri);

        if (user != null)
        {
            try
            {
                // A failing disconnect is logged, but the user is still removed on the next step,
                // so the conference never keeps a user whose leg sent CANCEL.
                user.disconnect(new ConferenceResponseAdapter());
            }
            catch (Throwable e)
            {
                logger.logp(Level.SEVERE, CNAME, "processCancelRequest", e.getMessage(), e); //$NON-NLS-1$
                conferenceLogger.logp(Level.SEVERE, CNAME, "processCancelRequest", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
            }
            conference.removeUser(user);
        }

        // The leave is logged with the same message key that doBye uses.
        if (logger.isLoggable(Level.INFO))
        {
            logger.logp(Level.INFO, CNAME, "processCancelRequest", //$NON-NLS-1$
                        NLS.bind(LogMessages.info_leave_due_to_bye, uri, getConferenceInstance().getTitle()));
            conferenceLogger.logp(Level.INFO, CNAME, "processCancelRequest", //$NON-NLS-1$
                                  NLS.bind(LogMessages.info_leave_due_to_bye, uri, getConferenceInstance().getTitle()),
                                  ConferenceLog.formatArg(conferenceInstance));
        }

        // Remove only this callid; the other users are not notified here.
        getConferenceInstance().removeUser(request.getCallId());

        // Respond OK to CANCEL
        try
        {
            // This 200 answers the CANCEL transaction itself; a send failure is only logged.
            response = request.createResponse(STATUS_OK);
            response.send();
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CNAME, "processCancelRequest", //$NON-NLS-1$
                            "For CANCEL from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            response.toString());
                conferenceLogger.logp(Level.FINE, CNAME, "processCancelRequest", //$NON-NLS-1$
                                      "For CANCEL from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                      response.toString(), ConferenceLog.formatArg(conferenceInstance));
            }
        }
        catch (Throwable e)
        {
            logger.logp(Level.SEVERE, CNAME, "processCancelRequest", e.getMessage(), e); //$NON-NLS-1$
            conferenceLogger.logp(Level.SEVERE, CNAME, "processCancelRequest", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Handles an incoming BYE in any state that does not override it. It follows the same steps as
     * processCancelRequest: resolve the URI (UAContext first), disconnect and remove the
     * conference user, remove the leg by call-id and answer 200. It then invalidates the request's
     * session and clears the UAContext's client session. It always returns true.
     */
    protected boolean doBye(SipServletRequest request)
    {
        boolean      result = true;
        SipServletResponse response;
        UAContext uaContext;
        DefaultConference conference;
        DefaultUser user;
        String callId = request.getCallId();

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CNAME, "doBye", //$NON-NLS-1$
                        "Received BYE from " + request.getFrom().getURI() + " in state " + stateName + "<<<<\n" +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        request);
            conferenceLogger.logp(Level.FINE, CNAME, "doBye", //$NON-NLS-1$
                "Received BYE from " + request.getFrom().getURI() + " in state " + stateName + "<<<<\n" +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                request, ConferenceLog.formatArg(conferenceInstance));
        }
        // From URI fallback, replaced by the UAContext URI when one is found for the call-id, as
        // in processCancelRequest.
        String uri = request.getFrom().getURI().toString();
        uaContext = getConferenceInstance().getContextForClientCallId(callId);
        if (uaContext != null)
        {
            uri = uaContext.getUri();
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, CNAME, "doBye", //$NON-NLS-1$
                        "For BYE from " + request.getFrom().getURI() + ", found UAContext " + (Object)uaContext); //$NON-NLS-1$ //$NON-NLS-2$
            conferenceLogger.logp(Level.FINER, CNAME, "doBye", //$NON-NLS-1$
                              "For BYE from " + request.getFrom().getURI() + ", found UAContext " + (Object)uaContext, //$NON-NLS-1$ //$NON-NLS-2$
                              ConferenceLog.formatArg(conferenceInstance));
        }

        // find the user in the Conference and dis-connect them
        conference = (DefaultConference)conferenceInstance.getConference();
        // May be null; disconnect and user removal are then skipped but the rest of the teardown
        // still runs.
        user = conference.getUserWithUri(uri);

        if (user != null)
        {
            try
            {
                user.disconnect(new ConferenceResponseAdapter());
            }
            catch (Throwable e)
            {
                logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e); //$NON-NLS-1$
                conferenceLogger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
            }
            // Runs even when disconnect threw, because that failure is caught and only logged.
            conference.removeUser(user);
        }

        if (logger.isLoggable(Level.INFO))
        {
            logger.logp(Level.INFO, CNAME, "doBye", //$NON-NLS-1$
                        NLS.bind(LogMessages.info_leave_due_to_bye, uri, getConferenceInstance().getTitle()));
            conferenceLogger.logp(Level.INFO, CNAME, "doBye", //$NON-NLS-1$
                                  NLS.bind(LogMessages.info_leave_due_to_bye, uri, getConferenceInstance().getTitle()),
                                  ConferenceLog.formatArg(conferenceInstance));
        }

        // Remove only this callid; the other users are not sent BYEs here.
        getConferenceInstance().removeUser(request.getCallId());

        // Respond OK to BYE
        try
        {
            // The 200 is sent before the session is invalidated below, because the SIP servlet API
            // does not allow responses on an invalidated session.
            response = request.createResponse(STATUS_OK);
            response.send();
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CNAME, "doBye", //$NON-NLS-1$
                            "For BYE from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            response.toString());
                conferenceLogger.logp(Level.FINE, CNAME, "doBye", //$NON-NLS-1$
                                      "For BYE from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                      response.toString(), ConferenceLog.formatArg(conferenceInstance));
            }
        }
        catch (Throwable e)
        {
            logger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), e); //$NON-NLS-1$
            conferenceLogger.logp(Level.SEVERE, CNAME, "doBye", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
        }

        // Invalidating can throw IllegalStateException if the container already ended the session;
        // that case is ignored on purpose.
        try
        {
            SipSession sipSess = request.getSession();
            if (sipSess != null)
            {
                sipSess.invalidate();
            }
        }
        catch (IllegalStateException e)
        {
            // Ignore session already invalid message
        }
        // Clearing the client session makes a later sendByeWithReason on this context skip the
        // BYE, since it only sends when a session is present.
        if (uaContext != null)
        {
            uaContext.setClientSession(null);
        }

        return result;
    }


    /**
     * Default handlers for INFO, CANCEL and other requests: log as unexpected and return false so
     * the caller knows the state did not handle it.
     */
    protected boolean doInfo(SipServletRequest request)
    {
        logUnexpectedRequest(request);
        return false;
    }

    protected boolean doCancel(SipServletRequest request)
    {
        logUnexpectedRequest(request);
        return false;
    }

    protected boolean doRequest(SipServletRequest request)
    {
        logUnexpectedRequest(request);
        return false;
    }

    /**
     * Default handlers for each response kind; like the request defaults they only log and return
     * false.
     */
    protected boolean doInviteResponse(SipServletResponse response)
    {
        logUnexpectedResponse(response);
        return false;
    }

    protected boolean doRegisterResponse(SipServletResponse response)
    {
        logUnexpectedResponse(response);
        return false;
    }

    protected boolean doSuccessResponse(SipServletResponse response)
    {
        logUnexpectedResponse(response);
        return false;
    }

    protected boolean doErrorResponse(SipServletResponse response)
    {
        logUnexpectedResponse(response);
        return false;
    }

    protected boolean doProvisionalResponse(SipServletResponse response)
    {
        logUnexpectedResponse(response);
        return false;
    }

    /**
     * Logs at WARNING only. The message binds four values in order: method, To URI, conference id
     * and state name. The full request text follows a "<<<<<" marker.
     */
    protected void logUnexpectedRequest(SipServletRequest request)
    {
        if (logger.isLoggable(Level.WARNING))
        {
            logger.log(Level.WARNING,
                       NLS.bind(LogMessages.warn_unexpected_sip_request,
                                new Object[] { request.getMethod(), request.getTo().getURI(),
                                               conferenceInstance.getId(), stateName } ) +
                       "<<<<<\n" + request); //$NON-NLS-1$

            conferenceLogger.log(Level.WARNING,
                                 NLS.bind(LogMessages.warn_unexpected_sip_request,
                                          new Object[] { request.getMethod(), request.getTo().getURI(),
                                                         conferenceInstance.getId(), stateName } ) +
                                 "<<<<<\n" + request, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
        }
    }

    /**
     * Response counterpart of logUnexpectedRequest; getMethod on a response gives the method of
     * the request it answers, so the warning names, for example, INVITE for a failed INVITE.
     */
    protected void logUnexpectedResponse(SipServletResponse response)
    {
        if (logger.isLoggable(Level.WARNING))
        {
            logger.log(Level.WARNING,
                       NLS.bind(LogMessages.warn_unexpected_sip_response,
                                new Object[] { response.getMethod(), response.getTo().getURI(),
                                               conferenceInstance.getId(), stateName } ) +
                       "<<<<<\n" + response); //$NON-NLS-1$

            conferenceLogger.log(Level.WARNING,
                                 NLS.bind(LogMessages.warn_unexpected_sip_response,
                                          new Object[] { response.getMethod(), response.getTo().getURI(),
                                                         conferenceInstance.getId(), stateName } ) +
                                 "<<<<<\n" + response, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
        }
    }

    /**
     * Convenience form: the requester's call-id is the one leg excluded, its From URI is used only
     * for logging, and the empty reason means no Reason header is added to the BYEs.
     */
    public void sendByeToOthers(SipServletRequest request)
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, CNAME, "sendByeToOthers", "Entered for URI " + request.getFrom().getURI()); //$NON-NLS-1$ //$NON-NLS-2$
            conferenceLogger.logp(Level.FINER, CNAME, "sendByeToOthers", "Entered for URI " + request.getFrom().getURI(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
        }
        sendByeToOthers(request.getCallId(), request.getFrom().getURI().toString(), ""); //$NON-NLS-1$
    }

    /**
     * Sends BYE to each client leg except the one whose client call-id equals callId. Each leg is
     * sent through its own current state's sendByeWithReason, so a subclass override decides what
     * happens for that leg. The uri argument only feeds log text.
     */
    public void sendByeToOthers(String callId, String uri, String reason)
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, CNAME, "sendByeToOthers", "sendBye processing: Entered for URI " + uri); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // A null collection or iterator ends the method quietly with no BYEs sent.
        Collection clients = conferenceInstance.getClientContexts();
        if (clients == null) return;

        Iterator iter = clients.iterator();
        if (iter == null) return;

        while (iter.hasNext())
        {
            UAContext uaCtx = (UAContext)iter.next();

            //Send bye only to people other than the one who inited the bye request to begin with.
            if (!callId.equals(uaCtx.getClientCallId()))
            {
                if (logger.isLoggable(Level.FINER))
                {
                    logger.logp(Level.FINER, CNAME, "sendByeToOthers", "For BYE for " + uri + ", found UAContext " + uaCtx); //$NON-NLS-1$ //$NON-NLS-2$
                    conferenceLogger.logp(Level.FINER, CNAME, "sendByeToOthers", "For BYE for " + uri + ", found UAContext " + uaCtx, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
                }

                // Contexts with no current state are skipped and keep their session.
                ConferenceState state = uaCtx.getClientState();
                if (state != null )
                {
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.logp(Level.FINER, CNAME, "sendByeToOthers", "For " + uri + " calling sendBye for uri " + uaCtx.getUri() + " on state " + state.getStateName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        conferenceLogger.logp(Level.FINER, CNAME, "sendByeToOthers", "For " + uri + " calling sendBye for uri " + uaCtx.getUri() + " on state " + state.getStateName(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
                    }

                    // Calls the leg's own state, not this one, so the BYE carries that leg's
                    // conference context and that state's overrides.
                    state.sendByeWithReason(uaCtx, reason);
                }
            }
        }
    }

    /**
     * Null contexts are ignored; otherwise this is sendByeWithReason with an empty reason, so no
     * Reason header is added.
     */
    public void sendBye(UAContext uaCtx)
    {
        if (uaCtx != null)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.logp(Level.FINER, CNAME, "sendBye", "Entered for URI " + uaCtx.getUri()); //$NON-NLS-1$ //$NON-NLS-2$
                conferenceLogger.logp(Level.FINER, CNAME, "sendBye", "Entered for URI " + uaCtx.getUri(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
            }
            sendByeWithReason(uaCtx, ""); //$NON-NLS-1$
        }
    }

    // send Cancel for a pending request
    public void sendCancel(UAContext uaCtx, SipServletRequest request)
    {
        // A missing context or original request makes this a no-op.
        if ((uaCtx == null) || (request == null)) {
            return;
        }

        SipServletRequest cancelRequest;

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CNAME, "sendCancel", "Entered to cancel this request\n" + request); //$NON-NLS-1$ //$NON-NLS-2$
            conferenceLogger.logp(Level.FINER, CNAME, "sendCancel", "Entered to cancel this request\n" + request, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try
        {
            // The CANCEL is derived from the original outgoing request, so it must be the
            // still-pending request this leg sent, not a later one.
            cancelRequest = request.createCancel();  //creates a cancel request from the initial request
            cancelRequest.send();

            if (logger.isLoggable(Level.FINER))
            {
                logger.logp(Level.FINER, CNAME, "sendCancel", //$NON-NLS-1$
                            "Sending CANCEL to user URI " + request.getFrom() +  //$NON-NLS-1$
                            "\n>>>>\n" + cancelRequest.toString()); //$NON-NLS-1$
                conferenceLogger.logp(Level.FINER, CNAME, "sendCancel", //$NON-NLS-1$
                                      "Sending CANCEL to user URI " + request.getFrom() +  //$NON-NLS-1$
                                      "\n>>>>\n" + cancelRequest.toString(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
            }

            // Put this user in the StateCancelUserPending so
            // response will be handled right if it arrives.
            StateCancelUserPending state = new StateCancelUserPending(conferenceInstance, uaCtx.getClientSession(), uaCtx.getUserName(), uaCtx.getClientCallId());
            uaCtx.setClientState(state);
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CNAME, "sendCancel",  //$NON-NLS-1$
                            "ConferenceInstance with URI " + conferenceInstance.getUri() +  //$NON-NLS-1$
                            " for user " + uaCtx.getUserName() +  //$NON-NLS-1$
                            " set state to " + state); //$NON-NLS-1$
                conferenceLogger.logp(Level.FINE, CNAME, "sendCancel", //$NON-NLS-1$
                                      "ConferenceInstance with URI " + conferenceInstance.getUri() +  //$NON-NLS-1$
                                      " for user " + uaCtx.getUserName() +  //$NON-NLS-1$
                                      " set state to " + state, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
            }
        }
        catch (IllegalStateException e)
        {
            // IllegalStateException signals a session that can no longer carry requests; the leg
            // is then cleaned up instead of moved to the pending state.
            logger.logp(Level.FINE, CNAME, "sendCancel", //$NON-NLS-1$
                        "IllegalStateException trying to send CANCEL for user " + uaCtx.getUserName()); //$NON-NLS-1$
            conferenceLogger.logp(Level.FINE, CNAME, "sendCancel", //$NON-NLS-1$
                                  "IllegalStateException trying to send CANCEL for user " + uaCtx.getUserName(), //$NON-NLS-1$
                                  ConferenceLog.formatArg(conferenceInstance));
            // Something wrong with session.
            // Try to invalidate anyway to cleanup.
            try
            {
                // Invalidate is attempted, and the client session is nulled whether or not
                // invalidate throws, so later BYE attempts skip this leg.
                SipSession sess = uaCtx.getClientSession();
                if (sess != null)
                {
                    sess.invalidate();
                }
                uaCtx.setClientSession(null);
            }
            catch (IllegalStateException e2)
            {
                // Unable to invalidate-- just try to null it.
                uaCtx.setClientSession(null);
            }
        }catch (Throwable e)
        {
            logger.logp (Level.SEVERE, CNAME, "sendCancel", e.getMessage(), e); //$NON-NLS-1$
            conferenceLogger.logp(Level.SEVERE, CNAME, "sendCancel", e.getMessage(), ConferenceLog.formatThrowable(conferenceInstance, e)); //$NON-NLS-1$
        }
    }

    /**
     * Sends BYE on the leg's client session and moves the leg to StateByeUserPending. Afterwards
     * it removes the leg from the conference by call-id in every case: sent, failed, or no session
     * at all. A null context does nothing.
     */
    public void sendByeWithReason(UAContext uaCtx, String reason)
    {
        if (uaCtx != null)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.logp(Level.FINER, CNAME, "sendByeWithReason", "Entered for URI " + uaCtx.getUri()); //$NON-NLS-1$ //$NON-NLS-2$
                conferenceLogger.logp(Level.FINER, CNAME, "sendByeWithReason", "Entered for URI " + uaCtx.getUri(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
            }

            SipSession session = uaCtx.getClientSession();
            // With no client session, for example after doBye cleared it, no BYE is sent but the
            // removal at the end still runs.
            if (session != null)
            {
                try
                {
                    // An ended session throws from createRequest too; the catch below cleans it up.
                    SipServletRequest byeRequest = session.createRequest("BYE"); //$NON-NLS-1$
                    // Only a non-null, non-empty reason becomes a Reason header; the callers that
                    // pass an empty string get a plain BYE.
                    if (reason != null && reason.length() != 0)
                    {
                        // add the Reason header to the BYE
                        byeRequest.addHeader("Reason", reason); //$NON-NLS-1$
                    }
                    byeRequest.send();
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.logp(Level.FINER, CNAME, "sendByeWithReason", //$NON-NLS-1$
                                    "Sending BYE to user URI " + uaCtx.getUri() +  //$NON-NLS-1$
                                    "\n>>>>\n" + byeRequest.toString()); //$NON-NLS-1$
                        conferenceLogger.logp(Level.FINER, CNAME, "sendByeWithReason", //$NON-NLS-1$
                                              "Sending BYE to user URI " + uaCtx.getUri() +  //$NON-NLS-1$
                                              "\n>>>>\n" + byeRequest.toString(), ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
                    }

                    // Put this user in the StateByeUserPending so
                    // response will be handled right if it arrives.
                    StateByeUserPending state = new StateByeUserPending(conferenceInstance, uaCtx.getClientSession(), uaCtx.getUserName(), uaCtx.getClientCallId());
                    // The state changes only after send returned, so the pending state is in place
                    // before the leg's BYE response is dispatched.
                    uaCtx.setClientState(state);
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CNAME, "sendByeWithReason",  //$NON-NLS-1$
                                    "ConferenceInstance with URI " + conferenceInstance.getUri() +  //$NON-NLS-1$
                                    " for user " + uaCtx.getUserName() +  //$NON-NLS-1$
                                    " set state to " + state); //$NON-NLS-1$
                        conferenceLogger.logp(Level.FINE, CNAME, "sendByeWithReason", //$NON-NLS-1$
                                              "ConferenceInstance with URI " + conferenceInstance.getUri() +  //$NON-NLS-1$
                                              " for user " + uaCtx.getUserName() +  //$NON-NLS-1$
                                              " set state to " + state, ConferenceLog.formatArg(conferenceInstance)); //$NON-NLS-1$
                    }
                }
                catch (IllegalStateException e)
                {
                    logger.logp(Level.FINE, CNAME, "sendByeWithReason", //$NON-NLS-1$
                                "IllegalStateException trying to send BYE for user " + uaCtx.getUserName()); //$NON-NLS-1$
                    conferenceLogger.logp(Level.FINE, CNAME, "sendByeWithReason", //$NON-NLS-1$
                                          "IllegalStateException trying to send BYE for user " + uaCtx.getUserName(), //$NON-NLS-1$
                                          ConferenceLog.formatArg(conferenceInstance));
                    // Something wrong with session.
                    // Try to invalidate anyway to cleanup.
                    try
                    {
                        // Invalidate first, then null the session; if invalidate itself throws,
                        // the inner catch still nulls it.
                        session.invalidate();
                        uaCtx.setClientSession(null);
                    }
                    catch (IllegalStateException e2)
                    {
                        //Unable to invalidate-- just try to null it.
                        uaCtx.setClientSession(null);
                    }
                }catch (Throwable e)
                {
                    // Other failures are logged only to the class logger and leave the session and
                    // state as they were.
                    logger.logp (Level.SEVERE, CNAME, "sendByeWithReason", e.getMessage(), e); //$NON-NLS-1$
                }
            }

            // remove user from conference
            conferenceInstance.removeUser(uaCtx.getClientCallId());
        }
    }
    // =============
    // Build the invite failure message for the user from the response
    // =============
    protected String constructInviteFailureMsg(DefaultUser user,
                                               int    sipStatusCode,
                                               String exceptionKey,
                                               String reason)
    {
        // Builds the text shown to a user when an invite fails. The base pattern
        // "invite_neg_response" is formatted with {0} the status code, {1} the user's name and {2}
        // a detail text. The detail comes from a localized message for exceptionKey, else from
        // fetchDetailsKeyForDMA, else from the quoted part of reason.
        String message;

        // Get Base message based on locale
        String baseMsgKey = "invite_neg_response"; //$NON-NLS-1$
        // When the user has no base pattern, the fixed English fallback below is used and the
        // other lookups are skipped.
        String baseMsg = ConferenceInstance.getMessageForUser(user, baseMsgKey);

        if (baseMsg != null)
        {
            // no reason message by default
        	String msgForReason = null;

            // fetch the special reason keys
            String messageKey = fetchDetailsKey(exceptionKey);
            // A key in the first map wins even if its localized message is null; the DMA map is
            // consulted only when the first map has no entry.
            if (messageKey != null)
            {
                // get message for the special reason key
                String msg = ConferenceInstance.getMessageForUser(user, messageKey);
                msgForReason = msg;
            }
            else
            {
                // If the locale-specific messageKey not found
                //   check to see if DMA-specific failure reason code
                String dmaMessageKey = fetchDetailsKeyForDMA(exceptionKey);
                if (dmaMessageKey != null)
                {
                    // get message for DMA-specific failure reason keys
                	msgForReason = ConferenceInstance.getLogMessageForUser(user, dmaMessageKey);
                }
            }

            String fromDetails = constructDetailsText(msgForReason, reason);

            // The status code is autoboxed, so MessageFormat renders it as a number; a 486 appears
            // as "486".
            message = MessageFormat.format(baseMsg, new Object[] {sipStatusCode, user.getName(), fromDetails});
        }
        else
        {
            // Example: a 486 with no base pattern gives "Unknown SIP Failure: 486".
            message = "Unknown SIP Failure: " + sipStatusCode; //$NON-NLS-1$
        }

        return message;
    }

    // =============
    // Construct the SIP reason text
    // =============
    protected String constructReason(int statusCode, String reasonKey, String reason)
    {
        // get message for the US locale
        String reasonMsg = null;

        // Builds a Reason header value. Example: statusCode 488, a reasonKey not in the map and
        // reason text="No media" (with quotes) give SIP ;cause=488 ;text="No media", since
        // constructDetailsText pulls out the quoted part.
        String messageKey = fetchDetailsKey(reasonKey);
        if (messageKey != null)
        {
            // Messages are always taken in Locale.US, whatever the user's locale.
            reasonMsg = getConferenceInstance().getMessageForLocale(Locale.US, messageKey);
        }

        return "SIP" + " ;cause=" + statusCode + " ;text=" + "\"" + constructDetailsText(reasonMsg, reason) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Returns fromKey when it is non-null. Otherwise it returns details parsed from reason, or
     * "Unspecified Dial Failure" when reason is null as well.
     */
    protected String constructDetailsText(String fromKey, String reason)
    {
        String details = null;

        // if there is no available message for the reason
        if (fromKey == null && reason != null)
        {
            // pull out just the failure reason from the reason text
            //  text is in form of key=\"value\"
            //  pull just the quoted value out to return to the client
            String[] results = reason.split("[\"]", 3); //$NON-NLS-1$

            if (results.length == 3)
            {
                details = results[1];
            }
            else
            {
                // With no quotes the whole reason is one part and is used as is; with a single
                // quote the text before it is used.
                details = results[0];
            }

            // append details on exception if possible
            if (details != null && details.equals("Internal exception, see logs for details") && results.length == 3) //$NON-NLS-1$
            {
                // For the internal-exception text, whatever follows the closing quote (the third
                // part) is appended to carry the extra detail.
                details += results[2];
            }
        }

        return (fromKey != null) ? fromKey : ((details != null ) ? details : "Unspecified Dial Failure"); //$NON-NLS-1$
    }

    // If translated message for specific reason string cannot be found return null
    protected String fetchDetailsKey(String exceptionKey)
    {
        // assemble the list of message keys based on exceptions
        @SuppressWarnings("serial")
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("com.ibm.telephony.conferencing.error.DialBandwidthLimit", "seg_bw_limit"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthNoCodec", "seg_no_codec"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthNoVideo", "seg_no_video"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthUnavailable", "seg_bwm_unavailable"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthNoRoute", "seg_no_route"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthMaxThruput", "seg_max_thruput"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialBandwidthMaxCalls", "seg_max_calls"); //$NON-NLS-1$ //$NON-NLS-2$
                put("com.ibm.telephony.conferencing.error.DialGlareFailure", "seg_internal_failure"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        };

        Map<String, String> unmodifiableMap = Collections.unmodifiableMap(map);
        return unmodifiableMap.get(exceptionKey);
    }

    // If desired message for failure reason cannot be found return null
    protected String fetchDetailsKeyForDMA(String exceptionKey)
    {
        @SuppressWarnings("serial")
        Map<String, String> map = new HashMap<String, String>()
        {
            {
                put("com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType", "err_tcspi_conference_failed");
                put("com.ibm.telephony.conferencing.error.MCUNotAvailable", "err_mcu_notavailable");
                put("com.ibm.telephony.conferencing.error.IncorrectEncryptionSettings", "err_uncompatible_encryption_setting");
            }
        };

        Map<String, String> unmodifiableMap = Collections.unmodifiableMap(map);
        return unmodifiableMap.get(exceptionKey);
    }

    // If message for specific reason string cannot be found return null
    protected String fetchDetailsKeyFromText(String reason)
    {
        @SuppressWarnings("serial")
        Map<String, String> map = new HashMap<String, String>() {
            {
                put ("\"Call is ended by administrator\"", "seg_call_ended");
                put ("\"Call is ended due to inactivity timeout\"", "seg_call_ended_inactive");
                put ("\"Call is ended due to 3pcc application failure, see server logs for more information\"", "seg_call_ended_internal");
                put ("\"Call is ended due to 3pcc application shutdown\"", "seg_call_ended_shutdown");
                put ("\"Call is ended because maximum concurrent calls limit reached, 3pcc server is overloaded\"", "seg_max_thruput");
                put ("\"Call is ended due to absence of a configured route between caller and callee during ICE route confirmation\"", "seg_no_route");
                put ("\"Call is ended due to insufficient bandwidth on a call route during ICE route confirmation\"", "seg_bw_limit");
                put ("\"Call is ended due to invalid SDP provided by calling endpoint\"", "seg_call_ended_internal");
                put ("\"Call is ended due to invalid SDP provided by called endpoint\"", "seg_call_ended_internal");
                put ("\"Call is ended due to insufficient bandwidth available during unmanaged call\"", "seg_bw_limit");
                put ("\"Call is ended due to absence of a configured route between caller and callee during unmanaged call\"", "seg_no_route");
            }
        };

        Map<String, String> unmodifiableMap = Collections.unmodifiableMap(map);
        return unmodifiableMap.get(reason.trim());
    }

    /**
     * Reports a call-ending Reason to the client. If mapReasonToMessage finds no code, nothing is
     * sent. Example: 3pcc;cause=5;text= with the insufficient-bandwidth-during-unmanaged-call text
     * in quotes maps cause=5 to DialBandwidthLimit. The quoted text maps to seg_bw_limit, and the
     * final message is prefixed with the user's name.
     */
    protected void sendMessageForReason(String reason, String userUri, UserManagerResponseContext errorCtx)
    {
        // Map the reason to a failure code, then put the reason text into the message
        String code = mapReasonToMessage(reason);
        if (code != null)
        {
            // Extracts the quoted text after text=, quotes included; that is the form
            // fetchDetailsKeyFromText expects.
            String errMsg = getReasonText(reason);

            if (errMsg == null)
            {
                errMsg = "Reason unknown";
            }

            // The failure code is set on the context before any message text is built.
            errorCtx.setRequestFailureCode(code);

            // get the user from the uri
            DefaultConference conf = (DefaultConference)conferenceInstance.getConference();

            // try standard formatted message first
            String message = null;
            // Prepared up front because it is the message used whenever the user is unknown or has
            // no "call_ended" pattern.
            String internalErrorMsg = "Internal Server Error: " + errMsg + ".  See server logs for details";

            // The user is looked up by the URI passed in; a null user leads to the internal-error
            // text below.
            DefaultUser user = conf.getUserWithUri(userUri);
            if (user != null)
            {
                message = ConferenceInstance.getMessageForUser (user, "call_ended"); //$NON-NLS-1$
            }

            if (message != null)
            {
                // check for any custom reason key
                String messageKey = fetchDetailsKeyFromText(errMsg);
                // A matched Reason text is replaced by its localized message for the user;
                // unmatched text is shown as received.
                if (messageKey != null)
                {
                    errMsg = ConferenceInstance.getMessageForUser (user, messageKey);
                }

                //add user name
                message = MessageFormat.format(message, new Object[] {user.getName(), errMsg});

                // prefix bandwidth-related messages with the user name
                message = mapToFormattedMsg(message, code, user.getName());

            }
            else
            {
                // just send back error message that was received
                message = internalErrorMsg;
            }

            // Send to client
            errorCtx.sendFailureMessage(message);

            // if this is a point-to-point call also send to the others
            if (this.conferenceInstance.getPointToPoint())
            {
                errorCtx.sendFailureMessageToOthers(message);
            }
        }
    }

    /**
     * Returns the text after the last ';' part, without its text= prefix, or null for a null
     * reason or one with fewer than three parts. With a limit of 5, a fifth part keeps any further
     * semicolons. Example: 3pcc;cause=7;subcause=2;text="x" has four parts, so part 3, text="x",
     * becomes "x" with its quotes kept.
     */
    protected String getReasonText(String reason)
    {
        String msg = null;

        if (reason != null)
        {
            // get just the reason text from ;text=<string> clause
            String[] results = reason.split("[;]", 5); //$NON-NLS-1$
            if (results.length == 3)
            {
                msg = results[2].trim();
            }
            else if (results.length ==  4)
            {
                msg = results[3].trim();
            }
            else if (results.length ==  5)
            {
                msg = results[4].trim();
            }

            // strip out text= from the text part of the string
            if (msg != null)
            {
                String[] text = msg.split("[=]", 2); //$NON-NLS-1$
                // Only the first '=' splits, so an '=' inside the text stays part of the result.
                if (text.length >= 2)
                {
                    msg = text[1];
                }
                // otherwise leave msg as is since no "=" in text string
            }
        }

        return msg;
    }

    /**
     * Parses a Reason value into a vendor and a cause code, then looks the code up in that
     * vendor's map. With three parts the code is part 1. With four parts it is part 2. With five
     * parts it is parts 2 and 3 joined by ';'. Example: 3pcc;x;cause=7;subcause=2;text=y gives
     * cause=7;subcause=2, which maps to DialBandwidthLimit. reason must be non-null.
     */
    protected String mapReasonToMessage(String reason)
    {
        // Map the SIP reason name-space into the Sametime message name-space.
        // The vendor selects a map that translates the cause value.

        String vendor = null;
        String vendorCode = null;
        String code = null;

        // Fewer than three parts leave vendor and code null, so the method returns null.
        String[] results = reason.split("[;]", 5); //$NON-NLS-1$
        if (results.length == 3)
        {
            vendor = results[0].trim();
            vendorCode = results[1].trim();
            code = vendorCode;
        }
        else if (results.length == 4)
        {
            vendor = results[0].trim();
            vendorCode = results[2].trim();
            code = vendorCode;
        }
        else if (results.length == 5)
        {
            vendor = results[0].trim();
            vendorCode = results[2].trim() + ";" + results[3].trim(); //$NON-NLS-1$
            code = vendorCode;
        }

        // allocate the map for the known vendors
        @SuppressWarnings("serial")
        Map<String, Map> vendorMap = new HashMap<String, Map>() {{
            // The "SIP" vendor has a null map, so SIP-style reasons such as those built by
            // constructReason never produce a code.
            put ("SIP", null); //$NON-NLS-1$
            put ("3pcc", new HashMap<String, String>() {{ //$NON-NLS-1$

                // keys are strings since the data is received as a string from the payload;
                // assumes there are no extra spaces in the key

                // 3pcc vendor values
                // cause{1-7} are the main bandwidth events, 7 has 6 subreasons
                put ("cause=1","com.ibm.telephony.conferencing.error.DialBandwidthAdminEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=2","com.ibm.telephony.conferencing.error.DialBandwidthServerTimeout"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=3","com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=4","com.ibm.telephony.conferencing.error.DialBandwidthAdminServerStopEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=5","com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=6","com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=6;subcause=1","com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=1","com.ibm.telephony.conferencing.error.DialBandwidthNoRoute"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=2","com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=3","com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=4","com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=5","com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("cause=7;subcause=6","com.ibm.telephony.conferencing.error.DialBandwidthNoRoute"); //$NON-NLS-1$ //$NON-NLS-2$
            }}); //$NON-NLS-1$
        }};

        // find the map tied to the vendor found in the response
        Map actualVendor = vendorMap.get(vendor);


        // now map the code that has been received
        String mappedCode = null;

        if (actualVendor != null && code != null)
        {
            // look up the code (or sub code)
            mappedCode = (String)actualVendor.get(code);
        }

        return mappedCode;
    }

    /**
     * For the statuses 480, 488, 500, 502, 503 and 600 it reads the header names in the shared
     * array and returns the last non-blank value, trimmed. Any other status, or only blank values,
     * returns null.
     */
    protected String getSignatureHeader(SipServletResponse response)
    {

        //Look for a listing to the headers associated with the list or error codes in this map
        String[] str = new String[]{"Warning", "399"};

        @SuppressWarnings("serial")
        Map<Integer, String[]>  map = new HashMap<Integer, String[]>() {

            {
                put(488,
                    str);
                put(503,
                    str);
                put(600,
                    str);
                put(500,
                    str);
                put(480,
                    str);
                put(502,
                    str);
            }};

        Map<Integer, String[]> unmodifiableMap = Collections.unmodifiableMap(map);
        String SIPstatus = null;
        int SIPstatusCode = response.getStatus();

        if (unmodifiableMap.get(SIPstatusCode)!= null)
        {
            String[] headerArray = unmodifiableMap.get(SIPstatusCode);
            // Each element of the array is used as a header name; a later non-blank value
            // overwrites an earlier one.
            for (String headersName : headerArray)
            {
                String headerValue = response.getHeader(headersName);
                if (headerValue != null && headerValue.trim().length()> 0)
                {
                    SIPstatus = headerValue.trim();
                }
            }
        }
        return SIPstatus;
    }

    /**
     * Maps a Warning value to an error key in three tiers. First the whole value is matched
     * exactly, then the quoted text (third space-separated token onward), then the agent (second
     * token). If none of these match, or the value is null, DialFailure is the result.
     */
    protected String mapToCode(SipServletResponse response, String headerValue)
    {
    	@SuppressWarnings("serial")
        Map      unmodifiableMap = Collections.unmodifiableMap(new HashMap(){
            {
                put ("370 com.avistar.bwm \"Available bandwidth is not sufficient for this request\"", "com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("399 com.avistar.bwm \"Error applying allocated bandwidth to the session description\"", "com.ibm.telephony.conferencing.error.DialBandwidthNoCodec"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("399 com.avistar.bwm \"Inconsistent session description\"", "com.ibm.telephony.conferencing.error.DialBandwidthNoCodec"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("399 com.avistar.bwm \"3pcc application frontend is not active\"", "com.ibm.telephony.conferencing.error.DialBandwidthUnavailable"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("380 com.avistar.bwm \"No route\"", "com.ibm.telephony.conferencing.error.DialBandwidthNoRoute"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("399 com.avistar.bwm \"Too many incoming calls per second\"", "com.ibm.telephony.conferencing.error.DialBandwidthMaxThruput"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("399 com.avistar.bwm \"Too many calls in progress\"", "com.ibm.telephony.conferencing.error.DialBandwidthMaxCalls"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("488 User-Agent \"Unable to negotiate mutually acceptable media\"", "com.ibm.telephony.conferencing.error.DialFailure");

            }});
    	@SuppressWarnings("serial")
        Map      unmodifiableAgentMap = Collections.unmodifiableMap(new HashMap(){
            {
                put ("com.avistar.bwm", "com.ibm.telephony.conferencing.error.DialBandwidthOtherFailure"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("User-Agent", "com.ibm.telephony.conferencing.error.DialFailure"); //$NON-NLS-1$ //$NON-NLS-2$
            }});
    	@SuppressWarnings("serial")
        Map      unmodifiableTextMap = Collections.unmodifiableMap(new HashMap(){
            {
                put ("\"[10100] Failed to start conference on MCU.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10101] Requested conference media type does not match available conference media type.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10102] Requested conference template does not exist.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10103] Unavailable MCU resources.\"", "com.ibm.telephony.conferencing.error.MCUNotAvailable");
                put ("\"[10201] Failed to start call.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10201] Failed to resolved dial string.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
            	put ("\"[10300] Insufficient bandwidth.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10400] Call rejected: Non-SVC endpoint is not permitted in SVC-only conference.\"", "com.ibm.telephony.conferencing.error.IncorrectConferenceMediaType");
                put ("\"[10401] Encryption-off user start/join a encryption-on conference call.\"", "com.ibm.telephony.conferencing.error.IncorrectEncryptionSettings");
                put ("\"[10401] Un-encrypted endpoint cannot join or launch encrypted conference.\"", "com.ibm.telephony.conferencing.error.IncorrectEncryptionSettings");
            }});

        String currentHeaderMapKey = "com.ibm.telephony.conferencing.error.DialFailure";
        if (headerValue != null)
        {

            String vendorCode = null;
            String vendor = null;
            String vendorText = null;
            // A limit of 3 keeps the spaces inside the quoted text. With fewer than three tokens,
            // vendor and text stay null, their lookups find nothing, and only the exact match can
            // succeed.
            String[] results = headerValue.split("[ ]", 3); //$NON-NLS-1$
            if (results.length >= 3)
            {
                vendorCode = results[0];
                vendor = results[1];
                vendorText = results[2];
            }

            // Logged at FINEST with no level check; it shows null when the value had fewer than
            // three tokens.
            logger.finest("Warning Text : " + vendorText);
            Object headerCodeRef = null;
            // The exact match is checked first, so a fully listed value beats a broader text or
            // agent mapping.
            headerCodeRef = unmodifiableMap.get(headerValue);
            if (headerCodeRef != null)
            {
                currentHeaderMapKey = (String)headerCodeRef;
            }
            else if (unmodifiableTextMap.get(vendorText) != null)
            {
                // Text entries include their double quotes, which the split leaves in the third
                // token. Example: a value whose text is the unavailable-MCU-resources message maps
                // to MCUNotAvailable.
                currentHeaderMapKey = (String)unmodifiableTextMap.get(vendorText);
            }
            else if (unmodifiableAgentMap.get(vendor) != null)
            {
                currentHeaderMapKey = (String)unmodifiableAgentMap.get(vendor);
            }
        }

        return currentHeaderMapKey;
    }

    /**
     * Collapses some detailed codes into the code used for display. For example,
     * DialBandwidthMaxCalls becomes DialBandwidthLimit and DialBandwidthOtherFailure becomes
     * DialBandwidthUnavailable. Codes not in the map, null included, are returned unchanged.
     */
    protected String mapToDisplayCode (String  code)
    {
    	@SuppressWarnings("serial")
        Map unmodifiableNewMap = Collections.unmodifiableMap(new HashMap(){
            {
                put ("com.ibm.telephony.conferencing.error.DialBandwidthMaxThruput", "com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("com.ibm.telephony.conferencing.error.DialBandwidthMaxCalls", "com.ibm.telephony.conferencing.error.DialBandwidthLimit"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("com.ibm.telephony.conferencing.error.DialBandwidthNoCodec", "com.ibm.telephony.conferencing.error.DialBandwidthNoRoute"); //$NON-NLS-1$ //$NON-NLS-2$
                put ("com.ibm.telephony.conferencing.error.DialBandwidthOtherFailure", "com.ibm.telephony.conferencing.error.DialBandwidthUnavailable"); //$NON-NLS-1$ //$NON-NLS-2$
            }});

        String newCode = code;
        Object codeRef = null;
        codeRef = unmodifiableNewMap.get(code);
        if ( codeRef != null)
        {
            newCode = (String)codeRef;
        }
        return newCode;
    }

    /**
     * Example: code DialBandwidthNoRoute, user user1 and message "Call failed" give "user1:Call
     * failed"; codes that are not bandwidth codes return the message unchanged.
     */
    public static String mapToFormattedMsg (String message, String code, String userName)
    {
        String newMsg = message;

        if (isBandwidthRelated(code))
        {
            // prefix bandwidth-related messages with the user name
            newMsg = userName + ":" + message;
        }

        return newMsg;
    }

    /**
     * True for exactly five codes, matched by exact string. A raw DialBandwidthMaxThruput
     * therefore counts only after mapToDisplayCode has turned it into DialBandwidthLimit. code
     * must be non-null because equals is called on it.
     */
    public static boolean isBandwidthRelated (String code)
    {
        boolean isBandwidth = false;

        if (code.equals("com.ibm.telephony.conferencing.error.DialBandwidthLimit"))
        {
            isBandwidth = true;
        }
        else if (code.equals("com.ibm.telephony.conferencing.error.DialBandwidthLimitOther"))
        {
            isBandwidth = true;
        }
        else if (code.equals("com.ibm.telephony.conferencing.error.DialBandwidthNoVideo"))
        {
            isBandwidth = true;
        }
        else if (code.equals("com.ibm.telephony.conferencing.error.DialBandwidthNoRoute"))
        {
            isBandwidth = true;
        }
        else if (code.equals("com.ibm.telephony.conferencing.error.DialBandwidthUnavailable"))
        {
            isBandwidth = true;
        }
        else
        {
            isBandwidth = false;
        }

        return isBandwidth;
    }

    /**
     * Writes the conference id, URI, place id and state name at the given level, and only to the
     * class logger, not the conference logger.
     */
    public void dumpState(Level level)
    {
        if (logger.isLoggable(level))
        {
            logger.log(level, "---Begin Conference State Dump---");
            logger.log(level, "Conference Instance for conferenceId=" + conferenceInstance.getId() + ", URI=" +
                       conferenceInstance.getUri() + ", placeId=" + conferenceInstance.getPlaceId());
            logger.log(level, "State Name: " + stateName);
            logger.log(level, "---End Conference State Dump---");
        }

    }
}
