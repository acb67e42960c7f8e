package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;

/**
 * A user in a place, in one of its sections.
 */
public class UserInPlace extends STUser implements PlaceMember {

  private Section m_section;
  private STLoginId m_loginId;
  private short m_popularity;
  /** the login type of the user's instance */
  private int m_loginType;
  /** keeps the user's listeners and attributes and sends its requests */
  private PlaceMemberImpl m_member;

  /**
   * The id must not be null: its string is checked for the external prefix before the member
   * helper is made.
   */
  UserInPlace(STSession session, Integer memberId, Place place, Section section, STId id, String name,
              STLoginId loginId, short popularity, int loginType) {
    super(id, name, "");
    m_section = section;
    m_loginId = loginId;
    m_popularity = popularity;
    m_loginType = loginType;
    if (id.getId().startsWith("@E ")) {
      setExternalUser(); // an external user's id carries the "@E " prefix
    }
    // The anonymous subclass makes self() return this UserInPlace, so the helper reports the user
    // rather than itself as the member.
    m_member = new PlaceMemberImpl(session, place, memberId) {
      PlaceMember self() {
        return UserInPlace.this;
      }
    };
  }

  public Integer getMemberId() {
    return m_member.getMemberId();
  }

  public Place getPlace() {
    return m_member.getPlace();
  }

  public String getCommunityName() {
    return getId().getCommunityName();
  }

  /**
   * Anonymous when any bit of LT_ANON_MASK is set in the login type.
   */
  public boolean isAnon() {
    return (m_loginType & STUserInstance.LT_ANON_MASK) != 0;
  }

  public Section getSection() {
    return m_section;
  }

  public void putAttribute(STAttribute attribute) {
    m_member.putAttribute(attribute);
  }

  public void sendData(int type, byte[] data) {
    m_member.sendData(type, data);
  }

  public void addUserInPlaceListener(PlaceMemberListener listener) {
    m_member.addPlaceMemberListener(listener);
  }

  public void removeUserInPlaceListener(PlaceMemberListener listener) {
    m_member.removePlaceMemberListener(listener);
  }

  boolean hasIncomingListeners() {
    return m_member.hasIncomingListeners();
  }

  boolean hasOutgoingListeners() {
    return m_member.hasOutgoingListeners();
  }

  void sendSnapshot(PlaceMemberListener listener) {
    m_member.sendSnapshot(listener);
  }

  /**
   * UserInPlaceEvents stay here and never reach the member helper; every other event is passed on.
   */
  void processEvent(PlacesServerEvent event) {
    if (event instanceof UserInPlaceEvent) {
      // Only the moved answer updates the section. A failed move leaves the user in its old
      // section.
      if (event.getId() == -2147483647) {
        m_section = ((UserInPlaceEvent) event).getSection();
      }
    } else {
      m_member.processEvent(event);
    }
  }
}
