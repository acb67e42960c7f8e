package com.pelrara.sametime.places;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.util.Debug;

/**
 * PlaceMemberEvent is an event denoting an attribute update of a PlaceMember, a failure to
 * change, get or delete an attribute, or a request to change the PlaceMember.
 *
 * @see STExtendedAttribute
 */

public class PlaceMemberEvent extends PlacesEvent {

  /* EVENT CLASS CONDITION CODES */

  /**
   * a PlaceMember's STExtendedAttribute was changed, see {@link #getAttribute} and
   * {@link #getAttributeKey}.
   */
  public final static int ATTR_CHANGED           = 0x80000001;

  /**
   * can't change the PlaceMember's attribute, see {@link #getAttributeKey} and
   * {@link #getReason}.
   */
  public final static int CHANGE_ATTR_FAILED     = 0x80000008;

  /**
   * the PlaceMember's STExtendedAttribute has been deleted, see {@link #getAttributeKey}.
   */
  public final static int ATTR_DELETED           = 0x80000002;

  /**
   * can't delete the PlaceMember's attribute, see {@link #getAttributeKey} and
   * {@link #getReason}.
   */
  public final static int DELETE_ATTR_FAILED     = 0x80000009;

  /**
   * can't send the activity, see {@link #getAttributeKey} and {@link #getReason}.
   */
  public final static int SEND_FAILED            = 0x80000006;

  /**
   * can't get the PlaceMember's STExtendedAttribute, see {@link #getAttributeKey} and
   * {@link #getReason}.
   */
  public final static int GET_ATTR_FAILED        = 0x80000007;

  private PlaceMember     placeMember;
  private PlaceMemberListener placeMemberListener;
  private STExtendedAttribute attribute;
  private String          message;
  private int             reason;
  private byte            attrData[];
  private int             attrType;
  private int             attrKey;
  private Integer         sectionId;
  private Integer         placeMemberId;

  /**
   * return the reason of the condition.
   */
  public int getReason() {
    return reason;
  }

  /**
   * Id -2147483638 here is the same number as PlaceEvent.SECTION_REMOVED.
   */
  PlaceMemberEvent(PlaceMember placemember, int id,
      PlaceMemberListener listener) {
    super(placemember, id);
    Debug.assert_(id == 8 || id == -2147483638);
    placeMemberListener = listener;
    placeMember = placemember;
  }

  PlaceMemberEvent(Object source, int id, int attrKey, int reason) {
    super(source, id);
    Debug.assert_(id == CHANGE_ATTR_FAILED
        || id == DELETE_ATTR_FAILED
        || id == GET_ATTR_FAILED);
    this.attrKey = attrKey;
    this.reason = reason;
  }

  /**
   * The one int is stored as both the attribute key and the reason; id -2147483645 is the same
   * number as PlaceEvent.PLACE_LEFT.
   */
  PlaceMemberEvent(Object source, int id, int keyOrReason) {
    super(source, id);
    Debug.assert_(id == ATTR_DELETED
        || id == -2147483645
        || id == SEND_FAILED);
    attrKey = keyOrReason;
    reason = keyOrReason;
  }

  /**
   * Request ids 6 and 7: a member, its section and an attribute key.
   */
  PlaceMemberEvent(Object source, int id, Integer placeMemberId, Integer sectionId, int attrKey) {
    super(source, id);
    Debug.assert_(id == 6 || id == 7);
    this.placeMemberId = placeMemberId;
    this.sectionId = sectionId;
    this.attrKey = attrKey;
  }

  /**
   * The attribute must not be null; its key is copied into attrKey.
   */
  PlaceMemberEvent(Object source, int id, Integer placeMemberId, Integer sectionId,
      STExtendedAttribute stextendedattribute) {
    super(source, id);
    Debug.assert_(id == 5 || id == ATTR_CHANGED);
    this.placeMemberId = placeMemberId;
    this.sectionId = sectionId;
    attribute = stextendedattribute;
    attrKey = stextendedattribute.getKey();
  }

  PlaceMemberEvent(Object source, int id, STExtendedAttribute stextendedattribute) {
    super(source, id);
    Debug.assert_(id == ATTR_CHANGED);
    attribute = stextendedattribute;
    attrKey = stextendedattribute.getKey();
  }

  /**
   * Request id 4: the activity type and data are held in the attribute type and data fields.
   */
  PlaceMemberEvent(Object source, int id, Integer placeMemberId, Integer sectionId, int attrType,
      byte attrData[]) {
    super(source, id);
    Debug.assert_(id == 4);
    this.placeMemberId = placeMemberId;
    this.sectionId = sectionId;
    this.attrType = attrType;
    this.attrData = attrData;
  }

  PlaceMemberEvent(Object source, int id, Integer placeMemberId, Integer sectionId,
      String message) {
    super(source, id);
    Debug.assert_(id == 3);
    this.placeMemberId = placeMemberId;
    this.sectionId = sectionId;
    this.message = message;
  }

  PlaceMemberEvent(Object source, int id, Integer placeMemberId, Integer sectionId) {
    super(source, id);
    Debug.assert_(id == 1 || id == 2);
    this.placeMemberId = placeMemberId;
    this.sectionId = sectionId;
  }

  /**
   * return the key of the attribute that was changed, deleted or failed.
   */
  public int getAttributeKey() {
    return attrKey;
  }

  /**
   * Returns null when the source is not a PlaceMember.
   */
  public PlaceMember getPlaceMember() {
    Object src = getSource();
    if (src instanceof PlaceMember)
      return (PlaceMember) src;
    return null;
  }

  /**
   * Set by the constructor that takes a listener, and by the member that handles the event.
   */
  PlaceMember getMember() {
    return placeMember;
  }

  void setMember(PlaceMember member) {
    placeMember = member;
  }

  String getText() {
    return message;
  }

  PlaceMemberListener getListener() {
    return placeMemberListener;
  }

  int getDataType() {
    return attrType;
  }

  /**
   * return the updated attribute.
   */
  public STExtendedAttribute getAttribute() {
    return attribute;
  }

  byte[] getData() {
    return attrData;
  }

  Integer getPlaceId() {
    return placeMemberId;
  }

  Integer getMemberId() {
    return sectionId;
  }

}
