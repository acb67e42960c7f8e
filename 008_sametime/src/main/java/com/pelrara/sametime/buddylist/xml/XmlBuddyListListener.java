package com.pelrara.sametime.buddylist.xml;

/**
 * Receives the events of the XML buddy list service.
 */
public interface XmlBuddyListListener
{
  /**
   * Tell results from failures by the event ids listed on XmlBuddyListEvent.
   */
  public void handleBuddyListEvent(XmlBuddyListEvent event);
}
