/*
 * Tracks one subscriber of a conference and sends it NOTIFY requests. Both sendNotify overloads
 * reuse the stored SIP session when there is one. Otherwise they build a new request from the
 * conference URI to the subscriber URI through the shared SipFactory, and the Properties variant
 * then keeps the new session for later NOTIFYs. The notifyPending flag is raised after a
 * Properties NOTIFY is sent and lowered by doSuccessResponse or doErrorResponse, which otherwise
 * only log. The MCU session is only stored and returned here.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.telephony.ConferenceLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

public class SubscriberContext
{
   private static final String CNAME = ConferenceInstance.class.getName();
   private static final Logger logger = Logger.getLogger(SubscriberContext.class.getName());  
   private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");   
   /**
    * Owning conference; it supplies the application session, URI and client parameters for new
    * requests, and the id shown in every log line.
    */
   ConferenceInstance conferenceInstance;
   /**
    * Subscriber dialog session. It may start null, in which case the first NOTIFY opens a new
    * dialog and sendNotify(Properties) stores that session here.
    */
   SipSession sipSession = null;
   SipSession sipMcuSession = null;
   String userUri;
   /**
    * True from a sent sendNotify(Properties) until the next success or error response. A second
    * NOTIFY sent meanwhile leaves it true, so a single response clears it for both.
    */
   boolean notifyPending = false;
   
   /**
    * sipSession may be null; sendNotify then creates the dialog on first use.
    */
   public SubscriberContext(SipSession sipSession, ConferenceInstance conferenceInstance, String userUri)
   {
      this.sipSession = sipSession;
      this.conferenceInstance = conferenceInstance;
      this.userUri = userUri;

   }
   
   public void setMcuSession(SipSession sipMcuSession)
   {
      this.sipMcuSession = sipMcuSession;
   }
   
   public boolean getNotifyPending()
   {
      return notifyPending;
   }
   
   public SipSession getSession()
   {
      return sipSession;
   }
   
   public String getUserUri()
   {
      return userUri;
   }
   
   public void setSession(SipSession sipSession)
   {
      this.sipSession = sipSession;
   }

   /**
    * Called for a success response to a NOTIFY: it clears the pending flag, and a stray or
    * duplicate OK only changes which FINE message is logged.
    */
   public void doSuccessResponse(SipServletResponse response) throws ServletException,
         IOException
   {
      if (notifyPending) {
         notifyPending = false;
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doSuccessResponse",
               "ConferenceInstance with Id " + conferenceInstance.getId() + " got OK "+
               "response to pending NOTIFY");
            conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", 
                   "ConferenceInstance with Id "+ conferenceInstance.getId() +
                   " got OK response to pending NOTIFY" , 
                   ConferenceLog.formatArg(conferenceInstance));
         }
      } else {
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doSuccessResponse",
               "ConferenceInstance with Id " + conferenceInstance.getId() + " got OK "+
               "response, but no NOTIFY pending");
            conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", 
                   "ConferenceInstance with Id " + conferenceInstance.getId() +
                   " got OK response, but no NOTIFY pending", 
                   ConferenceLog.formatArg(conferenceInstance) );
         }
      }
   }
   
   /**
    * Mirrors doSuccessResponse for failure responses: the flag is cleared the same way and nothing
    * is resent.
    */
   public void doErrorResponse(SipServletResponse response) throws ServletException,
         IOException
   {
      if (notifyPending) {
         notifyPending = false;
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doErrorResponse",
               "ConferenceInstance with Id " + conferenceInstance.getId() + " got error "+
               "response to pending NOTIFY");
            conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse",
                   "ConferenceInstance with Id "+ conferenceInstance.getId() +
                   " got error response to pending NOTIFY" , ConferenceLog.formatArg(conferenceInstance));
         }
      } else {
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CNAME, "doErrorResponse",
               "ConferenceInstance with Id " + conferenceInstance.getId() + " got error "+
               "response, but no NOTIFY pending");
            conferenceLogger.logp(Level.FINE, CNAME, "doErrorResponse", 
                   "ConferenceInstance with Id "+ conferenceInstance.getId() +
               " got error response, but no NOTIFY pending" , 
               ConferenceLog.formatArg(conferenceInstance) );
         }
      }
   }
   
   /**
    * Sends the properties as an XML body in a NOTIFY. The Event header is set only on a request
    * created out of dialog; in-dialog requests come from the stored session and get no explicit
    * Event header here.
    */
   protected void sendNotify(Properties properties) {
      try {
         SipFactory sipFactory = null;
         SipApplicationSession sipApplicationSession;
         SipServletRequest request;
            
         if (sipSession != null) 
            request = sipSession.createRequest("NOTIFY");
         else {
         
            sipFactory = ConferenceManager.getInstance().getSipFactory();
            sipApplicationSession =
              conferenceInstance.getSipApplicationSession();
            String targetUri =  conferenceInstance.getUri() +
            conferenceInstance.getUriConferenceParametersClient();
            // SipFactory.createRequest takes From before To, so the conference URI with its client
            // parameters is the sender and userUri is the recipient.
            request =
               sipFactory.createRequest(sipApplicationSession, "NOTIFY",
                  targetUri , userUri);
         
            request.setHeader("Event", "stconf-event");
         }
         
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // storeToXML writes UTF-8 XML, which toString then decodes with the platform default
         // charset before it is set as the text/xml body.
         properties.storeToXML(baos, "conference properties");
         request.setContent(baos.toString(), "text/xml");
         request.send();
         
         // Keep the session that send opened so later NOTIFYs stay in the same dialog instead of
         // each starting a new one.
         if (sipSession == null) {
            sipSession = request.getSession();
         }
         // Reached only after send returned; any failure above jumps to the catch and leaves the
         // flag as it was.
         notifyPending = true;
         
       if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CNAME, "sendNotify",
            "ConferenceInstance with Id " + conferenceInstance.getId() + " sending NOTIFY\n>>>\n" +
             request.toString());
         conferenceLogger.logp(Level.FINE, CNAME, "sendNotify", 
                   "ConferenceInstance with Id "+ conferenceInstance.getId() +
            " sending NOTIFY\n>>>\n" + request.toString(), ConferenceLog.formatArg(conferenceInstance) );
       }
         
      } catch (Throwable t) {
         // Every failure, including parse errors and runtime exceptions, is logged at SEVERE and
         // swallowed, so callers never see an exception from this method.
         logger.logp(Level.SEVERE, CNAME, "sendNotify", t.getMessage(), t);
      }
   }

   /**
    * Relays an incoming request to this subscriber. It copies the request's Supported, Event and
    * Subscription-State headers and its body into a new NOTIFY, sends it, and then answers the
    * original with 200 OK. notifyPending is left unchanged, so responses to this NOTIFY log as
    * having none pending.
    */
   protected void sendNotify(SipServletRequest request) {
         SipServletRequest newRequest = null;
         if (sipSession != null) {
            newRequest = sipSession.createRequest("NOTIFY");
         } else {
            SipFactory  sipFactory = ConferenceManager.getInstance().getSipFactory();
            SipApplicationSession sipApplicationSession =
              conferenceInstance.getSipApplicationSession();
            String targetUri =  conferenceInstance.getUri() + 
              conferenceInstance.getUriConferenceParametersClient();
            try {
             newRequest = sipFactory.createRequest(sipApplicationSession, "NOTIFY", targetUri ,
                                                   userUri);
            } catch (ServletParseException e) {
               logger.logp(Level.SEVERE, CNAME, "sendNotify", e.getMessage(), e);
            }
         }
         
         newRequest.setHeader("Supported", request.getHeader("Supported"));
         newRequest.setHeader("Event", request.getHeader("Event"));         
         newRequest.setHeader("Subscription-State", request.getHeader("Subscription-State"));
        
                  if (request != null) {
                         if (logger.isLoggable(Level.FINE)) {
                             logger.logp(Level.FINE, CNAME, "createOfferFromOriginal",
                             "classname of original offer is " +
                             request.getClass().getName());
                         conferenceLogger.logp(Level.FINE, CNAME, "createOfferFromOriginal", 
                                   "classname of original offer is " +
                                   request.getClass().getName(), ConferenceLog.formatArg(conferenceInstance) );
                         }
                         try {
                              // The raw body bytes are copied into a fresh array and set on the
                              // outgoing NOTIFY together with the original content type.
                              byte[] cb = request.getRawContent();                                                     
                              byte dataTo[] = new byte[cb.length];                                                          
                              System.arraycopy(cb, 0,dataTo, 0, cb.length);
                                 
                              newRequest.setContent(dataTo, request.getContentType());
                              newRequest.send();
                              // The original is answered only after the relayed NOTIFY was sent;
                              // if either send throws IOException, only a stack trace results.
                              request.createResponse(SipServletResponse.SC_OK).send();
                         } catch (IOException e) { e.printStackTrace();} 
                     }            
   }

   public SipSession getMcuSession()
   {
      return sipMcuSession;
   }
}
