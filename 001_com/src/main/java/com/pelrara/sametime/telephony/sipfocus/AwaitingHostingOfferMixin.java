package com.pelrara.sametime.telephony.sipfocus;

import javax.servlet.sip.SipServletMessage;

/**
 * Lets a participant in call setup keep a SIP hosting offer until it is acted on.
 */
public interface AwaitingHostingOfferMixin {
	/**
	 * Saves off the hosting offer message.
	 * 
	 * @param offer the hosting offer message to save off
	 */
	public void setHostingOffer(SipServletMessage offer);
}
