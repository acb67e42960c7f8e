/*
 * Lets an object carry and expose its associated SIP message.
 */
package com.pelrara.sametime.telephony.sipfocus;

import javax.servlet.sip.SipServletMessage;

public interface SipMessageMixin {
	public  void setSipMessage (SipServletMessage sipMessage);
	public  SipServletMessage getSipMessage();
}
