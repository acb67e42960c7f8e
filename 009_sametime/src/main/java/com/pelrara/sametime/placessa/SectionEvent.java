package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.types.STUser;

/**
 * A notification about a section: users entered (-2147483647), a user left (-2147483646), or the
 * answers to the requests on its allowed users and capacity (-2147483645 to -2147483640).
 */
public class SectionEvent extends PlacesServerEvent {

  private String m_placeName;
  private int m_placeType = -1;
  private String m_orgName = "";
  private Integer m_sectionId;
  private STUser[] m_allowedUsers;
  private int m_capacity;
  private UserInPlace[] m_enteredUsers;
  private UserInPlace m_departedUser;
  private int m_reason;

  /**
   * Section iterates this array, so it must not be null for an entered event.
   */
  SectionEvent(Object source, int id, UserInPlace[] enteredUsers) {
    super(source, id);
    m_enteredUsers = enteredUsers;
  }

  /**
   * Section reads the departed user's member id, so it must not be null.
   */
  SectionEvent(Object source, int id, UserInPlace departedUser) {
    super(source, id);
    m_departedUser = departedUser;
  }

  SectionEvent(Object source, int id, String placeName, int placeType, String orgName, Integer sectionId) {
    super(source, id);
    m_placeName = placeName;
    m_placeType = placeType;
    m_orgName = orgName;
    m_sectionId = sectionId;
  }

  SectionEvent(Object source, int id, String placeName, int placeType, String orgName, Integer sectionId,
               int reason) {
    this(source, id, placeName, placeType, orgName, sectionId);
    m_reason = reason;
  }

  String getPlaceName() {
    return m_placeName;
  }

  int getPlaceType() {
    return m_placeType;
  }

  String getOrganizationName() {
    return m_orgName;
  }

  Integer getSectionId() {
    return m_sectionId;
  }

  STUser[] getAllowedUsers() {
    return m_allowedUsers;
  }

  int getCapacity() {
    return m_capacity;
  }

  public UserInPlace[] getEnteredUsers() {
    return m_enteredUsers;
  }

  public UserInPlace getDepartedUser() {
    return m_departedUser;
  }
}
