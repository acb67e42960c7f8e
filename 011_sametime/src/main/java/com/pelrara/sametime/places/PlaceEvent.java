/*
 * Carries both directions of place traffic. Place builds requests with small positive ids: 1
 * enter, 2 leave, 4 addActivity, 5 invite15User, 6 and 7 the allowed-user calls. Notifications use
 * the negative constants, which Place.dispatchPlaceEvent matches. Each constructor checks its id
 * with Debug.assert_ and fills only its own fields, so other getters return null, 0 or false.
 * Package-private getters feed Place and its component; public ones serve listeners.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

// Event fired by a Place, or sent by it as a request (ids 1, 2, 4, 5, 6, 7, 8)
public class PlaceEvent extends PlacesEvent
{
  private Integer placeMemberId;
  private String displayName;
  private int activityCount;
  private Integer activityOwnerId;
  private int activityKind;
  private byte activityData[];
  private STUser user;
  private String inviteText;
  private Activity activity;
  private boolean addedFlag;
  private boolean wrapped;
  private EncLevel encLevel;
  private boolean sendNotice;
  private int reason;
  private Section section;
  private Integer sectionId;
  private String placeName;
  private short creationMode;
  private short publishMode;
  private STUser users[];
  private String newName;

  /**
   * Notification ids; every one is negative, so none can clash with the positive request ids used
   * by the constructors.
   */
  public static final int REMOVE_ALLOWED_USERS_FAILED = -2147483635;
  public static final int ADD_ALLOWED_USERS_FAILED = -2147483636;
  public static final int INVITE_15_DECLINED = -2147483637;
  public static final int SECTION_REMOVED = -2147483638;
  public static final int SECTION_ADDED = -2147483639;
  public static final int ACTIVITY_REMOVED = -2147483640;
  public static final int ADD_ACTIVITY_FAILED = -2147483641;
  public static final int ACTIVITY_ADDED = -2147483642;
  public static final int PLACE_LEFT = -2147483645;
  public static final int ENTER_PLACE_FAILED = -2147483646;
  public static final int PLACE_ENTERED = -2147483647;

  public int getActivityType()
  {
    return activityKind;
  }

  public boolean addedByMe()
  {
    return addedFlag;
  }

  public boolean hasWrapper()
  {
    return wrapped;
  }

  public Activity getActivity()
  {
    return activity;
  }

  /**
   * Built by Place.enter; takes the place id from the place so the request names it.
   */
  PlaceEvent(Place place, int id)
  {
    super(place, id);
    Debug.assert_(id == 1);
    placeMemberId = place.getPlaceId();
  }

  /**
   * Failure reply for an added activity; keeps only the activity kind and reason.
   */
  PlaceEvent(Object source, int id, int activityKind, int reason)
  {
    super(source, id);
    Debug.assert_(id == ADD_ACTIVITY_FAILED);
    this.activityKind = activityKind;
    this.reason = reason;
  }

  /**
   * Reads owner id, type, data and both flags from the activity when built; Place.replayAttributes
   * also uses this for ACTIVITY_ADDED.
   */
  PlaceEvent(Object source, int id, Activity activity)
  {
    super(source, id);
    Debug.assert_((id == ACTIVITY_ADDED) || (id == ACTIVITY_REMOVED));
    this.activity = activity;
    activityOwnerId = activity.getMemberId();
    activityKind = activity.getActivityType();
    activityData = activity.getActivityData();
    addedFlag = activity.addedByMe();
    wrapped = activity.hasWrapper();
  }

  /**
   * Turns the flags into modes: publishModeFlag true gives 0 and false gives 1; creationModeFlag
   * true gives 1 and false gives 0. Place.onPlaceEntered copies both.
   */
  PlaceEvent(Object source, int id, String displayName, Section section, EncLevel encLevel, boolean publishModeFlag, boolean creationModeFlag, int activityCount, String placeName)
  {
    super(source, id);
    Debug.assert_(id == PLACE_ENTERED);
    this.displayName = displayName;
    this.encLevel = encLevel;
    this.activityCount = activityCount;
    this.placeName = placeName;
    this.section = section;
    publishMode = publishModeFlag ? (short) 0 : (short) 1;
    creationMode = creationModeFlag ? (short) 1 : (short) 0;
  }

  PlaceEvent(Object source, int id, Integer placeMemberId, Integer activityOwnerId, String newName)
  {
    super(source, id);
    Debug.assert_(id == 8);
    this.placeMemberId = placeMemberId;
    this.activityOwnerId = activityOwnerId;
    this.newName = newName;
  }

  /**
   * Shared by addAllowedUsers (6) and removeAllowedUsers (7); the array is stored as passed.
   */
  PlaceEvent(Object source, int id, Integer placeMemberId, STUser users[])
  {
    super(source, id);
    Debug.assert_((id == 6) || (id == 7));
    this.placeMemberId = placeMemberId;
    this.users = users;
  }

  /**
   * Request from Place.addActivity; getDataType and getData return the kind and bytes.
   */
  PlaceEvent(Object source, int id, Integer placeMemberId, int activityKind, byte activityData[])
  {
    super(source, id);
    Debug.assert_(id == 4);
    this.placeMemberId = placeMemberId;
    this.activityKind = activityKind;
    this.activityData = activityData;
  }

  PlaceEvent(Object source, int id, STUser user, int reason)
  {
    super(source, id);
    Debug.assert_(id == INVITE_15_DECLINED);
    this.user = user;
    this.reason = reason;
  }

  /**
   * Request from Place.invite15User, with the invited user, text and notice flag.
   */
  PlaceEvent(Object source, int id, Integer placeMemberId, STUser user, String inviteText, boolean sendNotice)
  {
    super(source, id);
    Debug.assert_(id == 5);
    this.placeMemberId = placeMemberId;
    this.user = user;
    this.inviteText = inviteText;
    this.sendNotice = sendNotice;
  }

  /**
   * sectionId is read from the section's member id when built.
   */
  PlaceEvent(Object source, int id, Section section)
  {
    super(source, id);
    Debug.assert_((id == SECTION_ADDED) || (id == SECTION_REMOVED));
    this.section = section;
    sectionId = section.getMemberId();
  }

  /**
   * One reason-only form for enter failure, leaving and both allowed-user failures.
   */
  PlaceEvent(Object source, int id, int reason)
  {
    super(source, id);
    Debug.assert_((id == ENTER_PLACE_FAILED) || (id == PLACE_LEFT) || (id == ADD_ALLOWED_USERS_FAILED) || (id == REMOVE_ALLOWED_USERS_FAILED));
    this.reason = reason;
  }

  /**
   * Request from Place.leave with the place id and the caller's reason.
   */
  PlaceEvent(Object source, int id, Integer placeMemberId, int reason)
  {
    super(source, id);
    Debug.assert_(id == 2);
    this.placeMemberId = placeMemberId;
    this.reason = reason;
  }

  void setPlace(Place place)
  {
    // Called by Place.dispatchPlaceEvent, so getPlace returns the place that handles the event.
    source = place;
  }

  public Place getPlace()
  {
    // Returns null when the source is not a Place.
    Object src = getSource();
    if(src instanceof Place)
      return (Place)src;
    else
      return null;
  }

  int getActivityCount()
  {
    // Set only by the PLACE_ENTERED constructor; 0 for every other event.
    return activityCount;
  }

  short getCreationMode()
  {
    return creationMode;
  }

  String getNewName()
  {
    return newName;
  }

  short getPublishMode()
  {
    return publishMode;
  }

  public STUser getUser()
  {
    return user;
  }

  String getDisplayName()
  {
    return displayName;
  }

  String getPlaceName()
  {
    return placeName;
  }

  public int getReason()
  {
    return reason;
  }

  int getDataType()
  {
    // Returns the same field as getActivityType.
    return activityKind;
  }

  byte[] getData()
  {
    return activityData;
  }

  Integer getPlaceMemberId()
  {
    return placeMemberId;
  }

  STUser[] getUsers()
  {
    return users;
  }

  boolean isSendNotice()
  {
    return sendNotice;
  }

  String getInviteText()
  {
    return inviteText;
  }

  public Section getSection()
  {
    return section;
  }

  Integer getActivityOwnerId()
  {
    return activityOwnerId;
  }

}
