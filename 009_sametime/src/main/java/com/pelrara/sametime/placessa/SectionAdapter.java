package com.pelrara.sametime.placessa;

/**
 * A SectionListener that does nothing; extend it and override what is needed.
 */
public class SectionAdapter implements SectionListener {

  public void attributeChanged(PlaceMemberEvent event) {}

  public void attributeRemoved(PlaceMemberEvent event) {}

  /**
   * Also called as a replay for a listener added after the section was already subscribed.
   */
  public void usersEntered(SectionEvent event) {}

  public void userLeft(SectionEvent event) {}
}
