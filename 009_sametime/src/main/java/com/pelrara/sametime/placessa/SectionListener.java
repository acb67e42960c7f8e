package com.pelrara.sametime.placessa;

/**
 * Receives the users entering and leaving a section.
 */
public interface SectionListener extends PlaceMemberListener {

  /**
   * Implementations must also handle the PlaceMemberListener callbacks this interface inherits.
   */
  public void usersEntered(SectionEvent event);

  public void userLeft(SectionEvent event);
}
