package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;

/**
 * A request on a place member (1/2 subscribe/unsubscribe, 3 send text, 4 send data, 5 set, 6
 * remove, 7 query an attribute, 8 replay to a listener) or a notification: attribute changed
 * (-2147483647) or removed (-2147483646), subscribing failed (-2147483645), sending failed
 * (-2147483642), querying failed (-2147483641), answers of setting (-2147483640) and removing
 * (-2147483639) an attribute, and the replay for one listener (-2147483638).
 */
public class PlaceMemberEvent extends PlacesServerEvent {

  private PlaceMember m_member;
  private STExtendedAttribute m_attribute;
  private STAttribute m_attributeToSet;
  private int m_attributeKey;
  private int m_reason;
  private String m_text;
  private int m_type;
  private byte[] m_data;
  private PlaceMemberListener m_listener;

  PlaceMemberEvent(PlaceMember member, int id) {
    super(member, id);
    m_member = member;
  }

  /**
   * The attribute must not be null: its key is read here, and the member stores the attribute
   * under that key.
   */
  PlaceMemberEvent(PlaceMember member, int id, STExtendedAttribute attribute) {
    this(member, id);
    m_attribute = attribute;
    m_attributeKey = attribute.getKey();
  }

  PlaceMemberEvent(PlaceMember member, int id, STAttribute attributeToSet) {
    this(member, id);
    m_attributeToSet = attributeToSet;
  }

  /**
   * @param value the attribute key of a removed attribute or of a request, else the reason
   */
  PlaceMemberEvent(PlaceMember member, int id, int value) {
    this(member, id);
    // Removed (-2147483646) and every request keep the value as the key; other notifications keep
    // it as the reason. Example: id -2147483645, subscribing failed, stores a reason.
    if (id == -2147483646 || id > 0) {
      m_attributeKey = value;
    } else {
      m_reason = value;
    }
  }

  PlaceMemberEvent(PlaceMember member, int id, int attributeKey, int reason) {
    this(member, id);
    m_attributeKey = attributeKey;
    m_reason = reason;
  }

  PlaceMemberEvent(PlaceMember member, int id, String text) {
    this(member, id);
    m_text = text;
  }

  PlaceMemberEvent(PlaceMember member, int id, int type, byte[] data) {
    this(member, id);
    m_type = type;
    m_data = data;
  }

  PlaceMemberEvent(PlaceMember member, int id, PlaceMemberListener listener) {
    this(member, id);
    m_listener = listener;
  }

  /**
   * Keeps the member the event was built for; getPlaceMember follows the source, which setSource
   * can change.
   */
  PlaceMember getMember() {
    return m_member;
  }

  public PlaceMember getPlaceMember() {
    return (PlaceMember) getSource();
  }

  Place getPlace() {
    return m_member.getPlace();
  }

  Integer getMemberId() {
    return m_member.getMemberId();
  }

  public STExtendedAttribute getAttribute() {
    return m_attribute;
  }

  STAttribute getAttributeToSet() {
    return m_attributeToSet;
  }

  public int getAttributeKey() {
    return m_attributeKey;
  }

  String getText() {
    return m_text;
  }

  int getType() {
    return m_type;
  }

  byte[] getData() {
    return m_data;
  }

  PlaceMemberListener getListener() {
    return m_listener;
  }
}
