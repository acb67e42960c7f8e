package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.types.STUser;

/**
 * A request of a place (1 add an external user, 2 remove one, 3 add sections, 4/5 add/remove
 * allowed users, 6/7 subscribe/unsubscribe on messages) or a notification about it: left
 * (-2147483647), activity added/removed (-2147483646/-2147483645), section added (-2147483644),
 * adding/removing allowed users failed (-2147483643/-2147483642) or done
 * (-2147483641/-2147483640).
 */
public class PlaceEvent extends PlacesServerEvent {

  private Place m_place;
  private String m_placeName;
  /**
   * Stays -1 when the constructor used carries no place details, as with the external-user,
   * activity, section and reason-only ones.
   */
  private int m_placeType = -1;
  private String m_orgName = "";
  private STUser[] m_allowedUsers;
  private int m_sectionsCount;
  private int m_sectionsCapacity;
  private String m_externalUserId;
  private String m_externalUserName;
  private boolean m_onStage;
  private UserInPlace m_externalUser;
  private Activity m_activity;
  private Section m_section;
  private int m_reason;

  public PlaceEvent(Object source, int id) {
    super(source, id);
    // Only a Place source fills m_place; any other source leaves getPlace null, even when a place
    // name is given.
    if (source instanceof Place) {
      m_place = (Place) source;
    }
  }

  PlaceEvent(Object source, int id, String placeName, int placeType, String orgName) {
    this(source, id);
    m_placeName = placeName;
    m_placeType = placeType;
    m_orgName = orgName;
  }

  /**
   * A reason with place details; the reason-only constructor below leaves the name and type at
   * their defaults.
   */
  PlaceEvent(Object source, int id, String placeName, int placeType, String orgName, int reason) {
    this(source, id, placeName, placeType, orgName);
    m_reason = reason;
  }

  PlaceEvent(Object source, int id, String placeName, int placeType, String orgName, STUser[] allowedUsers) {
    this(source, id, placeName, placeType, orgName);
    m_allowedUsers = allowedUsers;
  }

  PlaceEvent(Object source, int id, String placeName, int placeType, String orgName,
             int sectionsCount, int sectionsCapacity) {
    this(source, id, placeName, placeType, orgName);
    m_sectionsCount = sectionsCount;
    m_sectionsCapacity = sectionsCapacity;
  }

  /**
   * This overload and the place-name one differ only in the second argument after the id: a String
   * here, an int place type there.
   */
  PlaceEvent(Object source, int id, String externalUserId, String externalUserName, boolean onStage) {
    this(source, id);
    m_externalUserId = externalUserId;
    m_externalUserName = externalUserName;
    m_onStage = onStage;
  }

  PlaceEvent(Object source, int id, UserInPlace externalUser) {
    this(source, id);
    m_externalUser = externalUser;
  }

  PlaceEvent(Object source, int id, Activity activity) {
    this(source, id);
    m_activity = activity;
  }

  PlaceEvent(Object source, int id, Section section) {
    this(source, id);
    m_section = section;
  }

  PlaceEvent(Object source, int id, int reason) {
    this(source, id);
    m_reason = reason;
  }

  public Place getPlace() {
    return m_place;
  }

  public String getPlaceName() {
    return m_placeName;
  }

  public int getType() {
    return m_placeType;
  }

  public String getOrganizationName() {
    return m_orgName;
  }

  STUser[] getAllowedUsers() {
    return m_allowedUsers;
  }

  int getSectionsCount() {
    return m_sectionsCount;
  }

  int getSectionsCapacity() {
    return m_sectionsCapacity;
  }

  String getExternalUserId() {
    return m_externalUserId;
  }

  String getExternalUserName() {
    return m_externalUserName;
  }

  boolean isOnStage() {
    return m_onStage;
  }

  UserInPlace getExternalUser() {
    return m_externalUser;
  }

  public Section getSection() {
    return m_section;
  }
}
