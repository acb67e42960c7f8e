package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.constants.EncLevel;

/**
 * A places administration request (1 create a persistent place, 2 destroy a place, 3/4 set the
 * default activity/sections of a place type, 5/6 add/remove an activity) or its answer; also the
 * service becoming available (-2147483645) or unavailable (-2147483644).
 */
public class PlacesAdminEvent extends PlacesServerEvent {

  private String m_placeName;
  private String m_orgName = "";
  private String m_displayName;
  private String m_password;
  private EncLevel m_encLevel;
  /**
   * -1 until a constructor with a place type sets it.
   */
  private int m_placeType = -1;
  private int m_activityType;
  private byte[] m_activityData;
  private int m_sectionsNum;
  private int m_sectionsCapacity;
  private int m_reason;

  PlacesAdminEvent(Object source, int id) {
    super(source, id);
  }

  PlacesAdminEvent(Object source, int id, int placeType) {
    super(source, id);
    m_placeType = placeType;
  }

  PlacesAdminEvent(Object source, int id, int placeType, int reason) {
    this(source, id, placeType);
    m_reason = reason;
  }

  PlacesAdminEvent(Object source, int id, String placeName, int placeType, String orgName) {
    this(source, id, placeType);
    m_placeName = placeName;
    m_orgName = orgName;
  }

  /**
   * Overloads differ by where the organization String sits: after one int it is place type, then
   * reason; after two ints it is activity type, then place type.
   */
  PlacesAdminEvent(Object source, int id, String placeName, int placeType, String orgName, int reason) {
    this(source, id, placeName, placeType, orgName);
    m_reason = reason;
  }

  PlacesAdminEvent(Object source, int id, String placeName, int activityType, int placeType, String orgName) {
    this(source, id, placeName, placeType, orgName);
    m_activityType = activityType;
  }

  PlacesAdminEvent(Object source, int id, String placeName, int activityType, int placeType, String orgName,
                   int reason) {
    this(source, id, placeName, activityType, placeType, orgName);
    m_reason = reason;
  }

  /**
   * The activity data is kept as passed, not copied.
   */
  PlacesAdminEvent(Object source, int id, String placeName, int activityType, int placeType, String orgName,
                   byte[] activityData) {
    this(source, id, placeName, activityType, placeType, orgName);
    m_activityData = activityData;
  }

  PlacesAdminEvent(Object source, int id, String placeName, String orgName, String displayName, int placeType,
                   String password, EncLevel encLevel) {
    this(source, id, placeName, placeType, orgName);
    m_displayName = displayName;
    m_password = password;
    m_encLevel = encLevel;
  }

  public String getPlaceName() {
    return m_placeName;
  }

  public String getOrganizationName() {
    return m_orgName;
  }

  String getDisplayName() {
    return m_displayName;
  }

  String getPassword() {
    return m_password;
  }

  EncLevel getEncLevel() {
    return m_encLevel;
  }

  public int getPlaceType() {
    return m_placeType;
  }

  public int getActivityType() {
    return m_activityType;
  }

  byte[] getActivityData() {
    return m_activityData;
  }

  int getSectionsNum() {
    return m_sectionsNum;
  }

  int getSectionsCapacity() {
    return m_sectionsCapacity;
  }

  public int getReason() {
    return m_reason;
  }
}
