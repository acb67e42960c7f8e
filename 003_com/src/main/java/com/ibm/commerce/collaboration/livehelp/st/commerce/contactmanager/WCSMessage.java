/*
 * Three message-type strings, for offering help and for accepting or rejecting that offer.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

public interface WCSMessage {

  static String WCS_OFFER_TO_ASSIST = new String("WCS_OFFER_TO_ASSIST");
  static String WCS_ASSISTANCE_ACCEPT = new String("WCS_ASSISTANCE_ACCEPT");
  static String WCS_ASSISTANCE_REJECT = new String("WCS_ASSISTANCE_REJECT");

}
