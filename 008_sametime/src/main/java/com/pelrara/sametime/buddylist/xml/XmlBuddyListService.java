package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * The XML buddy list service: reads and saves the buddy list in the community's storage or in
 * local files. Results come as XmlBuddyListEvents to the listeners.
 */
public interface XmlBuddyListService extends STCompApi
{
  /**
   * Add listeners before calling getBuddyList or saveBuddyList, since results only reach
   * registered listeners.
   */
  public void addBuddyListListener(XmlBuddyListListener l);

  public void removeBuddyListListener(XmlBuddyListListener l);

  public XmlBuddyList createBuddyListFromString(String xmlString);

  public XmlBuddyList createBuddyListFromBytes(byte[] xmlBytes);

  public XmlBuddyList createNewBuddyList();

  /**
   * Returns nothing. The list, or a failure with a reason (ids 3 or 4), arrives later as an
   * XmlBuddyListEvent.
   */
  public void getBuddyList();

  /**
   * Takes a path and returns the list directly instead of by event.
   */
  public XmlBuddyList getBuddyList(String path);

  public void saveBuddyList(XmlBuddyList xmlBuddyList);

  public void saveBuddyList(XmlBuddyList xmlBuddyList, String path);

  public XmlPublicGroup createPublicGroup(String name, String edition, String type);

  public XmlPublicGroup createPublicGroup(String name, String edition);

  public XmlPublicGroup createPublicGroup(STGroup group);

  public XmlPrivateGroup createPrivateGroup(String name);

  public XmlPerson createPerson(String userId, boolean defaultDisp, String displayName, String edition);

  public XmlPerson createPerson(STUser user);

  public void setSynchronizeBuddyLists(boolean sync);
}
