package com.pelrara.sametime.placessa;

/**
 * A request to move a user to a section (1), or its answer: moved (-2147483647) or failed
 * (-2147483646).
 */
public class UserInPlaceEvent extends PlacesServerEvent {

  private Section m_section;
  private int m_reason;

  /**
   * Only this form sets the section. Events made with a reason return null from getSection().
   */
  UserInPlaceEvent(UserInPlace user, int id, Section section) {
    super(user, id);
    m_section = section;
  }

  UserInPlaceEvent(UserInPlace user, int id, int reason) {
    super(user, id);
    m_reason = reason;
  }

  /**
   * The source is always the UserInPlace given to a constructor, so this cast holds.
   */
  UserInPlace getUserToMove() {
    return (UserInPlace) getSource();
  }

  Place getPlace() {
    return getUserToMove().getPlace();
  }

  public Section getSection() {
    return m_section;
  }
}
