package com.pelrara.sametime.telephony.sipfocus;

import javax.servlet.sip.SipServletMessage;

/**
 * Holds all SIP constants and variables.
 */
public class SipConstants {

    /**
     * SIP scheme.
     */
    public static final String SIP_SCHEME = "sip";

    /**
     * SIPS scheme.
     */
    public static final String SIPS_SCHEME = "sips";
    
    /**
     * SIP Response code OK
     */
    public static final int RESPONSE_CODE_OK = 200;
    
    /**
     * SIP Response code Bad Request
     */
    public static final int RESPONSE_CODE_BAD_REQUEST = 400;
    
    /**
     * SIP Response code Not Found
     */
    public static final int RESPONSE_CODE_USER_NOT_FOUND = 404;

    /**
     * SIP Response code Method Not Allowed
     */
    public static final int RESPONSE_CODE_METHOD_NOT_ALLOWED = 405;

    /**
     * SIP Response code Request Timeout
     */
    public static final int RESPONSE_CODE_REQUEST_TIMEOUT = 408;
    
    /**
     * SIP Response code Interval Too Brief
     */
    public static final int RESPONSE_CODE_INTERVAL_TOO_BRIEF = 423;

    /**
     * SIP Response code Unavailable
     */
    public static final int RESPONSE_CODE_TEMPORARILY_UNAVAILABLE = 480;
    
    /**
     * SIP Response code Call Does Not Exist
     */
    public static final int RESPONSE_CODE_CALL_DOES_NOT_EXIST = 481;

    /**
     * SIP Response code Busy Here
     */
    public static final int RESPONSE_CODE_BUSY_HERE = 486;
    
    /**
     * SIP Response code Request Terminated
     */
    public static final int RESPONSE_CODE_REQUEST_TERMINATED = 487;
    
    /**
     * SIP Response code Not Acceptable Here
     */
    public static final int RESPONSE_CODE_NOT_ACCEPTABLE_HERE = 488;

    /**
     * SIP Response code Server Internal Error
     */
    public static final int RESPONSE_CODE_SERVER_INTERNAL_ERROR = 500;

    /**
     * SIP Response code Bad Gateway
     */
    public static final int RESPONSE_CODE_BAD_GATEWAY = 502;

    /**
     * SIP Response code Flow Failed
     */
    public static final int RESPONSE_CODE_FLOW_FAILED = 430;

    /**
     * SIP Response code Method Not Implemented.
     */
    public static final int RESPONSE_CODE_NOT_IMPLEMENTED = 501;

    /**
     * SIP Service Unavailable
     */
    public static final int RESPONSE_CODE_SERVICE_UNAVAIL = 503;
    
    /**
     * SIP Response code Busy Everywhere
     */
    public static final int RESPONSE_CODE_BUSY_EVERYWHERE = 600;
    
    /**
     * SIP Response code Decline
     */
    public static final int RESPONSE_CODE_DECLINE = 603;
    
    /**
     * SIP Response code Request Pending for Glare
     */
    public static final int REQUEST_PENDING = 491;
    
    /**
     * Response text for glare-Request pending
     */
    public static final String REQUEST_PENDING_TEXT = "Request Pending";

    
    /**
     * SIP default port. (5060)
     */
    public static final int SIP_DEFAULT_PORT = 5060;

    /**
     * SIPS default port. (5061)
     */
    public static final int SIP_DEFAULT_SECURE_PORT = 5061;

    /**
     * SIP default transport (UDP).
     */
    public static final String SIP_DEFAULT_TRANSPORT = "UDP";

    /**
     * TLS transport
     */
    public static final String SIP_TLS_TRANSPORT = "TLS";

    /**
     * INFO SIP method.
     */
    public static final String METHOD_INFO = "INFO";


    /**
     * INVITE SIP method.
     */
    public static final String METHOD_INVITE = "INVITE";

    /**
     * REGISTER SIP method.
     */
    public static final String METHOD_REGISTER = "REGISTER";

    /**
     * MESSAGE SIP method.
     */
    public static final String METHOD_MESSAGE = "MESSAGE";

    /**
     * NOTIFY SIP method.
     */
    public static final String METHOD_NOTIFY = "NOTIFY";

    /**
     * REFER SIP method.
     */
    public static final String METHOD_REFER = "REFER";

    /**
     * BYE SIP method.
     */
    public static final String METHOD_BYE = "BYE";

    /**
     * ACK SIP method.
     */
    public static final String METHOD_ACK = "ACK";

    /**
     * CANCEL SIP method.
     */
    public static final String METHOD_CANCEL = "CANCEL";

    /**
     * UPDATE SIP method.
     */
    public static final String METHOD_UPDATE = "UPDATE";
    
    /**
     * OPTIONS SIP method.
     */
    public static final String METHOD_OPTIONS = "OPTIONS";
    
    /**
     * SUBSCRIBE SIP method.
     */
    public static final String METHOD_SUBSCRIBE = "SUBSCRIBE";

    /**
     * SIP header for subject.
     */
    public static final String HEADER_SUBJECT = "Subject";
        
    /**
     * SIP header for server.
     */
    public static final String HEADER_SERVER = "Server";
    
    /**
     * SIP header for contact.
     */
    public static final String HEADER_CONTACT = "Contact";

    /**
     * SIP header for refer-to
     */
    public static final String HEADER_REFER_TO = "Refer-To";

    /**
     * SIP header for alert-info
     */
    public static final String HEADER_ALERT_INFO = "Alert-Info";

    /**
     * SIP header for allow
     */
    public static final String HEADER_ALLOW = "Allow";

    /**
     * SIP header for allow-events
     */
    public static final String HEADER_ALLOW_EVENTS = "Allow-Events";

    /**
     * SIP header for Event
     */
    public static final String HEADER_EVENT = "Event";
    
    /**
     * CSEQ Header.
     */
    public static final String HEADER_CSEQ = "CSeq";

    /**
     * HEADER_SUPPORTED Header.
     */
    public static final String HEADER_SUPPORTED = "Supported";

    /**
     * MIN_SE
     */
    public static final String HEADER_MIN_SE = "Min-SE";

    /**
     * HEADER_SESSION_EXPIRES
     */
    public static final String HEADER_SESSION_EXPIRES = "Session-Expires";

    /**
     * HEADER_MIN_EXPIRES
     */
    public static final String HEADER_MIN_EXPIRES = "Min-Expires";

    /**
     * MRD
     */
    public static final String HEADER_MRD = "MRD";

    /**
     * Target-Dialog
     */
    public static final String HEADER_TARGET_DIALOG = "Target-Dialog";

    /**
     * HEADER_EXPIRES Header.
     */
    public static final String HEADER_EXPIRES = "Expires";
    
    /**
     * HEADER_ACCEPT Header.
     */
    public static final String HEADER_ACCEPT = "Accept";
    
    /**
     * Value for the Supported header that advertises session timers.
     */
    public static final String HEADER_SUPPORTED_VALUE_TIMER = "timer";
    /**
     * Appended to a Session-Expires value to make the caller side refresh the session.
     */
    public static final String HEADER_REFRESHER_SUFFIX = ";refresher=uac";

    /**
      * ALLOW_FOR_MCU_INVITE
      * BYE, INFO, UPDATE
      
     */
    public static final String ALLOW_FOR_MCU_INVITE= SipConstants.METHOD_BYE + ", " + 
                                                            SipConstants.METHOD_INFO + ", " +
                                                            SipConstants.METHOD_UPDATE;
     /**
      * ALLOW_FOR_OPTIONS_RESPONSE
      * ACK, BYE, CANCEL, INFO, INVITE, MESSAGE
      
     */
    public static final String ALLOW_FOR_OPTIONS_RESPONSE = SipConstants.METHOD_ACK + ", " +
                                                                    SipConstants.METHOD_BYE + ", " +
                                                                    SipConstants.METHOD_CANCEL + ", " +
                                                                    SipConstants.METHOD_INFO + ", " +
                                                                    SipConstants.METHOD_INVITE + ", " +
                                                                    SipConstants.METHOD_MESSAGE;
    
    /**
     * Transport Protocol Suffix
     * e.g. ;transport=tcp or ;transport=TLS
     */
     public static final String TRANSPORT_PROTOCOL_SUFFIX = ";transport=";



    /**
     * Application type for sdp document.
     */
    public static final String APPLICATION_TYPE_SDP = "application/sdp";
    
    /**
     * Content type for XML document.
     */
    public static final String CONTENT_TYPE_XML = "text/xml";
    
    /**
     * Content type for SIP fragment.
     */
    public static final String CONTENT_TYPE_SIP_FRAGMENT = "message/sipfrag";

    
    /**
     * Returns the sequence number of the CSeq header, or 0 if the header is absent.
     */
     public static int getCseq(SipServletMessage message) throws NumberFormatException {
         // Reads the numeric part of a CSeq value such as "42 INVITE", giving 42. A value with no
         // space is parsed whole. Non-numeric text throws NumberFormatException to the caller.
         int cseq = 0;
         String cseq_hdr = message.getHeader(SipConstants.HEADER_CSEQ);
         if( cseq_hdr != null ) {
             String seq = cseq_hdr;
             int index = seq.indexOf(' ');
             // index > 0 rather than >= 0: a leading space leaves the string intact, and parseInt
             // then throws.
             if( index > 0 ) {
                seq = seq.substring(0,index);
             }
             cseq = Integer.parseInt(seq);    
         }
        return cseq; 
     }
}
