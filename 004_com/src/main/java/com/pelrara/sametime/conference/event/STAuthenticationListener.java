/*
 * Asks an implementer for a password string for a conference, given its type and title.
 */
package com.pelrara.sametime.conference.event;

public interface STAuthenticationListener {
  public String getConferencePassword(int conferenceType, String conferenceTitle);	
}
